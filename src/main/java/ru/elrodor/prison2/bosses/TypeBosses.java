/*
 * Lists one category of bosses and starts a boss fight from it. onCreate picks the boss list from
 * the shared playerInfo container using the "BossType" intent extra, and tapping a row opens
 * BattleModeFragment for that boss. startBattle sends a startBattle request. On success,
 * startBattleCallback resets some player state and chains a getBoss request, and getBossCallback
 * then opens BossTab or Battle based on the returned screen and finishes this activity. The boss
 * id passes between the two requests through each callback's setValue and getValue.
 */
package ru.elrodor.prison2.bosses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.bosses.model.Boss;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

public class TypeBosses extends FragmentActivity {

    /**
     * Rebuilt by notifySetChanged as one map per boss, keyed by the ATTRIBUTE_* names.
     */
    private Map<String, Object> itemMap;
    private ArrayList<Map<String, Object>> listData;

    private BossesAdapter adapter;
    /**
     * Shared by the adapter and the click listener, so a row position indexes the same boss in
     * both.
     */
    private ArrayList<Boss> bosses;

    private final String ATTRIBUTE_IMAGE = "image";
    private final String ATTRIBUTE_NAME = "name";
    private final String ATTRIBUTE_KEYS = "keys";
    private final String ATTRIBUTE_WINS = "wins";

    /**
     * Values of the "BossType" extra; a missing extra reads as 0, which is TYPE_PRISONER.
     */
    private final int TYPE_PRISONER = 0;
    private final int TYPE_GUARDIAN = 1;
    private final int TYPE_RECIDIVIST = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance is finished instead of rebuilt; finish() does not return early, so
        // the rest of onCreate still runs.
        if (savedInstanceState != null) {
            finish();
        }

        setContentView(R.layout.boss_typeboss);

        ListView bossLv = (ListView) findViewById(R.id.bossLv);

        listData = new ArrayList<>();
        bosses = new ArrayList<>();

        // An unknown type hits the default branch and keeps the empty list created above, so the
        // screen shows no rows.
        int type = getIntent().getIntExtra("BossType", 0);

        switch (type) {
            case TYPE_GUARDIAN:
                bosses = playerInfo.getInstance().getContainer().getGuardians();
                break;
            case TYPE_PRISONER:
                bosses = playerInfo.getInstance().getContainer().getPrisoners();
                break;
            case TYPE_RECIDIVIST:
                bosses = playerInfo.getInstance().getContainer().getRecidivists();
                break;
            default:
                break;
        }

        adapter = new BossesAdapter(this, bosses);

        bossLv.setAdapter(adapter);
        bossLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BattleModeFragment battleModeFragment = new BattleModeFragment();
                Bundle bundle = new Bundle();
                // The chosen boss goes to the dialog as a Parcelable under "boss"; the dialog is
                // expected to call back into startBattle.
                bundle.putParcelable("boss", bosses.get(position));
                battleModeFragment.setArguments(bundle);
                battleModeFragment.show(getSupportFragmentManager(), "battleMode");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    // Takes the keys spent on this boss away from the previous boss in the chain
    public void deductDroppedKeys(int boss_id) {
        // Boss ids are 1-based, so id n sits at index n-1 of getBosses(). Example: boss 5 with
        // prevId 4 and needKey 2, where boss 4 holds 7 keys, leaves boss 4 with 5 keys.
        Boss currentBoss = playerInfo.getInstance().getContainer().getBosses().get(boss_id - 1);
        int prevId = currentBoss.getPrevId();
        int needKey = currentBoss.getNeedKey();
        // A prevId of -1 means there is no earlier boss to charge.
        if (currentBoss.getPrevId() != -1) {
            int setKey = playerInfo.getInstance().getContainer().getBosses()
                    .get(prevId - 1).getKeys() - needKey;
            playerInfo.getInstance().getContainer().getBosses()
                    .get(prevId - 1).setKeys(setKey);
        }
    }

