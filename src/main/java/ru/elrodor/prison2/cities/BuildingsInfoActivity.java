/*
 * Shows the player's energy and offers four actions: bring in friends, buy a full energy refill,
 * open the buildings reward screen, and use all presents. Every server call goes through AppAsync
 * with the "ID" and "PASS" intent extras as user and key, and each reply goes to one of the
 * Callback fields. Those callbacks update the shared playerInfo singleton and refresh the energy
 * label. The refill flow is a confirmation dialog, then a shop request, then a getMoneyAndEnergy
 * re-fetch so local values match the server.
 */
package ru.elrodor.prison2.cities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

public class BuildingsInfoActivity extends Activity{

    /**
     * The energy label; onCreate, onResume and the callbacks refresh it from playerInfo.
     */
    private TextView energyOrg;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the activity to close, so the setup below still runs on this
        // call.
        if(savedInstanceState != null)
        {
            finish();
        }


        setContentView(R.layout.city_info);
        
        ImageButton btnSocial = (ImageButton) findViewById(R.id.btnSocial);
        ImageButton btnEnergyUp = (ImageButton) findViewById(R.id.btn_energy_up);
        ImageButton btnAllBuildings = (ImageButton) findViewById(R.id.rewards);
        ImageButton btnAllPresent = (ImageButton) findViewById(R.id.btn_all_present);
        energyOrg = (TextView)findViewById(R.id.energytvorg);

        btnAllBuildings.setImageBitmap(Utils.buttonText("Прибыль",
                this));
        btnAllPresent.setImageBitmap(Utils.buttonText("Получить подогрев",
                this));
        btnEnergyUp.setImageBitmap(Utils.buttonText("Чифирнуть",
                this));
        btnSocial.setImageBitmap(Utils.buttonText("Подтянуть братву",
                this));


