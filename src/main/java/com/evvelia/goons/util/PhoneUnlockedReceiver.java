/*
 * Responds to a broadcast by picking a random note and opening PieceMealActivity at a random item
 * in it, as chosen by the "PIECEMEAL" value in the "SETTINGS" preferences. With 0 it picks a
 * random notebook of the current user, including the "~" bucket of saved notes, then a random note
 * in it. With 1 it picks a random reminder and turns it into a note, or into a random note of a
 * reminded notebook. Every lookup is asynchronous, through DBHelper or a one-shot Firebase
 * listener, so each path is a chain of nested callbacks ending in onNoteAcquired.
 */
package com.evvelia.goons.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.activity.PieceMealActivity;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.model.Reminder;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneUnlockedReceiver extends BroadcastReceiver {

    /**
     * Kept from onReceive so that onNoteAcquired, which runs later inside asynchronous callbacks,
     * can build and start the activity intent.
     */
    Context context;
    Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // The default of 2 matches neither branch below, so until a value is stored the receiver
        // does nothing.
        int piecemeal = sharedPreferences.getInt("PIECEMEAL", 2);
        if (piecemeal == 0) {
            // Reads the notebooks node once instead of keeping a listener attached, so no further
            // updates arrive after this broadcast has been handled.
            DBHelper.currentUserNotebooksRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // With no notebooks stored nothing is picked and no activity opens.
                    if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                        ArrayList<Notebook> notebooksToChooseFrom = new ArrayList<>();
                        for (DataSnapshot notebookSnapshot : dataSnapshot.getChildren()) {
                            String id = notebookSnapshot.getKey();
                            // "~" holds notes saved from other users, grouped by author and notebook
                            if (id.equals("~")) {
                                // The "~" bucket has no name, noteCount or theme children, so it
                                // gets fixed values here; its count of 0 is never read by this
                                // receiver.
                                notebooksToChooseFrom.add(new Notebook(id, DBHelper.currentUserId, "Saved Notes From Other Users", 0, "gray"));
                            } else {
                                String name = notebookSnapshot.child("name").getValue().toString();
                                // noteCount is read through its string form, so a stored number
                                // such as 3 becomes "3" and then parses back to 3.
                                int noteCount = Integer.parseInt(notebookSnapshot.child("noteCount").getValue().toString());
                                String theme = notebookSnapshot.child("theme").getValue().toString();
                                notebooksToChooseFrom.add(new Notebook(id, DBHelper.currentUserId, name, noteCount, theme));
                            }
                        }
                        // Each notebook is one list entry whatever its note count, so a notebook
                        // with 1 note has the same chance as one with 50; for three notebooks the
                        // bounds passed are 0 and 2.
                        Notebook finalNotebook = notebooksToChooseFrom.get(Misc.getRandomIntFromRange(0, notebooksToChooseFrom.size() - 1));
                        if (finalNotebook.id.equals("~")) {
                            // Saved notes sit three levels deep, under author, then notebook, then
                            // note, so this bucket is read directly here instead of through
                            // getNotesInsideThisNotebook.
                            DBHelper.currentUserNotebooksRef.child("~").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Flattens every author/notebook/note path into one list so
                                    // that each saved note is a single entry; two authors with 3
                                    // and 1 saved notes give four entries, and index 2 selects the
                                    // third.
                                    ArrayList<HashMap<String, String>> allNotes = new ArrayList<>();
                                    for (DataSnapshot authorSnapshot : dataSnapshot.getChildren()) {
                                        for (DataSnapshot notebookSnapshot : authorSnapshot.getChildren()) {
                                            for (DataSnapshot noteSnapshot : notebookSnapshot.getChildren()) {
                                                HashMap<String, String> noteReference = new HashMap<>();
                                                noteReference.put("author", authorSnapshot.getKey());
                                                noteReference.put("notebook", notebookSnapshot.getKey());
                                                noteReference.put("note", noteSnapshot.getKey());
                                                allNotes.add(noteReference);
                                            }
                                        }
                                    }
                                    HashMap<String, String> reference = allNotes.get(Misc.getRandomIntFromRange(0, allNotes.size() - 1));
                                    // Only the key triple is known at this point, so the full Note
                                    // is fetched before its contents can be loaded.
                                    DBHelper.getNote(reference.get("author"), reference.get("notebook"), reference.get("note"), new DBHelper.DBHelperCallback() {
                                        @Override
                                        public void onFinish(int errCode, Object data) {
                                            if (errCode == DBHelper.RESULT_SUCCESS) {
                                                onNoteAcquired((Note) data);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {

                                }
                            });
                        } else {
                            // An empty notebook gives an empty list, and then nothing is opened.
                            DBHelper.getNotesInsideThisNotebook(finalNotebook, new DBHelper.DBHelperCallback() {
                                @Override
                                public void onFinish(int errCode, Object data) {
                                    if (errCode == DBHelper.RESULT_SUCCESS) {
                                        ArrayList<Note> notes = (ArrayList<Note>) data;
                                        if (notes.size() > 0) {
                                            onNoteAcquired(notes.get(Misc.getRandomIntFromRange(0, notes.size() - 1)));
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        } else if (piecemeal == 1) {
            DBHelper.getAllReminders(new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int errCode, Object data) {
                    // Here only RESULT_FAILED counts as failure, while the other calls check for
                    // RESULT_SUCCESS.
                    if (errCode != DBHelper.RESULT_FAILED) {
                        ArrayList<Reminder> reminders = (ArrayList<Reminder>) data;
                        Reminder finalReminder = reminders.get(Misc.getRandomIntFromRange(0, reminders.size() - 1));
                        // The reminder's which is a slash-separated path: notebook/note for "no",
                        // author/notebook/note for "othersno", and for "nb" the whole string is
                        // used as the notebook id.
                        final String[] whichSplitted = finalReminder.which.split("/");

                        // A reminder of any type other than "no", "othersno" or "nb" opens
                        // nothing.
                        if (finalReminder.type.equals("no") || finalReminder.type.equals("othersno")) {
                            // Each argument is chosen by type: "no" supplies the current user id
                            // as author and shifts the two path parts into notebook and note, so
                            // "abc/xyz" becomes (currentUserId, "abc", "xyz"), while "othersno"
                            // takes all three parts from the path.
                            DBHelper.getNote(finalReminder.type.equals("no") ? DBHelper.currentUserId : whichSplitted[0], finalReminder.type.equals("no") ? whichSplitted[0] : whichSplitted[1], finalReminder.type.equals("no") ? whichSplitted[1] : whichSplitted[2], new DBHelper.DBHelperCallback() {
                                @Override
                                public void onFinish(int errCode, Object data) {
                                    if (errCode == DBHelper.RESULT_SUCCESS) {
                                        onNoteAcquired((Note) data);
                                    }
                                }
                            });
                        } else if (finalReminder.type.equals("nb")) {
                            // The notebook is fetched first because getNotesInsideThisNotebook
                            // takes a Notebook object, not an id.
                            DBHelper.getNotebook(finalReminder.which, DBHelper.currentUserId, new DBHelper.DBHelperCallback() {
                                @Override
                                public void onFinish(int errCode, Object data) {
                                    if (errCode != DBHelper.RESULT_FAILED) {
                                        Notebook notebook = (Notebook) data;
                                        DBHelper.getNotesInsideThisNotebook(notebook, new DBHelper.DBHelperCallback() {
                                            @Override
                                            public void onFinish(int errCode, Object data) {
                                                if (errCode != DBHelper.RESULT_FAILED) {
                                                    ArrayList<Note> notes = (ArrayList<Note>) data;
                                                    if (notes.size() > 0) {
                                                        onNoteAcquired(notes.get(Misc.getRandomIntFromRange(0, notes.size() - 1)));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the note's contents, picks one random position and opens PieceMealActivity at it,
     * using the context stored by the last onReceive. A note with no items opens nothing.
     */
    private void onNoteAcquired(final Note note) {
        // Contents are looked up by the author, notebook and note ids, which is why every path
        // above first obtains a full Note.
        DBHelper.getNoteContents(note.authorId, note.parentNotebookId, note.id, new DBHelper.DBHelperCallback() {
            @Override
            public void onFinish(int errCode, Object data) {
                if (errCode == DBHelper.RESULT_SUCCESS) {
                    ArrayList<Object> contents = (ArrayList<Object>) data;
                    // A note with no items has nothing to ask, and nothing is shown.
                    if (contents.isEmpty()) {
                        return;
                    }
                    // The whole content list goes into the intent together with one index, so the
                    // activity receives every item plus the chosen position; five items and a pick
                    // of 3 send WHICH_POSITION 3.
                    int validContentPosition = Misc.getRandomIntFromRange(0, contents.size() - 1);
                    Intent loaderActivityIntent = new Intent(context, PieceMealActivity.class);
                    loaderActivityIntent.putExtra("THEME", note.theme);
                    loaderActivityIntent.putExtra("WHICH", contents);
                    loaderActivityIntent.putExtra("WHICH_POSITION", validContentPosition);
                    // A receiver context has no activity task of its own, so
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from here.
                    loaderActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(loaderActivityIntent);
                }
            }
        });
    }
}
