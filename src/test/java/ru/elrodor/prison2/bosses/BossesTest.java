/*
 * Checks the bosses section: BossTab's three tabs and their lists, the mode dialog and the Battle
 * intent an attack yields. It also checks the refusal toasts caused by server limits, key
 * purchases, and the key button's cooldown and gear messages. Each test resets the local servers
 * and loads player 1001's main screen through Flow. boss(id) reads counters from the playerInfo
 * container, where boss id n sits at index n - 1.
 */
package ru.elrodor.prison2.bosses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.elrodor.prison2.bosses.Flow.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.bosses.model.Boss;
import ru.elrodor.prison2.main.MainScreenActivity;
import ru.elrodor.prison2.playerInfo;

@RunWith(RobolectricTestRunner.class)
public class BossesTest {
	private BossTab tab;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		tab = tab(main());
	}

	private static Boss boss(int id) {
		return playerInfo.getInstance().getContainer().getBosses().get(id - 1);
	}

	private static String row(TypeBosses type, int pos) {
		ListView lv = (ListView) type.findViewById(R.id.bossLv);
		// Asking the adapter for the view builds the row directly, so rows beyond the visible ones
		// can be read without scrolling.
		View v = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) v.findViewById(R.id.name)).getText() + " " + ((TextView) v.findViewById(R.id.keys)).getText()
				+ " " + ((TextView) v.findViewById(R.id.wins)).getText();
	}

	@Test
	public void threeTabsListTheBossesAndAWinAddsAKeyAndAWin() throws Exception {
		String[] names = { "Беспредельщики", "Вертухаи", "Рецидивисты" };
		int[] counts = { 26, 22, 15 };
		for (int n = 0; n < 3; n++) {
			assertEquals(names[n], ((TextView) spec(tab, n).getIndicatorAsView()).getText().toString());
			assertEquals(counts[n], ((ListView) type(tab, n).findViewById(R.id.bossLv)).getAdapter().getCount());
		}
		assertEquals("Шайба Ключи: 5 Победы: 0", row(type(tab, 0), 0));

		// Reopening BossTab with status win and boss_id 5 grants the win: keys go from 5 to 6 and
		// wins from 0 to 1.
		Intent win = tab.getIntent().putExtra("status", "win").putExtra("boss_id", 5);
		ActivityController<BossTab> won = Robolectric.buildActivity(BossTab.class, win).setup();
		assertEquals("Победа", toast());
		assertEquals("Шайба Ключи: 6 Победы: 1", row(type(won.get(), 0), 0));
		// Recreating replays the same intent, and wins stays at 1, so that intent's win is granted
		// once.
		won.recreate(); // e.g. turned: the win is not granted again
		assertEquals(1, boss(5).getWins());
		// A lose status grants no key: boss 5 keeps its 6.
		Robolectric.buildActivity(BossTab.class, win.putExtra("status", "lose")).setup();
		assertEquals("Поражение", toast());
		assertEquals(6, boss(5).getKeys());
	}

	private static String modes(View v) {
		Adapter a = ((Spinner) v.findViewById(R.id.spinnerBattle)).getAdapter();
		String s = "";
		for (int i = 0; i < a.getCount(); i++) {
			// The spinner items are concatenated, so "0123" means four modes and "03" two.
			s += a.getItem(i);
		}
		return s;
	}

	@Test
	public void modesAndAStartOpenTheBattle() throws Exception {
		TypeBosses prisoners = type(tab, 0), guardians = type(tab, 1);
		View v = pick(prisoners, 0); // 5: battle modes, combos
		assertEquals("0123", modes(v));
		assertEquals(View.VISIBLE, v.findViewById(R.id.layoutCombo).getVisibility());
		assertEquals(View.GONE, pick(prisoners, 1).findViewById(R.id.layoutCombo).getVisibility()); // 24
		assertEquals("03", modes(pick(guardians, 0))); // 6

		// Guardians row 1 with the second mode and combo. The intent must carry boss 7 with equal
		// current and full health of 7000.
		Intent battle = attack(guardians, 1, 1, 1); // 7, single mode, combo 25 + 1 (11 hits)
		assertEquals(Battle.class.getName(), battle.getComponent().getClassName());
		assertEquals(7, battle.getIntExtra("boss_id", 0));
		assertEquals("7000", battle.getStringExtra("h_now"));
		assertEquals("7000", battle.getStringExtra("h_full"));
		// The battle time must be close to the full 8 hours; 5 seconds are allowed for the
		// request.
		assertTrue(Integer.parseInt(battle.getStringExtra("battle_time")) > 8 * 3600 - 5);
		assertEquals("nocrecked", battle.getStringExtra("combo"));
		// Boss 6 had 5 keys; the trailing comment says the attack spends 3, which leaves 2.
		assertEquals(2, boss(6).getKeys()); // 3 of boss 6's keys

		battle = attack(type(tab, 0), 0, 2, 0); // 5, epic
		assertEquals("50000", battle.getStringExtra("h_full"));
		// The epic mode on boss 5 takes its keys from boss 4, which is left with 4.
		assertEquals(4, boss(4).getKeys());
	}

	@Test
	public void refusalsSayWhy() throws Exception {
		TypeBosses guardians = type(tab, 1);
		assertTrue(attack(guardians, 1, 0, 0) != null);
		// Repeating the same attack is refused: the toast reports no keys or an unavailable boss.
		assertNull(attack(guardians, 1, 0, 0));
		assertEquals("Нет ключей или босс недоступен", toast());
		assertTrue(attack(guardians, 2, 0, 0) != null); // 12
		// The second attack on boss 12 comes too soon after the first.
		assertNull(attack(guardians, 2, 0, 0));
		assertEquals("Не так часто", toast());
		// A rating of 2999 is one short of the 3000 boss 6 needs.
		StandIn.get("/__player?uid=1001&rating=2999");
		assertNull(attack(guardians, 0, 0, 0));
		assertEquals("Нужно 3000 авторитета", toast());
		StandIn.get("/__player?uid=1001&rating=3500");
		// After four battles on boss 6 started by direct server calls, the app's own attack gets
		// the daily-limit toast.
		for (int i = 0; i < 4; i++) {
			post("method", "startBattle", "boss_id", "6", "mode", "simple", "combo", "0");
		}
		assertNull(attack(guardians, 0, 0, 0));
		assertEquals("Не более 6 раз в день", toast());
	}

	private static String buyKey(TypeBosses type, int pos, String title) throws Exception {
		pick(type, pos).findViewById(R.id.btnKey).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, org.robolectric.Shadows.shadowOf(d).getTitle().toString());
		// Confirms the purchase dialog and returns the toast that follows.
		return toast(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	@Test
	public void keysAreBoughtWhileTheCurrencyLasts() throws Exception {
		TypeBosses guardians = type(tab, 1), prisoners = type(tab, 0);
		// The key for boss 6 costs 3 paper (500 to 497). Boss 15's costs 15 (497 to 482). Boss
		// 24's costs 4 soap (200 to 196).
		assertEquals("Ключ куплен", buyKey(guardians, 1, "Купить ключ за 3 бумаги"));
		assertEquals(6, boss(6).getKeys());
		assertEquals(497, playerInfo.getInstance().getToilet_paper());
		assertEquals("Палыч Ключи: 6 Победы: 0", row(guardians, 0));
		assertEquals("Ключ куплен", buyKey(guardians, 4, "Купить ключ за 15 бумаг"));
		assertEquals(482, playerInfo.getInstance().getToilet_paper());
		assertEquals("Ключ куплен", buyKey(prisoners, 1, "Купить ключ за 4 мыла"));
		assertEquals(196, playerInfo.getInstance().getSoap());

		StandIn.get("/__player?uid=1001&toilet_paper=2&soap=3");
		// With paper at 2 and soap at 3, both purchases fail, each with its own message.
		assertEquals("Не хватает валюты", buyKey(guardians, 1, "Купить ключ за 3 бумаги"));
		assertEquals("Нет валюты", buyKey(prisoners, 1, "Купить ключ за 4 мыла"));
	}

	@Test
	public void timeTellsTheCooldownFromTheLastAttackAndGear() throws Exception {
		TypeBosses guardians = type(tab, 1);
		// Before any attack, the key button reports boss 12 as available.
		assertEquals("Доступно", toast(() -> pick(guardians, 2).findViewById(R.id.btnKey).performClick()));
		attack(guardians, 2, 0, 0);
		MainScreenActivity again = main();
		TypeBosses reloaded = type(tab(again), 1);
		String left = toast(() -> pick(reloaded, 2).findViewById(R.id.btnKey).performClick());
		// After the attack the button shows the cooldown left; the pattern also accepts 66h 59m in
		// case a minute passes.
		assertTrue(left, left.matches("Осталось:\n(67ч\\. 0|66ч\\. 59)м\\."));
		// Gear of 60 is below boss 12's 70, and the gear message is shown in place of the
		// remaining cooldown.
		playerInfo.getInstance().setCoolCraft(60); // gear below boss 12's 70
		assertEquals("Шмота не хватает", toast(() -> pick(reloaded, 2).findViewById(R.id.btnKey).performClick()));
	}
}
