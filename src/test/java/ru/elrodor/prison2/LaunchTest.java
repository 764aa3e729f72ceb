/*
 * Checks under Robolectric that the package's launcher intent resolves to AuthActivity and that
 * starting it shows the sign-in form. The form must have a visible login field and a visible
 * password field, an enter button carrying a real bitmap, and a version label reading v1.0.
 */
package ru.elrodor.prison2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.elrodor.prison2.enter.AuthActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@SuppressWarnings("unchecked")
	@Test
	public void launcherShowsTheSignInForm() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The class name comes from the launcher entry, so the cast is unchecked. Comparing the
		// class with AuthActivity makes the test fail if any other activity becomes the launcher.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		assertEquals(AuthActivity.class, cls);

		// setup() runs create, start and resume, so the layout is inflated before any view is
		// looked up.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		EditText login = (EditText) activity.findViewById(R.id.loginId);
		EditText pass = (EditText) activity.findViewById(R.id.loginPass);
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals(View.VISIBLE, pass.getVisibility());
		ImageButton enter = (ImageButton) activity.findViewById(R.id.enter);
		assertTrue(enter.getDrawable() instanceof BitmapDrawable);
		// A width above zero shows the button's image decoded into an actual bitmap, not merely
		// that some drawable object is set.
		assertTrue(((BitmapDrawable) enter.getDrawable()).getBitmap().getWidth() > 0);
		assertEquals("v1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
	}
}
