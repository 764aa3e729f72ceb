/*
 * Robolectric tests of MainScreenActivity: the values shown after the load, redrawing them when a
 * section returns, the sign-in message and new-version notice, the daily bonus, the special offer,
 * the taunt dialog, and the buttons that open each section. open() builds the screen with the
 * extras sign-in would pass for player 1001 and waits until the specialOffer fragment is added,
 * which marks the end of the load; the other tests reuse it. Several tests change player data
 * through StandIn.get on /__player paths and read it back the same way to check what was sent.
 */
package ru.elrodor.prison2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.elrodor.prison2.FriendListOneChoice;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.playerInfo;
import ru.elrodor.prison2.bosses.BossTab;
import ru.elrodor.prison2.chestrace.ChestRaceActivity;
import ru.elrodor.prison2.cities.CityTabActivity;
import ru.elrodor.prison2.collections.CollectionActivity;
import ru.elrodor.prison2.collections.collectionsInfo;
import ru.elrodor.prison2.gifts.Gifts;
import ru.elrodor.prison2.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The PASS value the screen gets, which started() also expects in every section's intent.
	 */
	static final String KEY = "7251617ffcc602925de87f2617f66612";

	private MainScreenActivity main;

	/** The main screen as AuthActivity starts it, after its load. */
	public static MainScreenActivity open() throws Exception {
		// Carries the extras AuthActivity sets, with an empty message and version 1, so no extra
		// dialog comes up.
		Intent intent = new Intent().putExtra("ID", "1001").putExtra("PASS", KEY).putExtra("TOKEN", "token1001")
				.putExtra("currentVersion", 1).putExtra("title", "").putExtra("type", "").putExtra("text", "");
		final MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
		// The specialOffer fragment appears after the load, so once it is there the player data
		// checked below has been filled.
		StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("specialOffer") != null);
		return main;
	}

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		main = open();
	}

	private static String toast() {
		return ((TextView) Utils.currentToast.getView().findViewById(R.id.text)).getText().toString();
	}

	private void click(Fragment dialog, int id) {
		dialog.getView().findViewById(id).performClick();
	}

	@Test
	public void showsThePlayersValuesAfterTheLoad() {
		// 3500 is shown with a dot between the thousands, while the progress bar takes the raw
		// value.
		assertEquals("Авторитет: 3.500", ((TextView) main.findViewById(R.id.rating)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.resources)).getText().toString().startsWith("Сигареты: 50.000\nРубли: 500"));
		assertEquals(3500, ((ProgressBar) main.findViewById(R.id.ratingBar)).getProgress());
		// These checks reach past the screen into playerInfo and collectionsInfo, which the load
		// fills.
		assertEquals(10, playerInfo.getInstance().getSpell()[2]);
		assertEquals(2, (int) playerInfo.getInstance().getPlayerTalents().get(1));
		assertEquals(120, playerInfo.getInstance().getCoolCraft());
		assertEquals(1, playerInfo.getInstance().getContainer().getBosses().get(0).getWins());
		assertEquals(3, (int) collectionsInfo.getInstance().getCollections().get(0).get(3));
		assertEquals(1, collectionsInfo.getInstance().getLevels().get(3));
		assertEquals(2, (int) collectionsInfo.getInstance().getWishList().get(0).second);
	}

	@Test
	public void showsWhatASectionChangedOnReturn() throws Exception {
		// A separate controller lets the test pause and stop this screen as if a section had
		// opened over it.
		ActivityController<MainScreenActivity> screen = Robolectric.buildActivity(MainScreenActivity.class, main.getIntent()).setup();
		StandIn.await(() -> screen.get().getSupportFragmentManager().findFragmentByTag("specialOffer") != null);
		screen.pause().stop();
		playerInfo.getInstance().setRating(3507); // a duel won in the friend list
		playerInfo.getInstance().setMoney(49950);
		// Restart and resume must redraw from playerInfo: 3507 shows as 3.507 and 49950 as 49.950.
		screen.restart().start().resume();
		assertEquals("Авторитет: 3.507", ((TextView) screen.get().findViewById(R.id.rating)).getText().toString());
		assertTrue(((TextView) screen.get().findViewById(R.id.resources)).getText().toString().startsWith("Сигареты: 49.950"));
	}

	@Test
	public void showsTheSignInMessageAndANewerVersion() throws Exception {
		Intent intent = new Intent().putExtra("ID", "1001").putExtra("PASS", KEY).putExtra("currentVersion", 2)
				.putExtra("title", "Новости").putExtra("text", "Добро пожаловать!");
		// Counting the dialogs shown so far lets the checks below skip those from setUp.
		int before = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainScreenActivity.class, intent).setup();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The text extra is shown first, then the new-version notice, with currentVersion set to 2
		// here.
		assertEquals("Добро пожаловать!", shadowOf((AlertDialog) shown.get(before)).getMessage().toString());
		assertEquals("Доступна новая версия", shadowOf((AlertDialog) shown.get(before + 1)).getMessage().toString());
		before = shown.size();
		// With version 1 and an empty text, none of the dialogs that follow may be the version
		// notice.
		Robolectric.buildActivity(MainScreenActivity.class, intent.putExtra("currentVersion", 1).putExtra("text", "")).setup();
		for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
			assertTrue(!(d instanceof AlertDialog) || !"Доступна новая версия".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
		}
	}

	@Test
	public void dailyBonusIsClaimedOnce() throws Exception {
		DailyBonusFragment bonus = (DailyBonusFragment) main.getSupportFragmentManager().findFragmentByTag("dailyBonus");
		click(bonus, R.id.btnOk);
		StandIn.await(() -> Utils.currentToast != null && toast().equals("Забрал"));
		// The claim must reach StandIn, and a screen opened afterwards no longer adds the bonus
		// fragment.
		assertEquals("false", StandIn.get("/__player?uid=1001&get=dailyBonusAvailable"));
		assertEquals(null, open().getSupportFragmentManager().findFragmentByTag("dailyBonus"));
	}

	@Test
	public void specialOfferIsBoughtOrRefused() throws Exception {
		Fragment offer = main.getSupportFragmentManager().findFragmentByTag("specialOffer");
		click(offer, R.id.btnOk);
		// Waits until the offer fragment is being removed or has been detached, which follows the
		// answer.
		StandIn.await(() -> offer.isRemoving() || !offer.isAdded());
		assertEquals("Куплено", toast());
		// The purchase leaves 180 soap and 55000 money, and the resources text is redrawn to
		// match.
		assertEquals(180, playerInfo.getInstance().getSoap());
		assertEquals(55000, playerInfo.getInstance().getMoney());
		assertTrue(((TextView) main.findViewById(R.id.resources)).getText().toString().contains("Мыло: 180"));

		// StandIn is started again and the soap set to 5, so this player cannot afford the offer.
		StandIn.start();
		StandIn.get("/__player?uid=1001&soap=5");
		MainScreenActivity poor = open();
		Fragment refused = poor.getSupportFragmentManager().findFragmentByTag("specialOffer");
		click(refused, R.id.btnOk);
		StandIn.await(() -> !refused.isAdded());
		assertEquals("Не хватает мыла", toast());
		// The refused purchase leaves the soap in StandIn as it was.
		assertEquals("5", StandIn.get("/__player?uid=1001&get=soap"));
	}

	@Test
	public void tauntIsSentOnlyWhenChanged() throws Exception {
		main.findViewById(R.id.btnTaunt).performClick();
		// The dialog fragment is added by a transaction; running it now lets findFragmentByTag
		// find it.
		main.getSupportFragmentManager().executePendingTransactions();
		DialogFragment taunt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("taunt");
		((EditText) taunt.getView().findViewById(R.id.texttaunt)).setText("Новый наезд");
		click(taunt, R.id.btnOK);
		// The changed taunt must be sent and stored in StandIn.
		StandIn.await(() -> "Новый наезд".equals(StandIn.get("/__player?uid=1001&get=taunt")));

		// The taunt in StandIn is set to X without the screen knowing; OK on an unedited dialog
		// must send nothing, so X stays.
		StandIn.get("/__player?uid=1001&taunt=X");
		main.findViewById(R.id.btnTaunt).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		DialogFragment same = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("taunt");
		// After the reset, getLatestDialog can only return a dialog shown after this point.
		ShadowDialog.reset();
		click(same, R.id.btnOK);
		// no request: its progress dialog never shows
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("X", StandIn.get("/__player?uid=1001&get=taunt"));
	}

	private Intent started(int button) {
		main.findViewById(button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Setting skips the id and key checks; every other section's intent must carry both.
		if (next.getComponent().getClassName().equals(Setting.class.getName())) {
			return next;
		}
		assertEquals("1001", next.getStringExtra("ID"));
		assertEquals(KEY, next.getStringExtra("PASS"));
		return next;
	}

	private static void assertScreen(Class<? extends Activity> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void buttonsOpenEverySection() throws Exception {
		Intent bosses = started(R.id.btnBosses);
		assertScreen(BossTab.class, bosses);
		// The bosses screen is opened with status nodata.
		assertEquals("nodata", bosses.getStringExtra("status"));
		assertScreen(CityTabActivity.class, started(R.id.btnCities));
		assertScreen(CollectionActivity.class, started(R.id.btnCollections));
		assertScreen(ChestRaceActivity.class, started(R.id.btnChestRace));
		Intent gifts = started(R.id.btnGifts);
		assertScreen(Gifts.class, gifts);
		// Gifts receives the sign-in token under the CURRENCY extra.
		assertEquals("token1001", gifts.getStringExtra("CURRENCY"));
		Intent friends = started(R.id.btnFriends);
		assertScreen(FriendListOneChoice.class, friends);
		assertEquals("friends", friends.getStringExtra("list"));
		assertScreen(Setting.class, started(R.id.btnSetting));

		main.findViewById(R.id.btnCards).performClick();
		// The cards fragment appears only after a request is answered, hence the wait.
		StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("cards") != null);
		Fragment cards = main.getSupportFragmentManager().findFragmentByTag("cards");
		// The server's answer, containing canPlay 1, reaches the fragment as its result argument,
		// and the fragment's view has the free button.
		assertTrue(cards.getArguments().getString("result").contains("<canPlay>1</canPlay>"));
		assertNotNull(cards.getView().findViewById(R.id.btnFree));
	}
}
