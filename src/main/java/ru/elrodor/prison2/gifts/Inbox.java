/*
 * Shows the player's received gifts and lets them accept one. onCreate posts an inbox request; its
 * callback parses each gift into the shared gifts list and joins the sender ids, then requests
 * those senders' profiles. The profiles callback fills in sender names and builds the list rows.
 * Tapping a row stores its index in position and, once confirmed, posts an accept request. The
 * accept callback adds each reward to the playerInfo totals, marks that gift accepted and rebuilds
 * the rows.
 */
package ru.elrodor.prison2.gifts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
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

/**
 * gifts, data and position are shared by all three callbacks; data holds one row map per gift in
 * the same order as gifts, so a list position indexes both.
 */
public class Inbox extends Activity {
	private SimpleAdapter adapter;
	private ListView giftInboxList;
	private ArrayList<inboxElement> gifts;
	private Map<String, Object> item;
	private int position;
	private final String ATTR_CROWN = "crown";
	private final String ATTR_NAME = "name";
	private final String ATTR_DATE = "date";
	private final String ATTR_CURRENCY = "curency";
	private final String ATTR_CURRENCY_TEXT = "curency_text";
	private final String ATTR_MSG = "message";
	private final String ATTR_ICON = "icon";
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(7);
	private Callback getInboxCallback;
	private Callback getProfilesCallback;
	private Callback acceptCallback;

	public Inbox() {
		super();
		// The first callback in the chain; it only collects gifts and starts the profile lookup,
		// and the profile callback below takes over from there.
		this.getInboxCallback = new EmptyCallback(this) {
			StringBuilder uids = new StringBuilder();
			@Override
			public void onPostExecute(String result) {
				JSONParser parser = new JSONParser();
				try {
					JSONArray jsonArray = (JSONArray) parser.parse(result);
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject jsonElement = (JSONObject) jsonArray.get(i);
						inboxElement gift = new inboxElement();
						gift.setId(jsonElement.get("id").toString());
						gift.setGift_id(jsonElement.get("gift_id").toString());
						gift.setSend_ts(jsonElement.get("send_ts").toString());
						gift.setAccepted(jsonElement.get("accepted").toString());
						gift.setSender_uid(jsonElement.get("sender_uid").toString());
						// Builds a comma-separated id list, e.g. senders 11, 22 and 33 give
						// "11,22,33", with no comma before the first id.
						if (i > 0) {
							uids.append(",");
						}
						uids.append(gift.getSender_uid());
						gift.setMsg(jsonElement.get("msg").toString());
						gifts.add(gift);
					}
				} catch (ParseException | NullPointerException e) {
					Utils.showToast(Inbox.this, getClass().getName() + " " + e.toString(), -1);
					e.printStackTrace();
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("uids", uids.toString()));
				String url = "https://api.vk.com/method/getProfiles";
				new AppAsync(Inbox.this, nameValuePairs, getProfilesCallback).execute(new String[] { url });
			}

			// Left empty so this callback's dialog is not closed when the inbox request ends;
			// getProfilesCallback.onEnd closes it after the second request.
			@Override
			public void onEnd() {
			}
		};

		this.getProfilesCallback = new EmptyCallback(this) {
			// Maps each sender uid to a display name, so gifts from the same sender share one
			// entry.
			Map<String, String> senders = new HashMap<String, String>();

			// Overridden with no body, so the base class does nothing before the profile request
			// starts.
			@Override
			public void onPreExecute(AsyncTask<?, ?, ?> appAsync) {
			}

			@Override
			public void onPostExecute(String result) {
				JSONParser parser = new JSONParser();
				try {
					JSONObject jsonObj = (JSONObject) parser.parse(result);
					JSONArray jsonArray = (JSONArray) jsonObj.get("response");
					// With no "response" array there are no names to show, so the dialog is closed
					// and the screen exits.
					if (jsonArray == null) {
						Utils.showToast(Inbox.this, "Нет посылок", -1);
						finishDialog();
						Inbox.this.finish();
						return;
					}
					for (Object aJsonArray : jsonArray) {
						JSONObject profile = (JSONObject) aJsonArray;
						// Only the last name is HTML-unescaped; the first name is used as
						// returned.
						String name = profile.get("first_name").toString() + " " + StringEscapeUtils.unescapeHtml4(profile.get("last_name").toString());
						senders.put(profile.get("uid").toString(), name);
					}
					// A sender missing from the response leaves that gift's name null, which the
					// row shows as empty.
					for (inboxElement gift : gifts) {
						gift.setName(senders.get(gift.getSender_uid()));
					}
					setList();
				} catch (ParseException | NullPointerException e) {
					Utils.showToast(Inbox.this, getClass().getName() + " " + e.toString(), -1);
					e.printStackTrace();
				}
			}

			@Override
			public void onEnd() {
				// Closes the dialog left open by the inbox callback, whether or not the profile
				// parse succeeded.
				getInboxCallback.finishDialog();
			}
		};

