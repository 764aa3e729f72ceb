package ru.elrodor.prison2.cities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

/**
 * Главное активити движух - табхост + четыре вкладки
 */
public class CityTabActivity extends TabActivity {
	/* (non-Javadoc)
	 * @see android.app.TabActivity#onCreate(android.os.Bundle)
	 * Создание табхоста + вкладки
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			finish();
		}
		setContentView(R.layout.tabs);
		Utils.fixBackgroundRepeat(findViewById(R.id.bg));

		TabHost tabHost = getTabHost();  

		//первая вкладка - постройки
		TabHost.TabSpec organ = tabHost.newTabSpec("tab1");
		// The first tab uses "#" as its label and opens the buildings screen with type 0.
		organ.setIndicator(Utils.makeTabIndicator("#", this));
		organ.setContent(createIntent(0, BuildingsInfoActivity.class));
		
		//вторая вкладка - дневные
		TabHost.TabSpec day = tabHost.newTabSpec("tab2");
		day.setIndicator(Utils.makeTabIndicator("Дневные", this));
		day.setContent(createIntent(1, TypeCitiesActivity.class));
		
		//третья вкладка - ночные
		TabHost.TabSpec night = tabHost.newTabSpec("tab3");
		night.setIndicator(Utils.makeTabIndicator("Ночные", this));
		night.setContent(createIntent(2, TypeCitiesActivity.class));
		
		//четвертая вкладка - мастера
		TabHost.TabSpec master = tabHost.newTabSpec("tab4");
		master.setIndicator(Utils.makeTabIndicator("Мастера", this));
		master.setContent(createIntent(3, TypeCitiesActivity.class));

		tabHost.addTab(organ);
		tabHost.addTab(day);
		tabHost.addTab(night);
		// The order in which tabs are added is their order on screen.
		tabHost.addTab(master);
	}//конец onCreate
	
	/**
	 * Создание интента
	 * @param Citytype - тип города (0, 1, 2, 3 )
	 * @param ClassName - класс вызываемого активити
	 * @return новый интент с указанными данными
	 */
	public Intent createIntent(int Citytype, Class<?> ClassName){
		// Each tab gets its own type plus this activity's ID and PASS. CityActivity later sends
		// these as user and key.
		Intent intent = new Intent(this,ClassName);
		intent.putExtra("city_type", Citytype);
		intent.putExtra("ID",getIntent().getStringExtra("ID"));
		intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
		return intent;
	}//конец  createIntent
}
