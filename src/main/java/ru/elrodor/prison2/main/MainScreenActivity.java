package ru.elrodor.prison2.main;

import android.support.v4.app.FragmentActivity;

public class MainScreenActivity extends FragmentActivity {

	public void insert() {
	}

	public void drawRatingBar() {
	}
}
