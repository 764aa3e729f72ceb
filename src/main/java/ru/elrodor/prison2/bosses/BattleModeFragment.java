/*
 * Shows a frameless dialog for one boss, passed as the "boss" argument, where the player picks a
 * battle mode and a combo offset and then attacks, buys a key, or checks a cooldown. Attack hands
 * the choices to the host TypeBosses activity and closes the dialog. The key button either fetches
 * the current time from a web service and turns it into a cooldown toast via showCoolDown, or
 * opens a purchase confirmation whose response is handled by buyKeyCallback. Both callbacks are
 * built in onAttach and carry the boss or key id through setValue, which is read back when the
 * response arrives, and both update the shared playerInfo singleton.
 */
package ru.elrodor.prison2.bosses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.bosses.model.Boss;
import ru.elrodor.prison2.playerInfo;

public class BattleModeFragment extends DialogFragment implements View.OnClickListener {
	private Callback timeCallback;
	private Callback buyKeyCallback;

	@Override
	public void onAttach(final Activity activity) {
		// Handles the purchase response for the key id stored in the callback value; id 23 gets a
		// JSON reply and the others a text reply, so these branches must match the request shapes
		// built in CreateDialog.
		this.buyKeyCallback = new EmptyCallback(activity) {
			@Override
			public void onPostExecute(String result) {
				int key_id = (int) getValue();
				if (key_id == 23) {
					JSONParser parser = new JSONParser();
					String msg = "";
					try {
						JSONObject jsonObj = (JSONObject) parser.parse(result);
						if (jsonObj.get("msg") != null)
							msg = jsonObj.get("msg").toString();

						if ("ok".equals(msg)) {
							Utils.showToast(activity, "Ключ куплен", -1);
							// The local balance is lowered by the price shown in the dialog;
							// player data is not fetched again.
							playerInfo.getInstance().setSoap(playerInfo.getInstance().getSoap() - 4);
						}
						else
							Utils.showToast(activity, "Нет валюты", -1);

					} catch (ParseException e) {
						e.printStackTrace();
						onError();
					}

				} else if (result.contains("<result>")) {
					if (result.contains("success key buy")) {
						Utils.showToast(activity, "Ключ куплен", -1);
						// Key ids map to bosses by key_id - 1, so key 1 adds a key to the first
						// boss in the list; the host must be TypeBosses for the refresh cast
						// below.
						playerInfo.getInstance().getContainer().getBosses().get(key_id - 1).addKey(1);
						((TypeBosses) BattleModeFragment.this.getActivity()).notifySetChanged();
						// These deductions repeat the prices in CreateDialog; an id without a case
						// changes no local balance.
						switch (key_id) {
						case 1:
							playerInfo.getInstance().setDiamond(playerInfo.getInstance().getDiamond() - 3);
							break;
						case 2:
							playerInfo.getInstance().setDiamond(playerInfo.getInstance().getDiamond() - 6);
							break;
						case 3:
							playerInfo.getInstance().setDiamond(playerInfo.getInstance().getDiamond() - 18);
							break;
						case 6:
							playerInfo.getInstance().setToilet_paper(playerInfo.getInstance().getToilet_paper() - 3);
							break;
						case 7:
							playerInfo.getInstance().setToilet_paper(playerInfo.getInstance().getToilet_paper() - 6);
							break;
						case 8:
							playerInfo.getInstance().setToilet_paper(playerInfo.getInstance().getToilet_paper() - 15);
							break;
						}
					} else if (result.contains("not enough resources")) {

						Utils.showToast(BattleModeFragment.this.getActivity(), "Не хватает валюты", -1);
					}
				} else
					onError();

			}
		};
		// Turns the time response into a cooldown text for boss ids 12, 13 and 22; each case picks
		// the slot in getLastAttack(), the gear needed, and the scale values passed to
		// showCoolDown.
		this.timeCallback = new EmptyCallback(getActivity()) {

			@Override
			public void onPostExecute(String result) {
				int bossId = (int) getValue();
				int needCool = 0, index = -1, cool = 0, time = 0;
				switch (bossId) {

				case 12:
					needCool = 70;
					index = 0;
					cool = 10;
					time = 3600;
					break;
				case 13:
					needCool = 50;
					index = 1;
					cool = 20;
					time = 3600;
					break;
				case 22:
					needCool = 100;
					index = 2;
					cool = 10;
					time = 900;
					break;
				}
				// The parsed response is the current time in seconds, compared with the stored
				// last attack time.
				int currentTime = Utils.safeIntParse(result);
				Utils.showToast(BattleModeFragment.this.getActivity(),
						showCoolDown(currentTime, playerInfo.getInstance().getLastAttack()[index], playerInfo.getInstance().getCoolCraft() - needCool, cool, time), -1);
			}
		};
		super.onAttach(activity);
	}

