/*
 * Loads the current chest race and shows the fragment for its stage. onCreate asks a time service
 * for the current time. timeCallback turns that reply into an appTimer and then requests
 * chestRace.get with the credentials from the intent. chestRaceCallback parses the reply into a
 * ChestRaceInfo and picks the start, process or finish fragment. A fragment is placed into
 * fragmentLayout only when the activity was not restored from saved state.
 */
package ru.elrodor.prison2.chestrace;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.appTimer;
import ru.elrodor.prison2.parsing;

public class ChestRaceActivity extends FragmentActivity {
	/**
	 * The clock built from the time reply; it is passed to the start and process fragments.
	 */
	public appTimer apptimer;
	private ChestRaceInfo chestInfo;
	private Bundle instanceState;
    private ru.elrodor.prison2.Callback timeCallback = new EmptyCallback(
            this) {
        @Override
        public void onPostExecute(String result) {
            apptimer = new appTimer(Utils.safeIntParse(result));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user", getIntent().getExtras()
                    .getString("ID")));
            nameValuePairs.add(new BasicNameValuePair("key", getIntent().getExtras()
                    .getString("PASS")));
            nameValuePairs.add(new BasicNameValuePair("method", "chestRace.get"));
            new AppAsync(ChestRaceActivity.this, nameValuePairs, chestRaceCallback).execute(new String[]{Utils.randomize()});
        }

        @Override
        public void onEnd() {
        }
    };
    private ru.elrodor.prison2.Callback chestRaceCallback = new EmptyCallback(this) {
        @Override
        public void onPreExecute(
                AsyncTask<?, ?, ?> appAsync) {
        }

        ;

        @Override
        public void onPostExecute(String result) {
            // A reply without "code" is treated as an error and no fragment is shown.
            if (result.indexOf("code", 0) == -1) {
                onError();
                return;
            }
            chestInfo = parsing.ChestRaceInfoParsing(result);
            // Zero timestamps mean unset. With no assignment the activity closes with a toast;
            // with an assignment not yet accepted the start screen opens.
            if (chestInfo.getAcceptTS() == 0) {
                if (chestInfo.getAssignTS() == 0) {
                    Utils.showToast(getApplicationContext(), "Недоступно пока",
                            -1);
                    finish();
                } else {
                    chestStart();
                }
            } else {
                // The race counts as over when any opponent's progress is exactly 1 or the
                // player's is. Only then is the finish screen shown, with the lose picture if an
                // opponent finished.
                boolean opponentFinished = false;
                for (int i = 0; i < chestInfo.getOpponents().size(); i++) {
                    if (((Float) chestInfo.getOpponents().get(i).get(1)).floatValue() == 1) {
                        opponentFinished = true;

                    }
                }

                if (!opponentFinished && chestInfo.getProgress() != ((float) 1)) {
                    chestProcess();
                } else {
                    chestFinish(opponentFinished);
                }
            }
        }

        @Override
        public void onEnd() {
            // timeCallback's own onEnd does nothing, so its finishDialog call waits until the race
            // request ends.
            timeCallback.finishDialog();
        }

        ;
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept so the fragment methods can skip adding a fragment when the activity is re-created.
		instanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null){
			finish();
		}
		setContentView(R.layout.chest_race);
		Utils.fixBackgroundRepeat(findViewById(R.id.fragmentLayout));
        new AppAsync(this, null, timeCallback).execute(new String[]{"http://time100.ru/api.php"});

	}

	private void chestStart() {
		if (instanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentLayout, new ChestStartFragment(chestInfo,apptimer)).commit();
		}
	}

	public void chestProcess() {
		if (instanceState == null) {
            getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentLayout, new ChestProcessFragment(chestInfo, apptimer)).commit();
		}
	}

	private void chestFinish(boolean opponentFinished) {
		if (instanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentLayout, new ChestFinishFragment(opponentFinished)).commit();
		}

	}
}
