/*
 * Loads and shows the player's state and opens the game's sections. onCreate labels and wires nine
 * buttons, shows the server message once and requests getPlayerInfo; loadCallback writes the XML
 * reply into the playerInfo singleton, its boss container and collectionsInfo, then redraws the
 * resource text and rating bar and may open the daily bonus and special offer dialogs. onRestart
 * redraws from the singleton without a request, so values changed by other screens show on return.
 * The ID and PASS extras of the starting Intent go with every request and to each section opened
 * by Intent.
 */
package ru.elrodor.prison2.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.FriendListOneChoice;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;
import ru.elrodor.prison2.bosses.BossTab;
import ru.elrodor.prison2.bosses.model.Boss;
import ru.elrodor.prison2.cards.ChangeCardModeFragment;
import ru.elrodor.prison2.chestrace.ChestRaceActivity;
import ru.elrodor.prison2.cities.CityTabActivity;
import ru.elrodor.prison2.collections.CollectionActivity;
import ru.elrodor.prison2.collections.collectionsInfo;
import ru.elrodor.prison2.gifts.Gifts;
import ru.elrodor.prison2.setting.Setting;

/**
 * The player's main screen: loads the player with getPlayerInfo, shows the values and opens
 * every section.
 */
public class MainScreenActivity extends FragmentActivity implements View.OnClickListener {

	// авторитет, при котором полоска заполнена (50 уровень, как у мастеров)
	private static final int RATING_MAX = 23097;

	/**
	 * Handles the getPlayerInfo reply.
	 */
	private Callback loadCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			// A reply without a data element counts as an error, and no state is changed.
			if (result.indexOf("<data>") == -1) {
				onError();
				return;
			}
			playerInfo p = playerInfo.getInstance();
			p.setRating(Utils.safeIntParse(parsing.xmlParse(result, "rating")));
			p.setMoney(Utils.safeIntParse(parsing.xmlParse(result, "money")));
			p.setDiamond(Utils.safeIntParse(parsing.xmlParse(result, "diamond")));
			p.setSugar(Utils.safeIntParse(parsing.xmlParse(result, "sugar")));
			p.setToilet_paper(Utils.safeIntParse(parsing.xmlParse(result, "toilet_paper")));
			p.setSoap(Utils.safeIntParse(parsing.xmlParse(result, "soap")));
			p.setEnergy(Utils.safeIntParse(parsing.xmlParse(result, "energy")));
			p.setTaunt(parsing.xmlParse(result, "taunt"));
			// Weapon counts go to fixed slots: 0 knife, 1 gun, 2 poison.
			p.getSpell()[0] = Utils.safeIntParse(parsing.xmlParse(result, "knife"));
			p.getSpell()[1] = Utils.safeIntParse(parsing.xmlParse(result, "gun"));
			p.getSpell()[2] = Utils.safeIntParse(parsing.xmlParse(result, "poison"));
			// At most five values are applied, one for each slot playerInfo creates; extra entries
			// are ignored and a shorter list leaves later slots as they were, e.g. "3,1" sets only
			// slots 0 and 1.
			String[] talents = parsing.xmlParse(result, "talents").split(",");
			for (int i = 0; i < talents.length && i < 5; i++) {
				p.getPlayerTalents().set(i, Utils.safeIntParse(talents[i]));
			}
			// At most three timestamps, one per lastAttack slot.
			String[] lastAttack = parsing.xmlParse(result, "last_attack").split(",");
			for (int i = 0; i < lastAttack.length && i < 3; i++) {
				p.getLastAttack()[i] = Utils.safeIntParse(lastAttack[i]);
			}
			p.setCoolCraft(Utils.safeIntParse(parsing.xmlParse(result, "cool_craft")));

