/*
 * Shows how long a spell stays on cooldown and offers to restore it early for a price. onCreate
 * asks a time service for the current time. Only when that reply reaches timeCallback does the
 * screen get its layout, an appTimer built from the reply, and a per-second countdown. The restore
 * button opens CreateDialog, which charges one unit per started hour and sends a buySpell request.
 * Either a successful purchase in buySpellCallback or the countdown reaching zero clears the
 * player's cooldown list and returns RESULT_OK. Both cooldown reads use entry 0 as the spell id
 * and entry 1 minus appTimer.getElapsed() as the seconds left.
 */
package ru.elrodor.prison2.bosses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.appTimer;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

public class buySpellDialog extends Activity implements View.OnClickListener {
	private appTimer appTimer;
	private ImageView exit;
	private ImageButton btnBuyFree;
	private TextView spellTime;
	private TimerTask timertask;
	private Timer timer;
	/**
	 * The countdown ends once the milliseconds left fall to this value or below.
	 */
	private final int TIMEOUT = 0;
	/**
	 * The length of one countdown tick in milliseconds, used both as the first delay and as the
	 * period.
	 */
	private final int INTERVAL = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A recreated instance closes itself, but the rest of onCreate still runs and sends the
		// time request.
		if (savedInstanceState != null) {
			finish();
		}

