/*
 * Shows a chest race in progress: a ranked list of all racers, a grid of tasks and a countdown
 * until the race window closes. onCreateView merges the player into the opponents list, sorts it
 * by progress and adds one row per racer. It then adds one button per task and selects the first
 * unfinished task. Task buttons and the Icons list keep the same index order as chestinfo's task
 * list, so a clicked icon's index goes to pressed, which fills the detail area from that task. The
 * countdown runs on a java.util.Timer and finishes the activity at zero; onDestroy cancels it and
 * the shared appTimer.
 */
package ru.elrodor.prison2.chestrace;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.appTimer;

/**
 * Suppressed because race data and the timer arrive through the constructor rather than an
 * arguments bundle; the empty constructor is for the system re-creating it.
 */
@SuppressLint("ValidFragment")
public class ChestProcessFragment extends Fragment {

	private ImageView currentIcon;
	private TextView currentTextTask;
	private ProgressBar currentBar;
	private TextView currentProgressTask;
	private TimerTask timertask;
	private Timer timer;
	/**
	 * Task icons in the order they were added; index i matches task i in chestinfo.
	 */
	private ArrayList<ImageView> Icons;
	private appTimer apptimer;
	/**
	 * Set once the first unfinished task has been selected, so later unfinished tasks are not
	 * selected.
	 */
	private boolean taskBtnPressed = false;
	private ChestRaceInfo chestinfo;

	public ChestProcessFragment() {
	}

	public ChestProcessFragment(ChestRaceInfo chestinfo, appTimer apptimer) {
		this.chestinfo = chestinfo;
		this.apptimer = apptimer;
		Icons = new ArrayList<ImageView>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.chestprocess, container, false);
		Utils.fixBackgroundRepeat(v.findViewById(R.id.bg));

		LinearLayout TasksLayout1 = (LinearLayout) v.findViewById(R.id.cheatTasksLinearLayout1);
		LinearLayout TasksLayout2 = (LinearLayout) v.findViewById(R.id.cheatTasksLinearLayout2);
		LinearLayout opponentLayout = (LinearLayout) v.findViewById(R.id.chestOpponentsLayout);
		currentIcon = (ImageView) v.findViewById(R.id.chestProccessCurrentIcon);
		currentTextTask = (TextView) v.findViewById(R.id.chestProcessCurrentTaskText);
		currentProgressTask = (TextView) v.findViewById(R.id.chestCurrentTaskProgress);
		currentBar = (ProgressBar) v.findViewById(R.id.chestCurrentProgressBar);
		Utils.setStyleProgressBar(currentBar, getActivity());
		TextView acceptTimer = (TextView) v.findViewById(R.id.chestAcceptTime);

		// The getter returns the live list, so the player's entry is added to chestinfo's own
		// opponents. Each entry is a name followed by a Float progress from 0 to 1.
		ArrayList<ArrayList<Object>> Opponents = chestinfo.getOpponents();
		ArrayList<Object> playerEntry = new ArrayList<Object>();
		playerEntry.add(chestinfo.getName());
		playerEntry.add(chestinfo.getProgress());
		Opponents.add(playerEntry);

		int i, j;
		// Bubble sort ascending by progress, then reversed so the leader comes first; progresses
		// 0.2, 0.9 and 0.5 end up as 0.9, 0.5, 0.2.
		for (i = 1; i < Opponents.size(); i++) {
			for (j = 0; j < Opponents.size() - i; j++) {
				if ((Float) Opponents.get(j).get(1) > (Float) Opponents.get(j + 1).get(1)) {
					ArrayList<Object> temp = Opponents.get(j);
					Opponents.set(j, Opponents.get(j + 1));
					Opponents.set(j + 1, temp);
				}
			}
		}
		Collections.reverse(Opponents);

