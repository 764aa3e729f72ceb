/*
 * Robolectric tests of signing in from AuthActivity, with StandIn started before each activity is
 * built. signIn() submits the form and waits until either a next activity has been started or the
 * status text is no longer empty, so a test can tell success (an intent) from failure (null and a
 * message). The cases covered are a right password, a wrong one, a captcha round, an account
 * without the game and no network.
 */
package ru.elrodor.prison2.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.StandIn;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.main.MainScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private AuthActivity activity;

	@Before
	public void setUp() {
		// StandIn must be running before any sign-in request is sent.
		StandIn.start();
		activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
	}

	private void enter(String login, String pass) {
		((EditText) activity.findViewById(R.id.loginId)).setText(login);
		((EditText) activity.findViewById(R.id.loginPass)).setText(pass);
		activity.findViewById(R.id.enter).performClick();
	}

	private String info() {
		return ((TextView) activity.findViewById(R.id.test)).getText().toString();
	}

	/**
	 * Clears the status text first, so a message left from an earlier attempt cannot satisfy the
	 * wait below.
	 */
	private Intent signIn(String login, String pass) throws Exception {
		((TextView) activity.findViewById(R.id.test)).setText("");
		enter(login, pass);
		// Sign-in finishes after the click returns, hence the wait; peekNextStartedActivity leaves
		// the intent in place, so the next line can still take it.
		StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null || info().length() > 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void rightPasswordReachesTheMainScreen() throws Exception {
		Intent next = signIn("player@example.com", "player1");
		assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("ID"));
		assertEquals("7251617ffcc602925de87f2617f66612", next.getStringExtra("PASS"));
		assertTrue(next.getStringExtra("TOKEN").length() > 0);
		assertEquals("Новости", next.getStringExtra("title"));
		assertEquals("message", next.getStringExtra("type"));
		assertEquals("Добро пожаловать!", next.getStringExtra("text"));
		assertEquals(1, next.getIntExtra("currentVersion", 0));
		// A successful sign-in also fills Utils.friends, with five entries for this account.
		assertEquals(5, Utils.friends.size());

		// A new AuthActivity comes up with the last successful login and password already filled
		// in.
		AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
		assertEquals("player@example.com", ((EditText) again.findViewById(R.id.loginId)).getText().toString());
		assertEquals("player1", ((EditText) again.findViewById(R.id.loginPass)).getText().toString());
	}

	@Test
	public void wrongPasswordSaysSo() throws Exception {
		assertNull(signIn("player@example.com", "nope"));
		assertTrue(info().startsWith("Не удается войти."));
	}

	@Test
	public void captchaIsShownThenAccepted() throws Exception {
		assertNull(signIn("captcha@example.com", "captcha3"));
		assertEquals("Введите текст с картинки", info());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.captcha).getVisibility());
		EditText key = (EditText) activity.findViewById(R.id.edtCaptcha);
		assertEquals(View.VISIBLE, key.getVisibility());
		// StandIn.get on /__captcha returns the text this captcha expects, which the second
		// attempt submits.
		key.setText(StandIn.get("/__captcha"));
		// With the captcha field filled, the same login now succeeds, as id 1003 shows.
		Intent next = signIn("captcha@example.com", "captcha3");
		assertEquals("1003", next.getStringExtra("ID"));
	}

	@Test
	public void accountWithoutTheGame() throws Exception {
		assertNull(signIn("nogame@example.com", "nogame4"));
		assertEquals("Тюряга не установлена\n на странице vk.com", info());
	}

	@Test
	public void noConnection() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the click fails at once, so the message can be read without
		// waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		enter("player@example.com", "player1");
		assertEquals("Соединение отсутствует", info());
	}
}
