/*
 * Robolectric tests of the saved-accounts list opened from AuthActivity: adding, editing, keeping,
 * deleting and picking an account. The helpers replay each for-result round trip by hand. open()
 * clicks the button and builds passManager from the started intent. editor() builds addAccount
 * from pm's next started intent and keeps that intent in a field. type() hands addAccount's result
 * code and data back to pm through receiveResult. So editor() must run before type() for the same
 * editor, and account rows start at position 1.
 */
package ru.elrodor.prison2.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elrodor.prison2.R;

@RunWith(RobolectricTestRunner.class)
public class PassManagerTest {

	private AuthActivity auth;
	private Intent managerIntent;
	/**
	 * Kept so a test can take pm through pause, stop and destroy and then reopen it to check that
	 * the accounts survive.
	 */
	private ActivityController<passManager> controller;
	private passManager pm;

	@Before
	public void setUp() {
		auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		open();
	}

	private void open() {
		auth.findViewById(R.id.btnPassMan).performClick();
		// The button must start passManager for a result; if it did not, this call would return
		// null and reading started.intent would throw.
		IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
		managerIntent = started.intent;
		controller = Robolectric.buildActivity(passManager.class, managerIntent).setup();
		pm = controller.get();
	}

	private ListView list() {
		return pm.getListView();
	}

	/** The list row at position (0 is the header), as the list's adapter makes it. */
	private View row(int position) {
		// Rows come from the adapter rather than from the list's children, so they can be read
		// without a layout pass.
		return list().getAdapter().getView(position, null, list());
	}

	private String login(int position) {
		return ((TextView) row(position).findViewById(R.id.login)).getText().toString();
	}

	/**
	 * Set by editor() and read by type(): receiveResult must be given the same intent that pm
	 * started.
	 */
	private IntentForResult editor;

	/** The addAccount pm started, as it opens. */
	private addAccount editor() {
		editor = shadowOf(pm).getNextStartedActivityForResult();
		return Robolectric.buildActivity(addAccount.class, editor.intent).setup().get();
	}

	/** Types into the editor, saves it (or leaves by back) and hands its result to pm. */
	private void type(addAccount add, String login, String pass, boolean save) {
		((EditText) add.findViewById(R.id.login)).setText(login);
		((EditText) add.findViewById(R.id.pass)).setText(pass);
		if (save) {
			add.findViewById(R.id.save).performClick();
		} else {
			add.onBackPressed();
		}
		// The result is forwarded by hand in both cases; after a back press pm gets whatever
		// addAccount left as its result, and must then change nothing.
		shadowOf(pm).receiveResult(editor.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	private void add(String login, String pass) {
		// Clicking the header row opens an empty editor for a new account.
		list().performItemClick(row(0), 0, 0);
		type(editor(), login, pass, true);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addEditAndKeepAccounts() {
		add("a@example.com", "pa");
		add("b@example.com", "pb");
		// Two accounts plus the header give a count of 3.
		assertEquals(3, list().getCount());
		assertEquals("a@example.com", login(1));

		// The edit button inside row 2 opens the editor already filled with the second account.
		row(2).findViewById(R.id.edit).performClick();
		addAccount add = editor();
		assertEquals("b@example.com", text(add, R.id.login));
		assertEquals("pb", text(add, R.id.pass));
		type(add, "c@example.com", "pc", true);
		assertEquals("c@example.com", login(2));
		// Editing replaces the account in place: row 2 changes and row 1 is left alone.
		assertEquals("a@example.com", login(1));

		// Destroying pm and opening a new one checks that the accounts, including the edited
		// password, are kept after the activity is gone.
		controller.pause().stop().destroy();
		open();
		assertEquals(3, list().getCount());
		assertEquals("a@example.com", login(1));
		assertEquals("c@example.com", login(2));
		row(2).findViewById(R.id.edit).performClick();
		assertEquals("pc", text(editor(), R.id.pass));
	}

	@Test
	public void leavingAddAccountChangesNothing() {
		add("a@example.com", "pa");
		list().performItemClick(row(0), 0, 0);
		// Backing out of a new-account editor and then out of an edit must neither add a row nor
		// change one.
		type(editor(), "x@example.com", "px", false);
		row(1).findViewById(R.id.edit).performClick();
		type(editor(), "y@example.com", "py", false);
		assertEquals(2, list().getCount());
		assertEquals("a@example.com", login(1));
	}

	@Test
	public void deleteAsksFirst() {
		add("a@example.com", "pa");
		row(1).findViewById(R.id.delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Удалить?", shadowOf(dialog).getTitle().toString());
		// The negative button must close the dialog without deleting; idling the main looper runs
		// the work the click posted.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(2, list().getCount());

		row(1).findViewById(R.id.delete).performClick();
		// Each delete asks again, and the positive answer removes the row, leaving only the
		// header.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list().getCount());
	}

	@Test
	public void tappedAccountFillsTheSignInForm() {
		add("a@example.com", "pa");
		add("b@example.com", "pb");
		// Tapping the account row itself, not its edit or delete button, finishes pm with
		// RESULT_OK and the account in the result intent.
		list().performItemClick(row(2), 2, list().getItemIdAtPosition(2));
		assertTrue(pm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pm).getResultCode());
		// Forwarding pm's result to auth must fill the login and password fields with the picked
		// account.
		shadowOf(auth).receiveResult(managerIntent, shadowOf(pm).getResultCode(), shadowOf(pm).getResultIntent());
		assertEquals("b@example.com", text(auth, R.id.loginId));
		assertEquals("pb", text(auth, R.id.loginPass));
	}
}
