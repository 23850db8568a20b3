/*
 * Holds one note's eight fields as strings and makes it Parcelable, so it can be carried in a
 * Bundle or Intent. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. Adding or reordering a field therefore means changing both in step, or every later
 * field is read into the wrong slot. CREATOR is how Android rebuilds a Note, or an array of them,
 * from a Parcel.
 */
package com.evvelia.goons.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {

    public String id;
    public String authorId;
    public String parentNotebookId;
    public String title;
    public String overview;
    public String whenCreated;
    public String whenLastModified;
    public String theme;


    // CONSTRUCTOR
    public Note(String id, String authorId, String parentNotebookId, String title, String overview,
                String whenCreated, String whenLastModified, String theme) {
        this.id = id;
        this.authorId = authorId;
        this.parentNotebookId = parentNotebookId;
        this.title = title;
        this.overview = overview;
        this.whenCreated = whenCreated;
        this.whenLastModified = whenLastModified;
        this.theme = theme;
    }

    /*******************************************************************************/
    /** Serialization                                                     **********/
    /*******************************************************************************/
    public Note(Parcel parcel) {
        // Reads in the same order writeToParcel writes: id, authorId, parentNotebookId, title,
        // overview, whenCreated, whenLastModified, theme.
        id = parcel.readString();
        authorId = parcel.readString();
        parentNotebookId = parcel.readString();
        title = parcel.readString();
        overview = parcel.readString();
        whenCreated = parcel.readString();
        whenLastModified = parcel.readString();
        theme = parcel.readString();
    }
    /**
     * Android finds this through the public static final field named CREATOR, so the name and
     * modifiers must stay.
     */
    public static final Parcelable.Creator<Note> CREATOR =
            new Parcelable.Creator<Note>() {
                @Override public Note createFromParcel(Parcel source) { return new Note(source); }
                @Override public Note[] newArray(int size) { return new Note[size]; }
            };
    /**
     * 0 because a note holds only strings and no file descriptors.
     */
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(authorId);
        parcel.writeString(parentNotebookId);
        parcel.writeString(title);
        parcel.writeString(overview);
        parcel.writeString(whenCreated);
        parcel.writeString(whenLastModified);
        parcel.writeString(theme);
    }
}
