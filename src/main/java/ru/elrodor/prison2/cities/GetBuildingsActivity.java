/*
 * Shows the profit waiting in the player's city buildings and collects it, either one building at
 * a time or all at once. On start it asks the server through AppAsync for the pending totals. Each
 * city picked in the spinner sends a second request, and its reply becomes one row per building.
 * The totals in allMoney, allRating and allLove are shared: a collect-all reply zeroes them when
 * something was collected, and each single collect subtracts its amount. Countdowns run on
 * java.util.Timer threads: profitTimer drives the next-profit label, and the timers list drives
 * the per-building labels.
 */
package ru.elrodor.prison2.cities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

//Окно сбора прибыли со зданий в городах
public class GetBuildingsActivity extends Activity {
	private Spinner spinner; //Спинер с городами
	private TextView profittime; //Общее время следущего получения прибыли
	/**
	 * Labels for the three pending totals; they mirror allMoney, allRating and allLove and are
	 * rewritten whenever those change.
	 */
	private TextView allMoneyText;
	private TextView allLoveText;
	private TextView allRatingText;
	private LinearLayout cityRewardLinearLayout;
	/**
	 * Spinner entries: the city names from R.array.cities with a placeholder added at index 0, so
	 * spinner index n stands for city index n - 1.
	 */
	private ArrayList<String> cities;
	private ImageButton btnAllBuildings;
	private MagicTextView citySpinnerMagicText;
	/**
	 * Pending totals from the server, kept in step with their labels; the collect-all button is
	 * disabled when the info reply or a single collect leaves all three at zero.
	 */
	private int allMoney;
	private int allRating;
	private int allLove;

	/**
	 * Milliseconds until the next profit, from the server's seconds multiplied by 1000.
	 */
	private int elapsed;
	private TimerTask task;
	private TimerTask task1;
	private TimerTask task2;
	private TimerTask task3;
	/**
	 * Indexed by type - 1 in addBuildingElement, so its four entries bound the building types a
	 * row may have.
	 */
	private ArrayList<TimerTask> timerTasks = new ArrayList<TimerTask>(Arrays.asList(task, task1,task2,task3 ));
	/**
	 * The profit countdown's timer, and the timers of the shown city's building countdowns.
	 */
	private Timer profitTimer;
	/**
	 * Every building countdown Timer is added here so that a later city pick or onDestroy can stop
	 * it.
	 */
	private ArrayList<Timer> timers = new ArrayList<Timer>();

	private final int TIMEOUT = 0;
	/**
	 * Tick length in milliseconds; both countdowns take their first tick one INTERVAL after
	 * scheduling and subtract it on each tick.
	 */
	private final int INTERVAL = 1000;

	/**
	 * Last selected spinner index, placeholder included; CreateDialog reads it when Yes is
	 * pressed, so a collect is sent for the city shown at that moment.
	 */
	private int position;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		//при восстановлении сохранённого состояния закрываем окно
		if (bundle != null) {
			finish();
		}
		setContentView(R.layout.city_get_building);

		Utils.fixBackgroundRepeat(findViewById(R.id.bg));

		//Окно списка зданий, времени следущий сбор прибыли, кнопка "Собрать все"
		profittime = (TextView) findViewById(R.id.profittime);
		citySpinnerMagicText = (MagicTextView) findViewById(R.id.citySpinnerMagicText);
		cityRewardLinearLayout = (LinearLayout) findViewById(R.id.cityRewardLinearLayout);
		btnAllBuildings = (ImageButton) findViewById(R.id.btnAllBuildings);
		// The button shows its caption as the bitmap returned by Utils.buttonText.
		btnAllBuildings.setImageBitmap(Utils.buttonText("Собрать всё", this));

		allMoneyText = (TextView) findViewById(R.id.cityAllReward1);
		allRatingText = (TextView) findViewById(R.id.cityAllReward2);
		allLoveText = (TextView) findViewById(R.id.cityAllReward3);

