package ru.elrodor.prison2.cities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.collections.collectionsInfo;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

/**
 * Активити города
 */
public class CityActivity extends Activity {
	/** Тип города (1 - дневные, 2 - ночные, 3 - мастера) */
	private int cityType=0;
	
	/** Номер города на сервере */
	private int cityNumber=0;
	
	/** Текстовое поле для названия города */
	private TextView cityName;
	
	/** Текстовое поле для энергии игрока */
	private TextView tvEnergy;
	
	/** Текстовое поле для мастерства */
	private TextView mastery;
	
	private Mission mission;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is closed instead of rebuilt; finish() only schedules that, so the
		// rest of onCreate still runs.
		if (savedInstanceState != null) {
			finish();
		}
		// The empty layout stays until getCityInfo answers, and the real layout is set in
		// getCityInfoCallback. Until then cityName, mastery and tvEnergy are null, so missionShow
		// must not run earlier.
		setContentView(R.layout.emptylayout);
		Utils.fixBackgroundRepeat(findViewById(R.id.bg));

		mission = new Mission();
		
		//Получаем тип города из клика
		cityType = getIntent().getIntExtra("city_type", -1);
		
		//Если выбран мастер, то по его позиции получаем его номер (они не по порядку)
		if (cityType == 3) {
			switch (getIntent().getExtras().getInt("city_number")) {
				case 9:
					cityNumber = 23;
					break;
				case 10:
					cityNumber = 22;
					break;
				case 11:
					cityNumber = 24;
					break;
				case 12:
					cityNumber = 26;
					break;
				case 13:
					cityNumber = 28;
					break;
				case 14:
					cityNumber = 30;
					break;
				case 15:
					cityNumber = 31;
					break;
				default:
					// Positions not listed above are shifted by 11, e.g. position 0 gives city 11.
					cityNumber = getIntent().getExtras().getInt("city_number") + 11;
					break;
			}
		}
		else {
			//Аналогично выбираем номер города для остальных типов
			switch (getIntent().getExtras().getInt("city_number")) {
				case 0:
					cityNumber = 1;
					break;
				case 1:
					cityNumber = 10;
					break;
				case 2:
					cityNumber = 20;
					break;
				case 3:
					cityNumber = 2;
					break;
				case 4:
					cityNumber = 3;
					break;
				case 5:
					cityNumber = 21;
					break;
				case 6:
					cityNumber = 4;
					break;
				case 7:
					cityNumber = 5;
					break;
				case 8:
					cityNumber = 25;
					break;
				case 9:
					cityNumber = 6;
					break;
				case 10:
					cityNumber = 29;
					break;
				case 11:
					cityNumber = 7;
					break;
				case 12:
					cityNumber = 27;
					break;
				case 13:
					cityNumber = 8;
					break;
				case 14:
					cityNumber = 32;
					break;
				case 15:
					cityNumber = 33;
					break;
			}
		}
		// The list grows past the initial capacity of 2, since four pairs are added.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("method", "getCityInfo"));	
		nameValuePairs.add(new BasicNameValuePair("city",Integer.toString(
				cityNumber))); //Номер города
		nameValuePairs.add(new BasicNameValuePair("user",getIntent().getExtras().getString("ID")));
		nameValuePairs.add(new BasicNameValuePair("key",getIntent().getExtras().getString("PASS")));
		
