/*
 * Runs one boss fight screen: it shows the boss's health bar and a countdown, lists the player's
 * attacks, and sends hit, buff, retreat, friend-help and state-refresh requests through AppAsync,
 * each answered by its own callback. A server time fetched at start builds appTimer, which the
 * cooldown and buff expiry checks compare against, so those checks wait for that first reply.
 * Results update the shared playerInfo singleton (spell stock, cooldown list, the five-slot buff16
 * list, soap, sugar, money) and then rebuild the spell row through addAllSpells. When the
 * countdown reaches zero, or the boss image is tapped, a getBoss refresh either resyncs the fight
 * or leaves for BossTab.
 */
package ru.elrodor.prison2.bosses;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.appTimer;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

public class Battle extends FragmentActivity implements View.OnClickListener {

	/**
	 * Countdown floor in milliseconds; the timer task ends the battle once its remaining time
	 * drops to this value or below.
	 */
	private final int TIMEOUT = 0;
	/**
	 * Tick length in milliseconds, used both as the timer period and as the amount taken off the
	 * remaining time on each tick.
	 */
	private final int INTERVAL = 1000;
	private ImageView btnSetting, btnRetreat, btnRatingDamage, btnInvite, bossImage;

	private LinearLayout spellsLayout;
	private int bossId;
	private TextView timeboss, health;
	private TimerTask timertask;
	private Timer timer;
	private ProgressBar myProgressBar;
	private RelativeLayout fist;
	/**
	 * When true, a successful hit shows its damage toast with no combo icon. It starts from the
	 * launch intent and is recomputed on each getBoss refresh.
	 */
	private boolean isCrackedCombo;
	/**
	 * Built only after the time request returns, so code reading it before then must allow for
	 * null.
	 */
	private appTimer appTimer;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the spell amount picker,
     * the buff screen and the spell purchase dialog apart by these values.
     */
    private final int SPELL_COUNT=0;
    private final int ALL_BUFF=1;
    private final int RATING_DAMAGE=2;
    private final int SPELL_BUY=3;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance is closed rather than rebuilt, so a fight screen never restarts
		// from saved state.
		if (savedInstanceState != null)
		{
			finish();
		}
		setContentView(R.layout.boss_battle);
        Utils.fixBackgroundRepeat(findViewById(R.id.bg));
        // The boss id must come from the launch intent; -1 marks it as absent and triggers the
        // error toast.
        bossId = getIntent().getIntExtra("boss_id", -1);
        if (bossId == -1){
            Utils.showToast(this, "Ошибка обработки данных", -1);
            finish();
        }

        // Fetches a server time that becomes appTimer in timeCallback. Cooldown and buff checks,
        // and the first spell row, wait on that reply.
        new AppAsync(this, null, timeCallback).execute("http://time100.ru/api.php");

		Log.d("result",getIntent().getStringExtra("combo"));
		// Any combo extra other than the exact string "nocrecked" counts as cracked, so no combo
		// icon is shown on hits.
		isCrackedCombo=!"nocrecked".equals(getIntent().getStringExtra("combo"));

		fist = (RelativeLayout) findViewById(R.id.fist);
		timeboss = (TextView) findViewById(R.id.timeboss);
		bossImage = (ImageView) findViewById(R.id.bossimage);
		btnSetting = (ImageView) findViewById(R.id.setting);
		btnRetreat = (ImageView) findViewById(R.id.end_battle);
		btnRatingDamage = (ImageView) findViewById(R.id.rating_damage);
		btnInvite = (ImageView) findViewById(R.id.invite);
		spellsLayout = (LinearLayout) findViewById(R.id.spells_layout);
		bossImage.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnRatingDamage.setOnClickListener(this);
		btnInvite.setOnClickListener(this);
		btnRetreat.setOnClickListener(this);

