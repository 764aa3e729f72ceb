/*
 * Holds a level number and four lists, missionText plus the integer lists allTick, completeTick
 * and necessaryEnergy, behind plain getters and setters.
 */
package ru.elrodor.prison2.cities;

import java.util.ArrayList;

public class Mission {

    private int level;
    /**
     * The lists start empty rather than null, so a Mission read before any setter is called
     * returns empty lists.
     */
    private ArrayList<String> missionText = new ArrayList<String>();
    private ArrayList<Integer> allTick = new ArrayList<Integer>();
    private ArrayList<Integer> completeTick = new ArrayList<Integer>();
    private ArrayList<Integer> necessaryEnergy = new ArrayList<Integer>();

    public ArrayList<String> getMissionText() {
        // Returns the stored list itself, so changes the caller makes to it show up in this
        // Mission.
        return missionText;
    }

    public void setMissionText(ArrayList<String> missionText) {
        // Keeps the caller's list by reference rather than copying it.
        this.missionText = missionText;
    }

    public ArrayList<Integer> getAllTick() {
        return allTick;
    }

    public void setAllTick(ArrayList<Integer> allTick) {
        this.allTick = allTick;
    }

    public ArrayList<Integer> getCompleteTick() {
        return completeTick;
    }

    public void setCompleteTick(ArrayList<Integer> completeTick) {
        this.completeTick = completeTick;
    }

    public ArrayList<Integer> getNecessaryEnergy() {
        return necessaryEnergy;
    }

    public void setNecessaryEnergy(ArrayList<Integer> necessaryEnergy) {
        this.necessaryEnergy = necessaryEnergy;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
