/*
 * Robolectric tests of the cities section: the tab screen, the buildings info tab, the day, night
 * and master city lists, city missions and the profits screen. open builds MainScreenActivity for
 * a uid and stores it in main; tabs clicks its cities button and builds CityTabActivity, whose tab
 * specs hold intents that tab and start turn into activities after checking the intent names the
 * expected class. Requests show a ProgressDialog, and settle waits until the latest one is gone.
 * tap clears Utils.currentToast, clicks, settles and returns the new toast, either as text or, for
 * a picture toast, as its drawable's entry name.
 */
package ru.elrodor.prison2.cities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import standin.Vk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.collections.collectionsInfo;
import ru.elrodor.prison2.main.MainScreenActivity;
import ru.elrodor.prison2.playerInfo;

@RunWith(RobolectricTestRunner.class)
public class CitiesTest {

	/**
	 * Holds the last main screen built by open; toast reads resource names through it, so open
	 * must run before any tap.
	 */
	private MainScreenActivity main;

	@Before
	public void setUp() {
		StandIn.start();
	}

	/** uid's main screen, loaded, opened as AuthActivity opens it. */
	private void open(String uid) throws Exception {
		main = Robolectric.buildActivity(MainScreenActivity.class, new Intent().putExtra("ID", uid).putExtra("PASS", Vk.authKey(uid))).setup().get();
		// An empty resources label means the player has not loaded yet.
		StandIn.await(() -> text(main, R.id.resources).length() > 0);
	}