	private Boss boss;
	private Spinner spnCombo;
	private Spinner spnBattle;

	/**
	 * The frameless style is set in the constructor so it is in place before the dialog is
	 * created.
	 */
	public BattleModeFragment() {
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.boss_battlemode, null);

		// The fragment must be created with a Parcelable Boss under "boss"; the rest of the view
		// setup reads it.
		boss = (Boss) getArguments().getParcelable("boss");
		ImageButton btnAttack = (ImageButton) v.findViewById(R.id.btnAttack);
		ImageButton btnKey = (ImageButton) v.findViewById(R.id.btnKey);
		ImageView btnExit = (ImageView) v.findViewById(R.id.exit);
		LinearLayout layoutCombo = (LinearLayout) v.findViewById(R.id.layoutCombo);
		spnBattle = (Spinner) v.findViewById(R.id.spinnerBattle);
		spnCombo = (Spinner) v.findViewById(R.id.spinnerCombo);

		ArrayList<Integer> comboModes = new ArrayList<Integer>();
		comboModes.add(0);
		comboModes.add(1);
		comboModes.add(2);

		// Modes 0 and 3 are always offered, 1 and 2 only when isBattleMode() is true, so a spinner
		// position is not the mode value and onClick reads the adapter item instead.
		ArrayList<Integer> battleModes = new ArrayList<Integer>();
		battleModes.add(0);
		if (boss.isBattleMode()) {
			battleModes.add(1);
			battleModes.add(2);
		}
		battleModes.add(3);

		ModeAdapter comboAdapter = new ModeAdapter(getActivity(), comboModes);
		ModeAdapter battleAdapter = new ModeAdapter(getActivity(), battleModes);

		spnCombo.setAdapter(comboAdapter);
		spnBattle.setAdapter(battleAdapter);

		btnAttack.setOnClickListener(this);
		btnKey.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		btnAttack.setImageBitmap(Utils.buttonText("Напасть", getActivity()));
		if (boss.isTimeMode())
			btnKey.setImageBitmap(Utils.buttonText("Время", getActivity()));
		else
			btnKey.setImageBitmap(Utils.buttonText("Ключ +", getActivity()));
		// The key button starts disabled and is enabled only for time-mode bosses or bosses whose
		// keys can be bought.
		Utils.ActiveButton(btnKey, false);
		if (boss.isTimeMode() || boss.isKeyBuy())
			Utils.ActiveButton(btnKey, true);
		// A combo index of -1 hides the combo choice.
		if (boss.getComboIndex() == -1)
			layoutCombo.setVisibility(View.GONE);