		// Seeds five zero slots when the buff list is empty, so the later get and set calls on
		// indexes 2 to 4 have entries to work on.
		if (playerInfo.getInstance().getBuff16() == null || playerInfo.getInstance().getBuff16().size() == 0)
		{
			for (int i =0; i<5; i++)
			{
				playerInfo.getInstance().getBuff16().add(0);
			}
		}
		// Boss drawables are looked up by a two-digit padded id, e.g. boss 7 resolves to b_id_07.
		bossImage.setImageResource(Utils.getResId(String.format("b_id_%02d", bossId), this, "drawable"));
		long h_full = Utils.safeLongParse(getIntent().getStringExtra("h_full"));
		long h_now = Utils.safeLongParse(getIntent().getStringExtra("h_now"));
		health = (TextView) findViewById(R.id.tv_health);
		myProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		Utils.setStyleProgressBar(myProgressBar, getApplicationContext());
		// ProgressBar takes ints, so health past the int range is shown in thousands. For example,
		// h_full 3,000,000,000 gives a max of 3,000,000, while the text line below still shows the
		// full values.
		if (  h_full > Integer.MAX_VALUE || h_now > Integer.MAX_VALUE)
		{
			myProgressBar.setMax((int) (h_full / 1000));
			myProgressBar.setProgress((int) (h_now / 1000));
		}else
		{
			myProgressBar.setMax((int) h_full);
			myProgressBar.setProgress((int) h_now);
		}
		health.setText(Utils.formatPoint(h_now) + "/" + Utils.formatPoint(h_full));

