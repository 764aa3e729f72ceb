/*
 * Robolectric tests of the friend list FriendListOneChoice opened from the main screen: loading
 * page by page, the invert setting, both ways out, and the quick actions on a friend. signIn()
 * goes through AuthActivity and builds MainScreenActivity from the intent it started.
 * openFriends() then builds the list from the main screen's started intent. Both wait through
 * StandIn.await until the screens show loaded data. act() taps a row, picks one of the popup's
 * four actions and returns the toast's text, so each server answer is read as the toast shown. The
 * duel test reads the player's rating and money from playerInfo.getInstance().
 */
package ru.elrodor.prison2.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.elrodor.prison2.FriendListOneChoice;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.enter.AuthActivity;
import ru.elrodor.prison2.main.MainScreenActivity;
import ru.elrodor.prison2.playerInfo;
import ru.elrodor.prison2.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private MainScreenActivity main;
	private FriendListOneChoice list;

	@Before
	public void setUp() {
		// Started before each test, since the sign-in and every list load send requests.
		StandIn.start();
	}

	/** Signs in through AuthActivity and waits for the main screen's load. */
	private void signIn(String login, String pass) throws Exception {
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.loginId)).setText(login);
		((EditText) auth.findViewById(R.id.loginPass)).setText(pass);
		auth.findViewById(R.id.enter).performClick();
		StandIn.await(() -> shadowOf(auth).peekNextStartedActivity() != null);
		main = Robolectric.buildActivity(MainScreenActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
		// A non-empty rating shows that the main screen has finished its load.
		StandIn.await(() -> ((TextView) main.findViewById(R.id.rating)).length() > 0);
	}

	private void openFriends() throws Exception {
		main.findViewById(R.id.btnFriends).performClick();
		list = Robolectric.buildActivity(FriendListOneChoice.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waits until the list's main layout is visible, which the tests treat as the first page
		// having arrived.
		StandIn.await(() -> list.findViewById(R.id.mainlayout).getVisibility() == View.VISIBLE);
	}

	private List<String> names() {
		ListView lv = list.getListView();
		List<String> names = new ArrayList<String>();
		// The footer is left out so only friend rows are read; each item is a map whose name key
		// holds the name shown.
		for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			names.add((String) ((Map<?, ?>) lv.getItemAtPosition(i)).get("name"));
		}
		return names;
	}

	/** Taps the friend in row, then the quick action at pos; the toast's text. */
	private String act(int row, int pos) throws Exception {
		// Counting toasts before the action lets the wait below notice a new toast even when its
		// text repeats the last one.
		int shown = ShadowToast.shownToastCount();
		ListView lv = list.getListView();
		lv.performItemClick(lv.getChildAt(row), row, row);
		// The quick actions open in a popup window whose content must hold exactly four views; pos
		// picks one of them.
		ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(4, actions.getChildCount());
		actions.getChildAt(pos).performClick();
		StandIn.await(() -> ShadowToast.shownToastCount() > shown);
		// Utils.currentToast holds the app's latest toast; its text sits in the child with id
		// text.
		return ((TextView) Utils.currentToast.getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void friendListLoadsPageByPageAndBackReturnsOk() throws Exception {
		signIn("many@example.com", "many2");
		openFriends();
		ListView lv = list.getListView();
		assertEquals(250, names().size());
		assertEquals("Иван Петров", names().get(0));
		assertEquals(1, lv.getFooterViewsCount());
		// a touch reaches the item click listener only on an enabled row: the loading footer picks no friend
		int footer = lv.getCount() - 1;
		if (lv.getAdapter().isEnabled(footer)) {
			lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
		}
		// No popup means the footer picked no friend.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		lv.setSelection(footer - 1); // the last friend, with the footer in view below it
		// Scrolling to the footer loads the next page: indices 250 to 300 add 51 names, 250 + 51 =
		// 301.
		StandIn.await(() -> names().size() == 301);
		assertEquals("Ольга Зайцева 250", names().get(250));
		assertEquals("Татьяна Лебедева 300", names().get(300));
		// Once no page is left, the footer is removed.
		assertEquals(0, lv.getFooterViewsCount());

		// Back finishes the list with RESULT_OK, not with a cancel.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void invertSettingReversesTheListAndExitReturnsOk() throws Exception {
		signIn("player@example.com", "player1");
		main.findViewById(R.id.btnSetting).performClick();
		Intent setting = shadowOf(main).getNextStartedActivity();
		assertEquals(Setting.class.getName(), setting.getComponent().getClassName());
		// Clicking the checkbox in Setting turns on the invert option, which the list reads when
		// it is opened next.
		Robolectric.buildActivity(Setting.class, setting).setup().get().findViewById(R.id.friendsInvertCheckbox).performClick();

		openFriends();
		// With invert on, the five friends come in this order; they fit on one page, so there is
		// no loading footer.
		assertEquals(Arrays.asList("Алексей Морозов", "Дмитрий Волков", "Сергей \"Седой\" Кузнецов", "Олег Смирнов",
				"Мария Сидорова"), names());
		assertEquals(0, list.getListView().getFooterViewsCount());

		list.findViewById(R.id.exit).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void votesOncePerFriendADay() throws Exception {
		signIn("player@example.com", "player1");
		openFriends();
		// Actions 0 and 3 share one vote per friend a day: the first vote for each friend
		// succeeds, and a second through either action is refused.
		assertEquals("Успех", act(0, 0));
		assertEquals("Успех", act(1, 3));
		assertEquals("Не более одного раза в день", act(0, 3));
		assertEquals("Не более одного раза в день", act(1, 0));
	}

	@Test
	public void presentOncePerFriendADay() throws Exception {
		signIn("player@example.com", "player1");
		openFriends();
		// Action 1 sends a present; the limit is per friend, so the second friend can still get
		// one.
		assertEquals("Подогрев отправлен", act(0, 1));
		assertEquals("Этому корешу уже отправлял сегодня", act(0, 1));
		assertEquals("Подогрев отправлен", act(1, 1));
	}

	@Test
	public void duelWinLossAndNoMoney() throws Exception {
		signIn("player@example.com", "player1");
		openFriends();
		playerInfo p = playerInfo.getInstance();
		int rating = p.getRating();
		int money = p.getMoney();
		// equal money: the challenger wins, paying 50; then he has less than the friend and loses
		assertEquals("Красавчик", act(0, 2));
		// The win adds 7 to the rating and takes 50 money.
		assertEquals(rating + 7, p.getRating());
		assertEquals(money - 50, p.getMoney());
		// The loss costs another 50, 100 in all, and leaves the rating as it was.
		assertEquals("Не победил", act(1, 2));
		assertEquals(rating + 7, p.getRating());
		assertEquals(money - 100, p.getMoney());

		// Sets the player's money in StandIn to 49, below the 50 a duel takes; the refusal must
		// leave the local money unchanged.
		StandIn.get("/__player?uid=1001&money=49");
		assertEquals("Кончились папиры", act(0, 2));
		assertEquals(money - 100, p.getMoney());
	}
}
