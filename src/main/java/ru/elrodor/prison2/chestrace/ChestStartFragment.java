/*
 * Builds the chest-race start screen from a ChestRaceInfo: it lays out the race tasks, restores
 * the last chosen league in the spinner and counts down the time left to accept. A tap sends a
 * chestRace.accept request with the chosen league, and chestAcceptCallback handles the reply. On
 * success the callback records the accept time, hands control to the host ChestRaceActivity's
 * chestProcess and saves the spinner position for next time. The countdown runs on a
 * java.util.Timer and finishes the host activity when it reaches zero. The shared appTimer is
 * cancelled on destroy unless the fragment is only being removed.
 */
package ru.elrodor.prison2.chestrace;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import ru.elrodor.prison2.bosses.ModeAdapter;

public class ChestStartFragment extends Fragment implements
	View.OnClickListener {

    private Spinner spnMode;

    /**
     * The timer task and its Timer are created together in setTimer, so a non-null timertask means
     * timer is non-null too.
     */
    private TimerTask timertask;
    private Timer timer;
    /**
     * The shared clock whose getElapsed is compared with the chest timestamps; it may be null, and
     * then no countdown is shown and no timestamps are recorded.
     */
    private appTimer apptimer;
    private ChestRaceInfo chestinfo;
    private Callback chestAcceptCallback;
	/**
	 * Preferences key for the league spinner position; it is written after a successful accept and
	 * read back in onCreateView.
	 */
	private final String SPINNER_POSITION ="spinner_position";
	
    public ChestStartFragment() {
    }
    
	

	/**
	 * The caller supplies the chest data and the shared clock; onCreateView reads chestinfo's
	 * tasks and timestamps.
	 */
	public ChestStartFragment(ChestRaceInfo chestinfo2, appTimer apptimer2) {
		super();
		chestinfo=chestinfo2; apptimer=apptimer2;
	}



	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cheststart, container, false);
		Utils.fixBackgroundRepeat(v.findViewById(R.id.bg));

        LinearLayout layoutTop = (LinearLayout) v.findViewById(R.id.layoutTop);
        LinearLayout layoutBottom = (LinearLayout) v.findViewById(R.id.layoutBottom);
        spnMode = (Spinner) v.findViewById(R.id.spnMode);

        ArrayList<Integer> modes = new ArrayList<Integer>();
        modes.add(0);
        modes.add(1);
        modes.add(2);

        ModeAdapter comboAdapter = new ModeAdapter(getActivity(), modes);
        spnMode.setAdapter(comboAdapter);
        // Restores the league saved after the last successful accept, or position 0 if none was
        // saved.
        spnMode.setSelection(getActivity().getPreferences(Activity.MODE_PRIVATE).getInt(SPINNER_POSITION, 0));

        ImageButton btnChestStart = (ImageButton) v.findViewById(R.id.btnChestStart);
        btnChestStart.setImageBitmap(Utils.buttonText("Зарубиться", getActivity()));
        btnChestStart.setOnClickListener(this);

        TextView assignTimer = (TextView)v.findViewById(R.id.chestAssignTime);

        // Each task is a list holding the task id at index 0 and the amount at index 1. The first
        // four tasks go to the top row and any others go to the bottom row, so six tasks give a 4
        // and 2 split.
        for (int i = 0; i < chestinfo.getChestTasks().size(); i++) {
            if (i < 4) {
                addTask(chestinfo.getChestTasks().get(i).get(0),
                        chestinfo.getChestTasks().get(i).get(1),
                        layoutTop);
            } else {
                addTask(chestinfo.getChestTasks().get(i).get(0),
                        chestinfo.getChestTasks().get(i).get(1),
                        layoutBottom);
            }
        }

        if(apptimer != null){
            int remaining ;
            // The accept window is 900 seconds from getAssignTS; remaining*1000 is passed to
            // getDate as milliseconds. If the clock is still behind the assign time, it is moved
            // forward to that time and the full 900 is shown. For example, assignTS 100 with
            // elapsed 400 gives 900 - 300 = 600.
            if(apptimer.getElapsed()<chestinfo.getAssignTS()){
                remaining = 900;
                apptimer.setElapsed(chestinfo.getAssignTS());
            }else{
                remaining = 900 - (apptimer.getElapsed()-chestinfo.getAssignTS());
            }
            setTimer(assignTimer,remaining);
		}

        return v;
    }

    public void onAttach(Activity activity) {

        // The callback is created here because EmptyCallback needs the Activity, and it is ready
        // before any click can send the request.
        chestAcceptCallback = new EmptyCallback(activity) {
            @Override
            public void onPostExecute(String result) {
                Log.d("result", result);

                // This check must come before the generic check below, since a code 3 reply also
                // contains "code" and could pass it. Code 3 shows a toast and does nothing else.
                if (result.indexOf("code\":3", 0) != -1) {
                    Utils.showToast(getActivity(),"На сегодня хватит", -1);
                    return;
                }

                // Success is detected only by the substrings "code" and "ok" both appearing
                // somewhere in the reply; anything else goes to onError.
                if (result.indexOf("code", 0) != -1 &&
                        result.indexOf("ok", 0) != -1) {
                    if(apptimer != null){
                        // This overwrites the accept time already set in onClick with the clock
                        // value at the moment the reply arrives.
                        chestinfo.setAcceptTS(apptimer.getElapsed());
                    }
                    ((ChestRaceActivity) getActivity()).chestProcess();

                    SharedPreferences preferences = getActivity().getPreferences(Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(SPINNER_POSITION, (spnMode.getSelectedItemPosition()));
                    editor.apply();
                }
                else{
                    onError();
                }
            }
        };

        super.onAttach(activity);
    }

    /**
     * Inflates one task cell and appends it to parent. Weight 1 makes every cell in a row share
     * the row's space equally.
     */
    public void addTask(int id, int amount, LinearLayout parent){
        // добавляем задание
        RelativeLayout layout = (RelativeLayout) View.inflate(getActivity(), R.layout.chest_race_start_element, null);
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        Params.weight = 1;

        TextView name = (TextView)layout.findViewById(R.id.name);
        TextView count = (TextView)layout.findViewById(R.id.count);
        ImageView image  = (ImageView)layout.findViewById(R.id.lbl);

        count.setText(String.valueOf(amount));

        // Task ids 3, 7 and 10 have their title drawn in red.
        if(id==7||id==10||id==3)
            name.setTextColor(Color.RED);

        name.setText(getTitleIcon(id));

        int iconNumber = getNumberIcon(id);

        // getNumberIcon turns the task id into a drawable name; for example, id 16 resolves
        // "chesticon2".
        String resourceName = "chesticon"+iconNumber;
        int resourceId = Utils.getResId(resourceName, getActivity(), "drawable");
        image.setImageResource(resourceId);

        parent.addView(layout, Params);
    }

    @Override
    public void onClick(View v) {
        // Stops the countdown so it cannot finish the activity while the accept request is in
        // flight.
        if(timertask != null )
            timer.cancel();
        if(apptimer != null)
            chestinfo.setAcceptTS(apptimer.getElapsed());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // The user id and key come from the host activity's intent extras "ID" and "PASS", which
        // must be present.
        nameValuePairs.add(new BasicNameValuePair("user", getActivity().getIntent().getExtras().getString("ID")));
        nameValuePairs.add(new BasicNameValuePair("key", getActivity().getIntent().getExtras().getString("PASS")));
        nameValuePairs.add(new BasicNameValuePair("method","chestRace.accept"));

        String mode = "simple";
        // Spinner positions 0, 1 and 2 map to the leagues simple, cool and epic. Any other
        // position, such as -1 when nothing is selected, keeps the "simple" default.
        switch(spnMode.getSelectedItemPosition()){
            case 0: {
                mode = "simple";
                break;
            }
            case 1:{
                mode = "cool";
                break;
            }
            case 2:{
                mode = "epic";
                break;
            }
        }
        nameValuePairs.add(new BasicNameValuePair("league",mode));

        new AppAsync(getActivity(),nameValuePairs,chestAcceptCallback).execute(Utils.randomize());
    }

    /**
     * Shows the starting value at once, then ticks every 1000 ms on the Timer's own thread,
     * starting after 1000 ms. With remaining 3 it shows 3, then 2, then 1, and the third tick
     * finishes the activity.
     */
    private void setTimer(final TextView textview,final int remaining) {

        Utils.displayText(getActivity(), textview, Utils.getDate(remaining*1000));

        timertask = new TimerTask() {
            // Each task keeps its own copy of the count, so a new setTimer call starts from its
            // own remaining value.
            int el = remaining;

            public void run() {// метод, который будет выполнен при запуске
                el--;
                if (el <= 0) {
                    // Cancelling from inside run stops further ticks before the activity is
                    // finished.
                    timer.cancel();
                    getActivity().finish();
                } else {
                    Utils.displayText(getActivity(), textview, Utils.getDate(el*1000));

                }
            }

        };

        timer = new Timer();
        timer.scheduleAtFixedRate(timertask, 1000, 1000);
    }


    /**
     * Cancels the countdown together with this fragment, and the shared apptimer too unless the
     * fragment is being replaced (the process fragment goes on with the same clock).
     */
    public void onDestroy(){
        if(timertask != null)
            timer.cancel();
        if(apptimer != null && !isRemoving())
            apptimer.cancel();
        super.onDestroy();
    }

    /**
     * Ids 3 through 13 share icon 4, and ids 16, 18 and 19 share icon 2. Any id not listed gives
     * 0.
     */
    private int getNumberIcon(int id){
        int number = 0;

        if ( id == 1 ) number = 5;
        if ( id == 2 ) number = 7;
        if ( 3<= id && id <= 13) number = 4;
        if ( id == 14 ) number = 6;
        if ( id == 15 ) number = 10;
        if ( id == 16 || id == 18 || id == 19) number = 2;
        if ( id == 17 ) number = 9;
        if ( id == 20 ) number = 3;
        if ( id == 21 ) number = 1;

        return number;
    }

    /**
     * Any id not listed gives an empty title. Ids 16/17 and 14/18 share a title but have different
     * icons.
     */
    private String getTitleIcon(int id){
        String title = "";

        if(id == 1) title = "Авторитет";
        if(id == 2) title = "Подогревы";
        if(id == 3) title = "Бутырка";
        if(id == 4) title = "Кресты";
        if(id == 5) title = "В.Централ";
        if(id == 6) title = "М.Тишина";
        if(id == 7) title = "В.Пятак";
        if(id == 8) title = "Б.Лебедь";
        if(id == 9) title = "О.Централ";
        if(id == 10) title = "Ч.Дельфин";
        if(id == 11) title = "Кр.Пресня";
        if(id == 12) title = "Софийка";
        if(id == 13) title = "Угольки";
        if(id == 14) title = "Разборки";
        if(id == 15) title = "Наезды";
        if(id == 16) title = "Нычки";
        if(id == 17) title = "Нычки";
        if(id == 18) title = "Разборки";
        if(id == 19) title = "Позвать";
        if(id == 20) title = "Сигареты";
        if(id == 21) title = "Харкнуть";

        return title;
    }
}
