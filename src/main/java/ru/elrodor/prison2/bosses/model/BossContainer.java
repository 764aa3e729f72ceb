/*
 * Builds and groups the fixed roster of 71 Boss objects. initBosses asks BossFactory for ids 1
 * through 71 in order, so the boss with id n sits at list index n - 1. getPrisoners, getGuardians
 * and getRecidivists then copy chosen entries into new lists by hard-coded index, in a set order
 * that is not id order. initBosses must run, or setBosses must supply a list of at least 71
 * entries, before the three grouping methods return full lists.
 */
package ru.elrodor.prison2.bosses.model;

import java.util.ArrayList;

public class BossContainer {
    /**
     * Used both as the capacity hint and as the last id requested in initBosses; the hard-coded
     * indexes below go up to 70, which is BOSS_COUNT - 1.
     */
    private final int BOSS_COUNT = 71;
    /**
     * Starts empty; initBosses fills it and setBosses may replace it outright.
     */
    private ArrayList<Boss> bosses;

    public BossContainer() {
        // The capacity only presizes the backing array, so the list's size is still 0 until
        // initBosses adds entries.
        bosses = new ArrayList<Boss>(BOSS_COUNT);
    }

    /**
     * Appends rather than replaces, so a second call leaves 142 entries, and the grouping methods
     * still read only the first 71 indexes.
     */
    public void initBosses() {
        for (int i = 1; i <= BOSS_COUNT; ++i){
            // The loop starts at 1 while the list starts at 0, so id 1 lands at index 0 and id 71
            // at index 70.
            bosses.add(BossFactory.getBoss(i));
        }
    }

    public ArrayList<Boss> getBosses() {
        // Hands out the field itself, so a caller's changes to the list are seen by the grouping
        // methods.
        return bosses;
    }

    public void setBosses(ArrayList<Boss> bosses) {
        this.bosses = bosses;
    }

    /**
     * Index k holds id k + 1, so get(4) yields id 5 ("Шайба") and get(70) yields id 71 ("Кощей");
     * 26 bosses are returned in the order listed.
     */
    public ArrayList<Boss> getPrisoners() {
        ArrayList<Boss> prisoners = new ArrayList<Boss>();
        try {
            prisoners.add(bosses.get(4));
            prisoners.add(bosses.get(23));
            prisoners.add(bosses.get(41));
            prisoners.add(bosses.get(13));
            prisoners.add(bosses.get(15));
            prisoners.add(bosses.get(26));
            prisoners.add(bosses.get(44));
            prisoners.add(bosses.get(33));
            prisoners.add(bosses.get(29));
            prisoners.add(bosses.get(36));
            prisoners.add(bosses.get(31));
            prisoners.add(bosses.get(39));
            prisoners.add(bosses.get(10));
            prisoners.add(bosses.get(38));
            prisoners.add(bosses.get(22));
            prisoners.add(bosses.get(47));
            prisoners.add(bosses.get(52));
            prisoners.add(bosses.get(51));
            prisoners.add(bosses.get(56));
            prisoners.add(bosses.get(58));
            prisoners.add(bosses.get(18));
            prisoners.add(bosses.get(66));
            prisoners.add(bosses.get(69));
            prisoners.add(bosses.get(70));
            prisoners.add(bosses.get(49));
            prisoners.add(bosses.get(63));
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return prisoners;
    }

    /**
     * Returns 22 bosses; for example get(5) is id 6 ("Палыч"), and no index here repeats one used
     * in the other two groups.
     */
    public ArrayList<Boss> getGuardians() {
        ArrayList<Boss> guardians = new ArrayList<Boss>();
        try {
            guardians.add(bosses.get(5));
            guardians.add(bosses.get(6));
            guardians.add(bosses.get(11));
            guardians.add(bosses.get(7));
            guardians.add(bosses.get(8));
            guardians.add(bosses.get(12));
            guardians.add(bosses.get(9));
            guardians.add(bosses.get(21));
            guardians.add(bosses.get(42));
            guardians.add(bosses.get(25));
            guardians.add(bosses.get(27));
            guardians.add(bosses.get(35));
            guardians.add(bosses.get(40));
            guardians.add(bosses.get(14));
            guardians.add(bosses.get(45));
            guardians.add(bosses.get(55));
            guardians.add(bosses.get(48));
            guardians.add(bosses.get(57));
            guardians.add(bosses.get(54));
            guardians.add(bosses.get(64));
            guardians.add(bosses.get(30));
            guardians.add(bosses.get(68));
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return guardians;
    }

    /**
     * Returns 15 bosses. Together with the other two groups this covers 63 of the 71 indexes; ids
     * 1 to 4, 61, 62, 63 and 68 belong to no group.
     */
    public ArrayList<Boss> getRecidivists() {
        ArrayList<Boss> recidivists = new ArrayList<Boss>();
        try {
            recidivists.add(bosses.get(16));
            recidivists.add(bosses.get(17));
            recidivists.add(bosses.get(19));
            recidivists.add(bosses.get(20));
            recidivists.add(bosses.get(32));
            recidivists.add(bosses.get(34));
            recidivists.add(bosses.get(24));
            recidivists.add(bosses.get(28));
            recidivists.add(bosses.get(43));
            recidivists.add(bosses.get(37));
            recidivists.add(bosses.get(46));
            recidivists.add(bosses.get(50));
            recidivists.add(bosses.get(53));
            recidivists.add(bosses.get(59));
            recidivists.add(bosses.get(65));
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return recidivists;
    }
}