		for (ArrayList<Object> Opponent : Opponents) {
			// Progress 0.4567 becomes "45.67%" on screen and a bar value of 45, because the cast
			// truncates.
			float percent = ((Float) Opponent.get(1) * 100);
			addOpponent(opponentLayout, "" + Opponent.get(0),
					String.format("%.2f", percent) + "%", (int) (percent));
		}

		int id;
		int value;
		int progress;
		LinearLayout ll;
		String resourceName;
		int resourceId;
		for (i = 0; i < chestinfo.getChestTasks().size(); i++) {
			// Each task entry holds the id, the target value and the current progress.
			id = chestinfo.getChestTasks().get(i).get(0).intValue();
			value = chestinfo.getChestTasks().get(i).get(1).intValue();
			progress = chestinfo.getChestTasks().get(i).get(2).intValue();
			resourceName = "chesticon" + getNumberIcon(id);
			resourceId = Utils.getResId(resourceName, getActivity(), "drawable");
			// The first four tasks fill the upper row and the rest go to the lower one.
			if (i < 4) {
				ll = TasksLayout1;
			} else {
				ll = TasksLayout2;
			}
			addTaskButton(ll, resourceId, progress >= value, progress, value);
			// Icons.get(i) is valid here because addTaskButton has just added this task's icon.
			if (value > progress && !taskBtnPressed) {
				Icons.get(i).setBackgroundResource(R.drawable.border_chest);
				pressed(i);
				taskBtnPressed = true;
			}
		}

