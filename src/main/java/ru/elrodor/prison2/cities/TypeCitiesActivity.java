/*
 * Shows a list of entries from one of two string arrays and opens CityActivity for the tapped row.
 * The integer extra "city_type" decides three things: which array is loaded, which icon every row
 * gets, and whether taps are gated by the player's rating. Type 3 loads the masters array and
 * other values load the cities array. The tapped position, its name, the type and the PASS and ID
 * extras are forwarded to the next screen.
 */
package ru.elrodor.prison2.cities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.playerInfo;

public class TypeCitiesActivity extends Activity
{
    private String[] cities = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // finish() only marks the activity to close, so the rest of onCreate still runs after it.
        if (savedInstanceState != null) {
            finish();
        }
        setContentView(R.layout.city_type);
        ListView list = (ListView) findViewById(R.id.lvday);
        if (this.getIntent().getIntExtra("city_type", -1) == 3)
                cities = getResources().getStringArray(R.array.masters);
        else
                cities = getResources().getStringArray(R.array.cities);

        String[] from = {"name", "image"};
        int[] to = {R.id.tv_item_cities, R.id.iv_item_cities};
        int[] CityIcons = new int[] {
                R.drawable.icon_day,    //0
                R.drawable.icon_night,  //1
                R.drawable.icon_master  //2
        };
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> m;
        data.clear();

        // Rows are added in array order, so an adapter position is also an index into cities,
        // which the click handler relies on.
        for (String city : cities) {
            m = new HashMap<String, Object>();
            m.put(from[0], city);
            // The icon index is city_type minus one, so the extra must be 1, 2 or 3. Type 1 gives
            // icon_day, type 2 gives icon_night and type 3 gives icon_master. Every row gets the
            // same icon.
            m.put(from[1], CityIcons[this.getIntent().getIntExtra("city_type", -1) - 1]);
            data.add(m);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.item_cities,  from, to);
        list.setAdapter(adapter);
        // по клику на кнопки переходим в их ТД
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // переход в ТД зданий
                if (getIntent().getIntExtra("city_type", -1) == 3 && playerInfo.getInstance().getRating() < 23097) {
                    Utils.showToast(getApplicationContext(), "Мастера доступны с 50 уровня", -1);
                }
                else {
                    Intent intent = new Intent(TypeCitiesActivity.this, CityActivity.class);
                    intent.putExtra("city_number", position);
                    intent.putExtra("city_type", getIntent().getIntExtra("city_type", -1));
                    intent.putExtra("city_name", cities[position]);
                    intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
                    intent.putExtra("ID", getIntent().getStringExtra("ID"));
                    startActivity(intent);
                }
            }

        });
    }
}
