package ru.elrodor.prison2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): the stand-ins, then the launcher activity under Robolectric; types the
 * login and password given as -Dlogin and -Dpassword, taps the enter button and prints what the
 * next screen shows, or the sign-in screen's message. Not a test: run by name only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIn.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		final Activity auth = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		((EditText) auth.findViewById(R.id.loginId)).setText(System.getProperty("login", ""));
		((EditText) auth.findViewById(R.id.loginPass)).setText(System.getProperty("password", ""));
		final TextView info = (TextView) auth.findViewById(R.id.test);
		auth.findViewById(R.id.enter).performClick();
		StandIn.await(() -> shadowOf(auth).peekNextStartedActivity() != null || info.length() > 0);
		Intent next = shadowOf(auth).getNextStartedActivity();
		if (next == null) {
			System.out.println(info.getText());
			return;
		}
		@SuppressWarnings("unchecked")
		final Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		final TextView rating = (TextView) screen.findViewById(R.id.rating);
		StandIn.await(() -> rating.length() > 0);
		System.out.println(screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
