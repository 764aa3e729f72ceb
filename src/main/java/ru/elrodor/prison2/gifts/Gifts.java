/*
 * Screen for earning and ordering prison parcels. On start it posts the user's uid and auth_key,
 * taken from the "ID" and "CURRENCY" intent extras, to the options endpoint. optionsCallback then
 * fills the parcel list and the balance label. Buttons refresh the balance, open the Tapjoy offer
 * wall, start chooseGifts with the parcel list, or open Inbox. The balance shown after chooseGifts
 * returns comes from its result. Tapjoy is paused and resumed together with the activity.
 */
package ru.elrodor.prison2.gifts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

public class Gifts extends Activity implements View.OnClickListener {

    private ImageView btnRefresh;
    private TextView balance;
    private static final int PASS_COINS_REQUEST = 10;
    private static final int GET_PARCEL_REQUEST = 11;
    private ArrayList<Parcel> parcels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifts);
        Utils.fixBackgroundRepeat(findViewById(R.id.bg));

        // finish() does not return from onCreate, so the views are still set up and the options
        // request is still sent for a restored instance.
        if (savedInstanceState != null) {
            finish();
        }

        btnRefresh = (ImageView) findViewById(R.id.tapjoyRefresh);
        ImageButton getCoins = (ImageButton) findViewById(R.id.getCoins);
        ImageButton getParcel = (ImageButton) findViewById(R.id.getParcel);
        ImageButton getInbox = (ImageButton) findViewById(R.id.getInbox);
        balance = (TextView) findViewById(R.id.tapjoyBalance);
        getCoins.setImageBitmap(Utils.buttonText("Заработать ништяки", this));
        getParcel.setImageBitmap(Utils.buttonText("Заказать посылку", this));
        getInbox.setImageBitmap(Utils.buttonText("Посылки(приём)", this));
        getCoins.setOnClickListener(this);
        getParcel.setOnClickListener(this);
        getInbox.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);

        String url = "https://game-server.example/api/package/options";
        // Initial capacity matches the two parameters added below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("uid", getIntent().getExtras().getString("ID")));
        // The auth_key value is read from the "CURRENCY" extra.
        nameValuePairs.add(new BasicNameValuePair("auth_key", getIntent().getExtras().getString("CURRENCY")));

        // optionsCallback receives the response once the request completes.
        AppAsync apps = new AppAsync(this, nameValuePairs, optionsCallback);
        apps.execute(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tapjoyRefresh: {
                String url = "https://game-server.example/api/balance";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("uid", getIntent().getExtras().getString("ID")));
                nameValuePairs.add(new BasicNameValuePair("auth_key", getIntent().getExtras().getString("CURRENCY")));

                AppAsync apps = new AppAsync(this, nameValuePairs, balanceCallback);
                apps.execute(url);
                break;
            }
            case R.id.getCoins:
                TapjoyConnect.getTapjoyConnectInstance().showOffers();
                break;
            case R.id.getParcel:
                Intent intent = new Intent(this, chooseGifts.class);
                intent.putExtra("PASS", getIntent().getExtras().getString("PASS"));
                intent.putExtra("ID", getIntent().getExtras().getString("ID"));
                intent.putExtra("CURRENCY", getIntent().getExtras().getString("CURRENCY"));
                // parcels stays null until optionsCallback has run, and chooseGifts receives
                // whatever the field holds at the moment of the tap.
                intent.putExtra("PARCELS", parcels);
                startActivityForResult(intent, GET_PARCEL_REQUEST);
                break;
            case R.id.getInbox:
                Intent inbox = new Intent(this, Inbox.class);
                inbox.putExtra("PASS", getIntent().getExtras().getString("PASS"));
                inbox.putExtra("ID", getIntent().getExtras().getString("ID"));
                startActivity(inbox);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data, such as when the child screen is closed with Back, the label keeps
        // its text.
        if (data != null) {
            if (requestCode == GET_PARCEL_REQUEST || requestCode == PASS_COINS_REQUEST) {
                // A missing "balance" extra shows 0.
                balance.setText("Ништяков на счету: " + data.getIntExtra("balance", 0));
            }
        }
    }

    @Override
    protected void onPause() {
        TapjoyConnect.getTapjoyConnectInstance().appPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        TapjoyConnect.getTapjoyConnectInstance().appResume();
        super.onResume();
    }

    /**
     * Parses the balance response: a null or empty body goes to onError(), and a missing "amount"
     * field shows 0. Malformed JSON replaces the label with an error message. For example,
     * {"amount":42} shows 42.
     */
    private Callback balanceCallback = new EmptyCallback(this) {
        public void onPostExecute(String result) {
            Log.d("result", "balance " + result);
            if (result == null || result.equals("")) {
                onError();
            } else {
                JSONObject data;
                try {
                    data = new JSONObject(new JSONTokener(result));
                    int amount = data.optInt("amount", 0);

                    balance.setText("Ништяков на счету: " + amount);
                } catch (JSONException e) {
                    balance.setText("Ошибка обработки данных");
                    e.printStackTrace();
                }

            }
        }
    };

    private Callback optionsCallback = new EmptyCallback(this) {
        public void onPostExecute(String result) {
            Log.d("result", "options " + result);
            // A new list is made before the result is checked, so after an error chooseGifts gets
            // an empty list rather than null.
            parcels = new ArrayList<Parcel>();
            if (result == null || result.equals("")) {
                onError();
            } else {
                JSONObject rootJSON;
                try {
                    rootJSON = new JSONObject(new JSONTokener(result));
                    balance.setText("Ништяков на счету: " + rootJSON.optInt("amount", 0));
                    // Unlike optInt above, getJSONArray and getInt throw when a field is missing.
                    // Parcels parsed before the failure stay in the list, and the balance already
                    // set stays. For example, {"amount":5,"options":[{"id":1,"amount":100}]} shows
                    // 5 and yields one Parcel(1, 100).
                    JSONArray dataJSON = rootJSON.getJSONArray("options");
                    for (int i = 0; i < dataJSON.length(); i++) {
                        JSONObject parcel = dataJSON.getJSONObject(i);
                        int id = parcel.getInt("id");
                        int amount = parcel.getInt("amount");
                        parcels.add(new Parcel(id, amount));
                    }

                } catch (JSONException e) {
                    balance.setText("Ошибка обработки данных");
                    e.printStackTrace();
                }

            }
        }
    };
}
