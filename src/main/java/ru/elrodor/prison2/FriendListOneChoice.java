/*
 * Shows the user's friends as a list of names fetched from the VK getProfiles method, up to 250
 * uids per request, and acts on the friend tapped. The first page is requested through AppAsync
 * and reaches parsingFriendsNames via getProfilesCallback. Later pages are posted on a background
 * thread when the list end scrolls into view, and also go through parsingFriendsNames. That method
 * posts returnRes to the UI thread to append rows. The loadItem cursor and the isLoading flag are
 * shared between these paths, and the "list" extra decides whether a tap opens a vote/present/duel
 * menu or sends a collection gift and returns a result.
 */
package ru.elrodor.prison2;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FriendListOneChoice extends ListActivity
{
	/**
	 * Adapter rows, each holding one "name" key. The click handlers index localFriends by row
	 * position, so this matches only while each page returns one profile per requested uid, in
	 * request order.
	 */
	private ArrayList<Map<String, Object>> data;

	/**
	 * Index of the next friend whose uid has not yet been requested. After a page is built it
	 * equals the number of friends requested so far, not the number of names received.
	 */
	private int loadItem = 0;
	/**
	 * Page size. With 600 friends the batches are 250, 250 and 100; in the third, loop turns after
	 * loadItem reaches 600 add nothing.
	 */
	private int itemsPerPage = 250;
	/**
	 * Starts true so onScroll starts no load before the first page arrives. returnRes sets it to
	 * false only while friends remain.
	 */
	private boolean isLoading = true;

	/**
	 * Names parsed from the latest response. Each later page replaces this list on the worker
	 * thread, and returnRes reads it on the UI thread.
	 */
	private ArrayList<String> pageNames;
	private RelativeLayout layout;
	private SimpleAdapter adapter;

	/**
	 * A new list built from Utils.friends, so reversing it here leaves the shared list's order
	 * unchanged.
	 */
	private ArrayList<Friend> localFriends;

	/**
	 * Footer shown while more pages can load; returnRes removes it once every uid has been
	 * requested.
	 */
	private View footerView;

	/**
	 * Built only for the "friends" list; the other modes never use it.
	 */
	private QuickAction quickAction;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A recreated instance is told to finish, but the rest of onCreate still runs, including
		// the first profile request.
		if (savedInstanceState != null)
		{
			finish();
		}

		setContentView(R.layout.friendlist_one_choice);


		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// This button always returns RESULT_OK, whereas the back key and exit(View) set a
				// result only for the "friends" list.
				setResult(RESULT_OK);
				finish();
			}
		});


		localFriends = new ArrayList<Friend>(Utils.friends);

		// When the "invertfriendlist" preference is set, the order is reversed before any uid is
		// batched, so pages and row positions follow the reversed order.
		if(getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("invertfriendlist", false))
		Collections.reverse(localFriends);

		layout = (RelativeLayout) findViewById(R.id.mainlayout);

		pageNames = new ArrayList<String>();
		data = new ArrayList<Map<String, Object>>();

		String[] from =
		{ "name" };
		int[] to =
		{ R.id.name };

		adapter = new SimpleAdapter(getApplicationContext(), data,
				R.layout.friendlist_one_choice_item, from, to);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		footerView = inflater.inflate(R.layout.friendlist_one_choice_footer,
				null, false);
		// The footer is added before setAdapter because older ListView versions reject
		// addFooterView after an adapter is set. It is not selectable: a tap on it reaches no
		// click listener, whose positions index localFriends.
		getListView().addFooterView(footerView, null, false);
		getListView().setAdapter(adapter);

		// getExtras() returns null for an intent without extras, so this activity needs a bundle.
		// When "list" is absent or unknown, no item click listener is set and taps do nothing.
		if(getIntent().getExtras().getString("list") != null)
		{
			if(getIntent().getExtras().getString("list").equals("friends"))
			{
				ActionItem addVote = new ActionItem(1, null, getResources()
						.getDrawable(R.drawable.btn_voteb));
				ActionItem addVoteX = new ActionItem(4, null, getResources()
						.getDrawable(R.drawable.btn_votex));
				ActionItem addDuel = new ActionItem(3, null, getResources()
						.getDrawable(R.drawable.btn_duel));
				ActionItem addPresent = new ActionItem(2, null, getResources()
						.getDrawable(R.drawable.btn_present));

				// Items are added in the order vote b, present, duel, vote x. The handler switches
				// on this position (0 to 3), not on the ids 1 to 4 given above.
				quickAction = new QuickAction(this, 0);

				quickAction.addActionItem(addVote);
				quickAction.addActionItem(addPresent);
				quickAction.addActionItem(addDuel);
				quickAction.addActionItem(addVoteX);
				
				
				getListView().setOnItemClickListener(quickActionListener);
			}
			else
				if(getIntent().getExtras().getString("list").equals("sendgift"))
				{
					getListView().setOnItemClickListener(sendGiftListener);
				}
		}


		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			// loads the next page once the end of the list is visible
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// True when the last item is visible. With 251 items (250 rows plus the footer)
				// and 10 visible, a load starts once firstVisibleItem reaches 241.
				if ((!isLoading)
						&& (totalItemCount - visibleItemCount <= firstVisibleItem))
				{
					// Set before the thread starts so later scroll events cannot start a second
					// load of the same page.
					isLoading = true;
					Thread thread = new Thread(null, loadMoreListItems);
					thread.start();
				}

			}
		});

		// The main layout stays hidden until returnRes shows the first page.
		layout.setVisibility(View.GONE);
		pageNames = new ArrayList<String>();

		StringBuilder uids = new StringBuilder();

		// Builds a comma-separated uid string with a trailing comma, for example "11,22,33,", and
		// advances loadItem past every uid added.
		for (int i = 0; i < itemsPerPage; ++i)
		{
			if (loadItem < localFriends.size())
			{
				uids.append(localFriends.get(loadItem).getUid() + ",");
				++loadItem;
			}
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("uids", uids.toString()));

		String url = "https://api.vk.com/method/getProfiles";

		// Only the first page goes through AppAsync; getProfilesCallback passes its text to
		// parsingFriendsNames.
		AppAsync task = new AppAsync(getApplicationContext(), nameValuePairs, getProfilesCallback);
		task.execute(url);
	}

	private AdapterView.OnItemClickListener quickActionListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id)
		{
			// The action listener is replaced on every tap, so the final position it captures
			// always refers to the row just tapped.
			quickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
					{

						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId)
						{
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
									2);
							// Each action sends the user id and key taken from the "ID" and "PASS"
							// extras.
							nameValuePairs.add(new BasicNameValuePair(
									"user",
									FriendListOneChoice.this.getIntent().getExtras().getString("ID")));
							nameValuePairs.add(new BasicNameValuePair("key", FriendListOneChoice.this.getIntent().getExtras()
									.getString("PASS")));

							// pos is the item's index in the menu. Cases 0 and 3 send the same
							// voteForFriend request and differ only in the vote value, 5 or 2.
							switch (pos)
							{
								case 0: // vote b
									nameValuePairs.add(new BasicNameValuePair(
											"method", "voteForFriend"));
									nameValuePairs.add(new BasicNameValuePair(
											"vote", "5"));
									nameValuePairs.add(new BasicNameValuePair(
											"model_id", "1"));
									nameValuePairs.add(new BasicNameValuePair(
											"username", "#droidprison"));
									nameValuePairs.add(new BasicNameValuePair(
											"sex", "0"));
									nameValuePairs.add(new BasicNameValuePair(
											"friend_uid", localFriends.get(
													position).getUid()));

									// Utils.randomize() supplies the URL, and each action reports
									// through its own callback.
									new AppAsync(FriendListOneChoice.this,
											nameValuePairs, VoteBCallback).execute(Utils.randomize());

									break;

								case 1: // present
									nameValuePairs.add(new BasicNameValuePair(
											"method", "sendPresent"));
									nameValuePairs.add(new BasicNameValuePair(
											"present_id", "5"));
									nameValuePairs.add(new BasicNameValuePair(
											"recipients", localFriends.get(
													position).getUid()));

									new AppAsync(FriendListOneChoice.this,
											nameValuePairs, PresentCallback).execute(Utils.randomize());
									break;

								case 2: // challenge to duel
									nameValuePairs.add(new BasicNameValuePair(
											"method", "challengeToDuel"));
									nameValuePairs.add(new BasicNameValuePair(
											"enemy", localFriends.get(position)
													.getUid()));

									new AppAsync(FriendListOneChoice.this,
											nameValuePairs, DuelCallback).execute(Utils.randomize());
									break;

								case 3: // vote x
									nameValuePairs.add(new BasicNameValuePair(
											"method", "voteForFriend"));
									nameValuePairs.add(new BasicNameValuePair(
											"vote", "2"));
									nameValuePairs.add(new BasicNameValuePair(
											"model_id", "1"));
									nameValuePairs.add(new BasicNameValuePair(
											"username", "#droidprison"));
									nameValuePairs.add(new BasicNameValuePair(
											"sex", "0"));
									nameValuePairs.add(new BasicNameValuePair(
											"friend_uid", localFriends.get(
													position).getUid()));

									new AppAsync(FriendListOneChoice.this,
											nameValuePairs, VoteXCallback).execute(Utils.randomize());
									break;
							}

						}

					});

			quickAction.show(view);
		}
	};

	private AdapterView.OnItemClickListener sendGiftListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair(
					"user", FriendListOneChoice.this.getIntent().getExtras().getString("ID")));
			nameValuePairs.add(new BasicNameValuePair("key", FriendListOneChoice.this.getIntent().getExtras()
					.getString("PASS")));
			nameValuePairs.add(new BasicNameValuePair("method",
					"collectionsSendGiftToFriend"));
			// getInt returns 0 when the "cid" or "id" extra is missing, so the request then sends
			// "0".
			nameValuePairs.add(new BasicNameValuePair("cid", String
					.valueOf(getIntent().getExtras().getInt("cid"))));
			nameValuePairs.add(new BasicNameValuePair("id", String
					.valueOf(getIntent().getExtras().getInt("id"))));
			nameValuePairs.add(new BasicNameValuePair("friend", localFriends
					.get(position).getUid()));
			AppAsync task = new AppAsync(FriendListOneChoice.this, nameValuePairs,
					sendGiftToFriendCallback);

			task.execute(Utils.randomize());
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sets RESULT_OK with an empty intent only for the "friends" list. Otherwise no
		// result is set, which the caller receives as RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (getIntent().getExtras().getString("list") != null
					&& getIntent().getExtras().getString("list")
							.equals("friends"))
			{
				Intent intent = new Intent();

				setResult(RESULT_OK, intent);
			}

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Runnable returnRes = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread, because the adapter's backing list and the footer may only be
			// changed there.
			if (pageNames != null && pageNames.size() > 0)
				for (String s : pageNames)
				{
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("name", s);
					data.add(row);
				}

			adapter.notifyDataSetChanged();

			// loadItem counts uids requested, so the footer goes as soon as the last batch has
			// been requested, even if that batch returned fewer names. Leaving isLoading true
			// stops onScroll from loading again.
			if (loadItem >= localFriends.size())
			{
				getListView().removeFooterView(footerView);
				isLoading = true;
			}
			else
				isLoading = false;

			layout.setVisibility(View.VISIBLE);

		}
	};

	private Runnable loadMoreListItems = new Runnable()
	{
		public void run()
		{
			// Runs on the worker thread. It replaces pageNames rather than clearing it, so
			// returnRes gets a fresh list.
			pageNames = new ArrayList<String>();

			StringBuilder uids = new StringBuilder();

			for (int i = 0; i < itemsPerPage; ++i)
			{
				if (loadItem < localFriends.size())
				{
					uids.append(localFriends.get(loadItem).getUid() + ",");
					++loadItem;
				}
			}

			// Later pages use a direct HttpClient POST to the same method with the same "uids"
			// form field as the first request.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://api.vk.com/method/getProfiles");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("uids", uids.toString()));

			try
			{
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// A status of 300 or higher goes through the same handling as a network error: a
				// toast, then the activity finishes.
				if (response.getStatusLine().getStatusCode() >= 300)
					throw new IOException("Unexpected code " + response.getStatusLine());

				String stringResponse = EntityUtils.toString(
						response.getEntity(), "UTF-8");

				parsingFriendsNames(stringResponse);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Utils.showToast(
						getApplicationContext(),
						"Проблемы с сервером",
						-1);
				finish();
			}
			finally
			{
				// In the finally block so the connection manager is shut down on both success and
				// failure.
				httpclient.getConnectionManager().shutdown();
			}

		}
	};

	public void parsingFriendsNames(String stringResponse)
	{
		// A null or empty response shows a toast and finishes the activity, and no rows are added.
		if (stringResponse != null && !stringResponse.equals(""))
		{
			// Clearing here stops names from an earlier page from being appended twice.
			pageNames.clear();
			try
			{
				JSONParser parser = new JSONParser();

				JSONObject jsonObj = (JSONObject) parser.parse(stringResponse);
				// A reply with no "response" array adds no names, but returnRes still runs and
				// advances the paging state.
				JSONArray jsonArray = (JSONArray) jsonObj.get("response");

				if (jsonArray != null)
				{
					for (Object aJsonArray : jsonArray)
					{
						JSONObject profile = (JSONObject) aJsonArray;
						String firstName = "";
						String lastName = "";

						if (profile.get("first_name") != null)
						{
							firstName = profile.get("first_name").toString();
						}

						if (profile.get("last_name") != null)
						{
							lastName = profile.get("last_name").toString();
						}

						// A missing name part becomes an empty string, so a profile with only a
						// last name shows a leading space. Both parts are HTML-unescaped, so
						// "&amp;" is shown as "&".
						pageNames.add(StringEscapeUtils.unescapeHtml4(firstName)
								+ " " + StringEscapeUtils.unescapeHtml4(lastName));
					}
				}
			}
			catch (ParseException e)
			{
				// After a parse error, any names added before the failure are still appended by
				// returnRes.
				e.printStackTrace();
			}

			runOnUiThread(returnRes);
		}
		else
		{
			Utils.showToast(
					getApplicationContext(),
					"Проблемы с сервером",
					-1);
			finish();
		}
	}

	/**
	 * Same result handling as the back key: RESULT_OK only for the "friends" list, then finish.
	 */
	public void exit(View v)
	{
		if (getIntent().getExtras().getString("list") != null
				&& getIntent().getExtras().getString("list").equals("friends"))
		{
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	/**
	 * Always finishes with an intent carrying the "cid" and "id" extras back. The result is
	 * RESULT_OK only when the raw reply text contains both "cid" and "id".
	 */
	private Callback sendGiftToFriendCallback = new EmptyCallback(this)
	{

		@Override
		public void onPostExecute(String result)
		{
			Intent intent = new Intent();
			intent.putExtra("cid", FriendListOneChoice.this.getIntent().getExtras().getInt("cid"));
			intent.putExtra("id", FriendListOneChoice.this.getIntent().getExtras().getInt("id"));

			int res = RESULT_CANCELED;

			if (result.contains("cid") && result.contains("id"))
			{
				res = RESULT_OK;
                Utils.showToast(
						FriendListOneChoice.this.getApplicationContext(),
                        "Отправлено",
                        -1);

			}
			else if (result.contains("Day limit"))
			{
                Utils.showToast(
						FriendListOneChoice.this.getApplicationContext(),
                        "Спалили, кури сутки",
                        -1);
			}
			else
				onError();

			FriendListOneChoice.this.setResult(res, intent);

			FriendListOneChoice.this.finish();

		}

	};

	/**
	 * Also handles the paged profile request. If AppAsync calls cancelDialog, the activity
	 * finishes instead of staying with a hidden, empty layout.
	 */
	private Callback getProfilesCallback = new EmptyCallback(this)
	{
		@Override
		public void onPostExecute(String result)
		{
			FriendListOneChoice.this.parsingFriendsNames(result);
		}

		@Override
		public void cancelDialog()
		{
			FriendListOneChoice.this.finish();
		}

	};

	/**
	 * Reads the XML "code" element, and an empty value maps to -1. Values -1 to 3 each show a
	 * toast; any other value shows nothing.
	 */
	private Callback VoteXCallback = new EmptyCallback(this)
	{
		@Override
		public void onPostExecute(String result)
		{
			String code = parsing.xmlParse(result, "code");

			int res = code.equals("") ? -1 : Utils.safeIntParse(code);

			switch (res)
			{
				case -1:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером",
							-1);
					break;
				case 0:
					Utils.showToast(
							FriendListOneChoice.this,
							"Успех",
							-1);
					break;
				case 1:
					Utils.showToast(
							FriendListOneChoice.this,
							"Не более одного раза в день",
							-1);
					break;
				case 2:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером",
							-1);
					break;
				case 3:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером(2)",
							-1);
					break;
			}
		}

	};

	/**
	 * Same code mapping as the vote callbacks, with present-specific messages for codes 0 and 1.
	 */
	private Callback PresentCallback = new EmptyCallback(this)
	{
		@Override
		public void onPostExecute(String result)
		{
			String code = parsing.xmlParse(result, "code");

			int res = code.equals("") ? -1 : Utils.safeIntParse(code);

			switch (res)
			{
				case -1:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером",
							-1);
					break;
				case 0:
					Utils.showToast(
							FriendListOneChoice.this,
							"Подогрев отправлен",
							-1);
					break;
				case 1:
					Utils.showToast(
							FriendListOneChoice.this,
							"Этому корешу уже отправлял сегодня",
							-1);
					break;
				case 2:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером",
							-1);
					break;
				case 3:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером(2)",
							-1);
					break;
			}
		}

	};

	/**
	 * Same mapping as VoteXCallback, except that code 2 has its own message instead of the generic
	 * server-problem one.
	 */
	private Callback VoteBCallback = new EmptyCallback(this)
	{
		@Override
		public void onPostExecute(String result)
		{
			String code = parsing.xmlParse(result, "code");

			int res = code.equals("") ? -1 : Utils.safeIntParse(code);

			switch (res)
			{
				case -1:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером",
							-1);
					break;
				case 0:
					Utils.showToast(
							FriendListOneChoice.this,
							"Успех",
							-1);
					break;
				case 1:
					Utils.showToast(
							FriendListOneChoice.this,
							"Не более одного раза в день",
							-1);
					break;
				case 2:
					Utils.showToast(
							FriendListOneChoice.this,
							"Кореш совсем обленился,\nв спорт зал не ходит",
							-1);
					break;
				case 3:
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером(2)",
							-1);
					break;
			}
		}

	};

	/**
	 * Code "20" shows only a toast. Otherwise the "win" element decides: "1" adds 7 rating and
	 * takes 50 money, "0" takes 50 money, and empty shows a server toast. Any other value changes
	 * nothing.
	 */
	private Callback DuelCallback = new EmptyCallback(this)
	{
		@Override
		public void onPostExecute(String result)
		{
			String code = parsing.xmlParse(result, "code");

			String res;

			if (code.equals("20"))
			{
                Utils.showToast(
						FriendListOneChoice.this,
                        "Кончились папиры",
                        -1);
			}

			else

			{

				res = parsing.xmlParse(result, "win");

				if (res.equals("1"))
				{
					Utils.showToast(
							FriendListOneChoice.this,
							"Красавчик",
							-1);
					// Updates only the local playerInfo singleton, using values computed here
					// rather than read from the reply.
					playerInfo.getInstance().setRating(playerInfo.getInstance().getRating() + 7);
					playerInfo.getInstance().setMoney(playerInfo.getInstance().getMoney() - 50);
				}

				if (res.equals("0"))
				{
					Utils.showToast(
							FriendListOneChoice.this,
							"Не победил",
							-1);
					playerInfo.getInstance().setMoney(playerInfo.getInstance().getMoney() - 50);
				}				

				if (res.equals(""))
				{
					Utils.showToast(
							FriendListOneChoice.this,
							"Проблемы с сервером",
							-1);
				}
			}
		}
	};
}