		// загружаем список городов
		cities = new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(R.array.cities)));
		// The placeholder at index 0 means no city is selected at start; every city lookup
		// therefore subtracts one from the spinner index.
		cities.add(0, "Выбрать тюрьму");

		// адаптер
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_layout, cities);
		dataAdapter
				.setDropDownViewResource(R.layout.collections_item_drop);
		spinner = (Spinner) findViewById(R.id.cityRewardSpinner);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Stored for CreateDialog, which needs the city id again when a single building is
				// collected.
				GetBuildingsActivity.this.position = position;
				citySpinnerMagicText.setText(cities.get(position));
				// the previous city's building countdowns stop with it
				for (Timer timer : timers) timer.cancel();
				timers.clear();
				// проверка на спинер
				if (spinner.getSelectedItemPosition() != 0) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("user",
							getIntent().getStringExtra("ID")));
					nameValuePairs.add(new BasicNameValuePair("key",
							getIntent().getStringExtra("PASS")));
					nameValuePairs.add(new BasicNameValuePair("method",
							"getCityInfo"));
					nameValuePairs.add(new BasicNameValuePair("city", String
							.valueOf(PositionToIdCity((position - 1)))));
					// The reply goes to getCityInfoCallback, which rebuilds
					// cityRewardLinearLayout.
					new AppAsync(GetBuildingsActivity.this, nameValuePairs,
							getCityInfoCallback).execute(Utils.randomize());
				} else {
					cityRewardLinearLayout.removeAllViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// getAllBuildingsRewardsInfo
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user", getIntent()
				.getStringExtra("ID")));
		nameValuePairs.add(new BasicNameValuePair("method",
				"getAllBuildingsRewardsInfo"));
		nameValuePairs.add(new BasicNameValuePair("key", getIntent()
				.getStringExtra("PASS")));

		// This request runs independently of any city request; its reply fills the totals and
		// starts the next-profit countdown.
		new AppAsync(this, nameValuePairs, getAllBuildingsInfoCallback)
				.execute(Utils.randomize());
	}

	private Callback getAllBuildingsInfoCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			// Парсим
			elapsed = Utils.safeIntParse(parsing.xmlParse(result, "timetoprofit"))*1000;
			allLove = Utils.safeIntParse(parsing.xmlParse(result, "love"));
			allMoney = Utils.safeIntParse(parsing.xmlParse(result, "money"));
			allRating = Utils.safeIntParse(parsing.xmlParse(result, "rating"));
			allMoneyText.setText(String.valueOf(allMoney));
			allRatingText.setText(String.valueOf(allRating));
			allLoveText.setText(String.valueOf(allLove));
			if (allLove == 0 && allMoney == 0 && allRating == 0) {// Заблочена
																// кнопка и если
																// время меньше 8
																// часов, то
																// отображаем
																// таймер, иначе
																// пишем, что
																// бизнес не
																// прокачан
				Utils.ActiveButton(btnAllBuildings, false);
				// 28800000 ms is 8 hours (8 × 3600 × 1000); at or above that, no countdown starts
				// and a fixed text is shown instead.
				if (elapsed < 28800000) {
					setTimer(profittime, task, elapsed);
				} else {
					Utils.displayText(GetBuildingsActivity.this, profittime,
							"Бизнес не прокачан");
				}
			} else {
				Utils.ActiveButton(btnAllBuildings, true);
				// счетчик до прибыли
				if (elapsed < 28800000) {
					setTimer(profittime, task, elapsed);
				} else {
					Utils.displayText(GetBuildingsActivity.this, profittime,
							"Прибыль пора бы собрать");
				}
			}
			if (task != null) {
				task.cancel();
			}
		};

		@Override
		public void onEnd() {
			super.onEnd();
		};
	};

	/**
	 * Sends getAllBuildingsRewards to collect every building at once; getAllBuildingsCallback
	 * handles the reply.
	 */
	public void AllBuildingsRewards(View v) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user", getIntent()
				.getStringExtra("ID")));
		nameValuePairs.add(new BasicNameValuePair("method",
				"getAllBuildingsRewards"));
		nameValuePairs.add(new BasicNameValuePair("key", getIntent()
				.getStringExtra("PASS")));
		new AppAsync(this, nameValuePairs, getAllBuildingsCallback)
				.execute(Utils.randomize());
	}

	private Callback getAllBuildingsCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			// A reply without <data> is handled as an error through onError.
			if (result.indexOf("<data>") != -1) {
				int money = 0;
				int rating = 0;
				int love = 0;
				// A timetoprofit value in the reply means collecting is closed again, so the
				// button is disabled and the countdown restarts with the new wait.
				if (result.indexOf("<timetoprofit>") != -1) {
					Utils.ActiveButton(btnAllBuildings, false);
					// счетчик до прибыли
					elapsed = Utils.safeIntParse(parsing.xmlParse(result, "timetoprofit"))*1000;
					if (task != null) {
						task.cancel();
					}
					setTimer(profittime, task, elapsed);

					// если есть текущая прибыль
				}
				// Only money and rating are added to the player's stored values; love appears only
				// in the toast.
				if (result.indexOf("<money>") != -1) {
					money = Utils.safeIntParse(parsing.xmlParse(result, "money"));
					rating = Utils.safeIntParse(parsing.xmlParse(result, "rating"));
					love = Utils.safeIntParse(parsing.xmlParse(result, "love"));
					playerInfo.getInstance().setMoney(playerInfo.getInstance().getMoney() + money);
					playerInfo.getInstance().setRating(playerInfo.getInstance().getRating() + rating);
				}
				// All three stay zero when the <money> tag is absent or every amount is zero; in
				// that case the totals on screen are left as they were.
				if (money == 0 && rating == 0 && love == 0) {
					Utils.showToast(getApplicationContext(), "Собирать нечего", -1);
				} else {
					Utils.showToast(getApplicationContext(), "Получил "
							+ money + " папирос"
							+ " и " + rating + " авторитета" + " и " + love
							+ " уважухи", -1);
					// After a collect the pending totals are reset locally rather than fetched
					// again.
					allMoney = allRating = allLove = 0;
					allMoneyText.setText("0");
					allRatingText.setText("0");
					allLoveText.setText("0");

				}

			} else {
				onError();
			}

		};
	};

	private void buttonActivate() {
		// Timer tasks run on a background thread, so the button change is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.ActiveButton(btnAllBuildings, true);
			}
		});
	}

	/**
	 * Shows the full time at once, then counts down one INTERVAL per tick on a new Timer, which
	 * replaces the previous countdown. At zero or below it stops, enables the collect-all button
	 * and shows that profit is ready.
	 */
	private void setTimer(final TextView textview, TimerTask task, int elapsed) {
		Utils.displayText(GetBuildingsActivity.this, textview, "Ближайшая прибыль:"
				+ Utils.getDate(elapsed));

		// The task copies elapsed into el and counts it down by itself; each tick runs on the
		// Timer's thread.
		task = new TimerTask() {
			int el = elapsed;

			@Override
			public void run() {
				// Trace for elapsed 2500: the label shows it at once; after 1 s el is 1500, after
				// 2 s it is 500, and after 3 s it is -500, so the task stops and reports profit
				// ready.
				el -= INTERVAL;
				if (el <= 0) {// Заблокировать обработчик
					cancel();
					buttonActivate();
					Utils.displayText(GetBuildingsActivity.this, textview,
							"Прибыль пора бы собрать");
				} else {
					// Смена текста
					Utils.displayText(GetBuildingsActivity.this, textview,
							"Ближайшая прибыль:" + Utils.getDate(el));
				}
			}
		};
		// Создание таймера
		if (profitTimer != null) {
			// Cancelling the old Timer before creating a new one keeps a single next-profit
			// countdown writing to the label.
			profitTimer.cancel();
		}
		profitTimer = new Timer();
		// The first tick comes after one INTERVAL, because the full time was already shown above.
		profitTimer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);
	}

	/****
	 * *****
	 * 
	 * Таймер для показа времени до следующего сбора прибыли со здания
	 * 
	 **********************/
	private void setTimerCurrent(final TextView textview, TimerTask task,
			int elapsed) {
		// Unlike setTimer, this label shows only the time and is left empty when the countdown
		// ends; the click handler in addBuildingElement reads that empty text as ready to collect.
		Utils.displayText(GetBuildingsActivity.this, textview, Utils.getDate(elapsed));

		task = new TimerTask() {
			int el = elapsed;

			@Override
			public void run() {
				el -= INTERVAL;
				// el <= 0 also catches times that are not a multiple of INTERVAL; for example,
				// 1500 ms goes to 500 and then to -500.
				if (el <= 0) {
					cancel();
					// Смена текста
					Utils.displayText(GetBuildingsActivity.this, textview, "");
				} else {
					// Смена текста
					Utils.displayText(GetBuildingsActivity.this, textview, Utils.getDate(el));
				}
			}
		};
		// Создание таймера
		Timer timer = new Timer();
		// Registered so the next city pick or onDestroy cancels it; each building countdown gets
		// its own Timer thread.
		timers.add(timer);
		timer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);
	}

	/**************************************
	 * addBuildingElement Добавление элементов зданий в лист
	 * 
	 * @param type
	 *            тип валюты. 1 - папиросы, 2 авторитет(рейтинг), 3 уважуха
	 * @param time
	 *            время до сбора прибыли в секундах
	 * @param count
	 *            размер прибыли
	 * @param id
	 *            айди здания
	 * @param LL
	 *            лэйаут
	 **************************************/
	public void addBuildingElement(final int type, final int time,
			final int count, final int id, LinearLayout LL) {

		// The inflated row is read by child index: 0 is the currency icon, 1 the countdown text
		// and 2 the amount, so the layout must keep that order.
		final RelativeLayout buildingLayout = (RelativeLayout) View.inflate(
				this, R.layout.city_building_element, null);
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT); // create layout sizes
		Params.weight = 1.0f;
		Params.gravity = Gravity.CENTER_VERTICAL;

		ImageView imageview = (ImageView) buildingLayout.getChildAt(0);
		// Types other than 1 to 3 keep whatever icon the layout sets.
		switch (type) {
		case 1:
			imageview.setImageResource(Utils.getResId("building_sigs", this, "drawable"));
			break;
		case 2:
			imageview.setImageResource(Utils.getResId(
					"building_rating", this, "drawable"));
			break;
		case 3:
			imageview.setImageResource(Utils.getResId("building_love",
					this, "drawable"));
			break;
		}
		final TextView textview = (TextView) buildingLayout.getChildAt(1);
		// A time of 0 means the profit is ready now, so the label starts empty and the icon opens
		// the collect dialog.
		if (time == 0) {
			textview.setText("");
		} else {
			// time is in seconds; type selects the timerTasks entry at type - 1, so a type outside
			// 1 to 4 throws an IndexOutOfBoundsException here.
			setTimerCurrent(textview, timerTasks.get(type-1), time*1000);
		}
		imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an element whose countdown shows nothing (ready at build, or run out) opens
				// the collect dialog.
				if (textview.getText().length() != 0) {
					Utils.showToast(getApplicationContext(),
							"Время не вышло", -1);
				} else {
					// The dialog receives this row's label so that a successful collect can
					// restart the countdown on it.
					CreateDialog(type, count, id, textview, timerTasks.get(type-1));
				}
			}
		});
		TextView countText = (TextView) buildingLayout.getChildAt(2);
		countText.setText(String.valueOf(count));

		// Each row takes the full width and wraps its height.
		LL.addView(buildingLayout, Params);
	}

	/**
	 * Handles the reply to a single building's collect; it carries the row label, the currency
	 * type and the amount so it can update that row and the matching total.
	 */
	public class doCityActionCallback extends EmptyCallback {
		private TextView textview;
		private TimerTask ttask;
		private int type;
		private int count;

		public doCityActionCallback(Context ctx, TextView textview, TimerTask ttask, int type, int count) {
			super(ctx);
			this.textview = textview;
			this.ttask = ttask;
			this.type = type;
			this.count = count;
		}

		@Override
		public void onPostExecute(String result) {
			if (result.indexOf("<data>") != -1) {//Проверка на ошибки
				// <ttu> holds the building's new wait in seconds; a reply without it changes
				// nothing on screen.
				if (result.indexOf("<ttu>") != -1) {// Если есть время
					int elapsed = Utils.safeIntParse(parsing.xmlParse(result, "ttu"))*1000;
					if (task != null) {//Обработчики времени общей суммы
						task.cancel();
					}
					// Restarting the countdown fills the label again, so the icon refuses a second
					// collect until the wait runs out.
					setTimerCurrent(textview, ttask, elapsed);// Помещаем время в
																// текст
					switch (type) {//Убавляем сумму в элементе заведения
					case 1:
						allMoney = allMoney - count;
						allMoneyText.setText(String.valueOf(allMoney));
						break;
					case 2:
						allRating = allRating - count;
						allRatingText.setText(String.valueOf(allRating));
						break;
					case 3:
						allLove = allLove - count;
						allLoveText.setText(String.valueOf(allLove));
						break;
					}

					//вырубаем если ничего не осталось
					if (allLove == 0 && allMoney == 0 && allRating == 0) 
						Utils.ActiveButton(btnAllBuildings, false);

				}
			} else {// Если что-то пошло не так
				onError();
			}
		}
	}

	/*****
	 * *****
	 * 
	 * Обработка информации о зданиях выбранного города
	 * 
	 ****************************/
	private Callback getCityInfoCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String xmlWithData) {
			// Rows are cleared first, even when the reply is an error, so the previous city's
			// buildings never mix with the new ones.
			cityRewardLinearLayout.removeAllViews();
			if (xmlWithData.indexOf("<data>") != -1) {
				// Cuts from <buildings> through </buildings> inclusive; the reply must contain
				// both tags, otherwise indexOf returns -1 and substring throws.
				String cityInfoString = xmlWithData.substring(
						xmlWithData.indexOf("<buildings>"),
						xmlWithData.indexOf("</buildings>")
								+ "</buildings>".length());
				// The four lists are read in parallel by index below, with one entry per build
				// element.
				ArrayList<String> currentProfit = parsing
						.xmlParseGroup(cityInfoString, "build",
								"currentProfit");
				ArrayList<String> currentid = parsing.xmlParseGroup(
						cityInfoString, "build", "id");
				ArrayList<String> typeOfProfit = parsing.xmlParseGroup(
						cityInfoString, "build", "typeOfProfit");
				ArrayList<String> timeToCollectProfits = parsing
						.xmlParseGroup(cityInfoString, "build",
								"timeToCollectProfits");
				// A single negative profit marks the whole city as closed.
				boolean noprofit=false;
				for(String profit : currentProfit){
					if (Utils.safeIntParse(profit)<0) {
						noprofit=true;
					}
				}

				// One id, the sympathyCitizens marker or a negative profit shows the closed label;
				// clearing currentid makes the loop below add no rows.
				if (currentid.size() == 1
						|| xmlWithData
								.indexOf("no data in 'sympathyCitizens") != -1 || noprofit) {
					currentid.clear();
					TextView lblCityClose = new TextView(
							GetBuildingsActivity.this);
					lblCityClose.setGravity(Gravity.CENTER);
					lblCityClose.setText(R.string.city_close);
					lblCityClose.setTextSize(24);
					lblCityClose.setTextColor(Color.WHITE);
					LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT); // create
																		// layout
																		// sizes
					cityRewardLinearLayout.addView(lblCityClose, Params);
				}
				// typeOfProfit, timeToCollectProfits and currentProfit must be at least as long as
				// currentid, because all of them are read at index i.
				for (int i = 0; i < currentid.size(); i++) {
					// добавляем сразу здания в лист
					addBuildingElement(Utils.safeIntParse(typeOfProfit.get(i)),
							Utils.safeIntParse(timeToCollectProfits.get(i)),
							Utils.safeIntParse(currentProfit.get(i)),
							Utils.safeIntParse(currentid
									.get(i)), cityRewardLinearLayout);
				}
			} else {
				onError();
			}
		};
	};

	/**
	 * Maps a city index, without the placeholder, to the server city id. The order must follow
	 * R.array.cities. Positions outside 0 to 15 return 0.
	 */
	public int PositionToIdCity(int position) {
		int cityId = 0;
		switch (position) {
		case 0:
			cityId = 1;
			break;
		case 1:
			cityId = 10;
			break;
		case 2:
			cityId = 20;
			break;
		case 3:
			cityId = 2;
			break;
		case 4:
			cityId = 3;
			break;
		case 5:
			cityId = 21;
			break;
		case 6:
			cityId = 4;
			break;
		case 7:
			cityId = 5;
			break;
		case 8:
			cityId = 25;
			break;
		case 9:
			cityId = 6;
			break;
		case 10:
			cityId = 29;
			break;
		case 11:
			cityId = 7;
			break;
		case 12:
			cityId = 27;
			break;
		case 13:
			cityId = 8;
			break;
		case 14:
			cityId = 32;
			break;
		case 15:
			cityId = 33;
			break;
		}
		return cityId;
	}

	/**
	 * Создание диалогового окна
	 */
	public Dialog CreateDialog(final int type, final int count, final int id, final TextView textview, final TimerTask ttask) {
		// str completes the title with the currency name; any other type leaves the title without
		// a suffix.
		String str = "";
		switch (type) {// Определяем валюту
		case 1:
			str = "папиры?";
			break;
		case 2:
			str = "авторитет?";
			break;
		case 3:
			str = "уважуху?";
			break;
		}
		// The dialog is shown here and also returned to the caller.
		AlertDialog dialog = new AlertDialog.Builder(GetBuildingsActivity.this) // диалоговое окно
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Собрать " + str) // заголовок окна
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					// если нажатием на кнопку "да"
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("user",
								getIntent().getStringExtra("ID")));
						nameValuePairs.add(new BasicNameValuePair("key",
								getIntent().getStringExtra("PASS")));

						nameValuePairs.add(new BasicNameValuePair("method",
								"doCityAction"));
						// action_type 1 together with action_id names the building being acted on,
						// matching the title's request to collect.
						nameValuePairs.add(new BasicNameValuePair(
								"action_type", "1"));
						nameValuePairs
								.add(new BasicNameValuePair("action_id", String
										.valueOf(id)));

						nameValuePairs.add(new BasicNameValuePair(
								"city",
								String.valueOf(PositionToIdCity(position - 1))));

						new AppAsync(GetBuildingsActivity.this, nameValuePairs, 
								new doCityActionCallback(GetBuildingsActivity.this, textview, ttask, type, count))
								.execute(Utils.randomize());
					}
				})
				.setNegativeButton("Нет", new DialogInterface.OnClickListener() {// если
																					// нажали "нет"
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
		return dialog;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		for(TimerTask task: timerTasks){
			if (task!=null) task.cancel();
		}
		// Stopping both kinds of Timer ends their threads, so no tick updates the views of a
		// destroyed activity.
		if (profitTimer != null) profitTimer.cancel();
		for (Timer timer : timers) timer.cancel();
	}
}
