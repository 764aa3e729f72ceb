/*
 * Opens the boss screen: it reports the battle outcome passed in the "status" extra, credits a win
 * to the player's local boss data, and then hosts three tabs. Each tab runs TypeBosses with a
 * different BossType value, 0, 1 or 2, and receives the same status, boss_id, ID and PASS extras,
 * so every list can react to the battle result.
 */
package ru.elrodor.prison2.bosses;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.bosses.model.Boss;
import ru.elrodor.prison2.playerInfo;

public class BossTab extends TabActivity {
	/**
	 * Values passed as the BossType extra; they are the only extra that differs between the three
	 * tabs.
	 */
	private final int BossTypeBess = 0;
	private final int BossTypeVert = 1;
	private final int BossTypeReced = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is finished without setup, so a win is not granted twice.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.tabs);
		Utils.fixBackgroundRepeat(findViewById(R.id.bg));
		String pass = getIntent().getExtras().getString("PASS");
		String id = getIntent().getExtras().getString("ID");
		// The intent must carry a "status" string, since equals is called on it directly.
		if (getIntent().getExtras().getString("status").equals("lose")) {
			Utils.showToast(getApplicationContext(), "Поражение", -1);
		}
		if (getIntent().getExtras().getString("status").equals("win")) {
			Utils.showToast(getApplicationContext(), "Победа", -1);
			// A win with boss_id 3 adds one key and one win to the boss at index 2; a missing or
			// zero id changes nothing.
			int boss_id = getIntent().getExtras().getInt("boss_id", 0);
			if (boss_id > 0) {
				playerInfo.getInstance().getContainer().getBosses().get(boss_id - 1).addKey(1);
				playerInfo.getInstance().getContainer().getBosses().get(boss_id - 1).addWin(1);
			}
		}
		/** TabHost will have Tabs */
		TabHost tabHost = getTabHost();

		/**
		 * TabSpec used to create a new tab. By using TabSpec only we can able to
		 * setContent to the tab. By using TabSpec setIndicator() we can set name to
		 * tab.
		 */

		TabHost.TabSpec bess = tabHost.newTabSpec("tab1");

		bess.setIndicator(Utils.makeTabIndicator("Беспредельщики", this));
		Intent bessIntent = new Intent(this, TypeBosses.class);
		// Status and boss_id are forwarded unchanged, so each tab sees the same battle result.
		bessIntent.putExtra("status", getIntent().getStringExtra("status"));
		bessIntent.putExtra("boss_id", getIntent().getExtras().getInt("boss_id"));
		bessIntent.putExtra("BossType", BossTypeBess);
		bessIntent.putExtra("ID", id);
		bessIntent.putExtra("PASS", pass);
		bess.setContent(bessIntent);

		TabHost.TabSpec vert = tabHost.newTabSpec("tab2");

		vert.setIndicator(Utils.makeTabIndicator("Вертухаи", this));
		Intent vertIntent = new Intent(this, TypeBosses.class);
		vertIntent.putExtra("status", getIntent().getStringExtra("status"));
		vertIntent.putExtra("boss_id", getIntent().getExtras().getInt("boss_id"));
		vertIntent.putExtra("BossType", BossTypeVert);
		vertIntent.putExtra("ID", id);
		vertIntent.putExtra("PASS", pass);
		vert.setContent(vertIntent);

		TabHost.TabSpec reced = tabHost.newTabSpec("tab3");

		reced.setIndicator(Utils.makeTabIndicator("Рецидивисты", this));
		Intent recedIntent = new Intent(this, TypeBosses.class);
		recedIntent.putExtra("status", getIntent().getStringExtra("status"));
		recedIntent.putExtra("boss_id", getIntent().getExtras().getInt("boss_id"));
		recedIntent.putExtra("BossType", BossTypeReced);
		recedIntent.putExtra("ID", id);
		recedIntent.putExtra("PASS", pass);
		reced.setContent(recedIntent);

		// Adding all TabSpec to TabHost
		tabHost.addTab(bess);
		// Tabs appear in the order they are added, and the first added is shown first.
		tabHost.addTab(vert);
		tabHost.addTab(reced);
		

	}
}
