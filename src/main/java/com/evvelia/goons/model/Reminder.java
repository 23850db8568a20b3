package com.evvelia.goons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Reminder implements Parcelable {

    public int id;
    public Calendar when;
    public String type;
    public String which;
    public String detailPrimary;
    public String theme;

    public Reminder(int id, Calendar when, String type, String which, String detailPrimary, String theme) {
        this.id = id;
        this.when = when;
        this.type = type;
        this.which = which;
        this.detailPrimary = detailPrimary;
        this.theme = theme;
    }

    /*************************************************************************/
    /** Serialization                                                   ******/
    /*************************************************************************/
    public Reminder (Parcel source) {
        id = source.readInt();
        // Array layout is year, month, day of month, hour of day, minute, AM/PM, second,
        // millisecond, as built in writeToParcel. The indices in both places must stay in step.
        int[] when = source.createIntArray();
        // Starts from the current time, and every field of the parceled time is set over it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, when[0]);
        cal.set(Calendar.MONTH, when[1]);
        cal.set(Calendar.DAY_OF_MONTH, when[2]);
        // AM_PM is set before HOUR_OF_DAY so that HOUR_OF_DAY decides the hour
        cal.set(Calendar.AM_PM, when[5]);
        cal.set(Calendar.HOUR_OF_DAY, when[3]);
        cal.set(Calendar.MINUTE, when[4]);
        cal.set(Calendar.SECOND, when[6]);
        cal.set(Calendar.MILLISECOND, when[7]);
        this.when = cal;
        // The strings follow the array in the same order writeToParcel writes them.
        type = source.readString();
        which = source.readString();
        detailPrimary = source.readString();
        theme = source.readString();
    }
    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override public Reminder createFromParcel(Parcel source) { return new Reminder(source); }
        @Override public Reminder[] newArray(int size) { return new Reminder[size]; }
    };
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // MONTH is Calendar's zero-based value and HOUR_OF_DAY is 0–23. AM_PM duplicates what the
        // hour already says.
        int[] when = new int[] {
            this.when.get(Calendar.YEAR),
            this.when.get(Calendar.MONTH),
            this.when.get(Calendar.DAY_OF_MONTH),
            this.when.get(Calendar.HOUR_OF_DAY),
            this.when.get(Calendar.MINUTE),
            this.when.get(Calendar.AM_PM),
            this.when.get(Calendar.SECOND),
            this.when.get(Calendar.MILLISECOND)
        };
        dest.writeIntArray(when);
        dest.writeString(type);
        dest.writeString(which);
        dest.writeString(detailPrimary);
        dest.writeString(theme);
    }
}
