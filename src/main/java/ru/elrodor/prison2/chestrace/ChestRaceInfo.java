/*
 * Holds one chest race as parsed from the server: timestamps, the player's name and progress, the
 * tasks and the opponents. Timestamps default to 0, which the activity reads as not assigned or
 * not accepted. Getters return the live lists, so callers can change them. Task entries are id,
 * target and progress; opponent entries are a name and a Float progress.
 */
package ru.elrodor.prison2.chestrace;

import java.util.ArrayList;

public class ChestRaceInfo {
	private int assignTS = 0;
	private int acceptTS = 0;
	private float progress;
	private String name;
	private ArrayList<ArrayList<Integer>> chestTasks;
	private ArrayList<ArrayList<Object>> opponents;

	public ChestRaceInfo() {
		// The capacities are only initial sizes, and the lists can grow beyond them.
		setChestTasks(new ArrayList<ArrayList<Integer>>(8));
		setOpponents(new ArrayList<ArrayList<Object>>(5));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setAssignTS(int assignTS) {
		this.assignTS = assignTS;
	}

	public int getAssignTS() {
		return assignTS;
	}

	public void setAcceptTS(int acceptTS) {
		this.acceptTS = acceptTS;
	}

	public int getAcceptTS() {
		return acceptTS;
	}

	public ArrayList<ArrayList<Object>> getOpponents() {
		return opponents;
	}

	public void setOpponents(ArrayList<ArrayList<Object>> opponents) {
		this.opponents = opponents;
	}

	public ArrayList<ArrayList<Integer>> getChestTasks() {
		return chestTasks;
	}

	public void setChestTasks(ArrayList<ArrayList<Integer>> chestTasks) {
		this.chestTasks = chestTasks;
	}

	public void setOpponentElement(ArrayList<Object> opponent) {
		opponents.add(opponent);

	}

	public void setChestTaskElement(ArrayList<Integer> chestTask) {
		chestTasks.add(chestTask);

	}

}
