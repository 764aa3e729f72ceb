/*
 * Stand-in for TapjoyConnect of the outside offer-wall (ad) service com.tapjoy, written for this
 * project; the service itself is not rebuilt. Only the members the app calls (gifts/Gifts) plus
 * the connect call that must come first: the offer wall is a plain placeholder dialog, and pause
 * and resume are only recorded.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.content.Context;

public class TapjoyConnect {

	private static TapjoyConnect instance;

	private final Context context;

	// set by appPause(), cleared by appResume()
	public boolean paused;

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	// The dialog of showOffers() is shown on this context, so it must be an Activity.
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect(context);
	}

	// null until requestTapjoyConnect has run
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void showOffers() {
		new AlertDialog.Builder(context)
				.setTitle("Предложения")
				.setMessage("Стена предложений здесь - только заглушка.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public void appPause() {
		paused = true;
	}

	public void appResume() {
		paused = false;
	}
}
