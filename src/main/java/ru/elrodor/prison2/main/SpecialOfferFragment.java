/*
 * A borderless dialog that shows a special offer and lets the player buy it. onAttach runs before
 * onCreateView and creates the purchase callback. onCreateView then calls parsing on the "result"
 * argument, which builds the reward tiles, the price and the countdown, and stores the price pair
 * in that callback with setValue. The buy button sends "acceptSpecialOffer" with the stored
 * offerId. A JSON array reply credits each reward to the playerInfo singleton and deducts the
 * price. A JSON object reply is treated as an error code. Either way the main screen is refreshed
 * and the dialog closes. A Timer counts the offer duration down once per second and finishes the
 * hosting activity at zero, and onDestroy cancels the Timer.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import ru.elrodor.prison2.playerInfo;

public class SpecialOfferFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * First row of reward tiles. It holds up to three tiles, and layoutOffer2 holds the rest.
	 */
	private LinearLayout layoutOffer;
	private LinearLayout layoutOffer2;
	private ImageView priceImage;
	private TextView priceText;
	private LinearLayout layout;
	/**
	 * Taken from the offer's "id" field and sent as "offer_id". It stays null if the field is
	 * absent.
	 */
	private String offerId;
	private Callback acceptSpecialOfferCallback;
	/**
	 * Non-null while the countdown runs. The task clears it when the count reaches zero, and
	 * onDestroy checks it before cancelling timer.
	 */
	private TimerTask task = null;
	private Timer timer;
	private TextView time;
	public SpecialOfferFragment() {
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.special_offer, null);
		ImageButton btnOK = (ImageButton) v.findViewById(R.id.btnOk);
		ImageButton btnCancel = (ImageButton) v.findViewById(R.id.btnCancel);
		priceImage = (ImageView) v.findViewById(R.id.priceImage);
		priceText = (TextView) v.findViewById(R.id.priceText);
		layout = (LinearLayout) v.findViewById(R.id.layout);
		// Kept hidden until parsing finishes. parsing shows it again even after a parse failure.
		layout.setVisibility(View.INVISIBLE);
		time = (TextView)v.findViewById(R.id.time);
		layoutOffer = (LinearLayout) v.findViewById(R.id.layoutOffer);
		layoutOffer2 = (LinearLayout) v.findViewById(R.id.layoutOffer2);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnOK.setImageBitmap(Utils.buttonText("Купить", getActivity()));
		btnCancel.setImageBitmap(Utils.buttonText("Отмена", getActivity()));
		// Expects the creator to have put the offer JSON under the "result" argument key.
		parsing(getArguments().getString("result"));
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		// The anonymous fields priceType and priceValue are filled from getValue(), which parsing
		// sets to a two-element list of type then value.
		acceptSpecialOfferCallback = new EmptyCallback(getActivity()) {
			String priceType;
			String priceValue;

			@Override
			public void onPostExecute(String result) {
				// If parsing never set a price, getValue() is not a list and priceType stays null,
				// so none of the price deductions below match.
				if (getValue() instanceof ArrayList<?>) {
					priceType = (String) ((ArrayList<?>) getValue()).get(0);
					priceValue = (String) ((ArrayList<?>) getValue()).get(1);
				}
				JSONParser parser = new JSONParser();
				try {
					Object obj = parser.parse(result);

					// An array reply means success, with one object per reward. Each known type
					// adds its parsed value to the matching playerInfo counter, "poison" adds to
					// element 2 of the spell array, and unknown types are skipped. Example:
					// [{"type":"sigs","value":"100"}] with a price of sugar 5 gives money +100 and
					// then sugar -5.
					if (obj instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray) obj;
						for (Object aJsonArray: jsonArray) {
							JSONObject reward = (JSONObject) aJsonArray;

							String type = "";
							String value = "";

							if (reward.get("type") != null) {
								type = reward.get("type").toString();
							}
							if (reward.get("value") != null) {
								value = reward.get("value").toString();
							}

							if ("rating".equals(type)) {
								playerInfo.getInstance().setRating(
										playerInfo.getInstance().getRating()
												+ Utils.safeIntParse(value));
							}
							if ("sigs".equals(type)) {
								playerInfo.getInstance().setMoney(
										playerInfo.getInstance().getMoney()
												+ Utils.safeIntParse(value));
							}
							if ("diamonds".equals(type)) {
								playerInfo.getInstance().setDiamond(
										playerInfo.getInstance().getDiamond()
												+ Utils.safeIntParse(value));
							}
							if ("sugar".equals(type)) {
								playerInfo.getInstance().setSugar(
										playerInfo.getInstance().getSugar()
												+ Utils.safeIntParse(value));
							}
							if ("toiletpaper".equals(type)) {
								playerInfo.getInstance().setToilet_paper(
										playerInfo.getInstance()
												.getToilet_paper()
												+ Utils.safeIntParse(value));
							}
							if ("soap".equals(type)) {
								playerInfo.getInstance().setSoap(
										playerInfo.getInstance().getSoap()
												+ Utils.safeIntParse(value));
							}
							if ("poison".equals(type)) {
								playerInfo.getInstance().getSpell()[2] += Utils
										.safeIntParse(value);
							}

						}
						// The price is deducted once, after all rewards are credited, and only for
						// these five currency types.
						if ("sigs".equals(priceType)) {
							playerInfo.getInstance().setMoney(
									playerInfo.getInstance().getMoney()
											- Utils.safeIntParse(priceValue));
						}
						if ("soap".equals(priceType)) {
							playerInfo.getInstance().setSoap(
									playerInfo.getInstance().getSoap()
											- Utils.safeIntParse(priceValue));
						}
						if ("sugar".equals(priceType)) {
							playerInfo.getInstance().setSugar(
									playerInfo.getInstance().getSugar()
											- Utils.safeIntParse(priceValue));
						}
						if ("diamonds".equals(priceType)) {
							playerInfo.getInstance().setDiamond(
									playerInfo.getInstance().getDiamond()
											- Utils.safeIntParse(priceValue));
						}
						if ("toiletpaper".equals(priceType)) {
							playerInfo.getInstance().setToilet_paper(
									playerInfo.getInstance().getToilet_paper()
											- Utils.safeIntParse(priceValue));
						}
						
						Utils.showToast(SpecialOfferFragment.this.getActivity(), "Куплено", -1);
					} else if (obj instanceof JSONObject) {
						JSONObject JSONObj = (JSONObject) obj;
						String error_code = "";
						if (JSONObj.get("error_code") != null) {
							error_code = JSONObj.get("error_code").toString();
						}
						if ("2".equals(error_code)) {
							Utils.showToast(SpecialOfferFragment.this.getActivity(), "Не хватает мыла",
									-1);
						}
						if ("3".equals(error_code)) {
							Utils.showToast(SpecialOfferFragment.this.getActivity(), "Оп, косяк", -1);
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				((MainScreenActivity) SpecialOfferFragment.this.getActivity()).insert();
				((MainScreenActivity) SpecialOfferFragment.this.getActivity()).drawRatingBar();
				// Reached after every reply, including a parse failure, so the dialog closes
				// whether or not the purchase went through.
				SpecialOfferFragment.this.dismiss();
			}
		};
		super.onAttach(activity);
	}

	/**
	 * Fills the dialog from the offer JSON. It reads the "offer" object's id, duration, rewards
	 * and price, and makes the content visible at the end even when parsing fails part way.
	 */
	private void parsing(String result) {
		JSONParser parser = new JSONParser();
		try {
			JSONObject jsonObj = (JSONObject) parser.parse(result);
			// If there is no "offer" object, nothing is filled in, but the empty layout is still
			// shown.
			JSONObject offerObject = (JSONObject) jsonObj.get("offer");
			if (offerObject != null) {
				if (offerObject.get("id") != null) {
					offerId = offerObject.get("id").toString();
				}
				// Duration is treated as seconds. It is multiplied by 1000 for Utils.getDate and
				// counted down by one each second in setTimer.
				if (offerObject.get("duration") != null) {
					int elapsed = Utils.safeIntParse(offerObject.get("duration")
							.toString());
					Utils.displayText(getActivity(), time, Utils.getDate(elapsed * 1000));
					setTimer(time,elapsed);
				}

				if (offerObject.get("rewards") != null) {
					JSONArray rewardsArray = (JSONArray) offerObject
							.get("rewards");
					Log.d("result", rewardsArray.toString());
					int column;
					int allElement;
					// More than three rewards gives two rows of three, six slots in all. Slots
					// with no reward become invisible placeholders, and rewards past the sixth are
					// not shown. Example: 4 rewards put slots 0–2 in the first row and slot 3 in
					// the second, with slots 4 and 5 hidden. Example: 2 rewards put two slots in
					// the first row only.
					if (rewardsArray.size() > 3) {
						column = 3;
						allElement = 6;
					} else {
						column = rewardsArray.size();
						allElement = rewardsArray.size();
					}
					for (int i = 0; i < allElement; i++) {
						int resId = -1;
						String value = null;
						if (i < rewardsArray.size()) {
							JSONObject reward = (JSONObject) rewardsArray.get(i);
							if (reward.get("type") != null) {
								String type = reward.get("type").toString();
								// Lowercased so the drawable name matches offer_bonussale, which
								// createReward checks for.
								if ("bonusSale".equals(type)) {
									type = "bonussale";
								}
								resId = Utils.getResId("offer_" + type,
										getActivity(), "drawable");
								// Read only when "type" is present. A reward without a type keeps
								// resId -1 and a null value, which gives a hidden slot.
								value = reward.get("value").toString();
							}
						}
						if (i < column) {
							createReward(resId, value, layoutOffer);
						} else {
							createReward(resId, value, layoutOffer2);
						}
					}
				}
				if (offerObject.get("price") != null) {
					JSONObject priceObject = (JSONObject) offerObject
							.get("price");
					// Each price key overwrites the callback value, the image and the text, so
					// with several keys the last one visited wins.
					for (Object key: priceObject.keySet()) {
						String priceType = (String) key;
						String priceValue = priceObject.get(priceType)
								.toString();
						ArrayList<String> price = new ArrayList<String>(2);
						price.add(priceType);
						price.add(priceValue);

						acceptSpecialOfferCallback.setValue(price);
						priceImage.setImageResource(Utils.getResId("cur_"
								+ priceType, getActivity(), "drawable"));
						priceText.setText("Цена: "
								+ priceObject.get(priceType).toString());
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		layout.setVisibility(View.VISIBLE);

	}

	/**
	 * Inflates one reward tile and adds it to the given row with weight 1, so the tiles in a row
	 * share its width equally.
	 */
	private void createReward(int resId, String price, LinearLayout ll) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		final RelativeLayout layout = (RelativeLayout) View.inflate(
				getActivity(), R.layout.special_offer_reward_layout, null);

		// An empty slot is made INVISIBLE rather than left out, so it still takes up space and
		// keeps the columns aligned.
		if (resId == -1 && price == null) {
			layout.setVisibility(View.INVISIBLE);
		} else {
			final ImageView image = (ImageView) layout.findViewById(R.id.lbl);
			final TextView text = (TextView) layout.findViewById(R.id.text);
			image.setImageResource(resId);
			text.setText(price);
		}
		// The bonus-sale tile shows only its image; its text is removed from the layout.
		if (resId == R.drawable.offer_bonussale) {
			layout.findViewById(R.id.text).setVisibility(View.GONE);
		}

		ll.addView(layout, params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user", getActivity()
					.getIntent().getExtras().getString("ID")));
			nameValuePairs.add(new BasicNameValuePair("key", getActivity()
					.getIntent().getExtras().getString("PASS")));
			nameValuePairs.add(new BasicNameValuePair("offer_id", offerId));
			nameValuePairs.add(new BasicNameValuePair("method",
					"acceptSpecialOffer"));
			// The dialog does not close here; the callback dismisses it once the reply arrives.
			new AppAsync(getActivity(), nameValuePairs,

			acceptSpecialOfferCallback).execute(Utils.randomize());
			break;
		case R.id.btnCancel:
			dismiss();
		}
	}
	
	/**
	 * Starts a countdown from elapsed seconds. The first tick comes after one second and then one
	 * every second; each tick decrements el and redraws the text. Example: elapsed 3 shows 2, 1
	 * and 0, and at the third tick cancels the timer and finishes the activity.
	 */
	private void setTimer(final TextView textview, final int elapsed) {
		task = new TimerTask() {
			int el = elapsed;

			@Override
			public void run() {
				el--;
				Utils.displayText(getActivity(), textview, Utils.getDate(el * 1000));
				if (el <= 0) {
					timer.cancel();
					task = null;
					getActivity().finish();
				}
			}
		};
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 1000, 1000);
	}

	@Override
	public void onDestroy() {
		// A null task means no countdown was started, because the offer had no duration, or that
		// it already reached zero and cancelled itself.
		if (task != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