	/** The cities screen from the main screen's button. */
	private CityTabActivity tabs() {
		main.findViewById(R.id.btnCities).performClick();
		// Each call clicks the button again and builds a new tab screen from the intent just
		// started.
		return Robolectric.buildActivity(CityTabActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private ShadowTabHost.ShadowTabSpec spec(CityTabActivity t, int n) {
		// Tabs are tagged "tab1" to "tab4"; the ShadowTabSpec gives their indicator view and
		// content intent.
		return shadowOf(shadowOf(t.getTabHost()).getSpecByTag("tab" + n));
	}

	/** The screen of tab n, started from the tab's intent as the tab host starts it. */
	private <T extends Activity> T tab(int n, Class<T> cls) throws Exception {
		// Builds a fresh tab screen every time, then starts the tab's content as its own activity.
		return start(cls, spec(tabs(), n).getContentAsIntent());
	}

	private <T extends Activity> T start(Class<T> cls, Intent i) throws Exception {
		// A tab wired to the wrong screen fails here, before anything is built.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		settle();
		return a;
	}

	/** Waits until the last request's progress dialog is gone. */
	private void settle() throws Exception {
		// Passes when no dialog has been shown yet, when the latest dialog is not a progress
		// dialog, or when it is already dismissed.
		StandIn.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The last toast's text, or its picture's name, null when none. */
	private String toast() {
		View v = Utils.currentToast == null ? null : Utils.currentToast.getView();
		// A toast whose view is an ImageView shows a reward picture, reported by its resource
		// entry name, e.g. "spell_icon6".
		if (v instanceof ImageView) {
			return main.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
		}
		return v == null ? null : ((TextView) v.findViewById(R.id.text)).getText().toString();
	}

	/** Clicks v, waits for the request it sends, gives the toast. */
	private String tap(View v) throws Exception {
		// Cleared first so that null afterwards means the click showed no toast at all.
		Utils.currentToast = null;
		v.performClick();
		settle();
		return toast();
	}

	/** Answers yes to the dialog just shown, waits, gives the toast. */
	private String yes(String title) throws Exception {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The title is checked so a different dialog shown last fails here rather than being
		// confirmed by mistake.
		assertEquals(title, shadowOf(ask).getTitle().toString());
		return tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Row pos of the list of tab n tapped; gives the city screen it starts, or null. */
	private CityActivity city(int n, int pos) throws Exception {
		TypeCitiesActivity list = tab(n, TypeCitiesActivity.class);
		((ListView) list.findViewById(R.id.lvday)).performItemClick(null, pos, pos);
		Intent i = shadowOf(list).getNextStartedActivity();
		// No started intent means the list refused to open that city, e.g. a master below the
		// needed level.
		return i == null ? null : start(CityActivity.class, i);
	}

	private ViewGroup mission(CityActivity c, int k) {
		// Missions are counted from 1 in the tests but children from 0.
		return (ViewGroup) ((ViewGroup) c.findViewById(R.id.city_task)).getChildAt(k - 1);
	}

	/** Each mission's bricks: # full, . empty. */
	private String bricks(CityActivity c) {
		String s = "";
		// Reads all seven missions, e.g. "## ## ## ## ## #. #." when missions 6 and 7 each have
		// one of two bricks filled.
		for (int k = 1; k <= 7; k++) {
			ViewGroup a = (ViewGroup) mission(c, k).findViewById(R.id.actions);
			for (int i = 0; i < a.getChildCount(); i++) {
				s += shadowOf(((ImageView) a.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.brick_full ? "#" : ".";
			}
			s += k < 7 ? " " : "";
		}
		return s;
	}

	private String act(CityActivity c, int k) throws Exception {
		return tap(mission(c, k).findViewById(R.id.btnAction));
	}

	@Test
	public void tabsAndBuildingsInfo() throws Exception {
		open("1001");
		CityTabActivity t = tabs();
		String[] labels = { "#", "Дневные", "Ночные", "Мастера" };
		for (int n = 1; n <= 4; n++) {
			// Tab 1 is labelled "#" and opens the buildings info; tabs 2 to 4 open the type lists
			// with city_type 1 to 3.
			assertEquals(labels[n - 1], ((TextView) spec(t, n).getIndicatorAsView()).getText().toString());
			Intent i = spec(t, n).getContentAsIntent();
			assertEquals((n == 1 ? BuildingsInfoActivity.class : TypeCitiesActivity.class).getName(), i.getComponent().getClassName());
			assertEquals(n - 1, i.getIntExtra("city_type", -1));
			assertEquals("1001", i.getStringExtra("ID"));
		}
		playerInfo.getInstance().setEnergy(0); // the cached value, until getMoneyAndEnergy answers
		BuildingsInfoActivity info = tab(1, BuildingsInfoActivity.class);
		// Reading 150 rather than the cached 0 shows the label is filled from the reply.
		assertEquals("150", text(info, R.id.energytvorg));
		assertEquals("ok", tap(info.findViewById(R.id.btnSocial)));
		info.findViewById(R.id.rewards).performClick();
		// The rewards button passes the player's ID on to the screen it starts.
		assertEquals("1001", shadowOf(info).getNextStartedActivity().getStringExtra("ID"));
	}

	@Test
	public void presentsGiveEnergyUpTo50ADay() throws Exception {
		String[] second = { "Нет подогревов", "Не более 50 единиц энергии в день" };
		for (int u = 0; u < 2; u++) {
			open(u == 0 ? "1001" : "1002"); // 5 and 301 friends with the game: a present of 10 from each
			BuildingsInfoActivity info = tab(1, BuildingsInfoActivity.class);
			// Both players go from 150 to 200: 1001 gets 5 × 10 = 50, and 1002's 301 × 10 is held
			// to the daily 50.
			assertEquals("Нормалды", tap(info.findViewById(R.id.btn_all_present)));
			assertEquals("200", text(info, R.id.energytvorg));
			// The second press fails for a different reason per player: 1001 has no presents left,
			// 1002 has hit the daily cap.
			assertEquals(second[u], tap(info.findViewById(R.id.btn_all_present)));
		}
	}

	@Test
	public void chifirBuysEnergyFor8SoapUntilNone() throws Exception {
		open("1001");
		// Mission 6 of the first day city costs 60 energy, taking it from 150 to 90.
		act(city(2, 0), 6);
		BuildingsInfoActivity info = tab(1, BuildingsInfoActivity.class);
		assertEquals("90", text(info, R.id.energytvorg));
		info.findViewById(R.id.btn_energy_up).performClick();
		assertEquals("Чифирнул на отличненько", yes("Чифирнуть?"));
		// Chifir brings the energy back from 90 to 150, and soap ends at 192.
		assertEquals("150", text(info, R.id.energytvorg));
		assertEquals(192, playerInfo.getInstance().getSoap());
		// The reply must have dismissed every progress dialog it opened.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// Sets player 1001's soap to 7 on StandIn, too little for the next chifir.
		StandIn.get("/__player?uid=1001&soap=7");
		info.findViewById(R.id.btn_energy_up).performClick();
		assertEquals("Мыла нет", yes("Чифирнуть?"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dayNightAndMasterLists() throws Exception {
		open("1001");
		for (int n = 2; n <= 4; n++) {
			ListView list = (ListView) tab(n, TypeCitiesActivity.class).findViewById(R.id.lvday);
			// Every list holds 16 rows; each row is a map with "name" and "image" keys, and row 9
			// is city 10.
			assertEquals(16, list.getAdapter().getCount());
			Map<String, Object> row = (Map<String, Object>) list.getAdapter().getItem(9);
			assertEquals(n == 4 ? "Мастер 10" : "Тюрьма 10", row.get("name"));
			assertEquals(new int[] { R.drawable.icon_day, R.drawable.icon_night, R.drawable.icon_master }[n - 2], row.get("image"));
		}
		// Master cities need level 50, so the list starts nothing and shows a toast.
		assertNull(city(4, 9));
		assertEquals("Мастера доступны с 50 уровня", toast());
		// The rating is raised on StandIn, and a new main screen reloads the player so the level
		// check passes.
		StandIn.get("/__player?uid=1001&rating=23097");
		open("1001");
		CityActivity master = city(4, 9);
		assertEquals("Мастер 10", text(master, R.id.cityName));
		// Even when the level allows it, mission 1 of master 10 needs the previous master learned
		// first.
		assertEquals("Сначала обучись у предыдущего мастера", act(master, 1));
	}

	@Test
	public void missionsSpendEnergyFillBricksRewardAndLevelUp() throws Exception {
		open("1001");
		CityActivity c = city(2, 0);
		assertEquals("Тюрьма 1 2 ходка 150", text(c, R.id.cityName) + " " + text(c, R.id.mastery) + " " + text(c, R.id.energytv));
		assertEquals("Движуха 7 -70", ((TextView) mission(c, 7).findViewById(R.id.missionText)).getText() + " "
				+ ((TextView) mission(c, 7).findViewById(R.id.necessaryEnergy)).getText());
		// Missions 6 and 7 have one of their two bricks filled.
		assertEquals("## ## ## ## ## #. #.", bricks(c));
		// Mission 7 stays locked until mission 6 is complete.
		assertEquals("Эта движуха пока недоступна", act(c, 7));
		assertEquals("spell_icon6", act(c, 6));
		// Mission 6's reward is a spell; the spell count at index 2 becomes 11.
		assertEquals(11, playerInfo.getInstance().getSpell()[2]);
		assertEquals("## ## ## ## ## ## #. 90", bricks(c) + " " + text(c, R.id.energytv));
		// Mission 7 rewards collection item 7 of set 01, index 6 of collection 0, now held 3
		// times.
		assertEquals("col_01_7", act(c, 7));
		assertEquals(3, (int) collectionsInfo.getInstance().getCollections().get(0).get(6));
		// Finishing the last mission clears all bricks and raises mastery to "3 ходка"; energy
		// goes 90 − 70 = 20.
		assertEquals(".. .. .. .. .. .. .. 3 ходка 20", bricks(c) + " " + text(c, R.id.mastery) + " " + text(c, R.id.energytv));
		assertEquals("Не хватает энергии", act(c, 3));
		// A refused mission spends no energy.
		assertEquals("20", text(c, R.id.energytv));
	}

	@Test
	public void nightCityShowsNightSetAndNeedsThePreviousZone() throws Exception {
		open("1001");
		CityActivity c = city(3, 1);
		assertEquals("Тюрьма 2 1 ходка", text(c, R.id.cityName) + " " + text(c, R.id.mastery));
		assertEquals("Ночная движуха 1", ((TextView) mission(c, 1).findViewById(R.id.missionText)).getText().toString());
		// A night city refuses its missions while the previous zone's missions are not done.
		assertEquals("Сначала выполни движухи в предыдущей зоне", act(c, 1));
	}

	private String totals(GetBuildingsActivity g) {
		// The three totals are papirosy, authority and respect, in that order.
		return text(g, R.id.cityAllReward1) + " " + text(g, R.id.cityAllReward2) + " " + text(g, R.id.cityAllReward3);
	}

	private GetBuildingsActivity profits() throws Exception {
		BuildingsInfoActivity info = tab(1, BuildingsInfoActivity.class);
		info.findViewById(R.id.rewards).performClick();
		return start(GetBuildingsActivity.class, shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void profitsTotalsCountdownAndCollectAll() throws Exception {
		open("1001");
		GetBuildingsActivity g = profits();
		// The first totals read 500 papirosy, 20 authority and 0 respect.
		assertEquals("500 20 0", totals(g));
		String left = text(g, R.id.profittime);
		// left is passed as the failure message so an unexpected countdown text is shown.
		assertTrue(left, left.startsWith("Ближайшая прибыль:3:"));
		// Waits for the countdown to tick at least once.
		StandIn.await(() -> !text(g, R.id.profittime).equals(left));
		assertEquals("Получил 500 папирос и 20 авторитета и 0 уважухи", tap(g.findViewById(R.id.btnAllBuildings)));
		// the countdown restarts from the reply's 1:00:00; the old one (3:..) ticks no more
		for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Idling the main looper for 2.5 s lets any timer still scheduled post its tick.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(text(g, R.id.profittime).startsWith("Ближайшая прибыль:3:"));
		}
		// Collecting all pays out the 500 and 20 shown before, giving 50500 money and 3520 rating.
		assertEquals(50500, playerInfo.getInstance().getMoney());
		assertEquals(3520, playerInfo.getInstance().getRating());
		assertEquals("0 0 0", totals(g));
		assertFalse(g.findViewById(R.id.btnAllBuildings).isEnabled());
		// The disabled button still answers a direct click, with the nothing-to-collect toast.
		assertEquals("Собирать нечего", tap(g.findViewById(R.id.btnAllBuildings)));
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" plus a number, so this counts the running
		// countdown timers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void anotherPrisonOrLeavingStopsTheCountdowns() throws Exception {
		open("1001");
		BuildingsInfoActivity info = tab(1, BuildingsInfoActivity.class);
		// The count before the profits screen opens is the baseline.
		long before = timerThreads();
		info.findViewById(R.id.rewards).performClick();
		ActivityController<GetBuildingsActivity> g = Robolectric.buildActivity(GetBuildingsActivity.class, shadowOf(info).getNextStartedActivity()).setup();
		Spinner spinner = (Spinner) g.get().findViewById(R.id.cityRewardSpinner);
		spinner.setSelection(1); // the profit countdown and building 3's
		settle();
		spinner.setSelection(2); // a closed prison
		settle();
		// After moving to a closed prison at most one timer beyond the baseline may remain.
		StandIn.await(() -> timerThreads() <= before + 1);
		g.destroy();
		// Destroying the screen stops the rest.
		StandIn.await(() -> timerThreads() <= before);
	}

	@Test
	public void choosingAPrisonListsItsBuildingsToCollect() throws Exception {
		open("1001");
		GetBuildingsActivity g = profits();
		LinearLayout list = (LinearLayout) g.findViewById(R.id.cityRewardLinearLayout);
		Spinner spinner = (Spinner) g.findViewById(R.id.cityRewardSpinner);
		spinner.setSelection(1);
		settle();
		// Each building row holds a collect button at child 0 and a time label at child 1.
		assertEquals(3, list.getChildCount());
		ViewGroup sigs = (ViewGroup) list.getChildAt(0), love = (ViewGroup) list.getChildAt(2);
		// An empty time label marks a building that is ready to collect.
		assertEquals("", ((TextView) sigs.getChildAt(1)).getText().toString());
		assertTrue(((TextView) love.getChildAt(1)).getText().toString().startsWith("3:"));
		// Building 3 is still counting down, so collecting it is refused.
		assertEquals("Время не вышло", tap(love.getChildAt(0)));
		sigs.getChildAt(0).performClick();
		// Collecting papirosy shows no toast, so yes returns null.
		assertNull(yes("Собрать папиры?"));
		// The collected building's countdown restarts at one hour, allowing a few seconds of
		// drift.
		assertTrue(((TextView) sigs.getChildAt(1)).getText().toString().matches("1:00:00|0:59:5\\d"));
		// The 500 papirosy leave the totals, so the first total drops to 0.
		assertEquals("0 20 0", totals(g));
		spinner.setSelection(16);
		settle();
		// A closed prison shows only the city_close text in place of its buildings.
		assertEquals(g.getString(R.string.city_close), ((TextView) list.getChildAt(0)).getText().toString());
	}
}