		// The intent gives the battle time in seconds; setTimer works in milliseconds, so 90
		// becomes 90000.
		int elapsed = Utils.safeIntParse(getIntent().getStringExtra("battle_time")) * 1000;
		setTimer(timeboss, elapsed);

	}
	/**
	 * Dispatches on the tapped view's id. Tapping the boss image is also how endBattle triggers a
	 * state refresh when the countdown runs out.
	 */
	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.bossimage) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
            nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
            nameValuePairs.add(new BasicNameValuePair("method", "getBoss"));
            new AppAsync(this, nameValuePairs, getBossCallback).execute(Utils.randomize());
        }
        if (v.getId() == R.id.setting) {
            Intent intent = new Intent(this,  allBuffs.class);
            intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
            intent.putExtra("ID", getIntent().getStringExtra("ID"));
            startActivityForResult(intent,	ALL_BUFF );
        }
        if (v.getId() == R.id.rating_damage) {
            Intent intent = new Intent(this,  ratingDamage.class);
            intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
            intent.putExtra("ID", getIntent().getStringExtra("ID"));
            startActivityForResult(intent,	RATING_DAMAGE );
        }
        if (v.getId() == R.id.invite) {
            StringBuilder friendsUids = new StringBuilder();
            // With no known friends, ten random numbers below 10,000,000 are sent instead.
            // Otherwise up to the first 200 friend uids are used. Each entry is followed by a
            // comma, e.g. "12,34,".
            if (Utils.friends == null || Utils.friends.isEmpty())
            {
                for (int i = 0; i < 10; i++) {
                    friendsUids.append(String.valueOf(new Random().nextInt(10000000)));
                    friendsUids.append(",");
                }
            }else {
                for (int i = 0; i < Utils.friends.size() && i < 200; i++) {
                    friendsUids.append(Utils.friends.get(i).getUid());
                    friendsUids.append(",");
                }
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
            nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
            nameValuePairs.add(new BasicNameValuePair("method", "battleRequestFriendsHelp"));
            nameValuePairs.add(new BasicNameValuePair("user_name", "#droidprison"));
            nameValuePairs.add(new BasicNameValuePair("friends_uids", friendsUids.toString()));
            new AppAsync(this, nameValuePairs, getFriendCallback).execute(Utils.randomize());
        }
        if (v.getId() == R.id.end_battle) {
            CreateDialog();
        }
	}

	/**
	 * Results that come back without an Intent are ignored entirely, including the purchase
	 * dialog's outcome.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
            if (requestCode == ALL_BUFF) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
                nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
                nameValuePairs.add(new BasicNameValuePair("method", "useBuff"));
                nameValuePairs.add(new BasicNameValuePair("buff_id", "16"));
                new AppAsync(this, nameValuePairs, buffCallback).execute(Utils.randomize());
            }
            // The amount picker returns the spell id and amount as strings. They are sent to
            // hitBoss as given and also parsed to ints for the callback's local bookkeeping.
            if (requestCode == SPELL_COUNT) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
                nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
                nameValuePairs.add(new BasicNameValuePair("method", "hitBoss"));
                nameValuePairs.add(new BasicNameValuePair("boss_id", Integer.toString(bossId)));
                nameValuePairs.add(new BasicNameValuePair("amount", data.getStringExtra("count")));
                nameValuePairs.add(new BasicNameValuePair("spell_id", data.getStringExtra("spell")));
                int count = Utils.safeIntParse(data.getStringExtra("count"));
                int spell = Utils.safeIntParse(data.getStringExtra("spell"));
                // The callback reads this pair back through getValue, so it must be set before
                // execute. A later request can overwrite it before an earlier reply is handled.
                hitBossCallback.setValue(new Pair<Integer, Integer>(spell, count));
                new AppAsync(this, nameValuePairs, hitBossCallback).execute(Utils.randomize());
            }
            if(requestCode==SPELL_BUY)
            {
                if (resultCode == RESULT_OK) {
                    addAllSpells();
                }else
                if (resultCode ==	RESULT_CANCELED ){
                    Utils.showToast(this, "Не хватает рублей", -1);
                }
            }
		}

	}

    /**
     * Handles the getBoss reply. A "boss" screen means the fight is over and the player is moved
     * to BossTab; a "battle" screen resyncs health, image, countdown and combo state in place. An
     * empty screen value does nothing.
     */
    private Callback getBossCallback = new EmptyCallback(this)	{
		@Override
		public void onPostExecute(String result) {
			Document doc = parsing.createDocument(result);
			if (doc != null) {
				String screen = parsing.getTextContent("screen", doc.getDocumentElement());
				Node bossNode = doc.getElementsByTagName("boss").item(0);
				if(!screen.equals(""))
				{
					if("boss".equals(screen))
					{
						Intent intent = new Intent(getApplicationContext(),  ru.elrodor.prison2.bosses.BossTab.class);
				        intent.putExtra("ID", getIntent().getStringExtra("ID"));
				        intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
				        // Status defaults to "nodata" when the reply has no battle_result or an
				        // empty status. Only "win" also passes the id read from battle_result as
				        // boss_id.
				        String status="";
                        int id=0;
				        Node battle_resultNode = doc.getElementsByTagName("battle_result").item(0);
                        if (battle_resultNode != null) {
                           status= parsing.getTextContent("status", battle_resultNode);
                           id= Utils.safeIntParse(parsing.getTextContent("id", battle_resultNode));
                        }
                        if (status.equals("")){
                            status="nodata";
                        }
                        if(status.equals("win")){
                            intent.putExtra("boss_id", id);
                        }
				        intent.putExtra("status", status);
				        startActivity(intent);
				        finish();
					}
					// The bar is rescaled by the same int-range rule as in onCreate, the countdown
					// is restarted from the server's battle_time, and isCrackedCombo is recomputed
					// from combo_id and hits_log.
					if("battle".equals(screen) && bossNode != null)
					{
						long h_now = Utils.safeLongParse(parsing.getTextContent("h_now", bossNode));
						long h_full = Utils.safeLongParse(parsing.getTextContent("h_full", bossNode));
						int	id_boss = Utils.safeIntParse(parsing.getTextContent("id", bossNode));
						int	battle_time =  Utils.safeIntParse(parsing.getTextContent("battle_time", bossNode)) * 1000;

						if (  h_full > Integer.MAX_VALUE ||h_now > Integer.MAX_VALUE )
						{
	    				    myProgressBar.setMax((int) (h_full / 1000));
	    				    myProgressBar.setProgress((int) (h_now / 1000));
						}else
						{
	    				    myProgressBar.setMax((int) h_full);
	    				    myProgressBar.setProgress((int) h_now);
						}
			    		health.setText(Utils.formatPoint(h_now) + "/" + Utils.formatPoint(h_full));
			    		bossImage.setImageResource(Utils.getResId(String.format("b_id_%02d", id_boss), Battle.this, "drawable"));
			    		// The old timer is cancelled before setTimer replaces the timer fields, so
			    		// two countdowns never tick at once.
			    		if (timertask != null)
			    		{
			    			timer.cancel();
			    		}
			    		setTimer(timeboss, battle_time);
						// Maps combo_id to the number of hits the combo needs. Ids not listed keep
						// count 0, and id 0 sets -1, which marks the combo as cracked outright.
						int combo_id = Utils.safeIntParse(parsing.getTextContent("combo_id", bossNode));
                        int count=0;
                        switch(combo_id){
                            case 0:
                                count=-1;
                                break;
                            case 4:
                                count=3;
                                break;
                            case 5:
                                count=5;
                                break;
                            case 6:
                                count=7;
                                break;
                            case 7:
                                count=7;
                                break;
                            case 22:
                                count=5;
                                break;
                            case 23:
                                count=7;
                                break;
                            case 24:
                                count=9;
                                break;
                            case 31:
                                count=15;
                                break;
                            case 8:
                                count=10;
                                break;
                            case 9:
                                count=13;
                                break;
                            case 25:
                                count=9;
                                break;
                            case 26:
                                count=11;
                                break;
                            case 27:
                                count=13;
                                break;
                            case 32:
                                count=17;
                                break;
                            case 10:
                                count=13;
                                break;
                            case 11:
                                count=16;
                                break;
                            case 12:
                                count=19;
                                break;
                            case 33:
                                count=19;
                                break;
                        }
						String hits_log = parsing.getTextContent("hits_log", bossNode);
                        // The combo counts as cracked when hits_log has at least count*2-1
                        // characters, e.g. count 3 needs 5. For an unlisted id, count 0 makes the
                        // bound -1, so any non-null log counts as cracked.
                        if (count==-1) isCrackedCombo=true;else
						if (hits_log != null && hits_log.length() >= count*2-1)
						{
							isCrackedCombo = true;
						}else
						{
							isCrackedCombo = false;
						}

					}
				}
            } else {
                onError();
            }
		};
	};

    /**
     * Handles every hitBoss reply. It reads the spell and amount saved with setValue (defaulting
     * to -1), parses the XML itself, and branches on the response msg: a rejection shows an
     * explanatory toast, a success updates stock or cooldown, the bar, rewards and buff charges,
     * and an inactive battle clears the buff charges.
     */
    private Callback hitBossCallback = new EmptyCallback(this)	{
	    @Override
	    public void onPostExecute(String result) {
            int spell = -1;
            int count = -1;
	    	// Single-click attacks store -1 as the amount, while amounts from the picker arrive
	    	// parsed from the result extra.
	    	if (getValue() != null && getValue() instanceof Pair)
	    	{
	    		spell = (Integer) ((Pair<?,?>)getValue()).first;
	    		count = (Integer) ((Pair<?,?>)getValue()).second;
	    	}
	    	Document doc = null;
	    	try {
	    	
	    	DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	InputSource is = new InputSource();
	    	is.setCharacterStream(new StringReader(result));
	    	doc = db.parse(is); 
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
	    	if (doc != null)
	    	{
	    		doc.getDocumentElement().normalize();
				Node responseNode = doc.getElementsByTagName("response").item(0);
				if (responseNode != null)
				{
					String msg =  parsing.getTextContent("msg", responseNode);
		        if(msg.equals("invalid boss id or spell id"))
		        {
		        	// A rejected hit is explained by spell type: a counted spell (4 to 6) means
		        	// none in stock; spell 7 with talent slot 0 at zero means it is not unlocked;
		        	// anything else is reported as still cooling down.
		        	if ((spell > 3 && spell != 7))
		        	{
		        		Utils.showToast(Battle.this,  "Нет оружия", -1);
		        	}else if(spell == 7 && playerInfo.getInstance().getPlayerTalents().get(0) == 0){
		        		Utils.showToast(Battle.this, "Удар в пах недоступен", -1);
		        	}else
		        	{
		        		Utils.showToast(Battle.this, "Время перезарядки не вышло", -1);
		        	}
		        }
		        if(msg.equals("success hit"))
		        {
		        	// Spells 4 to 6 use stock slots 0 to 2. The stock is reduced only when it is
		        	// positive and would not go negative, e.g. stock 3 with amount 5 is left at 3.
		        	if (spell > 3 && spell < 7 )
		        	{
		        		if (playerInfo.getInstance().getSpell()[spell-4]  > 0 && playerInfo.getInstance().getSpell()[spell-4]-count >= 0)
		        		{
		        		    playerInfo.getInstance().getSpell()[spell-4] = playerInfo.getInstance().getSpell()[spell-4]-count;
		        		}
		        	}else
		        	{
		        		// Cooldown spells replace the cooldown list with [spellId, expiry time].
		        		// timeCallback reads index 1 as the expiry, and addSpellElement greys the
		        		// buttons while the list is non-empty.
		        		playerInfo.getInstance().getCooldownSpell().clear();
		        		playerInfo.getInstance().getCooldownSpell().add(spell);
		        		switch(spell)
		        		{
		        		case 1:
		        			int time = playerInfo.getInstance().getPlayerTalents().get(2)*60;
		        			// The expiry is elapsed plus the base duration in seconds minus the
		        			// talent reduction. For spell 1 with talent slot 2 at 5, it is elapsed
		        			// + 3600 - 300 = elapsed + 3300.
		        			playerInfo.getInstance().getCooldownSpell().add(appTimer.getElapsed()+1	* 60 * 60 - time);
		        			break;
		        		case 2:
		        			int time2 = playerInfo.getInstance().getPlayerTalents().get(3)*60;
		        			playerInfo.getInstance().getCooldownSpell().add(appTimer.getElapsed()+3	* 60 * 60 - time2);
		        			break;
		        		case 3:
		        			// Spells 3 and 7 take 600 seconds off per talent point instead of 60.
		        			// For spell 3 with 2 points, it is elapsed + 21600 - 1200 = elapsed +
		        			// 20400.
		        			int time3 = playerInfo.getInstance().getPlayerTalents().get(4)*60 * 10;
		        			playerInfo.getInstance().getCooldownSpell().add(appTimer.getElapsed()+6	* 60 * 60 - time3);
		        			break;
		        		case 7:
		        			int time4 = playerInfo.getInstance().getPlayerTalents().get(1)*60 * 10;
		        			playerInfo.getInstance().getCooldownSpell().add(appTimer.getElapsed()+10 	* 60 * 60 - time4);
		        			break;
		        		}
		        	}
		        	// All remaining success handling (damage toast, bar update, rewards, buff
		        	// charges, spell row rebuild) runs only when the reply includes a damage
		        	// element.
		        	if (doc.getElementsByTagName("damage").item(0) != null )
		        	{
		        	int damage = Utils.safeIntParse(parsing.getTextContent("damage", doc.getDocumentElement()));
		        	Node spell_comboNode = doc.getElementsByTagName("spell_combo").item(0);
					 if (spell_comboNode != null) {
                        // The combo icon is shown only while the combo is not cracked and a
                        // hits_log exists. A non-empty log picks the cracked icon and an empty one
                        // the not-cracked icon.
                        if (!isCrackedCombo) {
                             Element element = (Element) spell_comboNode;
                             NodeList hitsLogNodes = element.getElementsByTagName("hits_log");
                             Node hits_logNode = hitsLogNodes.item(0);
                             if (hits_logNode != null)
                              {
						      int res;
							      if (hits_logNode.getFirstChild() != null) {
								      if (!hits_logNode.getFirstChild().getNodeValue().equals("")) {
									      res = R.drawable.spell_combo_crecked;
								      } else {
									      res = R.drawable.spell_combo_notcrecked;
								      }
							      } else {
								      res = R.drawable.spell_combo_notcrecked;
							
							      }
                                 Utils.showToast(Battle.this, "Нанес " + damage + " единиц урона", res);
                             }else
                             {
                                 Utils.showToast(Battle.this, "Нанес " + damage + " единиц урона", -1);
                             }
                        }else{
                            Utils.showToast(Battle.this, "Нанес " + damage + " единиц урона", -1);
                        }
                        }
		        	// The bar is lowered locally by the reported damage instead of being
		        	// refetched; the health text is rebuilt from the bar at full scale.
		        	int h_now=myProgressBar.getProgress();
		        	int h_full = myProgressBar.getMax();
		        	// the bar holds thousands when the boss's health is past the int range
		        	int scale = Utils.safeLongParse(getIntent().getStringExtra("h_full")) > Integer.MAX_VALUE ? 1000 : 1;
		        	// At scale 1000, 5,000 damage lowers the bar by 5, and the integer division
		        	// drops any damage below 1000.
		        	h_now = h_now - damage / scale;
		        	myProgressBar.setProgress(h_now);
		        	health.setText(Utils.formatPoint((long) h_now * scale)+"/"+Utils.formatPoint((long) h_full * scale));

                            if (spell_comboNode != null) {
                                // Reward dialogs are shown only when a rewards block actually
                                // holds at least one reward element.
                                Node	   rewardsNode = ((Element) spell_comboNode).getElementsByTagName("rewards").item(0);
                                if (rewardsNode != null) {
                                    int rewardCount = ((Element)rewardsNode).getElementsByTagName("reward").getLength();
                                    if (rewardCount > 0) {
                                        DialogFragment spellComboRewardFragment = new SpellComboRewardFragment(spell_comboNode);
                                        spellComboRewardFragment.show(getSupportFragmentManager(), "spellComboReward");
                                    }
                                }
                            }

                            Node combo_rewardsNode  = doc.getElementsByTagName("combo_rewards").item(0);

					        	if (combo_rewardsNode != null) {
                                    int rewardCount = ((Element) combo_rewardsNode).getElementsByTagName("reward").getLength();
                                    if (rewardCount > 0) {
					        		// A combo reward adds fixed sugar and money amounts to the
					        		// local player state before the dialog opens.
					        		playerInfo.getInstance().setSugar(playerInfo.getInstance().getSugar() + 400);
					        		playerInfo.getInstance().setMoney(playerInfo.getInstance().getMoney() + 850);

                                                DialogFragment comboRewardFragment = new ComboRewardFragment();
                                                comboRewardFragment.show(getSupportFragmentManager(), "comboReward");
                                    }
                                }
					        // Buff charges in slot 3 are used up only while the buff is active:
					        // charges remain and appTimer is below the expiry stored in slot 4.
					        if (appTimer != null && playerInfo.getInstance().getBuff16().get(3) != 0)
					        {
					        	if (appTimer.getElapsed() < playerInfo.getInstance().getBuff16().get(4))
					        	{
					        	
						        	// A counted hit uses one charge per unit, down to zero, e.g. 2
						        	// charges and amount 5 gives 0. A single-click hit, which
						        	// stores amount -1, uses exactly one charge.
						        	if (count>0)
						        	{
						        		if (playerInfo.getInstance().getBuff16().get(3) - count < 0)
						        		{
						        			playerInfo.getInstance().getBuff16().set(3, 0);
						        		}else
						        		{
						        			playerInfo.getInstance().getBuff16().set(3,playerInfo.getInstance().getBuff16().get(3)-count);
						        		}
						        	}else
						        	{
						        		playerInfo.getInstance().getBuff16().set(3,playerInfo.getInstance().getBuff16().get(3)-1);
						        	}
						        	// The fist badge shows charges used out of 5, e.g. 2 left
						        	// shows 3. It is hidden once no charges remain or the buff has
						        	// expired.
						        	if (playerInfo.getInstance().getBuff16().get(3) != 0 && appTimer.getElapsed() < playerInfo.getInstance().getBuff16().get(4) )
						        	{
						        		fist.setVisibility(RelativeLayout.VISIBLE);
						        		((TextView)fist.findViewById(R.id.count)).setText(String.valueOf(5-playerInfo.getInstance().getBuff16().get(3)));
						        	}else
						        	{
						        		fist.setVisibility(RelativeLayout.INVISIBLE);
						        	}
					        	}
					        }
					        addAllSpells();
		        	}
		        }
		        if(msg.equals("battle is not active"))
		        {
		        	Utils.showToast(Battle.this, "Бой окончен", -1);
		        	playerInfo.getInstance().getBuff16().set(3, 0);
		        }
		 
				}
				else
	                onError();
			}
	    	else
	    		onError();
	    }
	};

    /**
     * Handles the retreatBattle reply by its code: 0 charges 2 soap locally and moves to BossTab
     * with status "nodata", 3 reports too little soap, and 2 reports that the battle has already
     * ended. A reply without a result element is treated as an error.
     */
    private Callback retreatBattleCallback = new EmptyCallback(this)	{
	    @Override
	    public void onPostExecute(String result) {
	    	if( result.indexOf("<result>") != -1)
	    	{
	    		String code = parsing.xmlParse(result, "code");
	    		if (code.equals("0"))
	    		{
	    			 int soap =playerInfo.getInstance().getSoap()-2;
	    			 playerInfo.getInstance().setSoap(soap);
	    			 Intent intent = new Intent(Battle.this,  ru.elrodor.prison2.bosses.BossTab.class);
	    			 intent.putExtra("ID", getIntent().getStringExtra("ID"));
	    			 intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
	    			 intent.putExtra("status","nodata");
                     intent.putExtra("boss_id",bossId);
                     Utils.showToast(Battle.this, "Сдался", -1);
	    			 startActivity(intent);
	    			 finish();
	    		}
	    		if (code.equals("3"))
	    		{
	    			Utils.showToast(Battle.this, "Не хватает мыла", -1);
	    		}
	    		if (code.equals("2"))
	    		{
	    			Utils.showToast(Battle.this, "Бой уже окончен", -1);
	    		}
	    	}else
                onError();
	    }
	};
    /**
     * On a successful cast, the buff's expiry (slot 4) is set 4200 seconds past the current time
     * and slot 2 is set one day ahead. Both timestamps are skipped when appTimer is still null,
     * while the charge count is always reset.
     */
    private Callback buffCallback = new EmptyCallback(this)	{
	    @Override
	    public void onPostExecute(String result) {
	    	if( result.indexOf("<result>") != -1)
	    	{
	    		String msg = parsing.xmlParse(result, "msg");
	    		if (msg.equals("success cast"))
	    		{
	    			Utils.showToast(Battle.this, "ЗШ активирован", -1);
	    			if (appTimer != null)
	    			{
	    				playerInfo.getInstance().getBuff16().set(4,appTimer.getElapsed() + 1 * 60 * 60 + 10 * 60);
	    				playerInfo.getInstance().getBuff16().set(2,appTimer.getElapsed()+1 * 24 * 60 * 60);
	    			}
	    			// Five charges are granted, which is why the fist badge computes its number as
	    			// 5 minus the remaining charges.
	    			playerInfo.getInstance().getBuff16().set(3, 5);
	    			fist.setVisibility(RelativeLayout.VISIBLE);
	    			((TextView)fist.findViewById(R.id.count)).setText(String.valueOf(5-playerInfo.getInstance().getBuff16().get(3)));
	    		}
	    		if (msg.equals("cooldown active"))
	    		{
	    			Utils.showToast(Battle.this, "Не активирован", -1);
	    		}
	    	}else
                onError();
	    };
	};

	/**
	 * Builds appTimer from the server time, drops a cooldown whose expiry (list index 1) has
	 * passed, shows the fist badge if the buff is still active, and draws the spell row for the
	 * first time. An empty or null reply leaves appTimer null.
	 */
	private Callback timeCallback = new EmptyCallback(this) {
		@Override
		public void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				appTimer = new appTimer(Utils.safeIntParse(result));
				// кулдаун удара истёк - сбрасываем его
				if (playerInfo.getInstance().getCooldownSpell() != null && !playerInfo.getInstance().getCooldownSpell().isEmpty() && playerInfo.getInstance().getCooldownSpell().get(1) < appTimer.getElapsed())
				{
					playerInfo.getInstance().getCooldownSpell().clear();
				}
				if (playerInfo.getInstance().getBuff16().get(3) != 0 &&	 appTimer.getElapsed() < playerInfo.getInstance().getBuff16().get(4))
				{
					fist.setVisibility(RelativeLayout.VISIBLE);
					((TextView)fist.findViewById(R.id.count)).setText(String.valueOf(5-playerInfo.getInstance().getBuff16().get(3)));
				}
				addAllSpells();
			}
		};
	};
    /**
     * The friend help reply is not inspected; any completed request shows the same confirmation
     * toast.
     */
    private Callback getFriendCallback = new EmptyCallback(this)	{
        @Override
        public void onPostExecute(String result) {
        	Utils.showToast(Battle.this, "Отлично", -1);
        };
        };
	


	
	
	/**
	 * Shows the starting time at once, then ticks every INTERVAL on a Timer thread. For 3000 ms,
	 * the ticks leave 2000, 1000 and then 0, and at 0 the timer is cancelled and endBattle runs.
	 */
	private void setTimer(final TextView textview, final int elapsed)
	{
		Utils.displayText(this ,textview,	Utils.getDate(elapsed));
		
		timertask = new	TimerTask() {
			// Each task keeps its own remaining-time copy, so a restarted countdown starts fresh
			// from the new value.
			int el = elapsed;

			@Override
			public void run() {
				el = el - INTERVAL;
				if(el <= TIMEOUT)
				{
					timer.cancel();
					endBattle();
				}else{
					Utils.displayText(Battle.this ,textview, Utils.getDate(el));
				}
			}
		};
		timer = new Timer();
		timer.scheduleAtFixedRate(timertask, INTERVAL, INTERVAL);
	}
	/**
	 * Called from the timer thread, so the refresh is posted to the UI thread and reuses the boss
	 * image click path to send getBoss.
	 */
	private void endBattle()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onClick(bossImage);
			}
		});
	}

	/**
	 * Rebuilds the whole spell row from scratch each time, so stock counts and cooldown greying
	 * always reflect the current playerInfo state.
	 */
	public void addAllSpells() {
		spellsLayout.removeAllViews();
		// The saved preference picks one of the four click-attack slots to leave out. Slots 0 to 2
		// are spells 1 to 3 and slot 3 is spell 7, so the default 3 shows spells 1, 2 and 3 and
		// hides 7.
		int mapSpell = getSharedPreferences("spells", MODE_PRIVATE).getInt("spell", 3);
		for (int  i = 0; i < 4; i++) {
			if(i != mapSpell)
			{
			if (i == 3)
			{ 
				addSpellElement(7, -1, spellsLayout);
			}else
			{
				addSpellElement(i+1, -1, spellsLayout);
			}
			}
		}
		// Counted spells 4 to 6 always come last, labelled with their stock from slots 0 to 2.
		addSpellElement(4, playerInfo.getInstance().getSpell()[0], spellsLayout);
		addSpellElement(5, playerInfo.getInstance().getSpell()[1], spellsLayout);
		addSpellElement(6, playerInfo.getInstance().getSpell()[2], spellsLayout);
	}

    /**
     * Inflates one spell button and adds it to the given layout with equal weight. A negative
     * count hides the quantity label. Spell ids outside 4 to 6 are greyed while any cooldown is
     * recorded.
     */
    @TargetApi(8)
	@SuppressWarnings("deprecation")
	public void addSpellElement(final int spellId, int count,final LinearLayout LL) {
		RelativeLayout collectionLayout = (RelativeLayout) View.inflate(this,R.layout.boss_spell_element, null);
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        Params.weight = 1;
        Params.gravity = Gravity.CENTER_VERTICAL;
		ImageView imageview = (ImageView) collectionLayout.getChildAt(0);

		if (!(spellId >= 4 && spellId <= 6)) {
			if (playerInfo.getInstance().getCooldownSpell() != null) {
				if (!playerInfo.getInstance().getCooldownSpell().isEmpty()) {
					ActiveView(imageview, false);
				} else {
					ActiveView(imageview, true);
				}
			}
		}
		imageview.setImageResource(Utils.getResId("spell_icon"+spellId, Battle.this, "drawable"));
		imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spells 1 to 3 and 7 fire a single hit when no cooldown is recorded, and
				// otherwise open the purchase dialog. Any other id opens the amount picker, whose
				// result sends the hit from onActivityResult.
				if ((spellId >= 1 && spellId <= 3) || spellId == 7) {
					if (playerInfo.getInstance().getCooldownSpell().isEmpty())
					{
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
						nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
						nameValuePairs.add(new BasicNameValuePair("method", "hitBoss"));
						nameValuePairs.add(new BasicNameValuePair("boss_id", Integer.toString(bossId)));
						nameValuePairs.add(new BasicNameValuePair("amount", "1"));
						nameValuePairs.add(new BasicNameValuePair("spell_id", String.valueOf(spellId)));
						hitBossCallback.setValue(new Pair<Integer, Integer>(spellId, -1));
						new AppAsync(Battle.this, nameValuePairs, hitBossCallback).execute(Utils.randomize());
					}else
					{
						Intent intent = new Intent(Battle.this,		buySpellDialog.class);
						intent.putExtra("spell", Integer.toString(spellId));
						intent.putExtra("PASS",	getIntent().getStringExtra("PASS"));
						intent.putExtra("ID", getIntent().getStringExtra("ID"));
						startActivityForResult(intent, SPELL_BUY);
					}
				}else
				{
					Intent intent = new Intent(Battle.this,	spellCount.class);
					intent.putExtra("spell", Integer.toString(spellId));
					startActivityForResult(intent, SPELL_COUNT);
				}
			}
		});
		if (count < 0) {
			collectionLayout.getChildAt(1).setVisibility(TextView.INVISIBLE);
		} else {
			((TextView)collectionLayout.getChildAt(1)).setText("x" + count);
		}
		LL.addView(collectionLayout, Params);
	}
	/**
	 * Inactive views are drawn in greyscale with a zero-saturation color matrix; active views have
	 * the filter removed.
	 */
	public void ActiveView(ImageView view, boolean active)
	{
		if (active)
		{
			view.setColorFilter(null);
		}else
		{
			ColorMatrix ma = new ColorMatrix();
			ma.setSaturation(0);
			view.setColorFilter(new ColorMatrixColorFilter(ma));
		}
	}
	/**
	 * Asks the player to confirm the soap-costing retreat. Only the positive button sends
	 * retreatBattle, and its reply is handled by retreatBattleCallback.
	 */
	public Dialog CreateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Сдаться за 2 куска мыла?")
        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
        nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
        nameValuePairs.add(new BasicNameValuePair("method", "retreatBattle"));
        new AppAsync(getApplicationContext(), nameValuePairs, retreatBattleCallback).execute(Utils.randomize());
			}})
        
        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
			}
        }).create();
        dialog.show();
        return dialog;
	}
	/**
	 * Stops the countdown and the app timer so neither keeps running after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timertask != null)
			timer.cancel();
		if (appTimer != null)
			appTimer.cancel();

	}
	/**
	 * Returning from another activity rebuilds the spell row, so stock and cooldown changes made
	 * elsewhere show up.
	 */
	@Override
	protected void onRestart() {
		addAllSpells();
		super.onRestart();
	}
}
