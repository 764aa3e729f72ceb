/*
 * Shows the saved login/password rows as a list with a header row on top, read through the cursor
 * that db.getAllData() returns. Tapping the header opens addAccount to create an entry. Tapping a
 * row sends its login and pass back to the calling activity as the result and closes. Per-row edit
 * and delete arrive through editDeleteCallBack. Every change goes through db and is then followed
 * by refreshCursor(), which swaps a fresh cursor into the shared adapter.
 */
package ru.elrodor.prison2.enter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import ru.elrodor.prison2.R;

public class passManager extends ListActivity {
	private final int REQUEST_ADD = 0;
	private final int REQUEST_UPDATE = 1;
	private Cursor c;
	private SimpleCursorAdapter adapter;
	private DB db;

	/**
	 * Handed to passAdapter so row controls can ask for an edit or a delete by position.
	 */
	EditDeleteCallBack editDeleteCallBack = new EditDeleteCallBack() {

		@Override
		public void edit(int position) {
			if (c.moveToPosition(position)) {
				Intent intent = new Intent(passManager.this, addAccount.class);
				intent.putExtra("login",
						c.getString(c.getColumnIndex("login")));
				intent.putExtra("pass", c.getString(c.getColumnIndex("pass")));
				// The position travels to addAccount and back, so onActivityResult can pass it to
				// db.update.
				intent.putExtra("pos", position);
				startActivityForResult(intent, REQUEST_UPDATE);

			}
		}

		@Override
		public void delete(int position) {
			CreateDialog(position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friendlist_one_choice);

		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				passManager.this.finish();
			}
		});
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.pass_manager_header, null,
				false);

		getListView().addHeaderView(header);
		db = new DB(this);
		// This first cursor is replaced by refreshCursor() at the end of onCreate, which is also
		// where cursor management starts.
		c = db.getAllData();

		String[] from = new String[] { "login" };
		int[] to = new int[] { R.id.login };

		adapter = new passAdapter(this, R.layout.pass_manager_item, c, from,
				to, editDeleteCallBack);

		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position 0 is the header: add a new account
				if (position == 0) {
					Intent intent = new Intent(passManager.this,
							addAccount.class);
					startActivityForResult(intent, REQUEST_ADD);
				} else {
					// List positions count the header as 0, so the cursor row is one less; for
					// example, list position 3 reads cursor row 2.
					if (c.moveToPosition(position - 1)) {
						Intent intent = new Intent();
						intent.putExtra(
								"login",
								c.getString(c.getColumnIndex("login")));
						intent.putExtra("pass",
								c.getString(c.getColumnIndex("pass")));
						passManager.this.setResult(RESULT_OK, intent);
						passManager.this.finish();
					}
				}

			}
		});
		refreshCursor();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null result, such as when addAccount closes without returning data, changes nothing.
		if (data != null) {
			if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
				db.create(data.getExtras().getString("login"), data
						.getExtras().getString("pass"));
				refreshCursor();
			}
			if (requestCode == REQUEST_UPDATE && resultCode == RESULT_OK) {
				db.update(data.getExtras().getString("login"), data.getExtras()
						.getString("pass"), data.getExtras().getInt("pos"));
				refreshCursor();
			}
		}
	}

	/**
	 * Deletes only after the user confirms with the positive button; the negative button just
	 * dismisses.
	 */
	public Dialog CreateDialog(final int position) {

		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.pass_delete).setTitle("Удалить?")

				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						db.delete(position);
						refreshCursor();
					}
				})

				.setNegativeButton("Нет",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
		return dialog;
	}

	/**
	 * The old cursor is unmanaged before the field is replaced, so the activity lifecycle only
	 * tracks the current one; changeCursor closes the previous cursor it held.
	 */
	private void refreshCursor() {
		stopManagingCursor(c);
		c = db.getAllData();
		startManagingCursor(c);
		adapter.changeCursor(c);
	}

	@Override
	protected void onDestroy() {
		// db is closed only here, so it stays open for every callback while the activity lives.
		db.close();
		super.onDestroy();
	}

}
