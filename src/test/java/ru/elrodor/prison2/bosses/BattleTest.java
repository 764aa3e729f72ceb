/*
 * Drives the boss Battle screen under Robolectric against local servers started by StandIn. Each
 * test opens boss 6 from the guardians tab through Flow, starts Battle with the intent that attack
 * returns, and waits until six spell buttons exist. Helpers open the child activities a tap
 * starts, hand their results back to Battle and return the toast a tap ends in. The tests then
 * check the health bar, the player's counters in playerInfo and the intent Battle ends with.
 */
package ru.elrodor.prison2.bosses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elrodor.prison2.bosses.Flow.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.Friend;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.playerInfo;

@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	/**
	 * The same playerInfo instance the app code updates after server replies, so balances and
	 * cooldowns can be asserted directly.
	 */
	private playerInfo p = playerInfo.getInstance();
	private Intent start;
	private ActivityController<Battle> ctl;
	private Battle battle;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// Guardians tab, first row, first battle mode, first combo; the trailing comment gives the
		// boss, its health and the combo's hit count.
		start = attack(type(tab(main()), 1), 0, 0, 0); // boss 6 (6000), combo 22: 5 hits
		ctl = Robolectric.buildActivity(Battle.class, start).setup();
		battle = ctl.get();
		// Six children means the spell row was built after the server reply. Until then the
		// indexes spell(i) uses do not exist.
		StandIn.await(() -> spells().getChildCount() == 6); // clock read: free hits 1, 2, 3, weapons 4, 5, 6
	}

	private ViewGroup spells() {
		return (ViewGroup) battle.findViewById(R.id.spells_layout);
	}

	private View spell(int i) {
		// Each spell slot is a group whose first child is the tappable button; its second child is
		// the count label read in weaponsAreSpentByCount.
		return ((ViewGroup) spells().getChildAt(i)).getChildAt(0);
	}

	private String text(int id) {
		return ((TextView) battle.findViewById(id)).getText().toString();
	}

	/** Opens what tapping v starts for a result, runs it, hands its result back to Battle. */
	private <T extends Activity> T child(View v, Class<T> cls) {
		v.performClick();
		// getNextStartedActivity also takes the intent off Robolectric's queue, so each call
		// consumes exactly the activity this tap started.
		return Robolectric.buildActivity(cls, shadowOf(battle).getNextStartedActivity()).setup().get();
	}

	private void back(Activity a) {
		// Robolectric does not deliver results by itself. This passes the child's result code and
		// intent to Battle as the answer to the original request.
		shadowOf(battle).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private String weapon(int i, String count) throws Exception {
		spellCount c = child(spell(i), spellCount.class);
		((EditText) c.findViewById(R.id.editSpellCount)).setText(count);
		return toast(() -> {
			c.findViewById(R.id.btnSpellCountOK).performClick();
			// Only a finishing dialog has a result to deliver. When the count is refused, the
			// dialog stays open and only its toast is returned.
			if (c.isFinishing()) back(c);
		});
	}

	private static String row(ListAdapter rows, int i) {
		Map<?, ?> m = (Map<?, ?>) rows.getItem(i);
		// Rows are maps; joining name and rating lets one string assertion check both columns.
		return m.get("name") + " " + m.get("rating");
	}

	private buySpellDialog restore(int i) throws Exception {
		buySpellDialog d = child(spell(i), buySpellDialog.class);
		// The free-restore button appears only once the dialog's own server request has answered.
		StandIn.await(() -> d.findViewById(R.id.btnBuySpellFree) != null);
		d.findViewById(R.id.btnBuySpellFree).performClick();
		// Confirms the AlertDialog the free button opens; the wait after it lasts until the dialog
		// closes itself.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> d.isFinishing());
		return d;
	}

	private String yes(Runnable open) throws Exception {
		open.run();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Title and toast are joined with "|", so one assertion checks both the question asked and
		// the outcome.
		return shadowOf(d).getTitle() + "|" + toast(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	@Test
	public void battleShowsTheBossRefreshesAndEnds() throws Exception {
		assertNotNull(((android.widget.ImageView) battle.findViewById(R.id.bossimage)).getDrawable());
		ProgressBar bar = (ProgressBar) battle.findViewById(R.id.ProgressBar);
		assertEquals(6000, bar.getMax());
		assertEquals("6.000/6.000", text(R.id.tv_health));
		assertTrue(text(R.id.timeboss).matches("8:00:00|7:59:.."));

		// A second Battle with battle_time 1 lets the countdown run out within a second. The timer
		// then shows the server's 7:59 again, which proves the refresh happened.
		battle = Robolectric.buildActivity(Battle.class, new Intent(start).putExtra("battle_time", "1")).setup().get();
		StandIn.await(() -> text(R.id.timeboss).startsWith("7:59:")); // the countdown's end asks getBoss

		// Six weapons of slot 5 deal 6000, exactly the boss's health, so the bar falls to 0.
		assertEquals("Нанес 6000 единиц урона", weapon(5, "6"));
		assertEquals(0, ((ProgressBar) battle.findViewById(R.id.ProgressBar)).getProgress());
		// Tapping the boss image after the kill is what starts BossTab with status win and boss_id
		// 6.
		Intent end = waitFor(battle, () -> battle.findViewById(R.id.bossimage).performClick());
		assertEquals(BossTab.class.getName(), end.getComponent().getClassName());
		assertEquals("win", end.getStringExtra("status"));
		assertEquals(6, end.getIntExtra("boss_id", 0));
	}

	@Test
	public void freeHitsWaitTheirCooldownOrAreBoughtBack() throws Exception {
		// Free hit 1 deals 100, taking the bar from 6000 to 5900 and putting spell 1 on cooldown.
		assertEquals("Нанес 100 единиц урона", toast(() -> spell(0).performClick()));
		assertEquals(5900, ((ProgressBar) battle.findViewById(R.id.ProgressBar)).getProgress());
		assertEquals(1, (int) p.getCooldownSpell().get(0));
		// Restoring through slot 1 clears the cooldown that slot 0 set, because free hits share
		// one cooldown. The cooldown list is empty after the result is handed back.
		buySpellDialog d = restore(1); // any free hit: their cooldown is shared
		assertTrue(((TextView) d.findViewById(R.id.buy_timer)).getText().toString().matches("0:5[78]:..")); // 58 min
		back(d);
		assertTrue(p.getCooldownSpell().isEmpty());
		assertEquals(499, p.getDiamond());

		assertEquals("Нанес 300 единиц урона", toast(() -> spell(2).performClick()));
		// The server balance is set to 3 diamonds, below the 6 the trailing comment gives for hit
		// 3's restore. Handing that result back therefore ends in the shortage toast.
		StandIn.get("/__player?uid=1001&diamond=3"); // 6 hours cost 6
		buySpellDialog d2 = restore(2);
		assertEquals("Не хватает рублей", toast(() -> back(d2)));
	}

	@Test
	public void weaponsAreSpentByCount() throws Exception {
		assertEquals("Сколько оружия слить?", weapon(3, ""));
		// Three weapons from slot 3 deal 600, 200 each. The first weapon stock falls to 7, which
		// the slot's label shows as x7.
		assertEquals("Нанес 600 единиц урона", weapon(3, "3"));
		assertEquals(7, p.getSpell()[0]);
		assertEquals("x7", ((TextView) ((ViewGroup) spells().getChildAt(3)).getChildAt(1)).getText().toString());
		// 8 is more than the 7 left, so the server refuses.
		assertEquals("Нет оружия", weapon(3, "8"));
	}

	@Test
	public void aCompletedComboBringsBothRewards() throws Exception {
		// Five single-weapon hits complete combo 22, which the set-up comment says takes 5 hits.
		for (int i = 0; i < 5; i++) {
			weapon(3, "1");
		}
		// Waits for comboReward; spellComboReward is read right after, so both fragments must be
		// shown by then.
		StandIn.await(() -> battle.getSupportFragmentManager().findFragmentByTag("comboReward") != null);
		View spellCombo = battle.getSupportFragmentManager().findFragmentByTag("spellComboReward").getView();
		assertEquals("Финок: 1\nСамопалов: 1\nЯда: 1\nСигарет: 500\n", ((TextView) spellCombo.findViewById(R.id.text)).getText().toString());
		assertEquals(6, p.getSpell()[0]);
		assertEquals(11, p.getSpell()[2]);
		assertEquals(50000 + 500 + 850, p.getMoney());
		assertEquals(3400, p.getSugar());
		// Recreating while the reward dialogs show makes them again and finishes the battle, which
		// isFinishing confirms.
		ctl.recreate(); // turned while the rewards show: the dialogs are made again, the battle closes
		assertTrue(ctl.get().isFinishing());
	}

	@Test
	public void retreatCostsTwoSoap() throws Exception {
		Runnable retreat = () -> battle.findViewById(R.id.end_battle).performClick();
		// The retreat costs 2 soap: Battle then starts BossTab with status nodata, and soap drops
		// to 198.
		assertEquals("Сдаться за 2 куска мыла?|Сдался", yes(retreat));
		Intent tab = shadowOf(battle).getNextStartedActivity();
		assertEquals("nodata", tab.getStringExtra("status"));
		assertEquals(198, p.getSoap());
		// A second retreat is refused because that battle is already over.
		assertEquals("Сдаться за 2 куска мыла?|Бой уже окончен", yes(retreat));
		StandIn.get("/__player?uid=1001&soap=1");
		// Soap is set to 1 and a new battle is started by a direct server call. The third retreat
		// therefore fails on soap, not on the battle state.
		post("method", "startBattle", "boss_id", "6");
		assertEquals("Сдаться за 2 куска мыла?|Не хватает мыла", yes(retreat));
	}

	@Test
	public void friendsCalledForHelpShowInTheDamageRating() throws Exception {
		weapon(5, "1");
		ratingDamage r = child(battle.findViewById(R.id.rating_damage), ratingDamage.class);
		StandIn.await(() -> r.findViewById(R.id.exit) != null);
		assertEquals("Нет урона", ((Map<?, ?>) r.getListView().getAdapter().getItem(0)).get("name"));

		// Five friend uids are put in the static list Utils.friends before the invite. After it,
		// the damage rating lists six rows, led by one at 1000.
		Utils.friends = new ArrayList<>();
		for (String uid : new String[] { "1002", "1003", "2001", "2002", "2003" }) {
			Friend f = new Friend();
			f.setUid(uid);
			Utils.friends.add(f);
		}
		assertEquals("Отлично", toast(() -> battle.findViewById(R.id.invite).performClick()));
		ratingDamage r2 = child(battle.findViewById(R.id.rating_damage), ratingDamage.class);
		StandIn.await(() -> r2.findViewById(R.id.exit) != null);
		ListAdapter rows = r2.getListView().getAdapter();
		assertEquals(6, rows.getCount());
		assertEquals("Иван Петров Урон: 1000", row(rows, 0));
		assertEquals("Сергей \"Седой\" Кузнецов Урон: 100", row(rows, 3));
	}

	@Test
	public void theBuffAndItsCooldownAndTheCrossedSpell() throws Exception {
		allBuffs b = child(battle.findViewById(R.id.setting), allBuffs.class);
		((ViewGroup) b.findViewById(R.id.ll_spellChoose)).getChildAt(0).findViewById(R.id.cross).performClick();
		// The tap on buff 16 is repeated inside the wait until the screen finishes, so a tap made
		// before the screen is ready is retried.
		StandIn.await(() -> {
			b.findViewById(R.id.rl_buff16).performClick();
			return b.isFinishing();
		});
		assertEquals("ЗШ активирован", toast(() -> back(b)));
		View fist = battle.findViewById(R.id.fist);
		assertEquals(View.VISIBLE, fist.getVisibility());
		weapon(3, "1");
		// The fist panel counts hits made while the buff is active: one weapon hit shows 1.
		assertEquals("1", ((TextView) fist.findViewById(R.id.count)).getText().toString());

		allBuffs b2 = child(battle.findViewById(R.id.setting), allBuffs.class);
		// Cleared so that the wait sees only a toast from this second buff attempt.
		Utils.currentToast = null;
		StandIn.await(() -> {
			b2.findViewById(R.id.rl_buff16).performClick();
			return Utils.currentToast != null;
		});
		assertEquals("Время перезарядки не истекло", toast());
		b2.finish();
		// Leaving and returning runs restart and resume. Free hit 1 then deals 200, where the
		// first hit dealt 100 in freeHitsWaitTheirCooldownOrAreBoughtBack.
		ctl.pause().stop().restart().resume(); // back in the battle: spell 1 is crossed out
		assertEquals("Нанес 200 единиц урона", toast(() -> spell(0).performClick()));
	}

	@Test
	public void weaponsAreBoughtInTheBuffsScreen() throws Exception {
		allBuffs b = child(battle.findViewById(R.id.setting), allBuffs.class);
		EditText count = (EditText) b.findViewById(R.id.spellCount);
		Runnable buy = () -> b.findViewById(R.id.buy).performClick();
		// Two of weapon 6 cost 36 rubles, 18 each, and the diamond balance then reads 464.
		b.findViewById(R.id.arrowLeft).performClick(); // 4 -> 6
		count.setText("2");
		assertEquals("Купить 2 шт. за 36 рублей ?|Куплено", yes(buy));
		assertEquals(12, p.getSpell()[2]);
		assertEquals(464, p.getDiamond());
		b.findViewById(R.id.arrowRight).performClick(); // 6 -> 4
		count.setText("1");
		// One of weapon 4 costs 4, so 200 would cost 800, which the balance does not cover.
		assertEquals("Купить 1 шт. за 4 рубля ?|Куплено", yes(buy));
		assertEquals(11, p.getSpell()[0]);
		count.setText("200");
		assertEquals("Купить 200 шт. за 800 рублей ?|Не хватает рублей", yes(buy));
		count.setText("");
		// An empty count is refused with a toast before any confirmation dialog opens.
		assertEquals("Сколько купить?", toast(buy));
	}
}