    /**
     * Re-reads the list for the current type from the container, rebuilds listData from it, then
     * tells the adapter to redraw.
     */
    public void notifySetChanged() {
        listData.clear();

        int type = getIntent().getIntExtra("BossType", 0);

        switch (type) {
            case TYPE_GUARDIAN:
                bosses = playerInfo.getInstance().getContainer().getGuardians();
                break;
            case TYPE_PRISONER:
                bosses = playerInfo.getInstance().getContainer().getPrisoners();
                break;
            case TYPE_RECIDIVIST:
                bosses = playerInfo.getInstance().getContainer().getRecidivists();
                break;
            default:
                break;
        }

        for (Boss boss : bosses) {
            itemMap = new HashMap<>();
            itemMap.put(ATTRIBUTE_IMAGE, boss.getImage());
            itemMap.put(ATTRIBUTE_NAME, boss.getName());
            itemMap.put(ATTRIBUTE_KEYS, boss.getKeys());
            itemMap.put(ATTRIBUTE_WINS, boss.getWins());

            listData.add(itemMap);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the startBattle response. Only a "success battle start" message goes on to the
     * getBoss request; each known failure message closes the dialog and shows a toast.
     */
    private ru.elrodor.prison2.Callback startBattleCallback = new EmptyCallback(this) {

        @Override
        public void onPostExecute(String result) {
            // A reply without a "<result>" tag is treated as an error.
            if (result.indexOf("<result>", 0) != -1) {

                // The boss id stored by startBattle just before this request was sent.
                int b_id = (int) getValue();

                String msg = parsing.xmlParse(result, "msg");

                if (msg.equals("success battle start")) {

                    // Both player lists are reset only when present, since either getter may
                    // return null.
                    if(playerInfo.getInstance().getCooldownSpell()!=null){
                        playerInfo.getInstance().getCooldownSpell().clear();
                    }
                    if (playerInfo.getInstance().getBuff16() !=null){
                        // An empty list is padded to five entries, as Battle and allBuffs read
                        // up to index 4.
                        if(playerInfo.getInstance().getBuff16().isEmpty()){
                            playerInfo.getInstance().getBuff16().add(0);
                            playerInfo.getInstance().getBuff16().add(0);
                            playerInfo.getInstance().getBuff16().add(0);
                            playerInfo.getInstance().getBuff16().add(0);
                            playerInfo.getInstance().getBuff16().add(0);
                        }
                        // Index 3 is zeroed at every battle start; the padding above makes sure
                        // that index exists when the list was empty.
                        playerInfo.getInstance().getBuff16().set(3,0);
                    }
                    List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                    nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
                    nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
                    nameValuePairs.add(new BasicNameValuePair("method", "getBoss"));

                    // Hands the same boss id to the chained request, where it stays available for
                    // that callback.
                    getBossCallback.setValue(b_id);
                    new AppAsync(TypeBosses.this, nameValuePairs, getBossCallback).execute(Utils.randomize());
                }

                if (msg.equals("You exceed battle limit")) {
                    finishDialog();
                    Utils.showToast(getApplicationContext(), "Не более 6 раз в день", -1);
                }
                if (msg.equals("not enough keys/reqs fail/under cd")) {
                    finishDialog();
                    // Ids 12, 13 and 22 get a different toast for the same server message.
                    if (b_id == 12 || b_id == 13 || b_id == 22) {
                        Utils.showToast(getApplicationContext(), "Не так часто", -1);
                    } else {
                        Utils.showToast(getApplicationContext(), "Нет ключей или босс недоступен", -1);
                    }
                }
                if (msg.equals("You do not have enough rating")) {
                    finishDialog();
                    Utils.showToast(getApplicationContext(), "Нужно 3000 авторитета", -1);
                }

            } else {
                onError();
            }
        }

        // Left empty so this callback's dialog stays open across the chained getBoss request;
        // getBossCallback.onEnd closes it, and the failure branches above close it directly.
        @Override
        public void onEnd() {
        }
    };

    /**
     * Reads the getBoss XML and routes to the next screen; a document that fails to parse goes to
     * onError.
     */
    private ru.elrodor.prison2.Callback getBossCallback = new EmptyCallback(this) {

        @Override
        public void onPreExecute(AsyncTask<?, ?, ?> appAsync) {
        }

        @Override
        public void onPostExecute(String result) {
            Document doc = parsing.createDocument(result);
            if (doc != null) {
                String screen = parsing.getTextContent("screen", doc.getDocumentElement());
                Node bossNode = doc.getElementsByTagName("boss").item(0);

                // An empty screen value opens nothing, and this activity stays open.
                if (!screen.equals("")) {
                    // The "boss" screen reports a finished fight. status comes from battle_result
                    // and becomes "nodata" when absent, and boss_id is added only on a win.
                    if ("boss".equals(screen)) {
                        Intent intent = new Intent(getApplicationContext(), BossTab.class);
                        intent.putExtra("ID", getIntent().getStringExtra("ID"));
                        intent.putExtra("PASS", getIntent().getStringExtra("PASS"));

                            String status = "";
                            int id = 0;
                            Node battle_resultNode = doc.getElementsByTagName("battle_result").item(0);
                            if (battle_resultNode != null) {
                                status = parsing.getTextContent("status", battle_resultNode);
                                id = Utils.safeIntParse(parsing.getTextContent("id", battle_resultNode));
                            }

                            if (status.equals(""))
                                status = "nodata";

                            if (status.equals("win"))
                                intent.putExtra("boss_id", id);

                            intent.putExtra("status", status);
                        startActivity(intent);
                        finish();
                    }

                    // The "battle" screen needs a boss node, because every value passed to Battle
                    // is read from it.
                    if ("battle".equals(screen) && bossNode != null) {

                        Intent intent = new Intent(getApplicationContext(), Battle.class);
                        intent.putExtra("ID", getIntent().getStringExtra("ID"));
                        intent.putExtra("PASS", getIntent().getStringExtra("PASS"));

                        intent.putExtra("h_now", parsing.getTextContent("h_now", bossNode));
                        intent.putExtra("h_full", parsing.getTextContent("h_full", bossNode));
                        intent.putExtra("battle_time", parsing.getTextContent("battle_time", bossNode));

                        int boss_id = Utils.safeIntParse(parsing.getTextContent("id", bossNode));

                        intent.putExtra("boss_id", boss_id);

                        int combo_id = Utils.safeIntParse(parsing.getTextContent("combo_id", bossNode));
                        // Hits needed to complete the combo; -1 means no combo
                        int count = 0;

                        // A combo_id not listed here keeps count at 0, so the length test below
                        // always passes and reports "crecked"; combo_id 0 gives -1 and "nocombo".
                        switch (combo_id) {
                            case 4:
                                count = 3;
                                break;
                            case 5:
                                count = 5;
                                break;
                            case 6:
                                count = 7;
                                break;
                            case 7:
                                count = 7;
                                break;
                            case 8:
                                count = 10;
                                break;
                            case 9:
                                count = 13;
                                break;
                            case 10:
                                count = 13;
                                break;
                            case 11:
                                count = 16;
                                break;
                            case 12:
                                count = 19;
                                break;

                            case 22:
                                count = 5;
                                break;
                            case 23:
                                count = 7;
                                break;
                            case 24:
                                count = 9;
                                break;
                            case 25:
                                count = 9;
                                break;
                            case 26:
                                count = 11;
                                break;
                            case 27:
                                count = 13;
                                break;


                            case 31:
                                count = 15;
                                break;
                            case 32:
                                count = 17;
                                break;
                            case 33:
                                count = 19;
                                break;
                            case 0:
                                count = -1;
                                break;
                        }

                        String hits_log = parsing.getTextContent("hits_log", bossNode);

                        if (count == -1) {
                            intent.putExtra("combo", "nocombo");
                        } else {
                            // The combo counts as done once hits_log has at least count*2-1
                            // characters. Example: combo_id 4 gives count 3 and needs length 5, so
                            // a 4-character log yields "nocrecked".
                            if (hits_log.length() < (count * 2) - 1) {
                                intent.putExtra("combo", "nocrecked");
                            } else {
                                intent.putExtra("combo", "crecked");
                            }
                        }

                        // Keys are charged to the previous boss using the id from the response,
                        // before Battle opens.
                        deductDroppedKeys(boss_id);
                        startActivity(intent);
                        finish();
                    }
                }

            } else {
                onError();
            }
        }

        @Override
        public void onEnd() {
            // Closes the dialog that startBattleCallback left open, so the spinner lasts across
            // both requests.
            startBattleCallback.finishDialog();
        }
    };

    /**
     * Builds and sends the startBattle request. Example: startBattle(7, 3, -1) sends boss_id=7,
     * combo=0, mode=simple and single_mode=1.
     */
    public void startBattle(int boss_id, int battleMode, int comboMode) {

        int mode = comboMode;
        String single_mode = "0";
        String battleMod = "simple";

        // -1 from the caller is sent as combo 0.
        if (mode == -1) {
            mode = 0;
        }

        // Modes 0 to 2 pick the mode name, and mode 3 is "simple" with single_mode set to "1". Any
        // other value keeps the "simple"/"0" defaults.
        switch (battleMode) {
            case 0:
                battleMod = "simple";
                break;
            case 1:
                battleMod = "cool";
                break;
            case 2:
                battleMod = "epic";
                break;
            case 3:
                single_mode = "1";
                battleMod = "simple";
                break;
        }

        Log.d("result", "" + boss_id + " " + mode);

        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "startBattle"));
        nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
        nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
        nameValuePairs.add(new BasicNameValuePair("guild_mode", "0"));
        nameValuePairs.add(new BasicNameValuePair("choice", "p"));
        nameValuePairs.add(new BasicNameValuePair("boss_id", String.valueOf(boss_id)));
        nameValuePairs.add(new BasicNameValuePair("buff", "0"));
        nameValuePairs.add(new BasicNameValuePair("type", "boss"));
        nameValuePairs.add(new BasicNameValuePair("combo", String.valueOf(mode)));
        nameValuePairs.add(new BasicNameValuePair("mode", battleMod));
        nameValuePairs.add(new BasicNameValuePair("single_mode", single_mode));

        // Stored on the callback so onPostExecute can read it back with getValue and pass it on to
        // getBossCallback.
        startBattleCallback.setValue(boss_id);
        new AppAsync(TypeBosses.this, nameValuePairs, startBattleCallback).execute(Utils.randomize());
    }
}
