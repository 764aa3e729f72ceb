/*
 * Checks with Robolectric that the friends-list invert checkbox on the Setting screen, opened from
 * the main screen's settings button, saves its state as "invertfriendlist" in the "setting"
 * preferences and shows that state again on each reopen. setUp builds the main screen from an
 * intent carrying ID, PASS and TOKEN, then waits for the rating text.
 */
package ru.elrodor.prison2.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.main.MainScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private MainScreenActivity main;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		Intent intent = new Intent();
		intent.putExtra("ID", "1001");
		intent.putExtra("PASS", "7251617ffcc602925de87f2617f66612");
		intent.putExtra("TOKEN", "5668640cdddd09ede15fa9b953b51133da1868316599ca28eeabe4d8dfa9207e");
		main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
		StandIn.await(() -> ((TextView) main.findViewById(R.id.rating)).getText().length() > 0);
	}

	private CheckBox open() {
		main.findViewById(R.id.btnSetting).performClick();
		// Each call takes one started intent off the queue, so every open() needs its own click.
		Intent next = shadowOf(main).getNextStartedActivity();
		Setting setting = Robolectric.buildActivity(Setting.class, next).setup().get();
		return (CheckBox) setting.findViewById(R.id.friendsInvertCheckbox);
	}

	private boolean stored() {
		// A value that was never written reads as false, so a first open expects an unchecked box.
		return main.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("invertfriendlist", false);
	}

	@Test
	public void checkBoxKeepsInvertFriendList() {
		CheckBox box = open();
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(stored());
		// A new Setting activity shows the checked state is read back from the preferences, not
		// kept in the old view.
		box = open();
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(stored());
		assertFalse(open().isChecked());
	}
}