		int remaining;
		// Without an appTimer no countdown is started.
		if (apptimer != null) {
			// Counts the seconds left of an 86400-second (24 hour) window that starts at acceptTS.
			// If the clock reads earlier than acceptTS, it is moved up to acceptTS and the full
			// window is shown. Otherwise acceptTS 1000 and elapsed 4600 give 86400 - 3600 = 82800.
			if (apptimer.getElapsed() < chestinfo.getAcceptTS()) {
				remaining = 86400;
				apptimer.setElapsed(chestinfo.getAcceptTS());
			} else
				remaining = 86400 - (apptimer.getElapsed() - chestinfo.getAcceptTS());
			setTimer(acceptTimer, remaining);
		}
		return v;
	}

	private void addOpponent(LinearLayout opponentsLinearlayout, String Name,
							 String Percent, int Progress) {

		RelativeLayout OpponentLayout = (RelativeLayout) View.inflate(getActivity(),
				R.layout.chest_opponent, null);
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		((TextView) OpponentLayout.findViewById(R.id.name)).setText(Name);
		((TextView) OpponentLayout.findViewById(R.id.percent)).setText(Percent);
		ProgressBar opponentProgressBar = (ProgressBar) OpponentLayout.findViewById(R.id.progressBar);
		Utils.setStyleProgressBar(opponentProgressBar, getActivity());
		opponentProgressBar.setMax(100);
		opponentProgressBar.setProgress(Progress);
		// The player's own row, matched by name, is drawn in yellow.
		if (Name.equals(chestinfo.getName())) {
			((TextView) OpponentLayout.findViewById(R.id.name)).setTextColor(Color.parseColor("#DBD100"));
			((TextView) OpponentLayout.findViewById(R.id.percent)).setTextColor(Color.parseColor("#DBD100"));
		}
		opponentsLinearlayout.addView(OpponentLayout, Params);
	}

	/**
	 * If done is true the check mark stays visible; otherwise it is hidden. The bar runs from 0 to
	 * Max, the task's target.
	 */
	private void addTaskButton(LinearLayout layout, int res, boolean done, int Progress, int Max) {

		RelativeLayout taskLayout = (RelativeLayout) View.inflate(getActivity(),
				R.layout.chest_task_button, null);
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Equal weights share the row's width among its task buttons.
		Params.weight = 1;

		ImageView imageView = (ImageView) taskLayout.findViewById(R.id.task);
		imageView.setImageResource(res);
		iconSetListener(imageView);
		if (!done) {
			taskLayout.findViewById(R.id.done).setVisibility(View.GONE);
		}
		ProgressBar bar = (ProgressBar) taskLayout.findViewById(R.id.bar);
		Utils.setStyleProgressBar(bar, getActivity());
		bar.setMax(Max);
		bar.setProgress(Progress);

		layout.addView(taskLayout, Params);
	}

	/**
	 * Adds the icon to Icons before any click, so its index matches its task. A click gives every
	 * other icon the white border and the clicked one the chest border, then shows its task.
	 */
	private void iconSetListener(ImageView v) {
		Icons.add(v);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < Icons.size(); i++) {
					if (Icons.get(i) != v) {
						Icons.get(i).setBackgroundResource(R.drawable.border_white);
					} else {
						Icons.get(i).setBackgroundResource(R.drawable.border_chest);
						pressed(i);
					}
				}
			}
		});
	}

	/**
	 * Maps a task id to the number in its chesticon drawable name. Ids 3 to 13 share icon 4, and
	 * ids 16, 18 and 19 share icon 2. Any id not listed yields 0, giving "chesticon0".
	 */
	private int getNumberIcon(int taskId) {
		int iconNumber = 0;
		if (taskId == 1) {
			iconNumber = 5;
		}
		if (taskId == 2) {
			iconNumber = 7;
		}
		if (3 <= taskId && taskId <= 13) {
			iconNumber = 4;
		}
		if (taskId == 14) {
			iconNumber = 6;
		}
		if (taskId == 15) {
			iconNumber = 10;
		}
		if (taskId == 16 || taskId == 18 || taskId == 19) {
			iconNumber = 2;
		}
		if (taskId == 17) {
			iconNumber = 9;
		}
		if (taskId == 20) {
			iconNumber = 3;
		}
		if (taskId == 21) {
			iconNumber = 1;

		}
		return iconNumber;
	}

	private void pressed(int num) {
		String[] chestTasksText = getResources().getStringArray(R.array.chestRace);
		int id = chestinfo.getChestTasks().get(num).get(0);
		int value = chestinfo.getChestTasks().get(num).get(1);
		int progress = chestinfo.getChestTasks().get(num).get(2);
		// Progress beyond the target is capped, so 12 done of 10 shows "10/10".
		if (progress >= value) {
			progress = value;
		}
		currentProgressTask.setText(progress + "/" + value);
		currentBar.setMax(value);
		currentBar.setProgress(progress);
		String resourceName = "chesticon" + getNumberIcon(id);
		int resourceId = Utils.getResId(resourceName, getActivity(), "drawable");
		currentIcon.setImageResource(resourceId);
		// Task texts are indexed from id 1, so id must be at least 1 and within the string array.
		// The target value is formatted into the text.
		currentTextTask.setText(String.format(chestTasksText[id - 1], value));
	}

	/**
	 * Shows the starting time at once, then ticks every second on the Timer's thread. At zero the
	 * timer is cancelled and the activity is closed.
	 */
	private void setTimer(final TextView textview, int remaining) {
		Utils.displayText(getActivity(), textview, Utils.getDate(remaining * 1000));
		timertask = new TimerTask() {
			// A copy of remaining that the task counts down on each tick.
			int el = remaining;

			public void run() {
				el--;
				if (el <= 0) {
					timer.cancel();
					getActivity().finish();
				} else {
					Utils.displayText(getActivity(), textview, Utils.getDate(el * 1000));
				}
			}
		};
		timer = new Timer();
		timer.scheduleAtFixedRate(timertask, 1000, 1000);
	}

	public void onDestroy() {
		// timer is created only together with timertask, so this check also guards timer.
		if (timertask != null) {
			timer.cancel();
		}
		if (apptimer != null) {
			// Stops the appTimer shared with the activity.
			apptimer.cancel();
		}
		super.onDestroy();
	}

}
