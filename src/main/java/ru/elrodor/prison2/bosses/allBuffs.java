/*
 * Shows the boss buff screen: a timed buff panel whose state comes from a remote time request, a
 * row of spell slots where one is marked and remembered, and a shop for buying spells 4 to 6.
 * onCreate starts the time request. Its callback compares the returned elapsed time with the
 * player's buff16 list and, when the buff is running or cooling down, starts a one-second Timer
 * that moves the state from ACTIVE to REBOOT to PASSIVE. The buy button opens a confirm dialog
 * that sends a purchase request, and its callback updates diamonds and spell counts from the
 * (spell id, price) pair stored before sending.
 */
package ru.elrodor.prison2.bosses;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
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
import ru.elrodor.prison2.appTimer;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

/**
 * One onClick handles the buy button, both arrows and the buff panel, switching on the view id.
 */
public class allBuffs extends Activity implements View.OnClickListener {
	
	/**
	 * Holds the cross overlay of each spell slot in the order addSpellElement was called, so an
	 * index here is the value saved under the "spell" preference.
	 */
	private ArrayList<ImageView> spells;
	private LinearLayout spellChoose; //LinearLayout для Spell элементов в обзоре заклинаний
	private TextView tvBuff16;
	private RelativeLayout pnlBuff16;
	private appTimer appTimer;
	private EditText countEdit;
	
	/**
	 * Seconds left in the current buff phase; it is decremented on the Timer thread and shown as
	 * milliseconds through Utils.getDate.
	 */
	private int elapsed;
	private final int INTERVAL = 1000;
	
	private TimerTask task = null;
	private Timer timer;
	
	private ImageView arrowRight;
	private ImageView arrowLeft;
	private ImageButton btnBuy;
	private ImageView buySpellIcon;
	/**
	 * Spell offered in the shop; its ordinal plus 4 is the spell id sent to the server, so ID4,
	 * ID5 and ID6 map to 4, 5 and 6.
	 */
	private SpellConst spellConst = SpellConst.ID4;
	
	private enum SpellConst {
		ID4(R.drawable.spell_icon4), 
		ID5(R.drawable.spell_icon5), 
		ID6(R.drawable.spell_icon6);

		private final int resource;

		private SpellConst(int resource) {
			this.resource = resource;
		}
		
		private int getResource(){
			return resource;
		}
		
        SpellConst next() {
            // Wraps around: from ID6 the index is (2 + 1) % 3 = 0, giving ID4.
            int index = (ordinal() + 1) % SpellConst.values().length;
            return SpellConst.values()[index];
        }

        SpellConst previous() {
            // Wraps the other way, so ID4 goes to ID6.
            return (ordinal() == 0) ? SpellConst.values()[SpellConst.values().length - 1] : SpellConst.values()[ordinal()-1];
        }
    }
	
	/**
	 * Phase of the buff panel: PASSIVE is black and clickable, ACTIVE is green with a countdown,
	 * REBOOT is red with a countdown.
	 */
	private enum Buff {
		PASSIVE, ACTIVE, REBOOT
	}
	
	private Buff buff = Buff.PASSIVE;
	
