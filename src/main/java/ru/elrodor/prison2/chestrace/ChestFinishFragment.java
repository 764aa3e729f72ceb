/*
 * Shows the result of a finished chest race and lets the player claim the reward. The constructor
 * flag picks the win or lose picture. Tapping the claim button sends a chestRace.claim request
 * with the user ID and key from the activity's intent extras. The reply goes to a callback built
 * in onAttach, which reads the reward amounts out of the JSON and passes them to CreateDialog.
 * That dialog draws the amounts with image spans and closes the activity when its button is
 * pressed.
 */
package ru.elrodor.prison2.chestrace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

/**
 * Suppressed because the fragment takes its state through a constructor argument rather than an
 * arguments bundle; the empty constructor is for the system re-creating it.
 */
@SuppressLint("ValidFragment")
public class ChestFinishFragment extends Fragment implements View.OnClickListener {
	private Callback chestClaimCallback;
	/**
	 * True when an opponent reached the finish first; it selects the losing picture instead of the
	 * winning one.
	 */
	private boolean opponentFinished;

	public ChestFinishFragment() {
	}

	public ChestFinishFragment(boolean opponentFinished) {
		this.opponentFinished = opponentFinished;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.chestfinish, container, false);
		Utils.fixBackgroundRepeat(v.findViewById(R.id.bg));
		ImageButton btnchestFinish = (ImageButton) v.findViewById(R.id.btnChestFinish);
		// The button label is drawn into a bitmap rather than set as text.
		btnchestFinish.setImageBitmap(Utils.buttonText("Забрать",
				getActivity()));
		btnchestFinish.setOnClickListener(this);
		ImageView chestResult = (ImageView) v.findViewById(R.id.chestResult);
		if (opponentFinished) {
			chestResult.setImageResource(R.drawable.chestlose);
		} else {
			chestResult.setImageResource(R.drawable.chestwin);
		}
		return v;

	}

	public void onAttach(Activity activity) {

		// Built here so the callback exists before any click can start a claim request that needs
		// it.
		chestClaimCallback = new EmptyCallback(getActivity()) {

			public void onPostExecute(String result) {

				// The slots hold the chestKey, crExp and goldPiece amounts in that order. A type
				// missing from the reply, or a reply that fails to parse, leaves its slot at "0".
				String[] reward = {"0", "0", "0"};

				JSONParser parser = new JSONParser();
				try {
					JSONObject jsonObject = (JSONObject) parser.parse(result);
					if (jsonObject.get("rewards") != null) {
						JSONArray rewardsArray = (JSONArray) jsonObject.get("rewards");
						for (Object aRewardsArray : rewardsArray) {
							JSONObject rewardEntry = (JSONObject) aRewardsArray;
							// Each entry must have a type. Other types are ignored, and a repeated
							// type keeps its last value.
							if ("chestKey".equals(rewardEntry.get("type").toString())) {
								reward[0] = rewardEntry.get("value").toString();
							}
							if ("crExp".equals(rewardEntry.get("type").toString())) {
								reward[1] = rewardEntry.get("value").toString();
							}
							if ("goldPiece".equals(rewardEntry.get("type").toString())) {
								reward[2] = rewardEntry.get("value").toString();
							}
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// This runs even after a parse failure, so the dialog then shows zeros.
				CreateDialog(reward);
			}
		};
		super.onAttach(activity);
	}

	public void onClick(View v) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user", getActivity().getIntent().getExtras()
				.getString("ID")));
		nameValuePairs.add(new BasicNameValuePair("key", getActivity().getIntent().getExtras()
				.getString("PASS")));
		nameValuePairs.add(new BasicNameValuePair("method", "chestRace.claim"));
		new AppAsync(getActivity(), nameValuePairs, chestClaimCallback).execute(new String[]{Utils.randomize()});

	}


	public Dialog CreateDialog(String[] reward) {
		// The text orders key, piece, crExp, so reward[2] comes before reward[1]. For example key
		// 3, crExp 50 and goldPiece 12 give "3 key   12 piece   50 crExp" before spans replace the
		// words with icons.
		SpannableString ss = new SpannableString(String.format("%s key   %s piece   %s crExp",
				reward[0], reward[2], reward[1]));
		addSpan(ss, R.drawable.chest_key, "key");
		addSpan(ss, R.drawable.chest_goldpiece, "piece");
		addSpan(ss, R.drawable.chest_crexp, "crExp");

		// Each digit 0 to 9 is then overlaid with its chest_num picture, so the amounts also
		// appear as images.
		for (int i = 0; i < 10; i++) {
			addSpan(ss, Utils.getResId("chest_num" + i, getActivity(), "drawable"), Integer.toString(i));
		}
		// The literal text "null" gets the zero-digit picture.
		addSpan(ss, Utils.getResId("chest_num0", getActivity(), "drawable"), "null");

		TextView myMsg = new TextView(getActivity());

		myMsg.setText(ss);
		myMsg.setTextSize(21);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("Награда").setView(myMsg)
				.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						getActivity().finish();
					}
				}).create();
		// Touching outside does not close the dialog, so the player leaves through the button,
		// which also finishes the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Lays an image of res over occurrences of strSpan in ss. Each pass searches from pos, which
	 * grows by the length of strSpan, and the loop ends once indexOf returns -1.
	 */
	public void addSpan(SpannableString ss, int res, String strSpan) {
		int num = 0;
		int pos = 0;
		while (num != -1) {
			// A fresh Drawable and ImageSpan are made each pass because setting an already
			// attached span again only moves it.
			Drawable d = getResources().getDrawable(res);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
			num = ss.toString().indexOf(strSpan, pos);
			pos += strSpan.length();
			if (num != -1) {
				ss.setSpan(span, num, num + strSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}

}
