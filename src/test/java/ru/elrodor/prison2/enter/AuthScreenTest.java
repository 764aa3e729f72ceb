/*
 * Robolectric tests of the sign-in screen's side features. The FAQ button must lead to a screen
 * with styled text and links that can be tapped. The community button must start a view intent,
 * or, with no active network, show a message and start nothing. The start-up notice must not be
 * shown again by a second AuthActivity. Each test starts from an AuthActivity built in setUp and
 * reads the intents it started from its shadow, so every check relies on the click handlers
 * running before performClick returns.
 */
package ru.elrodor.prison2.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.R;

@RunWith(RobolectricTestRunner.class)
public class AuthScreenTest {

	private AuthActivity auth;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the layout, the click listeners and the
		// start-up notice all exist before a test body runs.
		auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
	}

	@Test
	public void faqShowsFormattedTextWithLinks() {
		auth.findViewById(R.id.btnFaq).performClick();
		Intent next = shadowOf(auth).getNextStartedActivity();
		// FaqActivity is built from the very intent the button started, so any extras it carries
		// reach the screen as they would in the app.
		FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, next).setup().get();
		TextView text = (TextView) faq.findViewById(R.id.faq_text);
		Spanned shown = (Spanned) text.getText();
		assertTrue(shown.toString().startsWith("Как войти?"));
		assertTrue(shown.getSpans(0, shown.length(), StyleSpan.class).length > 0);
		URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
		assertEquals("http://vk.com/example_community", links[0].getURL());
		// Without LinkMovementMethod the URLSpans would still be drawn, but a tap on them would do
		// nothing.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void communityLinkOpensThePageOrSaysNoConnection() {
		auth.findViewById(R.id.btnVK).performClick();
		Intent view = shadowOf(auth).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://vk.com/example_community", view.getDataString());

		ConnectivityManager cm = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network sends the second click down the no-connection branch; the
		// first click ran with the default connected network.
		shadowOf(cm).setActiveNetworkInfo(null);
		auth.findViewById(R.id.btnVK).performClick();
		// getNextStartedActivity already consumed the first intent, so null here means the second
		// click started nothing.
		assertNull(shadowOf(auth).getNextStartedActivity());
		assertEquals("Соединение отсутствует", ((TextView) auth.findViewById(R.id.test)).getText().toString());
	}

	@Test
	public void noticeShowsOnTheFirstStartOnly() {
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Атеншн!", shadowOf(first).getTitle().toString());
		// A second AuthActivity in the same test must not show a new dialog, which the latest
		// dialog staying the same object proves; whatever records the first start must outlive the
		// first activity instance.
		Robolectric.buildActivity(AuthActivity.class).setup();
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}
}