		this.acceptCallback = new EmptyCallback(this) {
			@Override
			public void onPostExecute(String result) {
				if (result != null) {
					JSONParser parser = new JSONParser();
					try {
						JSONObject jsonObj = (JSONObject) parser.parse(result);
						if (jsonObj.get("code") != null && jsonObj.get("msg") != null) {
							// Only code "0" with msg "ok" counts as success; any other pair except
							// the code 7 case below is ignored with no message.
							if (jsonObj.get("code").toString().equals("0") && jsonObj.get("msg").toString().equals("ok")) {
								JSONArray array = (JSONArray) jsonObj.get("rewards");
								if (array != null) {
									// Each reward adds its value to one playerInfo total chosen by
									// type; an unknown type changes nothing, and an unparseable
									// value goes through Utils.safeIntParse.
									for (Object anArray : array) {
										JSONObject reward = (JSONObject) anArray;
										if (reward.get("type").toString().equals("rubles"))
											playerInfo.getInstance().setDiamond(playerInfo.getInstance().getDiamond() + Utils.safeIntParse(reward.get("value").toString()));
										if (reward.get("type").toString().equals("toiletpaper"))
											playerInfo.getInstance().setToilet_paper(playerInfo.getInstance().getToilet_paper() + Utils.safeIntParse(reward.get("value").toString()));
										if (reward.get("type").toString().equals("sigs"))
											playerInfo.getInstance().setMoney(playerInfo.getInstance().getMoney() + Utils.safeIntParse(reward.get("value").toString()));
										if (reward.get("type").toString().equals("sugar"))
											playerInfo.getInstance().setSugar(playerInfo.getInstance().getSugar() + Utils.safeIntParse(reward.get("value").toString()));
									}
								}
								Utils.showToast(Inbox.this, "Получено", -1);
								// Uses the position field set by the latest CreateDialog call, not
								// an index carried with the request.
								gifts.get(position).setAccepted("1");
								// Rebuilds the row maps first so the adapter redraws with the
								// accepted icon.
								notifyDataSetChanged();
								adapter.notifyDataSetChanged();
							}
							if (jsonObj.get("code").toString().equals("7") && jsonObj.get("msg").toString().equals("gift list mismatch")) {
								Utils.showToast(Inbox.this, "Посылка уже получена", -1);
								return;
							}
						}
					} catch (ParseException e) {
						Utils.showToast(Inbox.this, getClass().getName() + " " + e.toString(), -1);
						e.printStackTrace();
					}
				} else {
					// A null result means the request gave no body, so the base error handling
					// runs.
					onError();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() only schedules closing; the rest of onCreate still runs and still sends the
		// inbox request.
		if (savedInstanceState != null) {
			this.finish();
		}

		setContentView(R.layout.gift_inbox);
		Utils.fixBackgroundRepeat(findViewById(R.id.bg));
		// Must be set before the request below, because its callback adds to this list.
		gifts = new ArrayList<inboxElement>();

		giftInboxList = (ListView) findViewById(R.id.giftInboxList);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// Assumes the launching intent carries extras with "ID" and "PASS"; without extras
		// getExtras() returns null and this line throws.
		nameValuePairs.add(new BasicNameValuePair("user", this.getIntent().getExtras().getString("ID")));
		nameValuePairs.add(new BasicNameValuePair("key", this.getIntent().getExtras().getString("PASS")));
		nameValuePairs.add(new BasicNameValuePair("method", "gifts.getInbox"));
		nameValuePairs.add(new BasicNameValuePair("page", "0"));
		new AppAsync(this, nameValuePairs, getInboxCallback).execute(new String[] { Utils.randomize() });
	}

	/**
	 * Creates a new adapter on every call, after rebuilding data so the adapter starts with
	 * current rows.
	 */
	public void setList() {
		notifyDataSetChanged();
		String[] from = { ATTR_CROWN, ATTR_NAME, ATTR_DATE, ATTR_CURRENCY, ATTR_CURRENCY_TEXT, ATTR_MSG, ATTR_ICON };
		adapter = new SimpleAdapter(this, data, R.layout.item_gift_inbox, from, new int[] { R.id.giftInboxCrown, R.id.giftInboxName, R.id.giftInboxDate, R.id.giftInboxCurrency, R.id.giftInboxCurrencyText, R.id.giftInboxMsg, R.id.giftInboxIcon });
		giftInboxList.setAdapter(adapter);
		giftInboxList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row index is valid in gifts because notifyDataSetChanged adds exactly one
				// row per gift, in order.
				CreateDialog(gifts.get(position).getId(), position);
			}
		});
	}

	/**
	 * Returns the amount label for a gift id from 1 to 12, e.g. "5" gives "+3000"; any other id,
	 * or text that does not parse, gives "0".
	 */
	public String getCurrency(String id) {
		String value = "0";
		switch (Utils.safeIntParse(id)) {
		case 1:
			value = "+800";
			break;
		case 2:
			value = "+8";
			break;
		case 3:
			value = "+200";
			break;
		case 4:
			value = "+4";
			break;
		case 5:
			value = "+3000";
			break;
		case 6:
			value = "+28";
			break;
		case 7:
			value = "+700";
			break;
		case 8:
			value = "+14";
			break;
		case 9:
			value = "+11000";
			break;
		case 10:
			value = "+100";
			break;
		case 11:
			value = "+2750";
			break;
		case 12:
			value = "+60";
			break;
		}
		return value;
	}

	/**
	 * Rebuilds data from gifts rather than telling an adapter anything; callers must still call
	 * adapter.notifyDataSetChanged() for the list to redraw.
	 */
	public void notifyDataSetChanged() {
		data.clear();
		for (inboxElement gift : gifts) {
			item = new HashMap<String, Object>();
			// Integer division groups ids by fours: 1-4 give simple, 5-8 cool and 9-12 epic, e.g.
			// id 6 gives (6-1)/4 = 1; ids above 12 get no crown entry.
			switch ((Utils.safeIntParse(gift.getGift_id()) - 1) / 4) {
			case 0:
				item.put(ATTR_CROWN, R.drawable.crown_simple);
				break;
			case 1:
				item.put(ATTR_CROWN, R.drawable.crown_cool);
				break;
			case 2:
				item.put(ATTR_CROWN, R.drawable.crown_epic);
				break;
			}
			// The remainder picks the currency icon, e.g. id 6 gives 6 % 4 = 2, diamonds, and id 8
			// gives 0, toilet paper.
			switch (Utils.safeIntParse(gift.getGift_id()) % 4) {
			case 0:
				item.put(ATTR_CURRENCY, R.drawable.cur_toiletpaper);
				break;
			case 1:
				item.put(ATTR_CURRENCY, R.drawable.cur_sigs);
				break;
			case 2:
				item.put(ATTR_CURRENCY, R.drawable.cur_diamonds);
				break;
			case 3:
				item.put(ATTR_CURRENCY, R.drawable.cur_sugar);
				break;
			}
			// send_ts is in seconds; multiplying by 1000L widens to long before multiplying, so
			// the millisecond value cannot overflow int.
			long ldate = Utils.safeIntParse(gift.getSend_ts()) * 1000L;
			// The pattern puts day and month on one line and the year on the next.
			item.put(ATTR_DATE, DateFormat.format("dd.MM\nyyyy", new Date(ldate)));
			item.put(ATTR_NAME, gift.getName());
			item.put(ATTR_CURRENCY_TEXT, getCurrency(gift.getGift_id()));
			item.put(ATTR_MSG, gift.getMsg());
			// Only the exact string "0" shows the unopened parcel icon; any other value shows it
			// as accepted.
			if (gift.getAccepted().equals("0")) {
				item.put(ATTR_ICON, R.drawable.parcel_not_accent);
			} else {
				item.put(ATTR_ICON, R.drawable.parcel_accept);
			}
			data.add(item);
		}
	}

	/**
	 * The returned dialog is already shown; the accept request is sent only from its positive
	 * button.
	 */
	public Dialog CreateDialog(final String parcelId, final int position) {
		this.position = position;
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.parcel).setTitle("Получить посылку?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Checks the local flag before sending, so a gift already marked accepted makes no
				// request.
				if (gifts.get(position).getAccepted().equals("1")) {
					Utils.showToast(Inbox.this, "Посылка уже получена", -1);
					return;
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user", Inbox.this.getIntent().getExtras().getString("ID")));
				nameValuePairs.add(new BasicNameValuePair("key", Inbox.this.getIntent().getExtras().getString("PASS")));
				nameValuePairs.add(new BasicNameValuePair("method", "gifts.accept"));
				// Wraps the single parcel id in brackets, e.g. id 42 is sent as "[42]".
				nameValuePairs.add(new BasicNameValuePair("gifts", "[" + parcelId + "]"));
				new AppAsync(Inbox.this, nameValuePairs, acceptCallback).execute(new String[] { Utils.randomize() });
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