	final private Callback buySpellCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			Log.d("boss", result);
			// Only responses containing "code" are handled; anything else is just logged.
			if (result.indexOf("code") != -1) {
				if (parsing.xmlParse(result, "msg").equals("success buy")){
					// The pair was stored by CreateDialog just before the request and holds the
					// spell id and the total price.
					int spellId = ((Pair<Integer, Integer>) getValue()).first;
					int price = ((Pair<Integer, Integer>) getValue()).second;
					playerInfo.getInstance().setDiamond(playerInfo.getInstance().getDiamond() - price);
					// Recovers the bought amount by dividing out the unit price, which is 18 for
					// spell 6 and equal to the id for 4 and 5; e.g. spell 5 with price 15 adds 3
					// to spell slot 1.
					if (spellId == 6) {
						playerInfo.getInstance().getSpell()[spellId - 4] += (price/18);
					}
						else {
							playerInfo.getInstance().getSpell()[spellId - 4] += (price/spellId);
						}
					Utils.showToast(allBuffs.this.getApplicationContext(), "Куплено", -1);
				}else if (parsing.xmlParse(result, "msg").equals("fail buy")) {
					Utils.showToast(allBuffs.this.getApplicationContext(), "Не хватает рублей", -1);
				}
			}
		}
	};
	
	final private Callback timeCallback = new EmptyCallback(this) {
		
		@Override
		public void onPostExecute(String result) {
			// Sets the activation label first, so it stays unless one of the branches below starts
			// a countdown.
			Utils.displayText(allBuffs.this, tvBuff16, "Активировать ЗШ");
			appTimer = new appTimer(Utils.safeIntParse(result));
			if (appTimer != null) {
				// Active phase: elapsed is positive, below buff16 index 4, and index 3 is
				// positive; the remaining seconds are index 4 minus elapsed.
				if (appTimer.getElapsed() > 0 &&
					appTimer.getElapsed() < playerInfo.getInstance().getBuff16().get(4) &&
					playerInfo.getInstance().getBuff16().get(3) > 0) {
					buff = Buff.ACTIVE;
					pnlBuff16.setBackgroundResource(R.drawable.border_green);
					elapsed = playerInfo.getInstance().getBuff16().get(4) - appTimer.getElapsed();
					setTimer(tvBuff16);
					Utils.displayText(allBuffs.this, tvBuff16, Utils.getDate(elapsed*1000));
					// The panel cannot be clicked while a countdown runs; ActivateBuff makes it
					// clickable again on reaching PASSIVE.
					pnlBuff16.setClickable(false);
			   }
				// Cooldown phase: elapsed is below index 2 and either index 3 is not positive or
				// elapsed has passed index 4. For example index 4 = 60, index 2 = 300 and elapsed
				// 100 give REBOOT with 200 seconds left.
				if (appTimer.getElapsed() > 0 &&
					appTimer.getElapsed() < playerInfo.getInstance().getBuff16().get(2) &&
					(playerInfo.getInstance().getBuff16().get(3) <= 0 ||
					appTimer.getElapsed() > playerInfo.getInstance().getBuff16().get(4))) {
					buff = Buff.REBOOT;
					pnlBuff16.setBackgroundResource(R.drawable.border_red);
					elapsed = playerInfo.getInstance().getBuff16().get(2) - appTimer.getElapsed();
					setTimer(tvBuff16);
					Utils.displayText(allBuffs.this, tvBuff16, Utils.getDate(elapsed*1000));
					pnlBuff16.setClickable(false);
				}
			}
			
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boss_setting);
		Utils.fixBackgroundRepeat(findViewById(R.id.bg));
		// The reply is handled by timeCallback, which sets appTimer and may start the countdown.
		new AppAsync(this, null, timeCallback).execute("http://time100.ru/api.php");	
		spellChoose = (LinearLayout) findViewById(R.id.ll_spellChoose);
		pnlBuff16 = (RelativeLayout) findViewById(R.id.rl_buff16);
		tvBuff16 = (TextView) findViewById(R.id.tvBuff16);
		arrowRight = (ImageView) findViewById(R.id.arrowRight);		
		arrowLeft = (ImageView) findViewById(R.id.arrowLeft);
		buySpellIcon = (ImageView) findViewById(R.id.spell);
		countEdit = (EditText) findViewById(R.id.spellCount);
		btnBuy = (ImageButton) findViewById(R.id.buy);		
		btnBuy.setOnClickListener(this);
		arrowLeft.setOnClickListener(this);
		arrowRight.setOnClickListener(this);
		arrowRight.setOnClickListener(this);
		pnlBuff16.setOnClickListener(this);	
		
		// Clears the count field on every touch; returning false lets the EditText still take
		// focus and place the cursor.
		countEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					((EditText)v).setText("");
				return false;
			}
		});
		
		btnBuy.setImageBitmap(Utils.buttonText("Купить оружие", this));
		spells = new ArrayList<ImageView>();
		// Adds four slots for spells 1, 2, 3 and 7, so the crosses list gets indices 0 to 3.
		addSpellElement(1, spellChoose);
		addSpellElement(2, spellChoose);
		addSpellElement(3, spellChoose);
		addSpellElement(7, spellChoose);
		// Fills buff16 with five zeros when it is empty, since later code reads indices 2 to 4.
		if (playerInfo.getInstance().getBuff16().size() == 0 || playerInfo.getInstance().getBuff16() == null) {
			for (int i = 0; i < 5; i++)
				playerInfo.getInstance().getBuff16().add(0);
		}
		SharedPreferences prefs = getSharedPreferences("spells", Activity.MODE_PRIVATE);
		// The saved slot index defaults to 3, the slot for spell 7; only that slot's cross gets
		// the marked background.
		int mapSpell = prefs.getInt("spell", 3);
		for (int i = 0; i < spells.size(); i++) {
			if (i == mapSpell) {
				spells.get(i).setBackgroundResource(R.drawable.spell_cross);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_buff16:
				if (appTimer != null) {
					// Leaving with RESULT_OK is allowed only once elapsed has reached buff16 index
					// 2; nothing happens before the time reply has set appTimer.
					if (appTimer.getElapsed() < playerInfo.getInstance().getBuff16().get(2)) {
						Utils.showToast(this, "Время перезарядки не истекло", -1);
					} else {
						setResult(RESULT_OK, new Intent());
						this.finish();
					}
				}
				break;
			case R.id.arrowLeft:
				spellConst = spellConst.previous();
				buySpellIcon.setImageResource(spellConst.getResource());
				break;
			case R.id.arrowRight:
				spellConst = spellConst.next();
				buySpellIcon.setImageResource(spellConst.getResource());
				break;	
			case R.id.buy:
				// Hides the keyboard and opens the confirm dialog with the shop spell id (ordinal
				// + 4) and the parsed count; an empty field shows a prompt instead.
				if (!countEdit.getText().toString().equals("")) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(countEdit.getWindowToken(), 0);
					CreateDialog(spellConst.ordinal() + 4, Utils.safeIntParse(countEdit.getText().toString()));
				}
				else Utils.showToast(getApplicationContext(), "Сколько купить?", -1);
				break;
			default:
				break;
		} 		
	}

	//Добавляем spell элемент в список
	@TargetApi(8) @SuppressWarnings("deprecation")
	public void addSpellElement(int spellId, LinearLayout LL) {
		RelativeLayout collectionLayout = (RelativeLayout) View.inflate(this, R.layout.boss_spell_element, null);
		// Weight 1 on every slot shares the row width equally among the added slots.
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Params.weight = 1;
		Params.gravity = Gravity.CENTER_VERTICAL;
		ImageView imageview = (ImageView) collectionLayout.findViewById(R.id.image);
		imageview.setBackgroundResource(R.drawable.border);
		// The icon resource is looked up by name, spell_icon followed by the id.
		imageview.setImageResource(Utils.getResId("spell_icon" + spellId, this, "drawable"));
		ImageView cross = (ImageView) collectionLayout.findViewById(R.id.cross);				
		spells.add(cross);
		cross.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selecting a cross clears the background of every other cross and saves the
				// clicked one's list index, so only one slot stays marked.
				for (int i = 0; i < spells.size(); i++) {
					if (spells.get(i) != v) {
						spells.get(i).setBackgroundResource(0);
					} else {
						spells.get(i).setBackgroundResource(R.drawable.spell_cross);
						SharedPreferences settings = getSharedPreferences("spells", MODE_PRIVATE);
						SharedPreferences.Editor ed = settings.edit();
				        ed.putInt("spell", i);
				        ed.apply();
					}
				}
			}
		});
		
		((TextView) collectionLayout.getChildAt(1)).setVisibility(View.INVISIBLE);
		LL.addView(collectionLayout, Params);
	}

	/**
	 * Counts elapsed down once per second on a Timer thread, so UI updates go through
	 * Utils.displayText with this activity and state changes go through ActivateBuff.
	 */
	private void setTimer(final TextView textview) {
		task = new TimerTask() {
			public void run() {
				elapsed--;
				Utils.displayText(allBuffs.this, textview, Utils.getDate(elapsed*1000));
				// At zero in ACTIVE, elapsed is reloaded with the cooldown remaining (index 2
				// minus the stored elapsed) and the phase switches to REBOOT while the same timer
				// keeps running.
				if (elapsed <= 0) {										
					if (buff == Buff.ACTIVE) {
						if (appTimer != null) {
							elapsed = playerInfo.getInstance().getBuff16().get(2) - appTimer.getElapsed();
						}
						ActivateBuff(buff);
					} else if (buff == Buff.REBOOT) {
						Utils.displayText(allBuffs.this, textview, "Активировать ЗШ");
						ActivateBuff(buff);
						// The cooldown phase is the last one, so the timer stops itself here.
						timer.cancel();
					}
				}
			}
		};				
		timer = new Timer();
		timer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);
	}
	
	private void ActivateBuff(final Buff act){	
		// Runs on the UI thread because it changes views and is called from the Timer thread; the
		// buff field is updated here as well.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (act == Buff.ACTIVE) {
					pnlBuff16.setBackgroundResource(R.drawable.border_red);
					buff = Buff.REBOOT;
				}
				if (act == Buff.REBOOT) {
					pnlBuff16.setBackgroundResource(R.drawable.border_black);
					pnlBuff16.setClickable(true);
					buff = Buff.PASSIVE;
				}				
			}
		});
	}
				
	protected void onDestroy() {		
		// task is set only together with timer in setTimer, so a non-null task means there is a
		// timer to cancel.
		if (task != null) {
			timer.cancel();
		}
		if (appTimer != null) {
			appTimer.cancel();
		}			
		super.onDestroy();
	}
	
	/**
	 * Computes the price from the unit price of the spell id, picks the word form for that number,
	 * and on confirm sends the purchase request.
	 */
	public Dialog CreateDialog(final int spell_id, final int amount) {
		int price = 0;
		String rubl = "";
			// Unit prices are 4, 5 and 18; any other id leaves the price at 0.
			switch (spell_id) {
			case 4:
				price = 4*amount;
				break;
			case 5:
				price = 5*amount;
				break;
			case 6:
				price = 18*amount;
				break;
			}
		// Russian plural rule: 11 to 19 take the genitive plural, otherwise the last digit
		// decides; e.g. 24 gives the form for 2 to 4, 21 the singular, 112 the genitive plural.
		switch(price%100){
	    case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19:
	    	rubl = "рублей";
	        break;
	    default:
	    	switch(price%10){
	        case 1:
	        	rubl = "рубль";
	        	break;
	        case 2: case 3: case 4:
	        	rubl = "рубля";
	        	break;
	        default:
	        	rubl = "рублей";
	        	break;
	    	}
		}
		final int valuePrice = price;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(Utils.getResId("id" + spell_id, this, "drawable"))
				.setTitle("Купить " + amount + " шт. за " + price + " " + rubl + " ?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// Credentials come from the ID and PASS extras of the starting intent.
						nameValuePairs.add(new BasicNameValuePair("user", getIntent().getExtras().getString("ID")));
						nameValuePairs.add(new BasicNameValuePair("key", getIntent().getExtras().getString("PASS")));
						nameValuePairs.add(new BasicNameValuePair("method", "buySpell"));
						nameValuePairs.add(new BasicNameValuePair("spell_id", String.valueOf(spell_id)));
						nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(amount)));
						nameValuePairs.add(new BasicNameValuePair("buy_type", "collected"));
						// Stores the id and the displayed price on the callback, so its handler
						// charges the same total that the dialog showed.
						buySpellCallback.setValue(new Pair<Integer, Integer>(spell_id, valuePrice));
						new AppAsync(allBuffs.this, nameValuePairs, buySpellCallback).execute(Utils.randomize());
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
