/*
 * Lists the parcels passed in the intent under "PARCELS" and lets the player order one. Tapping a
 * row asks for confirmation, then posts the sender id, the "CURRENCY" extra as auth key and the
 * parcel type to the package-create endpoint. On a reply with a balance, the callback sets
 * RESULT_OK with that balance in the result intent for the caller. The activity does not close
 * itself after ordering, so the player can order more before leaving.
 */
package ru.elrodor.prison2.gifts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

public class chooseGifts extends ListActivity {

	private Callback getParcelCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			Log.d("result",String.valueOf(result));
			// Null or empty replies both go to the base error handling.
			if (result != null && !result.equals("")) {
				try {
					JSONObject rootJSON = (JSONObject) new JSONTokener(result).nextValue();
					// optInt gives -1 when "balance" is absent or not numeric, so -1 marks a
					// failed order.
					int balance = rootJSON.optInt("balance", -1);
					if (balance != -1) {
						Utils.showToast(chooseGifts.this.getApplicationContext(), "Посылка добавлена в очередь", -1);
						Intent intent = new Intent();
						intent.putExtra("balance", balance);
						// Only sets the result; the caller receives it when this activity later
						// finishes.
						chooseGifts.this.setResult(RESULT_OK, intent);
					} else {
						// Shows the server's "message" text when present, otherwise a generic
						// processing-error toast.
						String message = rootJSON.optString("message", null);
						if (message != null) {
							Utils.showToast(chooseGifts.this.getApplicationContext(), message, -1);
						} else {
							Utils.showToast(chooseGifts.this.getApplicationContext(), "Ошибка обработки данных", -1);
						}
					}
				} catch (JSONException e) {
					Utils.showToast(chooseGifts.this.getApplicationContext(), "Ошибка обработки данных", -1);
					e.printStackTrace();
				}
			} else {
				onError();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() does not stop onCreate; the list is still set up before the activity closes.
		if (savedInstanceState != null) {
			finish();
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ArrayList<Parcel> parcels = getIntent().getParcelableArrayListExtra("PARCELS");

		setContentView(R.layout.friendlist_one_choice);
		Utils.fixBackgroundRepeat(findViewById(R.id.mainlayout));
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each list item is a Parcel, which the click handler casts back to read its id.
		GiftsAdapter adapter = new GiftsAdapter(getApplicationContext(), parcels);

		getListView().setAdapter(adapter);

		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CreateDialog(((Parcel)parent.getItemAtPosition(position)).getId());
			}
		});
	}

	/**
	 * Same effect as the exit button's listener set in onCreate.
	 */
	public void exit(View v) {
		finish();
	}

	/**
	 * The gift id becomes the "type" parameter; nothing is sent unless the positive button is
	 * pressed.
	 */
	public Dialog CreateDialog(final int gift) {
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.parcel).setTitle("Заказать посылку?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				String url = "https://gifts-server.example/api/package/create";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("uid", getIntent().getExtras().getString("ID")));
				nameValuePairs.add(new BasicNameValuePair("auth_key", getIntent().getExtras().getString("CURRENCY")));
				nameValuePairs.add(new BasicNameValuePair("type",String.valueOf(gift)));
				AppAsync apps = new AppAsync(chooseGifts.this, nameValuePairs, getParcelCallback);
				apps.execute(new String[] { url });
			}
		}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
		return dialog;
	}

}