			// All three lists come from the same boss elements in order, and a boss missing a tag
			// still adds an empty string, so index i in each list refers to the same boss.
			ArrayList<Integer> bossId = Utils.safeIntParse(parsing.xmlParseGroup(result, "boss", "id"));
			ArrayList<Integer> keys = Utils.safeIntParse(parsing.xmlParseGroup(result, "boss", "keys"));
			ArrayList<Integer> wins = Utils.safeIntParse(parsing.xmlParseGroup(result, "boss", "wins"));
			for (int i = 0; i < bossId.size(); i++) {
				// Server ids start at 1 and the list at 0, so id 1 is index 0.
				Boss boss = p.getContainer().getBosses().get(bossId.get(i) - 1);
				boss.setKeys(keys.get(i));
				boss.setWins(wins.get(i));
			}

			collectionsInfo coll = collectionsInfo.getInstance();
			// The collections are reset and refilled before the counts below are applied.
			coll.clear();
			coll.fillCollections();
			ArrayList<Integer> cid = Utils.safeIntParse(parsing.xmlParseGroup(result, "item", "cid"));
			ArrayList<Integer> item = Utils.safeIntParse(parsing.xmlParseGroup(result, "item", "id"));
			ArrayList<Integer> count = Utils.safeIntParse(parsing.xmlParseGroup(result, "item", "count"));
			for (int i = 0; i < cid.size(); i++) {
				// Both numbers start at 1: cid 2, id 5 writes count into index 4 of collection
				// index 1.
				coll.getCollections().get(cid.get(i) - 1).set(item.get(i) - 1, count.get(i));
			}
			ArrayList<Integer> wishCid = Utils.safeIntParse(parsing.xmlParseGroup(result, "wish", "cid"));
			ArrayList<Integer> wishItem = Utils.safeIntParse(parsing.xmlParseGroup(result, "wish", "id"));
			for (int i = 0; i < wishCid.size(); i++) {
				// Wish pairs keep the server's numbers as sent, without the minus one applied to
				// item counts.
				coll.getWishList().add(new Pair<Integer, Integer>(wishCid.get(i), wishItem.get(i)));
			}
			ArrayList<Integer> levelCid = Utils.safeIntParse(parsing.xmlParseGroup(result, "level", "cid"));
			ArrayList<Integer> level = Utils.safeIntParse(parsing.xmlParseGroup(result, "level", "value"));
			for (int i = 0; i < levelCid.size(); i++) {
				// Levels are keyed by the collection number as sent.
				coll.getLevels().put(levelCid.get(i), level.get(i));
			}

			// Redraw only after every value above is in place.
			insert();
			drawRatingBar();