		// No content view is set until the time reply arrives, so the window stays blank until
		// then.
		new AppAsync(this, null, timeCallback).execute("http://time100.ru/api.php");
	}

	private Callback timeCallback = new EmptyCallback(this) {
		public void onPostExecute(String result) {
			setContentView(R.layout.boss_buy_spell);
			exit = (ImageView) findViewById(R.id.exit);
			exit.setOnClickListener(buySpellDialog.this);
			btnBuyFree = (ImageButton) findViewById(R.id.btnBuySpellFree);
			btnBuyFree.setImageBitmap(Utils.buttonText("Восстановить",
					buySpellDialog.this));
			spellTime = (TextView) findViewById(R.id.buy_timer);
			ImageView spellIcon = (ImageView) findViewById(R.id.buy_spell_icon);

			spellTime = (TextView) findViewById(R.id.buy_timer);
			int time = 0;
			// On an empty or null reply the layout and the exit button work, but the restore
			// button gets no listener.
			if (result == null || result.equals("")) return;
			
			appTimer = new appTimer(Utils.safeIntParse(result));
			if (!playerInfo.getInstance().getCooldownSpell().isEmpty()
					&& playerInfo.getInstance().getCooldownSpell() != null) {
				// Remaining seconds are converted to milliseconds, e.g. entry 7200 with 100
				// elapsed gives 7100 s, so the timer starts at 7100000.
				time = (playerInfo.getInstance().getCooldownSpell().get(1) - appTimer
						.getElapsed());
				setTimer(spellTime, time * 1000);
			}
			spellIcon.setImageResource(Utils.getResId("spell_icon"
					+ playerInfo.getInstance().getCooldownSpell().get(0),
					buySpellDialog.this, "drawable"));

			btnBuyFree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cooldown may have run out and been cleared just before the tap.
					if (playerInfo.getInstance().getCooldownSpell().isEmpty()) return;
					// The seconds left are computed again at tap time, so the price matches what
					// the countdown shows.
					CreateDialog(
							playerInfo.getInstance().getCooldownSpell()
									.get(0),
							(playerInfo.getInstance().getCooldownSpell()
									.get(1) - appTimer.getElapsed()));

				}
			});
		}
	};

	private Callback buySpellCallback = new EmptyCallback(this) {
		public void onPostExecute(String result) {
			// This is the hour count stored by CreateDialog before the request, which is also the
			// price deducted below.
			int hourCount = (Integer) getValue();
			Log.d("boss", result);
			// A reply without a result tag goes to onError, and a msg other than these two values
			// leaves the screen open.
			if (result.indexOf("<result>") != -1) {
				if (parsing.xmlParse(result, "msg").equals("success buy")) {
					playerInfo.getInstance().setDiamond(
							playerInfo.getInstance().getDiamond() - hourCount);
					playerInfo.getInstance().getCooldownSpell().clear();
					setResult(RESULT_OK, new Intent());
					finish();
				} else if (parsing.xmlParse(result, "msg").equals("fail buy")) {
					setResult(RESULT_CANCELED, new Intent());
					finish();

				}
			} else {
				onError();
			}
		}
	};

	/**
	 * The first value is shown at once, then each tick subtracts INTERVAL from the task's own
	 * copy, e.g. 3000 shows 2000, then 1000, then finishes at 0.
	 */
	private void setTimer(final TextView textview, final int elapsed) {
		Utils.displayText(this, textview, Utils.getDate(elapsed));

		timertask = new TimerTask() {
			int el = elapsed;

			public void run() {
				el -= INTERVAL;
				if (el <= TIMEOUT) {
					// Cleared on the UI thread, where the restore button reads the list.
					runOnUiThread(new Runnable() {
						public void run() {
							playerInfo.getInstance().getCooldownSpell().clear();
							setResult(RESULT_OK, new Intent());
							finish();
						}
					});
					// This runs on the timer thread, so the cancel stops further ticks while the
					// UI runnable is still pending.
					timer.cancel();
				} else
					Utils.displayText(buySpellDialog.this, textview,
							Utils.getDate(el));

			}
		};
		timer = new Timer();
		timer.scheduleAtFixedRate(timertask, INTERVAL, INTERVAL);
	}

	public Dialog CreateDialog(final int spellId, final int time) {
		String hourWord = " час(ов) ";
		String currencyWord = "рубль(ей)";
		// The price rounds up to started hours, e.g. 7100 s gives 7100/3600 + 1 = 2, while 0 to
		// 3599 s gives 1.
		final int hour = (time / 3600) + 1;

		// These choose the Russian plural for 1, 2–4 and 5 or more; other values keep the generic
		// forms set above.
		if (hour == 1) {
			hourWord = " час ";
			currencyWord = " рубль ";
		}if ((1 < hour)&&(hour < 5)) {
			hourWord = " часа ";
			currencyWord = " рубля ";
		} if (hour > 4) {
			hourWord = " часов ";
			currencyWord = " рублей ";
		}
		TextView myMsg = new TextView(this);
		myMsg.setText("Сократить " + hour + hourWord + "за " + hour + " "
				+ currencyWord + "?");
		myMsg.setTextSize(18);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(Utils.getResId("id" + spellId, this, "drawable"))
				.setTitle("Восстановить?")
				.setView(myMsg)
				.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Without enough diamonds the screen returns RESULT_CANCELED and
								// no request is sent.
								if (hour > playerInfo.getInstance()
										.getDiamond()) {
									setResult(RESULT_CANCELED, new Intent());
									finish();
									return;
								}
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
										2);
								nameValuePairs.add(new BasicNameValuePair(
										"user", getIntent().getExtras()
												.getString("ID")));
								nameValuePairs.add(new BasicNameValuePair(
										"key", getIntent().getExtras()
												.getString("PASS")));
								nameValuePairs.add(new BasicNameValuePair(
										"method", "buySpell"));
								nameValuePairs.add(new BasicNameValuePair(
										"buy_type", "free"));
								nameValuePairs.add(new BasicNameValuePair(
										"spell_id", String.valueOf(spellId)));
								// The hour count must be stored before execute so buySpellCallback
								// can read it back as the cost.
								buySpellCallback.setValue(hour);
								new AppAsync(buySpellDialog.this,
										nameValuePairs, buySpellCallback)
										.execute(Utils.randomize());

								dialog.dismiss();
							}
						})
				.setNegativeButton("Нет",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Only the exit image is registered with this listener.
		if (v.getId() == R.id.exit)
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer and the task are created together in setTimer, so a task means a timer exists
		// to cancel.
		if (timertask != null) {
			timer.cancel();
		}
		// This stays null when the time reply never arrived or was empty.
		if (appTimer != null) {
			appTimer.cancel();
		}
	}
}
