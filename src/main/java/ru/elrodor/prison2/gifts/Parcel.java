package ru.elrodor.prison2.gifts;

import android.os.Parcelable;

/**
 * One parcel option from package/options: its id (sent as the order's "type") and its price in
 * the offer-wall currency. Parcelable so Gifts can hand the list to chooseGifts in an Intent.
 */
public class Parcel implements Parcelable {
    private int id;
    private int amount;

    public Parcel(int id, int amount) {
        this.id = id;
        this.amount = amount;
    }

    private Parcel(android.os.Parcel in) {
        id = in.readInt();
        amount = in.readInt();
    }

    public int getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(amount);
    }

    public static final Parcelable.Creator<Parcel> CREATOR = new Parcelable.Creator<Parcel>() {
        public Parcel createFromParcel(android.os.Parcel in) {
            return new Parcel(in);
        }

        public Parcel[] newArray(int size) {
            return new Parcel[size];
        }
    };
}
