/*
 * Signs the user into vk.com by scraping the mobile login form, opens the game's app page to pull
 * its launch parameters, and then starts MainScreenActivity with them. Pressing the enter button,
 * or starting the activity with a "cookie" extra, runs EnterAsync. That task fetches the login
 * form, posts the typed credentials (plus a captcha answer if an earlier run asked for one) and
 * returns a status string, which onPostExecute turns into a message or a screen change. The
 * captcha sid, the parsed id, auth_key and access_token, and the optional server message fields
 * are activity fields shared between the background thread and the UI thread. The friend list goes
 * into Utils.friends, and the typed login and password are saved to preferences only after a
 * successful login.
 */
package ru.elrodor.prison2.enter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import ru.elrodor.prison2.Friend;
import ru.elrodor.prison2.HttpParam;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.main.MainScreenActivity;

public class AuthActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Current login task. The progress dialog's cancel listener cancels whatever task is stored
     * here, so each new run assigns it before calling execute.
     */
    private EnterAsync getAuth;


    private TextView Info;
    private EditText loginId, loginPass, edtCaptcha;
    /**
     * id, auth and access_token are filled by parsingAuth, and the three message fields by
     * parsingDialog, on the background thread; onPostExecute later reads them to build the
     * MainScreenActivity intent.
     */
    private String id, auth, access_token, typeMessage, titleMessage, textMessage;

    private ImageView ivCaptcha;
    private ProgressDialog dialog;
    private SharedPreferences LoginPref, dialogPref;
    private int current_version = 0;
    /**
     * Request code for passManager; onActivityResult only accepts results carrying this code.
     */
    private final int REQUEST_PASSMAN = 0;

    /**
     * Non-null after a response demanded a captcha; while it is set, the next login run also sends
     * captcha_sid and the text typed in edtCaptcha.
     */
    private String captchaSid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter);

        Utils.fixBackgroundRepeat(findViewById(R.id.bg));

        ImageButton btnEnter = (ImageButton) findViewById(R.id.enter);
        ImageView btnPassMan = (ImageView) findViewById(R.id.btnPassMan);
        ImageView btnVk = (ImageView) findViewById(R.id.btnVK);
        ImageView btnFaq = (ImageView) findViewById(R.id.btnFaq);
        loginId = (EditText) findViewById(R.id.loginId);
        loginPass = (EditText) findViewById(R.id.loginPass);
        edtCaptcha = (EditText) findViewById(R.id.edtCaptcha);
        ivCaptcha = (ImageView) findViewById(R.id.captcha);

        Info = (TextView) findViewById(R.id.test);

        btnPassMan.setOnClickListener(this);
        btnVk.setOnClickListener(this);
        btnFaq.setOnClickListener(this);
        btnEnter.setOnClickListener(this);

        // getPreferences is per-activity, so the saved login and password, the "dialog" first-run
        // flag and the "time" stamp written by parsingDialog all share one file.
        LoginPref = getPreferences(MODE_PRIVATE);
        loginId.setText(LoginPref.getString("login", ""));
        loginPass.setText(LoginPref.getString("password", ""));
        loginId.setSelection(loginId.getText().length());
        loginPass.setSelection(loginPass.getText().length());

        ImageButton btnEnter1 = (ImageButton) findViewById(R.id.enter);
        btnEnter1.setImageBitmap(Utils.buttonText("Войти", this));

        try {
            ((TextView) findViewById(R.id.version)).setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The info dialog appears only until the string flag "true" has been stored, which in
        // practice means on the first launch.
        if (!LoginPref.getString("dialog", "").equals("true")) {
            showDialog();

            SharedPreferences.Editor ed = LoginPref.edit();
            ed.putString("dialog", "true");
            ed.apply();
        }

        // Being started with a "cookie" extra begins the login immediately, without waiting for a
        // button press.
        if (getIntent().getStringExtra("cookie") != null) {
            getAuth = new EnterAsync();
            getAuth.execute(getIntent().getStringExtra("cookie"));
        }
    }

    /**
     * Runs the whole login off the UI thread and returns exactly one status: "access", "captcha",
     * "loginerror", "notingame", "error" or "error.sert".
     */
    private class EnterAsync extends AsyncTask<String, String, String> {

        /**
         * Decided in onPreExecute and read in doInBackground, so whether the server dialog is
         * fetched is fixed before the network work starts.
         */
        private boolean isDialog = false;
        private OkHttpClient okHttpClient;

        @Override
        protected void onPreExecute() {
            // Back cancels the dialog, and the listener calls cancel(false). AsyncTask then
            // delivers onCancelled instead of onPostExecute, so a cancelled run shows no result.
            dialog = ProgressDialog.show(AuthActivity.this, "Запрос...", "Подождите...");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    getAuth.cancel(false);
                }
            });
            dialog.setMessage("Авторизация в vk.com...");

            typeMessage = "";

            // the server dialog is fetched at most once every 10 minutes
            dialogPref = getPreferences(MODE_PRIVATE);
            long time = dialogPref.getLong("time", 0);
            // The stored "time" defaults to 0, so the first run always fetches the dialog. If it
            // was stored 5 minutes ago, 300000 ms is not greater than 600000 ms, so the fetch is
            // skipped.
            if (System.currentTimeMillis() - time > 10 * 60 * 1000) {
                isDialog = true;
            }
        }

        /**
         * Sends a form-encoded POST when httpParams is non-null and a GET otherwise. A non-2xx
         * status becomes an IOException, which doInBackground reports as "error". With isClose the
         * body is discarded and null is returned.
         */
        public String sendRequest(String url, ArrayList<HttpParam> httpParams, boolean isClose) throws IOException {
            Request.Builder builder = new Request.Builder().url(url);
            if (httpParams != null) {
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                for (HttpParam httpParam : httpParams) {
                    formEncodingBuilder.add(httpParam.getKey(), httpParam.getValue());
                }
                RequestBody requestBody = formEncodingBuilder.build();
                builder.post(requestBody);
            }
            Request request = builder.build();
            Response response = okHttpClient.newCall(request).execute();
            okHttpClient.cancel(this);
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String result = null;
            if (isClose) {
                response.body().close();
            } else {
                result = response.body().string();
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A fresh client and cookie manager are created on every run, so the cookies from
                // the form page, the credentials POST and the app page carry across those requests
                // within this run only.
                okHttpClient = new OkHttpClient();
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                okHttpClient.setCookieHandler(cookieManager);
                ArrayList<HttpParam> httpParams = new ArrayList<HttpParam>();
                String stringResponse = sendRequest("https://m.vk.com/login", null, false);
                // The credentials are posted to the action of the first form on the mobile login
                // page.
                String actionUrl = Jsoup.parse(stringResponse).select("form").get(0).attr("action");

                Log.e("result", actionUrl);

                // Credentials are read directly from the EditTexts while on the background thread.
                httpParams.add(new HttpParam("pass", loginPass.getText().toString()));
                httpParams.add(new HttpParam("email", loginId.getText().toString()));
                if (captchaSid != null) {
                    httpParams.add(new HttpParam("captcha_sid", captchaSid));
                    httpParams.add(new HttpParam("captcha_key", edtCaptcha.getText().toString()));
                }

                // A hidden captcha_sid input in the reply means vk.com wants a captcha. The sid is
                // stored, the image and input field are shown, and the run ends with "captcha", so
                // the user must press enter again to send the answer.
                Elements inputElements = Jsoup.parse(sendRequest(actionUrl, httpParams, false)).select("input[type=hidden][name=captcha_sid]");
                if (inputElements.size() > 0) {
                    captchaSid = inputElements.get(0).attr("value");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivCaptcha.setVisibility(View.VISIBLE);
                            edtCaptcha.setVisibility(View.VISIBLE);
                            edtCaptcha.setText(null);
                            Picasso.with(getApplicationContext()).load("http://m.vk.com/captcha.php?s=0&sid=" + captchaSid).into(ivCaptcha);
                        }
                    });
                    return "captcha";
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edtCaptcha.setVisibility(View.GONE);
                            ivCaptcha.setVisibility(View.GONE);
                        }
                    });
                }
                // With the session cookies from the login, the app page either embeds the launch
                // parameters or shows a login or app-install page; parsingAuth tells these apart.
                stringResponse = sendRequest("http://vk.com/appYOUR_APP_ID", null, false);
                String loginResult = "";
                try {
                    loginResult = parsingAuth(stringResponse);
                    if (loginResult.equals("loginerror")) {
                        return "loginerror";
                    } else if (loginResult.equals("notingame")) {
                        return "notingame";
                    }
                } catch (ParseException e) {
                    return "loginerror";
                }

                Log.e("result", actionUrl);

                publishProgress("Получение auth_key...");

                // The access_token parsed from the app page authorises the friends.getAppUsers
                // call. Parse failures are only logged, so login still ends in "access", possibly
                // with an empty friend list.
                stringResponse = sendRequest("https://api.vk.com/method/friends.getAppUsers?access_token=" + access_token, null, false);

                publishProgress("Загрузка корешей...");
                try {
                    parsingRating(stringResponse);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                publishProgress("Обработка данных...");
                // The server dialog is fetched only when at least 10 minutes have passed since the
                // last stored fetch.
                if (isDialog) {
                    stringResponse = sendRequest("http://dialog-server.example/getDialog", null, false);

                    try {
                        parsingDialog(stringResponse);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return "access";

            } catch (final IOException e) {

                if (e instanceof SSLHandshakeException) {
                    return "error.sert";
                }
                return "error";
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            try {
                dialog.setMessage(strings[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The status strings are mutually exclusive, so at most one branch sets the text; the
            // progress dialog is dismissed afterwards in every case.
            if (result.equals("error.sert")) {
                Info.setText("Не удается пройти авторизацию по защищенному соединению. Скорее всего на вашем устройстве " +
                        "установлена неправильная текущая дата и время. Пожалуйста, " +
                        "проверьте настройки даты и времени.");
            }
            if (result.equals("error")) {
                Info.setText("Ошибка соединения");
            }
            if (result.equals("notingame")) {
                Info.setText("Тюряга не установлена\n на странице vk.com");
            }
            if (result.equals("loginerror")) {
                Info.setText("Не удается войти.\n\nПожалуйста, проверьте правильность написания логина и пароля");
            }
            if (result.equals("captcha")) {
                Info.setText("Введите текст с картинки");
            }
            // The "PASS" extra carries the auth_key from the app page, not the typed password.
            // Only on this path are the typed login and password written to preferences.
            if (result.equals("access")) {
                Intent intent = new Intent(AuthActivity.this, MainScreenActivity.class);
                intent.putExtra("currentVersion", current_version);
                intent.putExtra("title", titleMessage);
                intent.putExtra("type", typeMessage);
                intent.putExtra("text", textMessage);
                intent.putExtra("ID", id);
                intent.putExtra("PASS", auth);
                intent.putExtra("TOKEN", access_token);

                startActivity(intent);

                Info.setText("");

                LoginPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ed = LoginPref.edit();
                ed.putString("login", loginId.getText().toString());
                ed.putString("password", loginPass.getText().toString());
                ed.apply();
            }

            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enter:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(loginId.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(loginPass.getWindowToken(), 0);

                // AsyncTask instances run only once, so each press creates a new EnterAsync.
                if (Utils.hasInternetConnect(this)) {
                    getAuth = new EnterAsync();
                    getAuth.execute();
                } else {
                    Info.setText("Соединение отсутствует");
                }

                break;
            case R.id.btnPassMan:
                // passManager returns a chosen login and password through onActivityResult.
                Intent passManIntent = new Intent(this, passManager.class);
                startActivityForResult(passManIntent, REQUEST_PASSMAN);
                break;
            case R.id.btnVK:
                if (Utils.hasInternetConnect(this)) {
                    String url = "http://vk.com/example_community";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    Info.setText("Соединение отсутствует");
                }
                break;
            case R.id.btnFaq:
                Intent intent = new Intent(this, FaqActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when passManager finishes without setting a result, so the fields are left
        // untouched.
        if (data != null) {
            if (requestCode == REQUEST_PASSMAN) {
                if (resultCode == RESULT_OK) {
                    loginId.setText(data.getStringExtra("login"));
                    loginPass.setText(data.getStringExtra("pass"));
                    loginId.setSelection(loginId.getText().length());
                }
            }
        }
    }

    public void showDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Атеншн!")
                .setMessage("Для входа необходимы пароль и логин от аккаунта " +
                        "vk.com + должно быть установлено приложение Тюряга Вконтакте!")

                .setPositiveButton("Понял", null)
                .create();
        dialog.show();
    }

    /**
     * The markers are checked in order: a login button means failed credentials, and either of the
     * two app-page markers means the game is not installed. Only a page containing the params JSON
     * yields "access". A ParseException propagates to doInBackground, which reports it as
     * "loginerror".
     */
    public String parsingAuth(String stringResponse) throws ParseException {
        if (stringResponse.contains("quick_login_button\">Войти</button>")) {
            Log.d("result", "login 1");
            return "loginerror";
        } else if (stringResponse.contains("<title>Приложения</title>")) {
            return "notingame";
        } else if (stringResponse.contains("<div class=\"apps_i_btn_bg\">Запустить игру</div></button>")) {
            return "notingame";
        } else {
            // the game page embeds its launch parameters as a JSON object between these two statements
            int start = stringResponse.indexOf("var params =", 0);
            int end = -1;
            if (start != -1) {
                end = stringResponse.indexOf("var options =", start);
            }
            if (start != -1 && end != -1) {
                // The JSON starts just after "var params = " (13 characters) and stops 2
                // characters before "var options =". For example, with start=100 and end=200, the
                // substring spans 113 to 198, dropping the closing characters such as ";" and a
                // newline.
                String paramsString = stringResponse.subSequence(start + "var params = ".length(), end - 2).toString();
                JSONParser parser = new JSONParser();
                JSONObject jsonObj = (JSONObject) parser.parse(paramsString);
                if (jsonObj != null) {
                    auth = jsonObj.get("auth_key").toString();
                    id = jsonObj.get("viewer_id").toString();
                    access_token = jsonObj.get("access_token").toString();
                    return "access";
                } else {
                    Log.d("result", "login 2");
                    return "loginerror";
                }
            } else {
                Log.d("result", "login 3");
                return "loginerror";
            }
        }
    }

    /**
     * Replaces Utils.friends on every call. Each element of "response" is a user id, and the
     * player's own id is skipped. For example, response [1,2,3] with id "2" yields friends 1 and
     * 3.
     */
    public void parsingRating(String stringResponse) throws ParseException {

        Utils.friends = new ArrayList<Friend>();

        JSONParser parser = new JSONParser();
        JSONArray jsonArray = (JSONArray) ((JSONObject) parser.parse(stringResponse)).get("response");
        // an API error object (e.g. an invalid token) has no "response": no friends then
        if (jsonArray == null) {
            return;
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            String uid = jsonArray.get(i).toString();
            if (!uid.equals(id)) {
                Friend friend = new Friend();
                friend.setUid(uid);
                Utils.friends.add(friend);
            }
        }
    }

    public void parsingDialog(String stringResponse) throws ParseException {

        // An empty or null body leaves the message fields and the stored time unchanged, so the
        // next login tries the fetch again.
        if (stringResponse != null && !stringResponse.equals("")) {
            JSONParser parser = new JSONParser();
            JSONObject obj = (JSONObject) parser.parse(stringResponse);

            if (obj != null) {
                if (obj.get("version") != null) {
                    // safeIntParse is used because "version" arrives as an arbitrary JSON value
                    // rendered to text.
                    current_version = Utils.safeIntParse(obj.get("version").toString());
                }
                if (obj.get("type") != null) {
                    typeMessage = obj.get("type").toString();
                }
                if (obj.get("text") != null) {
                    textMessage = obj.get("text").toString();
                }
                if (obj.get("title") != null) {
                    titleMessage = obj.get("title").toString();
                }
            }

            // The timestamp is stored after any non-empty body parses, which restarts the
            // 10-minute wait checked in onPreExecute.
            dialogPref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = dialogPref.edit();
            ed.putLong("time", System.currentTimeMillis());
            ed.apply();
        }
    }

}
