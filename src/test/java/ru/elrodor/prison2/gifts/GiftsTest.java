/*
 * Robolectric tests of the gifts section opened from the main screen: the balance and offer wall,
 * ordering parcels through chooseGifts, and taking parcels in Inbox. open() builds
 * MainScreenActivity directly with the id, key and token that Vk gives for a uid. It waits for the
 * resources text, then builds Gifts from the intent the gifts button started; the one-argument
 * form also waits for the balance. Messages are read from Utils.currentToast, which setUp clears
 * so a toast from an earlier test cannot satisfy a wait. Results from child screens are forwarded
 * by hand with receiveResult.
 */
package ru.elrodor.prison2.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.main.MainScreenActivity;
import ru.elrodor.prison2.playerInfo;
import standin.Vk;

@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

	/**
	 * Kept as a controller so a test can pause and resume Gifts.
	 */
	private ActivityController<Gifts> gifts;

	@Before
	public void setUp() {
		StandIn.start();
		Utils.currentToast = null;
	}

	/** Gifts as player uid opens it from the main screen, once its balance is shown. */
	private Gifts open(long uid) throws Exception {
		open(uid, Vk.accessToken(uid));
		// A non-empty balance text means the first balance request has been answered.
		StandIn.await(() -> text(gifts.get().findViewById(R.id.tapjoyBalance)).length() > 0);
		return gifts.get();
	}

	/** Gifts as player uid opens it from the main screen with the sign-in's token. */
	private Gifts open(long uid, String token) throws Exception {
		// The extras are those sign-in passes to the main screen; the token varies so a test can
		// send one that StandIn refuses.
		Intent in = new Intent().putExtra("ID", "" + uid).putExtra("PASS", Vk.authKey("" + uid)).putExtra("TOKEN", token);
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, in).setup().get();
		StandIn.await(() -> text(main.findViewById(R.id.resources)).length() > 0);
		main.findViewById(R.id.btnGifts).performClick();
		gifts = Robolectric.buildActivity(Gifts.class, shadowOf(main).getNextStartedActivity()).setup();
		return gifts.get();
	}

	private static Inbox inbox(Gifts g) throws Exception {
		g.findViewById(R.id.getInbox).performClick();
		Inbox in = Robolectric.buildActivity(Inbox.class, shadowOf(g).getNextStartedActivity()).setup().get();
		ListView list = in.findViewById(R.id.giftInboxList);
		// Waits until Inbox has either filled its list or closed itself, as it does when there are
		// no parcels.
		StandIn.await(() -> list.getAdapter() != null || in.isFinishing());
		return in;
	}

	/** Taps row pos, checks the question asked and answers yes. */
	private static void tap(ListView list, int pos, String question) {
		list.performItemClick(row(list, pos), pos, pos);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(ask).getTitle().toString());
		// Only the positive answer sends the request; idling the main looper runs what the click
		// posted.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int image(View row, int id) {
		// A drawable is compared by the resource id it was created from.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String toast() {
		// Null when no toast has been shown since setUp, or since a test last cleared it.
		return Utils.currentToast == null ? null : text(Utils.currentToast.getView().findViewById(R.id.text));
	}

	@Test
	public void balanceRefreshOfferWallAndPause() throws Exception {
		Gifts g = open(1001);
		TextView balance = g.findViewById(R.id.tapjoyBalance);
		assertEquals("Ништяков на счету: 120", text(balance));
		// Blanking the text lets the wait below see the answer to the refresh rather than the
		// first load.
		balance.setText("");
		g.findViewById(R.id.tapjoyRefresh).performClick();
		StandIn.await(() -> text(balance).length() > 0);
		assertEquals("Ништяков на счету: 120", text(balance));

		g.findViewById(R.id.getCoins).performClick();
		assertEquals("Предложения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		gifts.pause();
		// Pausing Gifts pauses the Tapjoy session and resuming restores it, so the Tapjoy state
		// follows the activity's lifecycle.
		assertTrue(TapjoyConnect.getTapjoyConnectInstance().paused);
		gifts.resume();
		assertFalse(TapjoyConnect.getTapjoyConnectInstance().paused);
	}

	@Test
	public void anErrorStatusIsAServerProblem() throws Exception {
		Gifts g = open(1001, "expired"); // the parcel server answers 403
		StandIn.await(() -> "Проблемы с сервером".equals(toast()));
		// After the error only a toast appears; the balance text stays empty.
		assertEquals("", text(g.findViewById(R.id.tapjoyBalance)));
	}

	@Test
	public void orderingTakesThePriceOrSaysTheBalanceIsShort() throws Exception {
		Gifts g = open(1001);
		g.findViewById(R.id.getParcel).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(g).getNextStartedActivityForResult();
		chooseGifts choose = Robolectric.buildActivity(chooseGifts.class, sent.intent).setup().get();
		ListView list = choose.getListView();
		// Twelve offers are listed; row 8 is checked in detail.
		assertEquals(12, list.getAdapter().getCount());
		View row = row(list, 8);
		assertEquals("+11000", text(row.findViewById(R.id.reward)));
		assertEquals("цена\n100\nништяков", text(row.findViewById(R.id.price)));
		assertEquals(R.drawable.crown_epic, image(row, R.id.crown));
		assertEquals(R.drawable.cur_sigs, image(row, R.id.currency));

		// The first order takes 100 of the 120; the second finds only 20 left and is refused.
		tap(list, 8, "Заказать посылку?");
		StandIn.await(() -> "Посылка добавлена в очередь".equals(toast()));
		tap(list, 8, "Заказать посылку?");
		StandIn.await(() -> "Не хватает ништяков".equals(toast()));

		choose.findViewById(R.id.exit).performClick();
		assertTrue(choose.isFinishing());
		// Forwarding chooseGifts' result makes Gifts show the balance after the order: 120 - 100 =
		// 20.
		shadowOf(g).receiveResult(sent.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("Ништяков на счету: 20", text(g.findViewById(R.id.tapjoyBalance)));
	}

	@Test
	public void inboxShowsParcelsAndTakesThemOnce() throws Exception {
		Gifts g = open(1001);
		Inbox in = inbox(g);
		// A second Inbox is opened now, so it still shows row 0 as not taken after the first
		// screen takes it.
		Inbox stale = inbox(g);
		ListView list = in.findViewById(R.id.giftInboxList);
		assertEquals(5, list.getAdapter().getCount());
		View row = row(list, 2);
		assertEquals("Сергей \"Седой\" Кузнецов", text(row.findViewById(R.id.giftInboxName)));
		assertEquals(R.drawable.crown_epic, image(row, R.id.giftInboxCrown));
		assertEquals(R.drawable.cur_sugar, image(row, R.id.giftInboxCurrency));
		assertEquals("+2750", text(row.findViewById(R.id.giftInboxCurrencyText)));
		assertEquals("16.07\n2017", text(row.findViewById(R.id.giftInboxDate)));
		assertEquals("Держись!", text(row.findViewById(R.id.giftInboxMsg)));
		assertEquals(R.drawable.parcel_not_accent, image(row, R.id.giftInboxIcon));
		assertEquals(R.drawable.parcel_accept, image(row(list, 4), R.id.giftInboxIcon));

		int money = playerInfo.getInstance().getMoney();
		tap(list, 0, "Получить посылку?");
		StandIn.await(() -> "Получено".equals(toast()));
		// Taking row 0 adds its 800 to the player's money and marks the row as taken.
		assertEquals(money + 800, playerInfo.getInstance().getMoney());
		assertEquals(R.drawable.parcel_accept, image(row(list, 0), R.id.giftInboxIcon));

		// a taken row is refused at once, without asking the server
		tap(list, 4, "Получить посылку?");
		assertEquals("Посылка уже получена", toast());

		// the other screen still shows row 0 untaken: the server answers code 7
		Utils.currentToast = null;
		tap((ListView) stale.findViewById(R.id.giftInboxList), 0, "Получить посылку?");
		StandIn.await(() -> "Посылка уже получена".equals(toast()));
		// The refused second take leaves the money as the first take left it.
		assertEquals(money + 800, playerInfo.getInstance().getMoney());
	}

	@Test
	public void emptyInboxSaysSoAndCloses() throws Exception {
		// Player 1003 has no parcels, so Inbox shows a toast and closes itself.
		Inbox in = inbox(open(1003));
		assertTrue(in.isFinishing());
		assertEquals("Нет посылок", toast());
	}
}
