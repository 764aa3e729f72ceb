/*
 * Shows a settings screen with one checkbox bound to the "invertfriendlist" flag in the private
 * "setting" preferences, defaulting to false. Each toggle is saved at once, so nothing needs
 * saving when the screen closes.
 */
package ru.elrodor.prison2.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

public class Setting extends Activity {
    private CheckBox friendsInvertCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        Utils.fixBackgroundRepeat(findViewById(R.id.bg));
        // finish only schedules closing, so the rest of onCreate still runs.
        if (savedInstanceState != null) {
            finish();
        }

        final SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);

        friendsInvertCheckbox = (CheckBox) findViewById(R.id.friendsInvertCheckbox);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // triggers no write.
        friendsInvertCheckbox.setChecked(setting.getBoolean("invertfriendlist", false));
        friendsInvertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = setting.edit();
                edit.putBoolean("invertfriendlist", isChecked);
                // apply saves in the background without blocking the UI thread.
                edit.apply();
            }
        });
    }
}
