/*
 * Robolectric tests of the collections screen: paging through prisons and their tile rows,
 * collecting a full set, the wish list page, and gifting items to friends. setUp signs in through
 * AuthActivity with a login and password, because that path fills Utils.friends, which the gift
 * flow reads. Tiles are addressed by a row view id and an item counted from 1, and each tile's tap
 * opens an item menu. toast clears Utils.currentToast, runs an action and waits for the next
 * toast. Gifting builds FriendListOneChoice from the intent the collection screen fired and hands
 * its result back with receiveResult, as the system would.
 */
package ru.elrodor.prison2.collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.FriendListOneChoice;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.enter.AuthActivity;
import ru.elrodor.prison2.main.MainScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

	/**
	 * Built anew before each test, so no test sees another's changes to the screen.
	 */
	private CollectionActivity act;

	@Before
	public void open() throws Exception {
		StandIn.start();
		MainScreenActivity main = signIn("player@example.com", "player1");
		main.findViewById(R.id.btnCollections).performClick();
		act = Robolectric.buildActivity(CollectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The first row gets all seven tiles only once the collections have loaded.
		StandIn.await(() -> row(R.id.collLL1).getChildCount() == 7);
	}

	/** Signs in (this fills Utils.friends) and returns the loaded main screen. */
	private MainScreenActivity signIn(String login, String pass) throws Exception {
		// Built with no intent, as the launcher would start it; the fields are filled before
		// pressing enter.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.loginId)).setText(login);
		((EditText) auth.findViewById(R.id.loginPass)).setText(pass);
		auth.findViewById(R.id.enter).performClick();
		// peek leaves the intent in place so it can be taken again just below.
		StandIn.await(() -> shadowOf(auth).peekNextStartedActivity() != null);
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
		TextView rating = (TextView) main.findViewById(R.id.rating);
		// The rating label is filled only once the player has loaded.
		StandIn.await(() -> rating.getText().length() > 0);
		return main;
	}

	private <T extends View> T find(int id) {
		// The cast is unchecked; a caller asking for the wrong view type fails only where the
		// result is used.
		return (T) act.findViewById(id);
	}

	private ViewGroup row(int id) {
		return find(id);
	}

	private ImageView tile(int row, int item) {
		// The picture inside the tile is what answers a tap.
		return (ImageView) row(row).getChildAt(item - 1).findViewById(R.id.lbl);
	}

	private String count(int row, int item) {
		return ((TextView) row(row).getChildAt(item - 1).findViewById(R.id.count)).getText().toString();
	}

	/** Opens the tile's menu as a tap does and picks the entry (0 wish list, 1 gift). */
	private void menu(int row, int item, int choice) {
		tile(row, item).performClick();
		// Menu entry 0 adds to the wish list and entry 1 gifts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	private String toast(Runnable action) throws Exception {
		Utils.currentToast = null;
		action.run();
		// Any new toast ends the wait, since the slot was cleared just before the action.
		StandIn.await(() -> Utils.currentToast != null);
		return ((TextView) Utils.currentToast.getView().findViewById(R.id.text)).getText().toString();
	}

	private void idle() throws Exception {
		// The condition is true from the start; it is used after a click and before the checks on
		// its result.
		StandIn.await(() -> true);
	}

	@Test
	public void twoTabsSwitchThePager() {
		ViewGroup tabs = find(R.id.tabs);
		ViewPager pager = find(R.id.pager);
		assertEquals("Нычки", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Малява", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		// The tabs and the pager stay in step both ways: a tab click moves the pager, and moving
		// the pager moves the selection.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		pager.setCurrentItem(0);
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(1).isSelected());
	}

	@Test
	public void browsingShowsThreeCollectionsAPrison() throws Exception {
		View back = find(R.id.btnBack), forward = find(R.id.btnForward);
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		String[] first = { "x2", "x1", "x1", "x3", "x1", "x1", "x2" };
		for (int i = 1; i <= 7; i++) {
			assertEquals(first[i - 1], count(R.id.collLL1, i));
			// Owned items have no colour filter; an item held 0 times is greyed with one.
			assertNull(tile(R.id.collLL1, i).getColorFilter());
		}
		assertEquals("x0", count(R.id.collLL2, 2));
		assertNotNull(tile(R.id.collLL2, 2).getColorFilter());
		assertEquals(View.INVISIBLE, find(R.id.collectionComplete1).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.collectionComplete3).getVisibility());

		forward.performClick();
		idle();
		// The back button becomes usable once the view is past the first page.
		assertTrue(back.isEnabled());
		for (int r : new int[] { R.id.collLL1, R.id.collLL2, R.id.collLL3 }) {
			assertEquals(7, row(r).getChildCount());
		}
		assertEquals("x1", count(R.id.collLL1, 1)); // collection 28
		assertEquals("x0", count(R.id.collLL1, 7));
		assertEquals(View.INVISIBLE, find(R.id.collectionComplete3).getVisibility());

		Spinner prisons = find(R.id.collSpinner);
		prisons.setSelection(prisons.getCount() - 1);
		idle();
		// On the last prison there is nothing further, so forward is disabled.
		assertFalse(forward.isEnabled());
		back.performClick();
		idle();
		// back steps the prison spinner to the previous entry.
		assertEquals(prisons.getCount() - 2, prisons.getSelectedItemPosition());
		assertTrue(forward.isEnabled());
	}

	@Test
	public void collectingAFullSet() throws Exception {
		View collect = find(R.id.collBtnCollect1);
		assertTrue(collect.isEnabled());
		// Only the first row's set is complete, so only its collect button is enabled.
		assertFalse(find(R.id.collBtnCollect2).isEnabled());
		assertEquals("Уважуха", toast(collect::performClick));
		// Collecting takes one of each item, e.g. x2 to x1 and x3 to x2.
		String[] left = { "x1", "x0", "x0", "x2", "x0", "x0", "x1" };
		for (int i = 1; i <= 7; i++) {
			assertEquals(left[i - 1], count(R.id.collLL1, i));
		}
		assertEquals(1, collectionsInfo.getInstance().getLevels().get(1));
		assertEquals(View.VISIBLE, find(R.id.collectionComplete1).getVisibility());
		// With some items now at x0 the set can no longer be collected.
		assertFalse(collect.isEnabled());
	}

	@Test
	public void addingToTheWishListUpToTen() throws Exception {
		assertEquals("Добавлено", toast(() -> menu(R.id.collLL1, 1, 0)));
		ViewGroup wish = (ViewGroup) act.wF.getView().findViewById(R.id.collWishLL1);
		// The wish list already holds one item in slot 0, so the new one lands in slot 1 with its
		// count.
		assertEquals(View.VISIBLE, wish.getChildAt(1).getVisibility());
		assertEquals("x2", ((TextView) wish.getChildAt(1).findViewById(R.id.count)).getText().toString());
		assertEquals("Эта нычка уже в маляве", toast(() -> menu(R.id.collLL1, 1, 0)));
		// From the existing entry and item 1 the list reaches 10 with these eight, so the next add
		// is refused.
		for (int i = 2; i <= 9; i++) {
			int row = i <= 7 ? R.id.collLL1 : R.id.collLL2, item = i <= 7 ? i : 2 * i - 15; // then 2:1, 2:3
			assertEquals("Добавлено", toast(() -> menu(row, item, 0)));
		}
		assertEquals("Максимальное количество предметов", toast(() -> menu(R.id.collLL2, 4, 0)));
		assertEquals(10, collectionsInfo.getInstance().getWishList().size());
	}

	/** Sends the item to the first friend as the gift friend list does; the list's toast. */
	private String send(int row, int item) throws Exception {
		menu(row, item, 1);
		// The gift menu starts the friend list with "list" set to "sendgift".
		Intent req = shadowOf(act).getNextStartedActivity();
		assertEquals("sendgift", req.getStringExtra("list"));
		FriendListOneChoice list = Robolectric.buildActivity(FriendListOneChoice.class, req).setup().get();
		StandIn.await(() -> list.findViewById(R.id.mainlayout).getVisibility() == View.VISIBLE);
		String text = toast(() -> shadowOf(list.getListView()).performItemClick(0));
		// Picking a friend shows the toast and closes the list.
		assertTrue(list.isFinishing());
		// Robolectric does not deliver activity results by itself, so the list's result is passed
		// back by hand.
		shadowOf(act).receiveResult(req, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return text;
	}

	@Test
	public void giftsToAFriendUpToTheDailyLimit() throws Exception {
		assertEquals("Этой нычки нет", toast(() -> menu(R.id.collLL2, 2, 1)));
		// An item held 0 times cannot be gifted, and no friend list is started.
		assertNull(shadowOf(act).peekNextStartedActivity());
		assertEquals("Отправлено", send(R.id.collLL1, 4));
		// Each gift takes one item: item 4 goes from x3 to x2, then lower with the second gift.
		assertEquals("x2", count(R.id.collLL1, 4));
		assertEquals("Отправлено", send(R.id.collLL1, 4));
		assertEquals("Отправлено", send(R.id.collLL1, 1));
		// The fourth gift of the day is refused and takes nothing, so item 7 stays at x2.
		assertEquals("Спалили, кури сутки", send(R.id.collLL1, 7));
		assertEquals("x2", count(R.id.collLL1, 7));
		assertEquals("x1", count(R.id.collLL1, 1));
		assertEquals("1002", Utils.friends.get(0).getUid());
		signIn("many@example.com", "many2"); // the friend's load: 3 + 2 of item 4, 2 + 1 of item 1
		// Indexes are counted from 0, so get(3) is item 4 and get(0) is item 1 of the first
		// collection.
		assertEquals(Integer.valueOf(5), collectionsInfo.getInstance().getCollections().get(0).get(3));
		assertEquals(Integer.valueOf(3), collectionsInfo.getInstance().getCollections().get(0).get(0));
	}

	@Test
	public void wishListRemovesAndAsksFriends() throws Exception {
		((ViewGroup) find(R.id.tabs)).getChildAt(1).performClick();
		View page = act.wF.getView();
		ViewGroup slots = (ViewGroup) page.findViewById(R.id.collWishLL1);
		// The wish page holds two rows of five slots.
		assertEquals(5, slots.getChildCount());
		assertEquals(5, ((ViewGroup) page.findViewById(R.id.collWishLL2)).getChildCount());
		assertEquals(View.VISIBLE, slots.getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, slots.getChildAt(1).getVisibility());
		slots.getChildAt(0).findViewById(R.id.lbl).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Удалить нычку из малявы?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the removal hides the slot once the request has answered.
		StandIn.await(() -> slots.getChildAt(0).getVisibility() == View.INVISIBLE);
		assertTrue(collectionsInfo.getInstance().getWishList().isEmpty());
		// Asking friends for help works even with an empty wish list.
		assertEquals("Отлично", toast(() -> page.findViewById(R.id.collectionsRequestFriendsHelp).performClick()));
	}
}
