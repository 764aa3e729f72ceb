/*
 * Data holder for one boss: its id, name, prevId, key requirement, combo index, mode flags,
 * drawable and the player's key and win counts. It crosses a Bundle as a Parcel: writeToParcel
 * writes eleven values in a fixed order, and CREATOR rebuilds the object through the private
 * constructor, which reads them back in the same order. Adding a field needs the same position in
 * both places, or every later value is read into the wrong field.
 */
package ru.elrodor.prison2.bosses.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One boss of the table in BossFactory. image is a drawable id; keys and wins start at 0.
 * Parcelable so TypeBosses can hand it to BattleModeFragment in a Bundle.
 */
public class Boss implements Parcelable {
    private int id;
    private String name;
    private int prevId;
    private int needKey;
    private boolean keyBuy;
    private int comboIndex;
    private boolean battleMode;
    private boolean timeMode;
    private int image;
    private int keys;
    private int wins;

    public Boss() {
    }

    private Boss(Parcel in) {
        id = in.readInt();
        name = in.readString();
        prevId = in.readInt();
        needKey = in.readInt();
        // Booleans travel as ints; any nonzero value reads back as true, and the writer uses 1 and
        // 0.
        keyBuy = in.readInt() != 0;
        comboIndex = in.readInt();
        battleMode = in.readInt() != 0;
        timeMode = in.readInt() != 0;
        image = in.readInt();
        keys = in.readInt();
        wins = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrevId() {
        return prevId;
    }

    public void setPrevId(int prevId) {
        this.prevId = prevId;
    }

    public int getNeedKey() {
        return needKey;
    }

    public void setNeedKey(int needKey) {
        this.needKey = needKey;
    }

    public boolean isKeyBuy() {
        return keyBuy;
    }

    public void setKeyBuy(boolean keyBuy) {
        this.keyBuy = keyBuy;
    }

    public int getComboIndex() {
        return comboIndex;
    }

    public void setComboIndex(int comboIndex) {
        this.comboIndex = comboIndex;
    }

    public boolean isBattleMode() {
        return battleMode;
    }

    public void setBattleMode(boolean battleMode) {
        this.battleMode = battleMode;
    }

    public boolean isTimeMode() {
        return timeMode;
    }

    public void setTimeMode(boolean timeMode) {
        this.timeMode = timeMode;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getKeys() {
        return keys;
    }

    public void setKeys(int keys) {
        this.keys = keys;
    }

    /**
     * Adds to the stored count, e.g. 2 keys and addKey(3) gives 5.
     */
    public void addKey(int count) {
        keys += count;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    public void addWin(int count) {
        wins += count;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(prevId);
        dest.writeInt(needKey);
        dest.writeInt(keyBuy ? 1 : 0);
        dest.writeInt(comboIndex);
        dest.writeInt(battleMode ? 1 : 0);
        dest.writeInt(timeMode ? 1 : 0);
        dest.writeInt(image);
        dest.writeInt(keys);
        dest.writeInt(wins);
    }

    /**
     * Android uses this to rebuild Boss objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Boss> CREATOR = new Parcelable.Creator<Boss>() {
        public Boss createFromParcel(Parcel in) {
            return new Boss(in);
        }

        public Boss[] newArray(int size) {
            return new Boss[size];
        }
    };
}
