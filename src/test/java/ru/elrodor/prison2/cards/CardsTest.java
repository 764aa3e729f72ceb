/*
 * Robolectric tests of the card game, reached from the main screen's cards mode. Each test signs a
 * player in through MainScreenActivity and lets StandIn answer its requests, then opens the
 * fragment tagged "cards" and builds the Cards activity from the intent the main screen fired.
 * Every wait goes through StandIn.await with a condition on views or on Utils.currentToast. The
 * public static helpers main, text, toast, res and play are also imported by ChestRaceTest, so
 * changing their signatures affects both files.
 */
package ru.elrodor.prison2.cards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import standin.Vk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.main.MainScreenActivity;
import ru.elrodor.prison2.playerInfo;

/** Game counts by the stand-in's rule (Cards.java): 1001 starts at 14 (level 1), 1002 at 0. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	@Before
	public void setUp() {
		// StandIn is started before any activity is built, and the shared toast slot is cleared
		// because toast() reads whatever Utils.currentToast last held; a toast left from an
		// earlier test could otherwise match a wait at once.
		StandIn.start();
		Utils.currentToast = null;
	}

	/** The main screen of uid, signed in as AuthActivity would, once the player is loaded. */
	public static MainScreenActivity main(String uid) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainScreenActivity.class);
		i.putExtra("ID", uid);
		i.putExtra("PASS", Vk.authKey(uid));
		MainScreenActivity m = Robolectric.buildActivity(MainScreenActivity.class, i).setup().get();
		// The resources label gains its "Рубли" entry only once the player's data has arrived, so
		// this wait marks the load as finished; callers that read playerInfo right after depend on
		// it.
		StandIn.await(() -> text(m.findViewById(R.id.resources)).contains("Рубли"));
		return m;
	}

	/** The texts of the views ids under root, joined by spaces. */
	public static String text(View root, int... ids) {
		// With no ids, root must itself be a TextView and its text is returned; with ids, each
		// view is found under root and the texts are joined by one space, e.g. card_lvl_count and
		// card_ch_count give "Уровень каталы: 1 Осталось шульмовок: 2".
		String s = ids.length == 0 ? ((TextView) root).getText().toString() : "";
		for (int id : ids) {
			s += (s.isEmpty() ? "" : " ") + text(root.findViewById(id));
		}
		return s;
	}

	public static String toast() {
		// Gives "" rather than null when no toast has been shown, so the equals and startsWith
		// checks inside waits can run before any toast appears.
		return Utils.currentToast == null ? "" : text(Utils.currentToast.getView(), R.id.text);
	}

	public static int res(View v) {
		// Compares pictures by the resource id the ImageView's drawable was created from, as
		// recorded by the Robolectric shadow, not by pixels.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Each call clicks the cards button again and returns the view of whichever fragment now
	 * carries the tag.
	 */
	private static View mode(MainScreenActivity m) throws Exception {
		m.findViewById(R.id.btnCards).performClick();
		StandIn.await(() -> m.getSupportFragmentManager().findFragmentByTag("cards") != null);
		return m.getSupportFragmentManager().findFragmentByTag("cards").getView();
	}

	private static void buy(View mode, String expectedToast) throws Exception {
		mode.findViewById(R.id.btnDiamond).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Одна игра = один рубль", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With a null expectedToast the purchase should be granted, and the wait ends when the
		// free-game button becomes enabled; otherwise it ends when that refusal toast shows.
		StandIn.await(() -> expectedToast == null ? mode.findViewById(R.id.btnFree).isEnabled() : toast().equals(expectedToast));
	}

	public static Cards play(MainScreenActivity m) throws Exception {
		mode(m).findViewById(R.id.btnFree).performClick();
		// Robolectric only records the started intent, so the game screen is built here from that
		// intent.
		Cards c = Robolectric.buildActivity(Cards.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// The activity either lays out its cards or finishes at once when the game is refused, so
		// both end the wait.
		StandIn.await(() -> c.findViewById(R.id.card_left) != null || c.isFinishing());
		return c;
	}

	private static void click(Cards c, int id, String until) throws Exception {
		c.findViewById(id).performClick();
		// until is either a toast text or the cheat counter's new text, whichever the click is
		// expected to produce.
		StandIn.await(() -> toast().equals(until) || text(c.findViewById(R.id.card_ch_count)).equals(until));
	}

	private static int levelCells(Cards c) {
		LinearLayout bar = (LinearLayout) c.findViewById(R.id.card_ll);
		assertEquals(10, bar.getChildCount());
		int n = 0;
		for (int i = 0; i < 10; i++) {
			// The bar always holds 10 cells; only those drawn as level_cur count, e.g. 4 for
			// player 1001 before a game and 5 after finishing one.
			n += res(bar.getChildAt(i)) == R.drawable.level_cur ? 1 : 0;
		}
		return n;
	}

	@Test
	public void paidGameAfterTheFreeOne() throws Exception {
		MainScreenActivity m = main("1001");
		play(m);
		View mode = mode(m);
		assertFalse(mode.findViewById(R.id.btnFree).isEnabled());
		assertTrue(mode.findViewById(R.id.btnDiamond).isEnabled());
		// One game costs one diamond, leaving 499 both in playerInfo and on the main screen's
		// label.
		buy(mode, null);
		assertEquals(499, playerInfo.getInstance().getDiamond());
		assertTrue(text(m.findViewById(R.id.resources)).contains("Рубли: 499"));
	}

	@Test
	public void buyingRefusedWhenFreeOrBroke() throws Exception {
		View mode = mode(main("1001"));
		assertTrue(mode.findViewById(R.id.btnFree).isEnabled());
		buy(mode, "Можно играть бесплатно");
		// Sets player 1001's diamonds to 0 on StandIn, so the next purchase is refused for lack of
		// money.
		StandIn.get("/__player?uid=1001&diamond=0");
		buy(mode, "Нет ни рубля");
		// A fresh main screen reloads the player, and with no diamonds the buy button starts out
		// disabled.
		assertFalse(mode(main("1001")).findViewById(R.id.btnDiamond).isEnabled());
	}

	@Test
	public void playingShowsCardsLevelAndCheats() throws Exception {
		Cards c = play(main("1001"));
		for (int id : new int[] { R.id.card_left, R.id.card_right }) {
			assertTrue(c.getResources().getResourceEntryName(res(c.findViewById(id))).matches("card_([1-9]|1[0-3])"));
		}
		assertEquals("Уровень каталы: 1 Осталось шульмовок: 2", text(c.findViewById(R.id.bg), R.id.card_lvl_count, R.id.card_ch_count));
		// Player 1001's level 1 shows as 4 filled cells of the 10.
		assertEquals(4, levelCells(c));

		// Starting the game again with the same intent is refused and the activity finishes with a
		// toast.
		Cards again = Robolectric.buildActivity(Cards.class, c.getIntent()).setup().get();
		StandIn.await(again::isFinishing);
		assertEquals("C\u0435\u0433\u043e\u0434\u043d\u044f \u0443\u0436\u0435 \u0438\u0433\u0440\u0430\u043b", toast());
	}

	@Test
	public void cheatingRedealsUntilNoneLeft() throws Exception {
		Cards c = play(main("1001"));
		int left = res(c.findViewById(R.id.card_left));
		int right = res(c.findViewById(R.id.card_right));
		assertTrue(c.findViewById(R.id.card_cheat_left).isEnabled());
		// A cheat redeals only its own side: the left picture changes, the right one stays, and
		// the counter drops from 2 to 1.
		click(c, R.id.card_cheat_left, "Осталось шульмовок: 1");
		assertNotEquals(left, res(c.findViewById(R.id.card_left)));
		assertEquals(right, res(c.findViewById(R.id.card_right)));
		click(c, R.id.card_cheat_right, "Осталось шульмовок: 0");
		assertNotEquals(right, res(c.findViewById(R.id.card_right)));
		assertFalse(c.findViewById(R.id.card_cheat_left).isEnabled() || c.findViewById(R.id.card_cheat_right).isEnabled());
		// performClick runs the listener even on a disabled view, so this reaches the activity's
		// own refusal once no cheats are left.
		click(c, R.id.card_cheat_right, "Ты не можешь больше шульмовать");

		Cards beginner = play(main("1002"));
		// At level 0 only the right cheat is offered.
		assertEquals("Уровень каталы: 0", text(beginner.findViewById(R.id.card_lvl_count)));
		assertFalse(beginner.findViewById(R.id.card_cheat_left).isEnabled());
		assertTrue(beginner.findViewById(R.id.card_cheat_right).isEnabled());
	}

	@Test
	public void finishingPaysAndEndsTheGame() throws Exception {
		Cards c = play(main("1001"));
		int money = playerInfo.getInstance().getMoney();
		int rating = playerInfo.getInstance().getRating();
		c.findViewById(R.id.card_finish).performClick();
		StandIn.await(() -> toast().startsWith("Отлично!"));
		int won = playerInfo.getInstance().getMoney() - money;
		assertTrue(won > 0);
		assertEquals("Отлично! " + won + " папирос и " + won / 100 + " авторитета", toast());
		// Rating grows by the winnings divided by 100 with integer division, e.g. 250 papirosy add
		// 2.
		assertEquals(rating + won / 100, playerInfo.getInstance().getRating());
		assertEquals("Уровень каталы: 1", text(c.findViewById(R.id.card_lvl_count)));
		// The level number stays 1 while the bar fills one more cell, 4 to 5.
		assertEquals(5, levelCells(c));
		for (int id : new int[] { R.id.card_cheat_left, R.id.card_cheat_right, R.id.card_finish }) {
			assertFalse(c.findViewById(id).isEnabled());
		}
		// After the game ends the disabled cheat still answers a direct click, with the
		// out-of-game toast.
		click(c, R.id.card_cheat_right, "Вне игры");
	}
}
