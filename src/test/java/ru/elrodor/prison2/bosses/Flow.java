package ru.elrodor.prison2.bosses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.playerInfo;
import ru.elrodor.prison2.main.MainScreenActivity;

/** The bosses section as the app opens it: main screen, BossTab, a tab's TypeBosses, the mode dialog. */
class Flow {
	static final String PASS = "7251617ffcc602925de87f2617f66612";

	/** Loads the main screen of player 1001 (a fresh app: no spell cooldown, no buff yet). */
	static MainScreenActivity main() throws Exception {
		playerInfo.getInstance().getCooldownSpell().clear();
		playerInfo.getInstance().getBuff16().clear();
		playerInfo.getInstance().setRating(0);
		Intent i = new Intent().putExtra("ID", "1001").putExtra("PASS", PASS).putExtra("TOKEN", "t");
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, i).setup().get();
		StandIn.await(() -> playerInfo.getInstance().getRating() > 0);
		return main;
	}

	/** The main screen's bosses button. */
	static BossTab tab(MainScreenActivity main) {
		main.findViewById(R.id.btnBosses).performClick();
		return Robolectric.buildActivity(BossTab.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Tab n (0 prisoners, 1 guardians, 2 recidivists): its TypeBosses, started from the tab's intent. */
	static TypeBosses type(BossTab tab, int n) {
		return Robolectric.buildActivity(TypeBosses.class, spec(tab, n).getContentAsIntent()).setup().get();
	}

	static ShadowTabHost.ShadowTabSpec spec(BossTab tab, int n) {
		ShadowTabHost host = Shadow.extract(tab.getTabHost());
		return Shadow.extract(host.getSpecByTag("tab" + (n + 1)));
	}

	/** Taps row pos of the list: the mode dialog. */
	static View pick(TypeBosses type, int pos) {
		ListView lv = (ListView) type.findViewById(R.id.bossLv);
		lv.performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		return type.getSupportFragmentManager().findFragmentByTag("battleMode").getView();
	}

	/** Attacks boss pos with the battle and combo choices; the Battle intent or null after a toast. */
	static Intent attack(TypeBosses type, int pos, int battle, int combo) throws Exception {
		View v = pick(type, pos);
		((Spinner) v.findViewById(R.id.spinnerBattle)).setSelection(battle);
		((Spinner) v.findViewById(R.id.spinnerCombo)).setSelection(combo);
		return waitFor(type, () -> v.findViewById(R.id.btnAttack).performClick());
	}

	/** Runs the action; the activity it starts, or null once a toast shows. */
	static Intent waitFor(Activity a, Runnable action) throws Exception {
		Utils.currentToast = null;
		action.run();
		StandIn.await(() -> shadowOf(a).peekNextStartedActivity() != null || Utils.currentToast != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static String toast(Runnable action) throws Exception {
		Utils.currentToast = null;
		action.run();
		StandIn.await(() -> Utils.currentToast != null);
		return toast();
	}

	static String toast() {
		return ((TextView) Utils.currentToast.getView().findViewById(R.id.text)).getText().toString();
	}

	/** A game server call of player 1001 made elsewhere (to spend the player's goods); the reply. */
	static String post(String... form) throws Exception {
		StringBuilder body = new StringBuilder("user=1001&key=" + PASS);
		for (int i = 0; i < form.length; i += 2) {
			body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/prison/universal.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
