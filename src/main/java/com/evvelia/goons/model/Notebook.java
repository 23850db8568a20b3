/*
 * Carries a notebook record between Android components as a Parcelable, writing its five fields in
 * one fixed order and reading them back in that same order.
 */
package com.evvelia.goons.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Notebook implements Parcelable {

    public String id;
    public String authorId;
    public String name;
    /**
     * Parcelled with writeLong and readLong; reading it as an int on one side would misalign every
     * field after it.
     */
    public long noteCount;
    public String theme;

    public Notebook(String id, String authorId, String name, long noteCount, String theme) {
        this.id = id;
        this.authorId = authorId;
        this.name = name;
        this.noteCount = noteCount;
        this.theme = theme;
    }

    /*************************************************************************/
    /** Serialization                                                   ******/
    /*************************************************************************/
    public Notebook(Parcel source) {
        // Same order as writeToParcel
        id = source.readString();
        authorId = source.readString();
        name = source.readString();
        noteCount = source.readLong();
        theme = source.readString();
    }
    /**
     * Android finds this static field by name to rebuild a Notebook from a Parcel.
     */
    public static final Parcelable.Creator<Notebook> CREATOR = new Parcelable.Creator<Notebook>() {
        @Override public Notebook createFromParcel(Parcel source) { return new Notebook(source); }
        @Override public Notebook[] newArray(int size) { return new Notebook[size]; }
    };
    /**
     * 0 because no file descriptors are written.
     */
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(authorId);
        dest.writeString(name);
        dest.writeLong(noteCount);
        dest.writeString(theme);
    }
}