		// The answer goes to getCityInfoCallback on completion.
		new AppAsync(CityActivity.this, nameValuePairs, getCityInfoCallback).execute(new String[]{Utils.randomize()});

	}//конец  onCreate
	
	//метод для отображения заданий в городе
	public void missionShow(Mission mission){
		int start;
		//Для ночных городов начинаем со второго набора заданий (индекс 7)
		if (cityType == 2) {
			// Indices 7..13 are the second set, so the action ids sent here are 8..14.
			start = 7;
		}
		//иначе с первого набора (индекс 0)
		else {
			start = 0;
		}
		
		//заголовок с названием города
		cityName.setText(getIntent().getStringExtra("city_name"));
		
		//заголовок с количеством ходок
		mastery.setText(mission.getLevel() + " ходка");
		
		//заголовок с показателем энергии
		tvEnergy.setText(Integer.toString(playerInfo.getInstance().getEnergy()));

		//рисуем задания (для ночных - второй набор, иначе - первый)
		LinearLayout linearLayout = (LinearLayout) findViewById (R.id.city_task);
		// The list is rebuilt from scratch on every call, including after each action.
		linearLayout.removeAllViews();
		// The action id is i + 1, so it matches index actionId - 1 in doCityActionCallback. For
		// example, night index 9 sends action 10.
		int actionId = 1;
		for (int i = start; i<(start+7);i++){
			addCityElement(mission.getMissionText().get(i), mission.getAllTick().get(i), 
					mission.getCompleteTick().get(i), mission.getNecessaryEnergy().get(i), actionId + i, linearLayout);
		}
	}//конец missionShow
	
	private void addCityElement(final String missionText, final int allTick, final int completeTick, final int necessaryEnergy, final int actionId, final LinearLayout parent) {
		RelativeLayout cityLayout = (RelativeLayout) View.inflate(this, R.layout.city_element, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView missionTextView = (TextView) cityLayout.findViewById(R.id.missionText);
		missionTextView.setText(StringEscapeUtils.unescapeHtml4(missionText));
		TextView necessaryEnergyTextView = (TextView) cityLayout.findViewById(R.id.necessaryEnergy);
		// The cost is shown as negative, e.g. 5 becomes "-5".
		necessaryEnergyTextView.setText("-" + necessaryEnergy);
		
		Button btnAction = (Button) cityLayout.findViewById(R.id.btnAction);
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("method", "doCityAction"));
				nameValuePairs.add(new BasicNameValuePair("city",Integer.toString(cityNumber))); //Номер города
				nameValuePairs.add(new BasicNameValuePair("user", getIntent().getExtras().getString("ID")));
				nameValuePairs.add(new BasicNameValuePair("key", getIntent().getExtras().getString("PASS")));
				nameValuePairs.add(new BasicNameValuePair("action_id", String.valueOf(actionId)));
				nameValuePairs.add(new BasicNameValuePair("action_type", "3"));
				
				// The callback is shared by all buttons, so the clicked action id is stored on it
				// before the request and read back when the answer arrives.
				doCityActionCallback.setValue(actionId);
				
				new AppAsync(CityActivity.this, nameValuePairs, doCityActionCallback).execute(new String[]{Utils.randomize()});
			}
		});
		
		LinearLayout actionLayout = ((LinearLayout)cityLayout.findViewById(R.id.actions));

		
		LinearLayout.LayoutParams ParamsTask = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		ParamsTask.gravity=Gravity.CENTER_VERTICAL;
		// Equal weights split the row evenly among the allTick bricks.
		ParamsTask.weight = (float)1;
		ParamsTask.rightMargin = 1;
		ParamsTask.leftMargin = 1;
		
		for (int i = 0; i<allTick;i++){
			ImageView brick = new ImageView(getApplicationContext());
			brick.setScaleType(ImageView.ScaleType.FIT_XY);
			// The first completeTick bricks are full, e.g. allTick 5 and completeTick 2 give two
			// full and three empty.
			if (i < completeTick) {brick.setImageResource(R.drawable.brick_full);
			}else {brick.setImageResource(R.drawable.brick_empty);}
			actionLayout.addView(brick, ParamsTask);
		}
		
		parent.addView(cityLayout, params);
	}
	
	private Callback getCityInfoCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			Log.d("result",result);
			// A reply without "<data>" is treated as a failed request. A reply with data but no
			// "<id>" means the city is unavailable.
			if(result.indexOf("<data>",0)!= -1){//удачное завершение запроса
				if(result.indexOf("<id>",0)!= -1){
					if ((cityType == 1) || (cityType == 3)) {
						mission.setLevel(Utils.safeIntParse(parsing.xmlParse(result, "mastery"))); 
						// A mastery of 0, or an unparsable one, is shown as level 1.
						if (mission.getLevel() == 0) {
							mission.setLevel(1);
						}
					}
					if (cityType == 2) {
						mission.setLevel(Utils.safeIntParse(parsing.xmlParse(result, "darkMastery")));
						if (mission.getLevel() == 0) {
							mission.setLevel(1);
						}
					}
					mission.setAllTick(Utils.safeIntParse(parsing.xmlParseGroup(result, "mission", "allTick")));
					mission.setCompleteTick(Utils.safeIntParse(parsing.xmlParseGroup(result, "mission", "completeTick")));
					mission.setMissionText(parsing.xmlParseGroup(result, "mission","missionText"));
					mission.setNecessaryEnergy(Utils.safeIntParse(parsing.xmlParseGroup(result, "mission", "necessaryEnergy")));									

					//Вот и сама инициализация текстовых полей ^^
					setContentView(R.layout.city);
					// These views exist only after the city layout is set just above.
					Utils.fixBackgroundRepeat(findViewById(R.id.bg));
					cityName = (TextView) findViewById(R.id.cityName);
					mastery = (TextView) findViewById(R.id.mastery);
					tvEnergy = (TextView) findViewById(R.id.energytv);
					//показываем задания
					missionShow(mission);	
				}
				else {
					Utils.showToast(getApplicationContext(), "Эти движухи недоступны", -1);
				}
			}else onError();//ошибка при некорректном завершении запроса
		}
	};
	
	private Callback doCityActionCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			// This is the action id stored by the button that started this request.
			int actionId = (Integer)getValue();
			
			String CidCollect,item;

			if(result.indexOf("<data>",0)!= -1){
				if(result.indexOf("<energy>",0)!= -1){
					//Если все ок, запихиваем кол-во энергии в player info
					playerInfo.getInstance().setEnergy(Utils.safeIntParse(parsing.xmlParse(result, "energy")));

					//Если прогресс (количество тиков с пройденным заданием) < общее количество тиков 
					if (mission.getCompleteTick().get(actionId-1) < mission.getAllTick().get(actionId-1)) {
						//увеличиваем прогресс на 1
						mission.getCompleteTick().set(actionId-1, mission.getCompleteTick().get(actionId-1) + 1);
					}
					
					//Если прогресс = общему количеству тиков и это 7-ое задание, 
					//то при этом прогрессе все обнуляем и увеличиваем уровень миссии
					if ((actionId == 7) && (mission.getCompleteTick().get(actionId-1) == mission.getAllTick().get(actionId-1))) {					
						// Finishing action 7 clears the progress of actions 1..7 and raises the
						// level.
						for (int i = 0; i < actionId; i++) {
							mission.getCompleteTick().set(i, 0);
						}
						mission.setLevel(mission.getLevel() + 1);
					}
					
					//Если прогресс = общему количеству тиков и это 14-ое задание, 
					//то при этом прогрессе все обнуляем и увеличиваем уровень миссии
					if ((actionId == 14) && (mission.getCompleteTick().get(actionId-1) == mission.getAllTick().get(actionId-1))) {					
						// Finishing action 14 clears the progress of indices 0..13, which covers
						// both sets, and raises the level.
						for (int i = 0; i < actionId; i++) {
							mission.getCompleteTick().set(i, 0);
						}
						mission.setLevel(mission.getLevel() + 1);
					}
				}
				// These error texts are checked independently of each other, and the list is
				// redrawn afterwards in every case.
				if (result.indexOf("You have not energy", 0) != -1) {
					Utils.showToast(getApplicationContext(), "Не хватает энергии", -1);
				}
				if (result.indexOf("Town is not to be...", 0) != -1) {
					if (cityType == 3) {
						Utils.showToast(getApplicationContext(), "Сначала обучись у предыдущего мастера", -1);
					}
					else {
						Utils.showToast(getApplicationContext(), "Сначала выполни движухи в предыдущей зоне", -1);
					}
				}
				if (result.indexOf("Error in requirements", 0) != -1) {
					Utils.showToast(getApplicationContext(), "Эта движуха пока недоступна", -1);
				}
				
				//Проверка на добавление карты и зачисление ее в инвентарь
				if (result.indexOf("<new_collection_element>", 0) != -1) {
					//Берем ID коллекции и ID карты
					CidCollect = parsing.xmlParseGroup(result, "new_collection_element", "cid").get(0);
					item = parsing.xmlParseGroup(result, "new_collection_element", "id").get(0);
					//Создаем строку вида "02_1" для отображения
					if (Utils.safeIntParse(CidCollect)<10) {
						// The collection id is padded to two digits for the resource name, e.g.
						// "2" becomes "02" and gives "col_02_1".
						CidCollect = "0"+CidCollect;
					}
					Log.d("collect", CidCollect + " "+ item);
					
					// Parsing the padded "02" still gives 2, which selects collection index 1.
					int collectionNumber = Utils.safeIntParse(CidCollect);
					int itemNumber = Utils.safeIntParse(item);
					
					//Увеличиваем количество карты в коллекции в массиве, организованном как двухмерный лист
					try {
						collectionsInfo.getInstance().getCollections().get(collectionNumber-1).set(itemNumber-1,
							collectionsInfo.getInstance().getCollections().get(collectionNumber-1).get(itemNumber-1)+1);
					}
					catch (IndexOutOfBoundsException ex) {
						// An unknown collection or card index only skips the counter update. The
						// toast below is still shown.
						ex.printStackTrace();
					}
					
					//Тоаст с картинкой карты (текст не задан, поэтому null)
					Utils.showToast(getApplicationContext(), null, Utils.getResId("col_" + CidCollect + "_" + item, getApplicationContext(), "drawable"));
				}
				
				//Эта проверка бывает если получ заклинание
				//<new_spell><id>6</id></new_spell>
				if (result.indexOf("<new_spell>", 0) !=-1) {
					String spellId = parsing.xmlParseGroup(result, "new_spell", "id").get(0);
					//Увеличиваем, учитывая, что заклинания 4, 5, 6 имеют индексы в массиве 0, 1, 2
					playerInfo.getInstance().getSpell()[Utils.safeIntParse(spellId)-4] = playerInfo.getInstance().getSpell()[Utils.safeIntParse(spellId)-4]+1;
					//вызываем тоаст с картинкой иконки заклинания с номером id
					Utils.showToast(getApplicationContext(), null, Utils.getResId("spell_icon" + spellId, getApplicationContext(), "drawable"));
				} 
				// Redraws the list with the new energy and progress even when the action failed.
				missionShow(mission);
			}else onError();
		}
	};
}