		v.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});

		return v;
	}

	/**
	 * Asks the player to confirm buying a key, with the price for that id in the title, and on Yes
	 * posts the request; it shows its own AlertDialog and returns null.
	 */
	public Dialog CreateDialog(final int key_id) {
		String cur = "";
		switch (key_id) {
		case 1:
			cur = "за 3 рубля";
			break;
		case 2:
			cur = "за 6 рублей";
			break;
		case 3:
			cur = "за 18 рублей";
			break;
		case 6:
			cur = "за 3 бумаги";
			break;
		case 7:
			cur = "за 6 бумаг";
			break;
		case 8:
			cur = "за 15 бумаг";
			break;
		case 23:
			cur = "за 4 мыла";
			break;
		}
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Купить ключ " + cur).setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user", getActivity().getIntent().getExtras().getString("ID")));
				nameValuePairs.add(new BasicNameValuePair("key", getActivity().getIntent().getExtras().getString("PASS")));
				// Id 23 uses a different server method and a fixed key parameter; the callback
				// branches on the same id.
				if (key_id == 23) {
					nameValuePairs.add(new BasicNameValuePair("method", "chestRace.buyKey"));
					nameValuePairs.add(new BasicNameValuePair("amount", "1"));
					nameValuePairs.add(new BasicNameValuePair("keyId", "7"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("method", "buyKey"));
					nameValuePairs.add(new BasicNameValuePair("key_id", String.valueOf(key_id)));
				}
				// The id is stored before the request starts so the callback can tell which
				// purchase the response belongs to.
				buyKeyCallback.setValue(key_id);
				new AppAsync(getActivity(), nameValuePairs, buyKeyCallback).execute(Utils.randomize());

			}
		}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAttack:
				// The combo mode is an offset added to the boss's combo index, so index 4 with
				// mode 2 starts combo 6.
				int comboMode = (int) spnCombo.getAdapter().getItem(spnCombo.getSelectedItemPosition());
				int battleMode = (int) spnBattle.getAdapter().getItem(spnBattle.getSelectedItemPosition());
				
				((TypeBosses) getActivity()).startBattle(boss.getId(), battleMode, boss.getComboIndex() + comboMode);
				
				dismiss();
				break;
			case R.id.btnKey:
				if (boss.isTimeMode()) {
					timeCallback.setValue(boss.getId());
					// Time-mode bosses check the cooldown instead of buying; the boss id goes to
					// the callback, which handles ids 12, 13 and 22.
					new AppAsync(getActivity(), null, timeCallback).execute("http://time100.ru/api.php");
					break;
				}

				// Other bosses buy the key whose id is one less than the boss id, so boss 24 buys
				// key 23.
				CreateDialog(boss.getId() - 1);
				break;
			case R.id.exit:
				dismiss();
				break;
		}
	}

	/**
	 * Builds the cooldown text from times in seconds: a negative craftcool means too little gear,
	 * a lastAttack of zero or less gives the fallback text, and otherwise the gear surplus
	 * shortens a three-day wait.
	 */
	public String showCoolDown(int currentTime, int lastAttack, int craftcool, int cool, int time) {
		String s = "";
		if (craftcool < 0)
			s = "Шмота не хватает";
		else if (lastAttack > 0) {
			int delta;
			// The 900-second case divides in floating point so small surpluses still count:
			// craftcool 5 with cool 10 gives delta 450, where integer division would give 0.
			if (time == 900) {
				float temp = craftcool;
				delta = (int) (temp / cool * time);
			} else {
				// Integer division drops partial steps: craftcool 30, cool 10 and time 3600 give
				// 10800, and craftcool 35 gives the same.
				delta = craftcool / cool * time;
			}
			Log.d("result", craftcool + " " + cool + " " + time + "\ndelta " + delta);
			// The reduction is capped at 66 hours, 237600 seconds.
			if (delta > 66*3600)
				delta = 66*3600;
			// For example, 259200 minus 100000 elapsed minus a 10800 delta leaves 148400 seconds,
			// shown as 41 hours 13 minutes.
			int cooldown = 3*24*3600 - (currentTime - lastAttack) - delta;
			if (cooldown > 0) {
				int hours = (int) (cooldown / 3600f);
				int minutes = (int) (cooldown % 3600f / 60f);
				s = "Осталось:\n" + hours + "ч. " + minutes + "м.";
			} else
				s = "Доступно";
		} else
			s = "Оп, косяк";

		return s;
	}
}
