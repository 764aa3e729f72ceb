/*
 * Runs a server-backed card minigame screen. onCreate sends a cardGamePlay request with the user
 * and key from the launching intent. Its callback inflates the layout, binds the views into the
 * fields, and shows both cards, the cheat count and the level bar. Button clicks send
 * cardGameCheat (with side "l" or "r") or cardGameFinish, and their callbacks update the same
 * views and the gameCount and CheatCount fields. The buttons get this activity as listener only
 * inside the play callback, so the cheat and finish callbacks always find the view fields already
 * assigned.
 */
package ru.elrodor.prison2.cards;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

public class Cards extends Activity implements OnClickListener {
	private LinearLayout Cardll;
	private TextView CheatCountTv;
	private TextView LevelCount;
	private ImageView CardLeft;
	private ImageView CardRight;
	private ImageButton btnCheatLeft;
	private ImageButton btnCheatRight;
	private ImageButton btnFinish;
	/**
	 * Games played, as the server reports; gameCount / 10 is the level shown in the label and
	 * gameCount % 10 the progress that DrawLevel draws.
	 */
	private int gameCount;
	/**
	 * Cheats left from the latest play or cheat reply; when it reaches zero both cheat buttons are
	 * disabled.
	 */
	private int CheatCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is closed rather than rebuilt, because its views only come from a
		// fresh cardGamePlay reply; it sends no new one.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		// The credentials are the ID and PASS extras that ChangeCardModeFragment puts on the
		// intent; every request here carries them plus a method name.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("user", getIntent()
				.getStringExtra("ID")));
		nameValuePairs.add(new BasicNameValuePair("key", getIntent()
				.getStringExtra("PASS")));
		nameValuePairs.add(new BasicNameValuePair("method", "cardGamePlay"));
		(new AppAsync(Cards.this, nameValuePairs, cardGamePlayCallback))
				.execute(Utils.randomize());

	}

	@Override
	public void onClick(View v) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("user", getIntent()
				.getStringExtra("ID")));
		nameValuePairs.add(new BasicNameValuePair("key", getIntent()
				.getStringExtra("PASS")));
		// Only the three game buttons register this listener. Each click rebuilds the credential
		// pairs and adds the method for its action, and a cheat also names the side as l or r.
		switch (v.getId()) {
		case R.id.card_cheat_left:
			nameValuePairs.add(new BasicNameValuePair("card", "l"));
			nameValuePairs.add(new BasicNameValuePair("method", "cardGameCheat"));
			(new AppAsync(Cards.this, nameValuePairs, cardGameCheatCallback))
					.execute(Utils.randomize());
			break;
		case R.id.card_cheat_right:
			nameValuePairs.add(new BasicNameValuePair("card", "r"));
			nameValuePairs.add(new BasicNameValuePair("method", "cardGameCheat"));
			(new AppAsync(Cards.this, nameValuePairs, cardGameCheatCallback))
					.execute(Utils.randomize());
			break;
		case R.id.card_finish:
			nameValuePairs
					.add(new BasicNameValuePair("method", "cardGameFinish"));
			(new AppAsync(Cards.this, nameValuePairs, cardGameFinishCallback))
					.execute(Utils.randomize());
			break;
		}
	}

	// Fills the ten-cell level bar from the bottom with the progress inside the current level
	private void DrawLevel(int gameCount) {
		// Clearing first makes each call redraw the bar instead of appending ten more cells to the
		// old ones.
		Cardll.removeAllViews();
		LinearLayout.LayoutParams Params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by all ten cells; equal weight spreads them evenly and
		// BOTTOM gravity aligns them.
		Params.weight = 1f;
		Params.gravity = Gravity.BOTTOM;
		for (int i = 1; i <= 10; i++) {
			final ImageView levelImage = new ImageView(Cards.this);
			levelImage.setScaleType(ImageView.ScaleType.FIT_XY);
			// Only the last gameCount % 10 cells are filled. For example, 23 gives 3, so cells
			// 8, 9 and 10 become level_cur. Any multiple of 10 leaves all ten cells empty.
			if (10 - i < gameCount % 10) {
				levelImage.setImageResource(R.drawable.level_cur);
			} else {
				levelImage.setImageResource(R.drawable.level_empty);
			}
			Cardll.addView(levelImage, Params);
		}
	}

	/**
	 * Handles a cheat reply. Result 0 brings a new card pair and the remaining cheats, while 1 and
	 * 3 only show a message. A reply without a data tag goes to onError.
	 */
	private Callback cardGameCheatCallback = new EmptyCallback(Cards.this) {
		public void onPostExecute(final String result) {
			if (result.indexOf("<data>", 0) != -1) {
				final String cheatResult = parsing.xmlParse(result, "result");
				if (cheatResult.equals("0")) {
					final ArrayList<String> tags = new ArrayList<String>(
							Arrays.asList("cardLeft", "cardRight",
									"cheatsLeft"));
					final Map<String, String> ParsResult = parsing.xmlParseAll(
							result, tags);
					// Card images are looked up by name, so a card value v maps to the drawable
					// named card_v.
					CardLeft.setImageResource(Utils.getResId("card_"
							+ ParsResult.get("cardLeft"), Cards.this,
							"drawable"));
					CardRight.setImageResource(Utils.getResId("card_"
							+ ParsResult.get("cardRight"), Cards.this,
							"drawable"));
					CheatCount = Utils.safeIntParse(ParsResult
							.get("cheatsLeft"));
					CheatCountTv.setText("Осталось шульмовок: " + CheatCount);
					// Reaching zero disables both sides; nothing in this activity turns them back
					// on.
					if (CheatCount == 0) {
						Utils.ActiveButton(btnCheatLeft, false);
						Utils.ActiveButton(btnCheatRight, false);
					}

				}
				if (cheatResult.equals("1")) {
					Utils.showToast(getApplicationContext(), "Вне игры", -1);
				}
				if (cheatResult.equals("3")) {
					Utils.showToast(getApplicationContext(),
							"Ты не можешь больше шульмовать", -1);
				}
			} else {
				onError();
			}
		}
	};
	/**
	 * Handles the finish reply. Any reply with a data tag disables all three buttons before the
	 * result is checked, so a round can be finished only once on this screen.
	 */
	private Callback cardGameFinishCallback = new EmptyCallback(Cards.this) {
		public void onPostExecute(final String result) {
			if (result.indexOf("<data>", 0) != -1) {
				final String finishResult = parsing.xmlParse(result, "result");
				Utils.ActiveButton(btnCheatLeft, false);
				Utils.ActiveButton(btnCheatRight, false);
				Utils.ActiveButton(btnFinish, false);
				if (finishResult.equals("0")) {
					Log.d("cardid", result);
					// The count is raised locally instead of being read back. For example, 19
					// becomes 20, the label moves from level 1 to level 2, and DrawLevel empties
					// the bar because 20 % 10 is 0.
					gameCount++;
					LevelCount.setText("Уровень каталы: " + gameCount / 10);
					DrawLevel(gameCount);
					// Rewards come from the first reward element under rewards. Money and rating
					// are added to the shared player state, and the three checks below pick a
					// toast by which of the two keys were present; with neither, no toast appears.
					final Map<String, String> hashmap = parsing
							.SpellParse(result, "rewards", "reward", 0);
					playerInfo.getInstance().setMoney(
							playerInfo.getInstance().getMoney()
									+ Utils.safeIntParse(hashmap.get("money")));
					playerInfo.getInstance().setRating(
							playerInfo.getInstance().getRating()
									+ Utils.safeIntParse(hashmap.get("rating")));
					if (hashmap.get("rating") == null
							&& hashmap.get("money") != null) {
						Utils.showToast(
								getApplicationContext(),
								"Отлично! "
										+ Utils.safeIntParse(hashmap
												.get("money")) + " папирос", -1);

					}
					if (hashmap.get("money") == null
							&& hashmap.get("rating") != null) {
						Utils.showToast(
								getApplicationContext(),
								"Отлично! "
										+ Utils.safeIntParse(hashmap
												.get("rating")) + " авторитета",
								-1);

					}
					if (hashmap.get("rating") != null
							&& hashmap.get("money") != null) {
						Utils.showToast(getApplicationContext(), "Отлично! "
								+ Utils.safeIntParse(hashmap.get("money"))
								+ " папирос и "
								+ Utils.safeIntParse(hashmap.get("rating"))
								+ " авторитета", -1);
					}
				}

				if (finishResult.equals("1")) {
					Utils.showToast(getApplicationContext(), "Вне игры", -1);
				}
			} else {
				onError();
			}
		}
	};
	/**
	 * Handles the first reply. Only result 0 builds the screen, so the layout and every view field
	 * are set here and nowhere else. Result 1 shows a toast and closes the activity.
	 */
	private Callback cardGamePlayCallback = new EmptyCallback(Cards.this) {
		public void onPostExecute(final String result) {
			if (result.indexOf("<data>", 0) != -1) {
				final String str = parsing.xmlParse(result, "result");
				if (str.equals("0")) {
					final ArrayList<String> tags = new ArrayList<String>(
							Arrays.asList("cardLeft", "cardRight",
									"cheatsLeft", "gameCount"));
					final Map<String, String> ParsResult = parsing.xmlParseAll(
							result, tags);

					// The layout is set only now, so until this reply arrives the activity shows
					// no content of its own.
					setContentView(R.layout.cards);
					Utils.fixBackgroundRepeat(findViewById(R.id.bg));
					Cardll = (LinearLayout) findViewById(R.id.card_ll);
					CheatCountTv = (TextView) findViewById(R.id.card_ch_count);
					LevelCount = (TextView) findViewById(R.id.card_lvl_count);
					CardLeft = (ImageView) findViewById(R.id.card_left);
					CardRight = (ImageView) findViewById(R.id.card_right);
					btnCheatLeft = (ImageButton) findViewById(R.id.card_cheat_left);
					btnCheatRight = (ImageButton) findViewById(R.id.card_cheat_right);
					btnFinish = (ImageButton) findViewById(R.id.card_finish);
					btnCheatLeft.setImageBitmap(Utils.buttonText(
							"Шульмовать", Cards.this));
					btnCheatRight
							.setImageBitmap(Utils.buttonText("Шульмовать",Cards.this));
					btnFinish
							.setImageBitmap(Utils.buttonText("Вскрыться",Cards.this));
					btnFinish.setOnClickListener(Cards.this);
					btnCheatLeft.setOnClickListener(Cards.this);
					btnCheatRight.setOnClickListener(Cards.this);

					CardLeft.setImageResource(Utils.getResId("card_"
							+ ParsResult.get("cardLeft"), Cards.this,
							"drawable"));
					CardRight.setImageResource(Utils.getResId("card_"
							+ ParsResult.get("cardRight"), Cards.this,
							"drawable"));
					gameCount = Utils.safeIntParse(ParsResult.get("gameCount"));
					LevelCount.setText("Уровень каталы: " + gameCount / 10);
					CheatCount = Utils.safeIntParse(ParsResult
							.get("cheatsLeft"));
					CheatCountTv.setText("Осталось шульмовок: " + CheatCount);
					// With cheats left, the left cheat button stays disabled while gameCount is
					// below 10, that is, at level 0. For example, gameCount 7 with 2 cheats leaves
					// only the right side usable.
					if (CheatCount == 0) {
						Utils.ActiveButton(btnCheatLeft, false);
						Utils.ActiveButton(btnCheatRight, false);
					} else if (gameCount < 10)
						Utils.ActiveButton(btnCheatLeft, false);

					DrawLevel(gameCount);

				}
				if (str.equals("1")) {
					Utils.showToast(getApplicationContext(),
							"C\u0435\u0433\u043e\u0434\u043d\u044f \u0443\u0436\u0435 \u0438\u0433\u0440\u0430\u043b", -1);
					finish();
				}
			} else {
				onError();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
