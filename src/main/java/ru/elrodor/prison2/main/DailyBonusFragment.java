/*
 * A borderless dialog for claiming the daily bonus. onCreateView wires the exit image and the
 * claim button to onClick, and onAttach builds the callback that reads the server reply. Pressing
 * claim sends a "dailyBonus.claim" request through AppAsync. The request carries the count given
 * to setCount and the user and key taken from the hosting activity's intent extras. The dialog
 * then closes at once without waiting for the reply. setCount has to be called before the button
 * is pressed, or the count parameter goes out as null.
 */
package ru.elrodor.prison2.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

public class DailyBonusFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Sent unchanged as the "count" request parameter. It stays null if setCount is never called.
	 */
	private String count;
	private Callback claimCallback;

	public DailyBonusFragment(){
		// STYLE_NO_FRAME means the dialog shows only the inflated layout, with no window frame
		// around it.
		setStyle(STYLE_NO_FRAME, 0);
	}

	public void setCount(String count) {
		this.count = count;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_daily_bonus, container);
		final ImageButton btnOk = (ImageButton) v.findViewById(R.id.btnOk);
		final ImageView btnExit = (ImageView) v.findViewById(R.id.exit);

		btnOk.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		btnOk.setImageBitmap(Utils.buttonText("Забрать", getActivity()));

		return v;
	}

	@Override
	public void onAttach(final Activity activity) {
		// The callback is created here, so it exists before onCreateView can wire the claim
		// button. The toast uses the activity passed to this method, which the closure still holds
		// after the dialog is dismissed.
		claimCallback = new EmptyCallback(getActivity()) {
			@Override
			public void onPostExecute(String result) {
				Log.d("result", result);
				JSONParser parser = new JSONParser();
				try {
					JSONObject jsonObj = (JSONObject) parser.parse(result);
					String code;
					// A reply with no "code" field, or with any code other than "0", is logged at
					// most and shows nothing to the player.
					if (jsonObj.get("code") != null) {
						code = jsonObj.get("code").toString();
						Log.d("result", code);
						if ("0".equals(code)) {
							Utils.showToast(activity, "Забрал", -1);
						}
					}
				} catch (ParseException | NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit:
			dismiss();
			break;
		case R.id.btnOk:
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user", getActivity()
					.getIntent().getExtras().getString("ID")));
			nameValuePairs.add(new BasicNameValuePair("key", getActivity()
					.getIntent().getExtras().getString("PASS")));
			nameValuePairs.add(new BasicNameValuePair("count", count));
			nameValuePairs.add(new BasicNameValuePair("method",
					"dailyBonus.claim"));
			// The request runs asynchronously. Its result reaches claimCallback, not this method.
			new AppAsync(getActivity(), nameValuePairs, claimCallback)
					.execute(Utils.randomize());
			// The dialog closes straight after sending, so the reply is handled with the dialog
			// already gone.
			dismiss();
			break;
		default:
			break;
		}

	}


}