        // Shows the cached energy at once, before the getMoneyAndEnergy reply replaces it with the
        // server value.
        energyOrg.setText(Integer.toString(playerInfo.getInstance().getEnergy()));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
        nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
        nameValuePairs.add(new BasicNameValuePair("method", "getMoneyAndEnergy"));
        // getMoneyAndEnergyCallback is a field initializer, so it already exists when onCreate
        // runs even though it is declared further down.
        new AppAsync(this,nameValuePairs,getMoneyAndEnergyCallback).execute(Utils.randomize());


    }


    /**
     * Logs one social spam of type "19"; the reply only produces a toast when it contains "ok",
     * and a failure shows nothing.
     */
    public void social(View v){

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
        nameValuePairs.add(new BasicNameValuePair("method", "chestRace.logSocialSpam"));
        nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
        nameValuePairs.add(new BasicNameValuePair("spam","19"));
        nameValuePairs.add(new BasicNameValuePair("count","1"));
        new AppAsync(BuildingsInfoActivity.this,nameValuePairs,logSocialSpamCallback).execute(Utils.randomize());

    }

    public void energyUp(View v){
        // The dialog for id 1 comes from onCreateDialog; the Activity creates it once and reuses
        // it on later calls.
        showDialog(1);
    }

    /**
     * Opens GetBuildingsActivity and passes on the same credentials.
     */
    public void rewards(View v){
        Intent intent = new Intent(BuildingsInfoActivity.this, GetBuildingsActivity.class);
        intent.putExtra("PASS", getIntent().getStringExtra("PASS"));
        intent.putExtra("ID", getIntent().getStringExtra("ID"));
        startActivity(intent);
    }

    public void useAllPresents(View v) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
        nameValuePairs.add(new BasicNameValuePair("method", "useAllPresents"));
        nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
        new AppAsync(BuildingsInfoActivity.this, nameValuePairs, useAllPresentsCallback).execute(new String[]{Utils.randomize()});
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder adb = new AlertDialog.Builder(BuildingsInfoActivity.this);
        adb.setTitle("Чифирнуть?");
        adb.setIcon(R.drawable.energyup);

        TextView myMsg = new TextView(this);

        myMsg.setText("Восстановить всю энергию за 8 кусков мыла?");
        myMsg.setTextSize(18);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        adb.setView(myMsg);

        adb.setPositiveButton("Купить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
                nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
                nameValuePairs.add(new BasicNameValuePair("method", "shop"));
                nameValuePairs.add(new BasicNameValuePair("goods_id", "1"));
                nameValuePairs.add(new BasicNameValuePair("goods", "energy2"));
                new AppAsync(BuildingsInfoActivity.this,nameValuePairs,energyUpCallback).execute(Utils.randomize());
                dialog.dismiss();
            }
        });

        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return adb.create();
    }

    private Callback logSocialSpamCallback = new EmptyCallback(this){
        @Override
        public void onPostExecute(String result) {

            Log.d("all",result);
            if(result.indexOf("ok",0)!=-1){
                Utils.showToast(getApplicationContext(),"ok", -1);
            }
        }
    };

    /**
     * Accepts any reply containing "<result" and copies its energy into playerInfo. A reply
     * without a </msg> tag is treated as "nodata". Only three known messages show a toast; any
     * other message is silent.
     */
    private Callback useAllPresentsCallback = new EmptyCallback(this){
        @Override
        public void onPostExecute(String result) {

            if(result.indexOf("<result",0)!=-1){
                playerInfo.getInstance().setEnergy(Utils.safeIntParse(parsing.xmlParse(result, "energy")));
                energyOrg.setText(Integer.toString(playerInfo.getInstance().getEnergy()));

                String msg;
                if(result.indexOf("</msg>",0)!=-1)
                {
                    msg = parsing.xmlParse(result, "msg");
                } else {
                    msg = "nodata";
                }

                if(msg.equals("your limit energy is exhausted"))
                    Utils.showToast(getApplicationContext(),"Не более 50 единиц энергии в день", -1);
                if(msg.equals("nodata"))
                    Utils.showToast(getApplicationContext(),"Нет подогревов", -1);
                if(msg.equals("success save"))
                    Utils.showToast(getApplicationContext(),"Нормалды", -1);

            }else{
                onError();
            }

        }
    };

    private Callback energyUpCallback = new EmptyCallback(this){
        @Override
        public void onPostExecute(String result) {

            // A result of "1" means the purchase succeeded, and 8 soap is subtracted locally.
            // Either way the money and energy values are fetched again, so the server's totals
            // overwrite the local guess.
            if(result.indexOf("<result>",0)!=-1){

                if(parsing.xmlParse(result, "result").equals("1")){
                    playerInfo.getInstance().setSoap(playerInfo.getInstance().getSoap()-8);
                    Utils.showToast(getApplicationContext(),"Чифирнул на отличненько", -1);
                }
                else
                    Utils.showToast(getApplicationContext(),"Мыла нет", -1);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", getIntent().getStringExtra("ID")));
                nameValuePairs.add(new BasicNameValuePair("key", getIntent().getStringExtra("PASS")));
                nameValuePairs.add(new BasicNameValuePair("method", "getMoneyAndEnergy"));
                new AppAsync(BuildingsInfoActivity.this, nameValuePairs, getMoneyAndEnergyCallback).execute(Utils.randomize());

            }else{
                onError();
            }

        }
    };

    private Callback getMoneyAndEnergyCallback = new EmptyCallback(this){
        @Override
        public void onPostExecute(String result) {

            // If parsing gives null, onError is called. Otherwise six resources are copied into
            // playerInfo through safeIntParse, though only energy is shown on this screen.
            Document doc = parsing.createDocument(result);

            if(doc!=null){
                playerInfo.getInstance().setMoney(Utils.safeIntParse(parsing.getTextContent("money", doc.getDocumentElement())));
                playerInfo.getInstance().setEnergy(Utils.safeIntParse(parsing.getTextContent("energy", doc.getDocumentElement())));
                playerInfo.getInstance().setDiamond(Utils.safeIntParse(parsing.getTextContent("diamonds", doc.getDocumentElement())));
                playerInfo.getInstance().setSugar(Utils.safeIntParse(parsing.getTextContent("sugar", doc.getDocumentElement())));
                playerInfo.getInstance().setToilet_paper(Utils.safeIntParse(parsing.getTextContent("toiletpaper", doc.getDocumentElement())));
                playerInfo.getInstance().setSoap(Utils.safeIntParse(parsing.getTextContent("soap", doc.getDocumentElement())));
                energyOrg.setText(Integer.toString(playerInfo.getInstance().getEnergy()));
            }else{
                onError();
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up any energy change made to the shared playerInfo while this screen was in the
        // background.
        energyOrg.setText(Integer.toString(playerInfo.getInstance().getEnergy()));
    }
}