			String bonus = parsing.xmlParse(result, "daily_bonus");
			// An empty or missing tag means no bonus; otherwise the raw text goes to the dialog.
			if (!bonus.equals("")) {
				DailyBonusFragment dailyBonus = new DailyBonusFragment();
				dailyBonus.setCount(bonus);
				dailyBonus.show(getSupportFragmentManager(), "dailyBonus");
			}
			String offer = parsing.xmlParse(result, "special_offer");
			if (!offer.equals("")) {
				showFragment(new SpecialOfferFragment(), offer, "specialOffer");
			}
		}
	};

	/**
	 * Passes the cardGameState reply unparsed to the card dialog.
	 */
	private Callback cardsCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			showFragment(new ChangeCardModeFragment(), result, "cards");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		Utils.fixBackgroundRepeat(findViewById(R.id.bg));
		Utils.setStyleProgressBar((ProgressBar) findViewById(R.id.ratingBar), this);

		addButton(R.id.btnBosses, "Боссы");
		addButton(R.id.btnCities, "Тюрьмы");
		addButton(R.id.btnCollections, "Нычки");
		addButton(R.id.btnCards, "Катала");
		addButton(R.id.btnChestRace, "Гонка за сундуком");
		addButton(R.id.btnGifts, "Посылки");
		addButton(R.id.btnFriends, "Кореша");
		addButton(R.id.btnTaunt, "Наезд");
		addButton(R.id.btnSetting, "Настройки");

		TapjoyConnect.requestTapjoyConnect(this, null, null);

		// savedInstanceState is null only on the first creation, so a recreated screen does not
		// repeat the messages.
		if (savedInstanceState == null) {
			showMessage();
		}
		// The player is requested on every creation, including recreation.
		new AppAsync(this, request("getPlayerInfo"), loadCallback).execute(Utils.randomize());
	}

	/**
	 * Redraws from the singleton after returning from another screen.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		insert();
		drawRatingBar();
	}

	private void addButton(int id, String text) {
		ImageButton b = (ImageButton) findViewById(id);
		b.setImageBitmap(Utils.buttonText(text, this));
		b.setOnClickListener(this);
	}

	/**
	 * Every request carries the user, the key and the server method name.
	 */
	private List<NameValuePair> request(String method) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
		nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
		nameValuePairs.add(new BasicNameValuePair("method", method));
		return nameValuePairs;
	}

	/**
	 * The raw reply goes to the dialog under the argument "result".
	 */
	private void showFragment(DialogFragment fragment, String result, String tag) {
		Bundle args = new Bundle();
		args.putString("result", result);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), tag);
	}

	// сообщение сервера и новая версия, один раз после входа
	private void showMessage() {
		String text = getIntent().getStringExtra("text");
		if (text != null && !text.equals("")) {
			new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra("title")).setMessage(text)
					.setPositiveButton("Ок", null).show();
		}
		try {
			// A missing currentVersion extra reads as 0, which never exceeds the installed version
			// code, so no update dialog appears.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (getIntent().getIntExtra("currentVersion", 0) > versionCode) {
				new AlertDialog.Builder(this).setTitle("Обновление")
						.setMessage("Доступна новая версия").setPositiveButton("Ок", null).show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On failure only the stack trace is printed and the update check is skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the resource text from the singleton.
	 */
	public void insert() {
		playerInfo p = playerInfo.getInstance();
		((TextView) findViewById(R.id.resources)).setText("Сигареты: " + Utils.formatPoint(p.getMoney())
				+ "\nРубли: " + p.getDiamond() + "\nСахар: " + p.getSugar()
				+ "\nБумага: " + p.getToilet_paper() + "\nМыло: " + p.getSoap()
				+ "\nЭнергия: " + p.getEnergy());
	}

	public void drawRatingBar() {
		int rating = playerInfo.getInstance().getRating();
		ProgressBar bar = (ProgressBar) findViewById(R.id.ratingBar);
		bar.setMax(RATING_MAX);
		// The bar is capped: rating 30000 fills it at 23097, while the text still shows the full
		// rating.
		bar.setProgress(Math.min(rating, RATING_MAX));
		((TextView) findViewById(R.id.rating)).setText("Авторитет: " + Utils.formatPoint(rating));
	}

	@Override
	public void onClick(View v) {
		// Buttons that open a section by Intent fall through to the shared extras below; the rest
		// return early.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnBosses:
			intent = new Intent(this, BossTab.class);
			intent.putExtra("status", "nodata");
			break;
		case R.id.btnCities:
			intent = new Intent(this, CityTabActivity.class);
			break;
		case R.id.btnCollections:
			intent = new Intent(this, CollectionActivity.class);
			break;
		case R.id.btnChestRace:
			intent = new Intent(this, ChestRaceActivity.class);
			break;
		case R.id.btnGifts:
			intent = new Intent(this, Gifts.class);
			// The TOKEN extra is passed on under the key CURRENCY.
			intent.putExtra("CURRENCY", getIntent().getStringExtra("TOKEN"));
			break;
		case R.id.btnFriends:
			intent = new Intent(this, FriendListOneChoice.class);
			intent.putExtra("list", "friends");
			break;
		case R.id.btnSetting:
			startActivity(new Intent(this, Setting.class));
			// Settings opens without the credentials.
			return;
		case R.id.btnTaunt:
			new TauntFragment().show(getSupportFragmentManager(), "taunt");
			return;
		case R.id.btnCards:
			// The card dialog opens only once the state reply arrives in cardsCallback.
			new AppAsync(this, request("cardGameState"), cardsCallback).execute(Utils.randomize());
			return;
		}
		// Each section opened here receives the same credentials.
		intent.putExtra("ID", getIntent().getStringExtra("ID"));
		intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
		startActivity(intent);
	}
}
