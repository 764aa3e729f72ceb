/*
 * Shows a list of friends' damage in the current boss fight. A getBoss request sends the ID and
 * PASS extras. getBossCallback then reads the screen field from the XML reply: for "boss" it
 * closes with a toast, and for "battle" it gathers friend uids and damage strings. The uids go to
 * the VK getProfiles method, and the damage list rides along through getProfilesCallback's value.
 * createList pairs names and damage by index into a SimpleAdapter.
 */
package ru.elrodor.prison2.bosses;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;

public class ratingDamage extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance is closed, though the request below is still sent.
		if (savedInstanceState != null) {
			finish();
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user", getIntent()
				.getStringExtra("ID")));
		nameValuePairs.add(new BasicNameValuePair("key", getIntent()
				.getStringExtra("PASS")));
		nameValuePairs.add(new BasicNameValuePair("method", "getBoss"));
		new AppAsync(this, nameValuePairs, getBossCallback).execute(Utils
				.randomize());
	}

	private Callback getBossCallback = new EmptyCallback(this) {
		// Cancelling the request's dialog closes the whole screen.
		public void cancelDialog() {
			finish();
		}

		public void onPostExecute(String result) {
			Document doc = parsing.createDocument(result);
			if (doc != null) {

				String screen = parsing.getTextContent("screen",
						doc.getDocumentElement());

				if (screen.equals(""))
					return;

				// There is no return after finish, but the battle branch below cannot match once
				// screen is "boss".
				if (("boss").equals(screen)) {
					Utils.showToast(getApplicationContext(),
							"Бой окончен", -1);
					finish();
				}

				if (screen.equals("battle")) {
					StringBuilder uids = new StringBuilder();
					StringBuilder damageText = new StringBuilder();
					ArrayList<String> nameList = new ArrayList<String>();
					ArrayList<String> damageList = new ArrayList<String>();

					Node latest_eventsNode = doc.getElementsByTagName(
							"latest_events").item(0);
					// If either latest_events or friends_rating is missing, no list is built and
					// the layout is never set.
					if (latest_eventsNode != null) {
						Node friends_ratingsNode = doc.getElementsByTagName(
								"friends_rating").item(0);
						if (friends_ratingsNode != null) {
							Element friends_ratingsElement = (Element) friends_ratingsNode;

							NodeList friendNodeList = friends_ratingsElement
									.getElementsByTagName("friend");
							for (int i = 0; i < friendNodeList.getLength(); i++) {
								Node friendNode = friendNodeList.item(i);
								if (friendNode.getNodeType() == Node.ELEMENT_NODE) {
									// Each uid gets a trailing comma, e.g. "11,22,", and the
									// damage text is added in the same friend order.
									uids.append(parsing.getTextContent("uid",
											friendNode));
									uids.append(",");
									damageText.setLength(0);
									damageText.append("Урон: ");
									damageText.append(parsing.getTextContent("damage",
											friendNode));
									damageList.add(damageText.toString());
								}
							}
							// With fewer than two damage entries, a single "Нет урона" row
							// replaces the list and no profile request is made.
							if (damageList.size() < 2) {
								damageList.clear();
								nameList.add("Нет урона");
								damageList.add(" ");
								createList(nameList, damageList);
								try {
									dialog.dismiss();
									dialog = null;
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
									2);
							nameValuePairs.add(new BasicNameValuePair("uids",
									uids.toString()));
							String url = "https://api.vk.com/method/getProfiles?";

							// The damage list travels as the callback's value and is picked up in
							// onPreExecute.
							getProfilesCallback.setValue(damageList);

							new AppAsync(ratingDamage.this, nameValuePairs,
									getProfilesCallback).execute(url);
						}
					}
				}
			} else
				onError();
		}
	};

	private Callback getProfilesCallback = new EmptyCallback(this) {
		// These lists are fields of the callback, so names keep accumulating across calls.
		private ArrayList<String> damageList = new ArrayList<String>();
		private ArrayList<String> nameList = new ArrayList<String>();
		@Override
		public void onPreExecute(AsyncTask<?, ?, ?> appAsync) {
			// A value that is not a list keeps the empty default, which gives an empty list view.
			if (getValue() instanceof ArrayList) {
				damageList = (ArrayList<String>) getValue();
			}
		}

		public void onPostExecute(String result) {
			JSONParser parser = new JSONParser();
			try {
				JSONObject jsonObj = (JSONObject) parser.parse(result);
				JSONArray jsonArray = (JSONArray) jsonObj.get("response");
				if (jsonArray == null)
					onError();
				else {
					// Names are appended in response order; createList needs at least as many
					// names as damage entries, matched by position.
					for (Object item : jsonArray) {
							JSONObject profile = (JSONObject) item;
						nameList.add(StringEscapeUtils.unescapeHtml4(profile.get("first_name").toString())
									+ " "+StringEscapeUtils.unescapeHtml4(profile.get("last_name").toString()));
					}
					createList(nameList, damageList);
				}
			}

			catch (ParseException e) {
				e.printStackTrace();
				onError();
			} catch (NullPointerException e) {
				e.printStackTrace();
				onError();
			}

		}

		// When the profile request ends, the dialog held by getBossCallback is closed.
		public void onEnd() {
			getBossCallback.finishDialog();
		}
	};

	private void createList(ArrayList<String> nameList,ArrayList<String> damageList) {
		setContentView(R.layout.boss_rating_damage);
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// Rows follow damageList's length, so any extra names are ignored.
		for (int i = 0; i < damageList.size(); i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name", nameList.get(i));
			m.put("rating", "" + damageList.get(i));
			data.add(m);
		}

		// массив имен атрибутов, из которых будут читаться данные
		String[] from = { "name", "rating" };
		// массив ID View-компонентов, в которые будут вставлять данные
		int[] to = { R.id.name, R.id.rating };
		SimpleAdapter adapter = new SimpleAdapter (
				getApplicationContext(), data,
				R.layout.damage_rating_item, from, to);
		getListView().setAdapter(adapter);
	}

}
