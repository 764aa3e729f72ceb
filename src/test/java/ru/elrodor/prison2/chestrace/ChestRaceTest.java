/*
 * Robolectric tests of the chest race, reached from the main screen's chest race button and
 * reusing CardsTest's static helpers. open builds ChestRaceActivity from the intent the main
 * screen fired and waits until a fragment sits in fragmentLayout or the activity closes. Which
 * fragment appears depends on the race state StandIn holds for the uid: a start screen, a process
 * screen once a league is accepted, or a finish screen. Later tests move that state forward by
 * accepting, claiming a daily bonus or finishing a card game, and then reopen the screen to read
 * the result.
 */
package ru.elrodor.prison2.chestrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.elrodor.prison2.cards.CardsTest.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.cards.Cards;
import ru.elrodor.prison2.main.MainScreenActivity;

/** Races by the stand-in's rule (ChestRace.java): 1001 and 2001 fresh, 1002 lost, 1003 none. */
@RunWith(RobolectricTestRunner.class)
public class ChestRaceTest {

	@Before
	public void setUp() {
		// Clears the shared toast so that toast() in these tests reports only what happened during
		// this test.
		StandIn.start();
		Utils.currentToast = null;
	}

	private static ChestRaceActivity open(String uid) throws Exception {
		MainScreenActivity m = main(uid);
		m.findViewById(R.id.btnChestRace).performClick();
		ChestRaceActivity a = Robolectric.buildActivity(ChestRaceActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// A uid with no race makes the activity close instead of showing a screen, so finishing
		// also ends the wait.
		StandIn.await(() -> screen(a) != null || a.isFinishing());
		return a;
	}

	private static Fragment screen(ChestRaceActivity a) {
		// The race screens are swapped inside fragmentLayout, so whatever fragment is there now
		// shows the current state.
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
	}

	private static void accept(ChestRaceActivity a, int league) throws Exception {
		((Spinner) a.findViewById(R.id.spnMode)).setSelection(league);
		a.findViewById(R.id.btnChestStart).performClick();
		StandIn.await(() -> screen(a) instanceof ChestProcessFragment);
	}

	@Test
	public void eachRaceStateOpensItsScreen() throws Exception {
		// Player 1003 has no race, so the screen closes at once with a toast.
		assertTrue(open("1003").isFinishing());
		assertEquals("Недоступно пока", toast());
		assertTrue(screen(open("1001")) instanceof ChestStartFragment);
		ChestRaceActivity lost = open("1002");
		assertTrue(screen(lost) instanceof ChestFinishFragment);
		assertEquals(R.drawable.chestlose, res(lost.findViewById(R.id.chestResult)));
	}

	@Test
	public void startAcceptsInTheChosenLeague() throws Exception {
		// stale is opened first and left on its start screen; after the second screen accepts,
		// stale's own start press is refused.
		ChestRaceActivity stale = open("1001");
		ChestRaceActivity a = open("1001");
		LinearLayout top = (LinearLayout) a.findViewById(R.id.layoutTop);
		// The start screen lists two rewards, each row giving name and count plus its chest icon.
		assertEquals(2, top.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(new String[] { "Сигареты 100", "Авторитет 2" }[i], text(top.getChildAt(i), R.id.name, R.id.count));
			assertEquals(new int[] { R.drawable.chesticon3, R.drawable.chesticon5 }[i], res(top.getChildAt(i).findViewById(R.id.lbl)));
		}
		// The time left to accept is shown as h:mm:ss, so a fresh race reads between 0:14:00 and
		// 0:15:59.
		assertTrue(text(a.findViewById(R.id.chestAssignTime)).matches("0:1[45]:\\d\\d"));
		assertEquals(0, ((Spinner) a.findViewById(R.id.spnMode)).getSelectedItemPosition());
		accept(a, 1);
		int clock = a.apptimer.getElapsed();
		// The timer keeps counting after the switch to the process screen.
		StandIn.await(() -> a.apptimer.getElapsed() > clock); // the clock goes on with the race screen
		Bundle state = new Bundle(); // turned: the system makes the race screen again, which closes
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, state);
		assertTrue(Robolectric.buildActivity(ChestRaceActivity.class, a.getIntent()).create(state).get().isFinishing());

		stale.findViewById(R.id.btnChestStart).performClick();
		// The start screen stays on stale after the refusal.
		StandIn.await(() -> toast().equals("На сегодня хватит"));
		assertTrue(screen(stale) instanceof ChestStartFragment);
		// Player 2001's race preselects league 1, whereas 1001's defaults to 0.
		assertEquals(1, ((Spinner) open("2001").findViewById(R.id.spnMode)).getSelectedItemPosition());
	}

	@Test
	public void raceShowsStandingsAndTasks() throws Exception {
		accept(open("1001"), 0);
		// Claiming the main screen's daily bonus is the action that moves the race standings and
		// tasks checked next.
		main("1001").getSupportFragmentManager().findFragmentByTag("dailyBonus").getView().findViewById(R.id.btnOk).performClick();
		StandIn.await(() -> toast().equals("Забрал"));

		ChestRaceActivity a = open("1001");
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.chestOpponentsLayout);
		String[] standings = { "Бурый 60.00%", "Игрок 1001 50.00%", "Косой 30.00%", "Шнырь 10.00%" };
		assertEquals(4, rows.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(standings[i], text(rows.getChildAt(i), R.id.name, R.id.percent));
			TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.name);
			// Only the player's own row, second here, is drawn in #DBD100.
			assertEquals(i == 1, name.getCurrentTextColor() == Color.parseColor("#DBD100"));
		}
		View bg = a.findViewById(R.id.bg);
		assertEquals("Набери 2 авторитета 0/2", text(bg, R.id.chestProcessCurrentTaskText, R.id.chestCurrentTaskProgress));
		((LinearLayout) a.findViewById(R.id.cheatTasksLinearLayout1)).getChildAt(0).findViewById(R.id.task).performClick();
		assertEquals("Заработай 100 сигарет 100/100", text(bg, R.id.chestProcessCurrentTaskText, R.id.chestCurrentTaskProgress));
		// Once accepted, the time shown is in the 23 to 24 hour range.
		assertTrue(text(a.findViewById(R.id.chestAcceptTime)).matches("2[34]:\\d\\d:\\d\\d"));
	}

	@Test
	public void finishClaimsTheReward() throws Exception {
		accept(open("1001"), 2);
		// A finished card game after accepting league 2 is what turns the race into a win.
		Cards cards = play(main("1001"));
		cards.findViewById(R.id.card_finish).performClick();
		StandIn.await(() -> toast().startsWith("Отлично!"));

		ChestRaceActivity a = open("1001");
		assertEquals(R.drawable.chestwin, res(a.findViewById(R.id.chestResult)));
		a.findViewById(R.id.btnChestFinish).performClick();
		// The reward dialog appears only after the claim request answers, so the wait keys on its
		// title.
		StandIn.await(() -> "Награда".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog reward = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3 key   15 piece   150 crExp", text(shadowOf(reward).getView()));
		reward.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the reward closes the race screen.
		StandIn.await(a::isFinishing);
	}
}
