/*
 * Wraps reads and writes to a Firebase database, plus the device alarms behind reminders, as
 * static methods over shared static references. initialize sets the root and users references, and
 * initializeAuthenticatedOnlyReferences, called after sign-in, derives the per-user notebooks,
 * notes, noteContents, reminders and reminderReferences references from the signed-in uid. Writes
 * are issued without waiting for the server. Reads report back through DBHelperCallback.onFinish
 * with RESULT_SUCCESS or RESULT_FAILED and a model object, a list or null. Deletes cascade: a
 * notebook takes its notes with it, a note takes its contents, count and reminders, and a reminder
 * takes its index entry and pending alarm.
 */
package com.evvelia.goons.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.model.Reminder;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for DB operations and other utility methods.
 * DB operations are async.
 */
public class DBHelper {

    /**
     * Result codes passed to DBHelperCallback.onFinish. Every RESULT_FAILED call in this class
     * passes null as the value, so callers can test either the code or the object for null.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * Firebase references
     */
    public static Firebase rootRef;
    /**
     * gameSessionsRef and usersRef are derived from rootRef in initialize.
     */
    public static Firebase gameSessionsRef;
    public static Firebase usersRef;
    /**
     * currentUserRef and the references below are set only by
     * initializeAuthenticatedOnlyReferences. Until it runs they are null, so the notebook, note
     * and reminder methods that use them cannot work before that call.
     */
    public static Firebase currentUserRef;
    public static Firebase currentUserNotebooksRef;
    public static Firebase currentUserNotesRef;
    public static Firebase currentUserNoteContentsRef;
    public static Firebase currentUserRemindersRef;
    public static Firebase currentUserReminderReferencesRef;
    public static Firebase othersNotesUpdatedNotificationsRef;

    /**
     * Current user data
     */
    public static DataSnapshot currentUserSnapshot;
    /**
     * currentUserId is set synchronously during reference setup. The snapshot above and the email
     * and name fields below are filled later, when the single read of the user node returns. Until
     * then they are null, and later changes to that node do not update them.
     */
    public static String currentUserId;
    public static String currentUserEmail;
    public static String currentUserFName;
    public static String currentUserLName;

    static {
        // Builds a root reference at class load so rootRef is usable even before initialize, which
        // then replaces it with a new reference to the same database.
        rootRef = new Firebase("https://example-app.firebaseio.example/");
    }

    //Callback interface used for asynchronous operation
    public interface DBHelperCallback {
        /**
         * Called once per operation with one of the RESULT_ codes. The returned object depends on
         * the method: a Notebook, Note or Reminder, an ArrayList of notes, reminders or content
         * items, or null.
         */
        void onFinish(int result, Object returnVal);
    }


    /**
     * Initializes DBHelper class
     */
    public static void initialize() {

        // Must run before initializeAuthenticatedOnlyReferences, which reads usersRef.
        rootRef = new Firebase("https://example-app.firebaseio.example/");

        gameSessionsRef = rootRef.child("gameSessions");

        usersRef = rootRef.child("users");
    }


    /**
     * Initializes references that can only be used by authenticated user
     * This method MUST be called before authenticated only references are used
     */
    public static void initializeAuthenticatedOnlyReferences() {

        // getAuth() returns the current authentication data, so this may be called only after the
        // user has signed in. The uid becomes the key under which each per-user node below is
        // placed.
        currentUserId = rootRef.getAuth().getUid();

        //Initialize references
        usersRef.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Copies the user node's fields into the static fields once. A cancelled read is
                // ignored, which leaves them null.
                currentUserSnapshot = dataSnapshot;
                currentUserEmail = (String) dataSnapshot.child("email").getValue();
                currentUserFName = (String) dataSnapshot.child("firstName").getValue();
                currentUserLName = (String) dataSnapshot.child("lastName").getValue();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // keepSynced keeps each per-user node loaded and fresh in the local cache even with no
        // listener attached, so later single-value reads of it can be answered locally.
        currentUserRef = usersRef.child(currentUserId);
        currentUserRef.keepSynced(true);

        // Each node is keyed by uid first: notebooks/<uid>/<notebookId>,
        // notes/<uid>/<notebookId>/<noteId>, noteContents/<uid>/<notebookId>/<noteId> and
        // reminders/<uid>/<reminderId>.
        currentUserNotebooksRef = rootRef.child("notebooks" + "/" + currentUserId);
        currentUserNotebooksRef.keepSynced(true);

        currentUserNotesRef = rootRef.child("notes" + "/" + currentUserId);
        currentUserNotesRef.keepSynced(true);

        currentUserNoteContentsRef = rootRef.child("noteContents"+ "/" + currentUserId);
        currentUserNoteContentsRef.keepSynced(true);

        currentUserRemindersRef = rootRef.child("reminders" + "/" + currentUserId);
        currentUserRemindersRef.keepSynced(true);

        // Index that maps a reminder's type and which values to its id. addReminder writes it,
        // deleteReminder clears it, and deleteNotebook and deleteNote search it to find the
        // reminders they must remove.
        currentUserReminderReferencesRef = rootRef.child("reminderReferences").child(currentUserId);
        currentUserReminderReferencesRef.keepSynced(true);
    }

    /**
     * Cleans up DB.
     */
    public static void cleanUp(final Context context) {

        //Cleans up old reminders
        getAllReminders(new DBHelperCallback() {
            @Override
            public void onFinish(int resultCode, Object returnedObject) {

                // getAllReminders returns null when the user has no reminders node or the read
                // fails, and in that case nothing is deleted.
                if (returnedObject != null) {
                    ArrayList<Reminder> reminders = (ArrayList<Reminder>) returnedObject;

                    // A reminder whose time has already passed is removed from both reminder nodes
                    // and its alarm is cancelled. For example, checked at 9:01, a 9:00 reminder is
                    // deleted and a 9:02 one is kept.
                    for (Reminder reminder : reminders) {

                        //Delete old reminder
                        if (new Date().after(reminder.when.getTime())) {
                            deleteReminder(context, reminder);
                        }
                    }
                }
            }
        });
    }


    /**
     * Creates a user
     *
     * @param userId
     * @param email
     * @param password - Not used
     */
    public static void createUser(String userId, String email, String password, String fName, String lName) {

        // setValue replaces the whole user node, so calling this for an existing userId drops any
        // other children stored there. The password argument is not stored, and dp starts as the
        // literal string none.
        Firebase userRef = usersRef.child(userId);

        //Add new user to users table
        Map<String, String> userMap = new HashMap<>();
        userMap.put("email", email);
        userMap.put("firstName", fName);
        userMap.put("lastName", lName);
        userMap.put("dp", "none");
        userRef.setValue(userMap);
    }


    /**
     * Gets notebook with id provided
     *
     * @param notebookId
     * @param authorId
     */
    public static void getNotebook(final String notebookId, final String authorId, final DBHelperCallback callback) {

        // Builds the path from rootRef with an explicit author id instead of using
        // currentUserNotebooksRef, so it can read another user's notebook as well as the current
        // user's.
        Firebase notebookRef = rootRef.child("notebooks").child(authorId).child(notebookId);
        notebookRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //Instantiate notebook
                String name = dataSnapshot.child("name").getValue().toString();
                long noteCount = dataSnapshot.child("noteCount").getValue(Long.class);
                String theme = dataSnapshot.child("theme").getValue().toString();

                Notebook notebook = new Notebook(notebookId, authorId, name, noteCount, theme);

                callback.onFinish(RESULT_SUCCESS, notebook);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                callback.onFinish(RESULT_FAILED, null);
            }
        });
    }


    /**
     * Creates new notebook
     *
     * @param name
     * @param theme
     */
    public static void addNotebook(String name, String theme) {

        Map<String, Object> notebookMap = new HashMap<>();
        notebookMap.put("name", name);
        notebookMap.put("theme", theme);
        // noteCount starts at 0 and is changed only by the transactions in addNote and deleteNote.
        notebookMap.put("noteCount", 0);

        // push() generates a new unique, time-ordered key that becomes the notebook id. The key is
        // not returned, so callers learn it only by reading the notebooks node.
        currentUserNotebooksRef.push().setValue(notebookMap);
    }


    /**
     * Edits notebook
     *
     * @param notebook
     * @param newName
     * @param newTheme
     */
    public static void editNotebook(Notebook notebook, String newName, String newTheme) {

        Firebase notebookRef = currentUserNotebooksRef.child(notebook.id);
        // The name and theme are two separate writes rather than one update. noteCount and the
        // notebook's notes are left unchanged.
        notebookRef.child("name").setValue(newName);
        notebookRef.child("theme").setValue(newTheme);
    }


    /**
     * Deletes notebook. All associated notes, note contents, and reminders are deleted as well
     *
     * @param context
     * @param notebook
     */
    public static void deleteNotebook(final Context context, Notebook notebook) {

        //Delete Notebook
        Firebase notebookRef = currentUserNotebooksRef.child(notebook.id);
        // The calls below are issued in this order without waiting for one another. First the
        // notebook node is removed. Then its notes are listed so deleteNote can clear each note's
        // contents, count and reminders. The notebook's whole notes and noteContents subtrees are
        // also removed directly.
        notebookRef.setValue(null);

        //Delete notes inside Notebook
        getNotesInsideThisNotebook(notebook, new DBHelperCallback() {
            @Override
            public void onFinish(int resultCode, Object returnedObject) {

                if (returnedObject != null) {
                    ArrayList<Note> notes = (ArrayList<Note>) returnedObject;

                    for (Note note : notes) {
                        deleteNote(context, note);
                    }
                }
            }
        });

        //Delete notebook references in Notes DB
        currentUserNotesRef.child(notebook.id).setValue(null);

        //Delete reminders associated wtih notebook
        notebookRef = currentUserReminderReferencesRef.child("nb").child(notebook.id);
        // Notebook reminders are indexed under type nb with the notebook id as which, so only
        // reminders added with type nb are found here. Each indexed id is read back with
        // getReminder and then deleted along with its alarm.
        notebookRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        // Index keys are the decimal reminder ids written by addReminder, so
                        // parseInt recovers the int id that serves as the reminders key and the
                        // alarm request code.
                        getReminder(Integer.parseInt(child.getKey()), new DBHelperCallback() {
                            @Override
                            public void onFinish(int resultCode, Object returnedObject) {

                                if (returnedObject != null) {
                                    Reminder reminder = (Reminder) returnedObject;
                                    deleteReminder(context, reminder);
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

        //Delete notebook contents pointer in note contents DB
        currentUserNoteContentsRef.child(notebook.id).setValue(null);
    }

    /**
     * Gets note with id provided
     *
     * @param authorId
     * @param parentNotebookId
     * @param noteId
     * @return Can return null
     */
    public static void getNote(final String authorId, final String parentNotebookId, final String noteId, final DBHelperCallback callback) {

        // Reads by author id, so it also fetches notes owned by another user, such as ones added
        // to the library.
        Firebase noteRef = rootRef.child("notes").child(authorId).child(parentNotebookId).child(noteId);
        noteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A note that does not exist is reported as RESULT_FAILED with null.
                if (!dataSnapshot.exists()) {
                    callback.onFinish(RESULT_FAILED, null);
                    return;
                }

                // All five fields are expected in the note node, and addNote writes all of them.
                String title = dataSnapshot.child("title").getValue().toString();
                String overview = dataSnapshot.child("overview").getValue().toString();
                String whenCreated = dataSnapshot.child("whenCreated").getValue().toString();
                String whenLastModified = dataSnapshot.child("whenLastModified").getValue().toString();
                String theme = dataSnapshot.child("theme").getValue().toString();

                callback.onFinish(RESULT_SUCCESS, new Note(noteId, authorId, parentNotebookId, title, overview, whenCreated, whenLastModified, theme));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                callback.onFinish(RESULT_FAILED, null);
            }
        });
    }


    /**
     * Gets notes inside this notebook
     *
     * @param notebook
     * @return Can return ArrayList<Note> or null
     */
    public static void getNotesInsideThisNotebook(final Notebook notebook, final DBHelperCallback callback) {

        // Each child of notes/<author>/<notebookId> is one note, keyed by its id.
        Firebase publicNotebookRef = rootRef.child("notes").child(notebook.authorId).child(notebook.id);
        publicNotebookRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing or empty notebook gives RESULT_FAILED with null rather than an empty
                // list, so callers such as deleteNotebook check for null before iterating.
                if (!dataSnapshot.exists() || !dataSnapshot.hasChildren()) {

                    callback.onFinish(RESULT_FAILED, null);

                } else {

                    //Get notes inside notebook
                    ArrayList<Note> notes = new ArrayList<>();

                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        String noteId = child.getKey();
                        String title = child.child("title").getValue().toString();
                        String overview = child.child("overview").getValue().toString();
                        String whenCreated = child.child("whenCreated").getValue().toString();
                        String whenLastModified = child.child("whenLastModified").getValue().toString();

                        // Each note takes the theme of the notebook passed in, not the theme
                        // stored on the note itself as getNote does.
                        notes.add(new Note(noteId, notebook.authorId, notebook.id, title, overview, whenCreated, whenLastModified, notebook.theme));
                    }

                    callback.onFinish(RESULT_SUCCESS, notes);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                callback.onFinish(RESULT_FAILED, null);
            }
        });
    }


    /**
     * Adds note to notebook
     *
     * @param parentNotebookId
     * @param contents
     */
    public static void addNote(String parentNotebookId, String title, ArrayList<Object> contents, String theme, final DBHelperCallback callback) {

        //Note contents
        Firebase firebaseNoteContents = currentUserNoteContentsRef.child(parentNotebookId).push();
        // The contents node is pushed first because its generated key is reused below as the note
        // id. A note and its contents therefore share one id under notes and noteContents, which
        // deleteNote and getNoteContents rely on.
        firebaseNoteContents.setValue(convertNoteContentsToJSONString(contents));

        //Note in notes
        Map<String, Object> noteMap = new HashMap<>();
        noteMap.put("title", title);
        noteMap.put("overview", getNoteOverview(contents));
        noteMap.put("whenCreated", getCurrentDateInString());
        // whenLastModified holds never until editNote first writes a formatted date.
        noteMap.put("whenLastModified", "never");
        noteMap.put("theme", theme);

        // The pushed reference's key is available locally right away, before any write reaches the
        // server.
        String noteId = firebaseNoteContents.getKey();
        currentUserNotesRef.child(parentNotebookId).child(noteId).setValue(noteMap);

        // callback may be null. It runs synchronously with a locally built Note before the writes
        // or the count transaction complete, so RESULT_SUCCESS here does not mean the server has
        // accepted the data.
        if (callback != null) {
            callback.onFinish(RESULT_SUCCESS, new Note(noteId, currentUserId, parentNotebookId, title, (String) noteMap.get("overview"), (String) noteMap.get("whenCreated"), "never", theme));
        }

        //Increase note count in Notebook DB
        // A transaction, as in deleteNote, so two notes added at once both count.
        currentUserNotebooksRef.child(parentNotebookId).child("noteCount").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                // addNotebook sets noteCount to 0. It is absent once the notebook is deleted.
                Long currentNoteCount = (Long) mutableData.getValue();
                if (currentNoteCount != null) mutableData.setValue(currentNoteCount + 1);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(FirebaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }


    /**
     * Edits note
     *
     * @param note
     * @param newTitle
     * @param newContents
     */
    public static void editNote(Note note, String newTitle, ArrayList<Object> newContents) {

        //Update current note contents
        Firebase noteContentsRef = currentUserNoteContentsRef.child(note.parentNotebookId).child(note.id);
        // setValue replaces the stored contents string entirely with the new serialization.
        noteContentsRef.setValue(convertNoteContentsToJSONString(newContents));

        //Update DB
        Map<String, Object> noteMap = new HashMap<>();
        noteMap.put("title", newTitle);
        noteMap.put("overview", getNoteOverview(newContents));
        noteMap.put("whenLastModified", getCurrentDateInString());

        Firebase noteRef = currentUserNotesRef.child(note.parentNotebookId).child(note.id);
        // updateChildren changes only title, overview and whenLastModified, and keeps whenCreated
        // and theme. The note stays in the same notebook, and noteCount is unchanged.
        noteRef.updateChildren(noteMap);
    }


    /**
     * Gets note overview programatically
     *
     * @param noteContents
     * @return
     */
    public static String getNoteOverview(ArrayList<Object> noteContents) {

        // Builds a JSON array of headings in order: the term, paragraph header or list title of
        // each item. Items of any other type add nothing.
        JSONArray jsonNoteOverview = new JSONArray();

        //This list is missing the last content card (section for typing in objects)
        List<Object> noteContentsTmp = noteContents.subList(0, noteContents.size() - 1);

        // The last element is left out, so for five items only the first four are read. The list
        // must hold at least one element, because subList(0, -1) on an empty list throws.
        for (Object content : noteContentsTmp) {
            if (content instanceof NoteContentItem.TermDefinition) {
                jsonNoteOverview.put(((NoteContentItem.TermDefinition) content).getTerm());
            } else if (content instanceof NoteContentItem.Paragraphs) {
                jsonNoteOverview.put(((NoteContentItem.Paragraphs) content).getHeader());
            } else if (content instanceof NoteContentItem.List) {
                jsonNoteOverview.put(((NoteContentItem.List) content).getTitle());
            }
        }

        // For a term A followed by a list titled B, this gives ["A","B"]. When only the final
        // element is present, the result is [].
        return jsonNoteOverview.toString();
    }


    /**
     * Converts note contents to JSON string
     *
     * @param noteContents
     * @return
     */
    public static String convertNoteContentsToJSONString(ArrayList<Object> noteContents) {

        // Stays null only if a JSONException is thrown, and then null is returned and written as
        // the note contents.
        String jsonNoteContentsStr = null;

        //Create JSON array to store contents
        try {
            JSONArray jsonNoteContents = new JSONArray();

            // Drops the last element as getNoteOverview does, with the same at-least-one-element
            // precondition.
            List<Object> noteContentsTmp = noteContents.subList(0, noteContents.size() - 1);

            for (Object content : noteContentsTmp) {
                // Each item becomes an object with type, header and children keys, which is the
                // shape getNoteContents parses back.
                JSONObject jsonContent = new JSONObject();

                if (content instanceof NoteContentItem.TermDefinition) {

                    jsonContent.put("type", "td");
                    jsonContent.put("header", ((NoteContentItem.TermDefinition) content).getTerm());

                    JSONArray jsonChildren = new JSONArray();
                    for (String item : ((NoteContentItem.TermDefinition) content).getDefinitions()) {
                        jsonChildren.put(item);
                    }

                    jsonContent.put("children", jsonChildren);

                } else if (content instanceof NoteContentItem.Paragraphs) {

                    jsonContent.put("type", "para");
                    jsonContent.put("header", ((NoteContentItem.Paragraphs) content).getHeader());

                    JSONArray jsonChildren = new JSONArray();
                    for (String item : ((NoteContentItem.Paragraphs) content).getParagraphs()) {
                        jsonChildren.put(item);
                    }

                    jsonContent.put("children", jsonChildren);

                } else if (content instanceof NoteContentItem.List) {

                    // UnorderedList is tested as a subtype of List. Any other List is written as
                    // ol and comes back from getNoteContents as an OrderedList.
                    jsonContent.put("type", (content instanceof NoteContentItem.UnorderedList) ? "ul" : "ol");
                    jsonContent.put("header", ((NoteContentItem.List) content).getTitle());

                    JSONArray jsonChildren = new JSONArray();
                    for (String item : ((NoteContentItem.List) content).getItems()) {
                        jsonChildren.put(item);
                    }

                    jsonContent.put("children", jsonChildren);
                }

                // An item of none of these types is still appended, as an empty object.
                jsonNoteContents.put(jsonContent);
            }

            jsonNoteContentsStr = jsonNoteContents.toString();

        } catch (JSONException e) {
        }

        // For example, one term with definitions x and y serializes to a one-element array holding
        // type td, header set to the term, and children [x, y].
        return jsonNoteContentsStr;
    }


    /**
     * Deletes note. Associated note contents and reminders are deleted as well
     *
     * @param context
     * @param note
     */
    public static void deleteNote(final Context context, Note note) {

        //Delete entry in notes DB
        Firebase noteRef = currentUserNotesRef.child(note.parentNotebookId + "/" + note.id);
        // child with a slash-separated path addresses the nested node
        // notes/<uid>/<notebookId>/<noteId> directly.
        noteRef.setValue(null);

        //Delete contents in note contents DB
        noteRef = currentUserNoteContentsRef.child(note.parentNotebookId + "/" + note.id);
        // Contents share the note id given by addNote, so the same two-level path locates them
        // under noteContents.
        noteRef.setValue(null);

        //Decrease note count in notebooks DB
        currentUserNotebooksRef.child(note.parentNotebookId).child("noteCount").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                Long currentNoteCount = (Long) mutableData.getValue();
                // The count is absent once deleteNotebook has removed the notebook.
                if (currentNoteCount != null) mutableData.setValue(currentNoteCount - 1);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(FirebaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });

        //Delete reminders associated with note
        noteRef = currentUserReminderReferencesRef.child("no").child(note.parentNotebookId).child(note.id);
        // Note reminders are indexed under type no, then the notebook id, then the note id. They
        // are found here only if addReminder was given type no and a which of the form
        // notebookId/noteId, since child splits a slash path into levels.
        noteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        // Each id is read again so that deleteReminder receives the reminder's
                        // type and which, which it needs to remove the index entry.
                        getReminder(Integer.parseInt(child.getKey()), new DBHelperCallback() {
                            @Override
                            public void onFinish(int resultCode, Object returnedObject) {

                                if (returnedObject != null) {
                                    Reminder reminder = (Reminder) returnedObject;
                                    deleteReminder(context, reminder);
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
    }


    /**
     * Gets note contents
     *
     * @param authorId
     * @param parentNotebookId
     * @param noteId
     * @param callback
     */
    public static void getNoteContents(String authorId, String parentNotebookId, String noteId, final DBHelperCallback callback) {

        //Get contents from DB
        Firebase ncRef = rootRef.child("noteContents").child(authorId).child(parentNotebookId).child(noteId);
        ncRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //Parse contents into ArrayList
                JSONArray jsonNoteContents;

                // The stored value is the string from convertNoteContentsToJSONString, and parsing
                // builds one NoteContentItem per element. An element without type, header or
                // children raises JSONException, which fails the whole read with RESULT_FAILED and
                // null.
                try {

                    //Convert to JSON for parsing
                    jsonNoteContents = new JSONArray(dataSnapshot.getValue().toString());

                    //Parse each JSON object
                    ArrayList<Object> noteContents = new ArrayList<>();

                    for (int x = 0; x < jsonNoteContents.length(); x++) {

                        JSONObject jsonContent = jsonNoteContents.getJSONObject(x);

                        String type = jsonContent.getString("type");
                        String header = jsonContent.getString("header");

                        JSONArray jsonChildren = jsonContent.getJSONArray("children");

                        ArrayList<String> children = new ArrayList<>();
                        for (int y = 0; y < jsonChildren.length(); y++) {
                            children.add(jsonChildren.getString(y));
                        }

                        // Unrecognised type strings are skipped, so the list can be shorter than
                        // the stored array. The trailing element that the writer drops is not
                        // added back here.
                        if (type.equals("td")) {
                            noteContents.add(new NoteContentItem.TermDefinition(header, children));
                        } else if (type.equals("para")) {
                            noteContents.add(new NoteContentItem.Paragraphs(header, children));
                        } else if (type.equals("ul")) {
                            noteContents.add(new NoteContentItem.UnorderedList(header, children));
                        } else if (type.equals("ol")) {
                            noteContents.add(new NoteContentItem.OrderedList(header, children));
                        }
                    }

                    callback.onFinish(RESULT_SUCCESS, noteContents);

                } catch (JSONException e) {

                    callback.onFinish(RESULT_FAILED, null);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                callback.onFinish(RESULT_FAILED, null);
            }
        });
    }


    /**
     * Copies other users note to user's array of library items
     *
     * @param authorID
     * @param notebookId
     * @param noteId
     */
    public static void addOthersNoteToLibrary(String authorID, String notebookId, String noteId) {

        //Store note entry to currentUser's DB
        Firebase currentUserNotebookRef = currentUserNotebooksRef.child("~/" + authorID + "/" + notebookId + "/" + noteId);
        // Library entries live inside the current user's notebooks node under the key ~, as a true
        // marker at ~/<author>/<notebookId>/<noteId>. The note itself is not copied.
        currentUserNotebookRef.setValue(true);

        //Keep notes synced
        rootRef.child("notes/" + authorID + "/" + notebookId + "/" + noteId).keepSynced(true);
        // keepSynced on the author's note, its contents and the author's user node keeps them in
        // the local cache, so the library entry can be shown from cached data.
        rootRef.child("noteContents/" + authorID + "/" + notebookId + "/" + noteId).keepSynced(true);
        usersRef.child(authorID).keepSynced(true);
    }


    /**
     * Removes other users note from library
     *
     * @param note
     */
    public static void removeOthersNoteFromLibrary(Note note) {

        //Delete reference to note
        Firebase libraryRef = currentUserNotebooksRef.child("~/" + note.authorId + "/" + note.parentNotebookId + "/" + note.id);
        // Removes only the marker written by addOthersNoteToLibrary and leaves the author's note
        // untouched.
        libraryRef.setValue(null);
    }


    /**
     * Gets all users reminders
     *
     * @param callback
     */
    public static void getAllReminders(final DBHelperCallback callback) {

        // Reads all of the current user's reminders once. It reports RESULT_FAILED with null when
        // the reminders node does not exist.
        currentUserRemindersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    ArrayList<Reminder> reminders = new ArrayList<>();

                    //Instantiate each reminder then add to ArrayList
                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        DataSnapshot whenDataSnapshot = child.child("when");
                        Calendar when = Calendar.getInstance();
                        // Numbers come back from the database as Long, so each is narrowed to int.
                        // The month is Calendar's zero-based value exactly as addReminder stored
                        // it, so a stored 0 sets January.
                        when.set(Calendar.MONTH, (int) (long) whenDataSnapshot.child("month").getValue());
                        when.set(Calendar.DAY_OF_MONTH, (int) (long) whenDataSnapshot.child("dayOfMonth").getValue());
                        when.set(Calendar.YEAR, (int) (long) whenDataSnapshot.child("year").getValue());
                        when.set(Calendar.HOUR_OF_DAY, (int) (long) whenDataSnapshot.child("hourOfDay").getValue());
                        when.set(Calendar.MINUTE, (int) (long) whenDataSnapshot.child("minute").getValue());
                        // Seconds come from the stored value too, and milliseconds are 0, so no
                        // part of the time is left from the current clock.
                        when.set(Calendar.SECOND, (int) (long) whenDataSnapshot.child("second").getValue());
                        when.set(Calendar.MILLISECOND, 0);

                        String type = child.child("type").getValue().toString();
                        String which = child.child("which").getValue().toString();
                        String theme = child.child("theme").getValue().toString();
                        String detailPrimary = child.child("detailPrimary").getValue().toString();

                        // The child key is the id chosen by addReminder, the reminder time in
                        // whole seconds, parsed back to an int.
                        reminders.add(new Reminder(Integer.parseInt(child.getKey()), when, type, which, detailPrimary, theme));
                    }

                    callback.onFinish(RESULT_SUCCESS, reminders);

                } else {

                    // No reminders node at all is reported as a failure with null, not as an empty
                    // list, and cleanUp relies on the null check.
                    callback.onFinish(RESULT_FAILED, null);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                callback.onFinish(RESULT_FAILED, null);
            }
        });
    }


    /**
     * Gets single reminder
     *
     * @param id
     * @param callback
     */
    public static void getReminder(final int id, final DBHelperCallback callback) {

        // Uses the same field layout as getAllReminders, but parses each number through toString,
        // which works whether the value arrives as a Long or a String.
        Firebase singleReminderRef = currentUserRemindersRef.child(String.valueOf(id));
        singleReminderRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //Instantiate reminder
                DataSnapshot whenDataSnapshot = dataSnapshot.child("when");
                Calendar when = Calendar.getInstance();
                when.set(Calendar.MONTH, Integer.parseInt(whenDataSnapshot.child("month").getValue().toString()));
                when.set(Calendar.DAY_OF_MONTH, Integer.parseInt(whenDataSnapshot.child("dayOfMonth").getValue().toString()));
                when.set(Calendar.YEAR, Integer.parseInt(whenDataSnapshot.child("year").getValue().toString()));
                when.set(Calendar.HOUR_OF_DAY, Integer.parseInt(whenDataSnapshot.child("hourOfDay").getValue().toString()));
                when.set(Calendar.MINUTE, Integer.parseInt(whenDataSnapshot.child("minute").getValue().toString()));
                when.set(Calendar.SECOND, Integer.parseInt(whenDataSnapshot.child("second").getValue().toString()));

                String type = dataSnapshot.child("type").getValue().toString();
                String which = dataSnapshot.child("which").getValue().toString();
                String theme = dataSnapshot.child("theme").getValue().toString();
                String detailPrimary = dataSnapshot.child("detailPrimary").getValue().toString();

                callback.onFinish(RESULT_SUCCESS, new Reminder(id, when, type, which, detailPrimary, theme));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                callback.onFinish(RESULT_FAILED, null);
            }
        });
    }


    /**
     * Adds reminder and sets an alarm for it
     *
     * @param context
     * @param when
     * @param type
     * @param which
     * @param detailPrimary
     * @param theme
     */
    public static void addReminder(final Context context, Calendar when, String type, String which, String detailPrimary, String theme) {

        // The id is the reminder time in whole seconds since the epoch, so 90,500 ms gives 90. It
        // serves both as the key under reminders and as the PendingIntent request code, so two
        // reminders in the same second share an id and the later call overwrites the database
        // entry.
        int id = (int) (when.getTimeInMillis() / 1000);

        //Store reminder obj to DB
        Firebase reminderRef = currentUserRemindersRef.child(String.valueOf(id));

        Map<String, Object> reminderMap = new HashMap<>();

        //Wrapping when calendar obj in Map. The calendar object is not stored in DB. Rather six key-value pairs in total
        Map<String, Integer> whenMap = new HashMap<>();
        // Only these six fields are stored. Milliseconds and the time zone are not kept, and
        // readers rebuild the time with Calendar.getInstance in the device's current zone.
        whenMap.put("month", when.get(Calendar.MONTH));
        whenMap.put("dayOfMonth", when.get(Calendar.DAY_OF_MONTH));
        whenMap.put("year", when.get(Calendar.YEAR));
        whenMap.put("hourOfDay", when.get(Calendar.HOUR_OF_DAY));
        whenMap.put("minute", when.get(Calendar.MINUTE));
        whenMap.put("second", when.get(Calendar.SECOND));

        reminderMap.put("when", whenMap);
        reminderMap.put("type", type);
        reminderMap.put("which", which);
        reminderMap.put("theme", theme);
        reminderMap.put("detailPrimary", detailPrimary);

        //Add reminder
        reminderRef.setValue(reminderMap);

        //Store reminder reference in 'which' table
        Firebase reminderReferenceRef = currentUserReminderReferencesRef.child(type).child(which).child(String.valueOf(id));
        // Writes the index entry at reminderReferences/<uid>/<type>/<which>/<id>, the path
        // deleteReminder clears and deleteNotebook and deleteNote search.
        reminderReferenceRef.setValue(true);

        //Set alarm on client
        Reminder reminder = new Reminder(id, when, type, which, detailPrimary, theme);

        // The Reminder travels as an extra, so it must be Parcelable or Serializable for this
        // overload. deleteReminder builds an intent to the same receiver with the same request
        // code to find this alarm again.
        Intent i = new Intent(context.getApplicationContext(), ReminderReceiver.class);
        i.putExtra("REMINDER", reminder);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, i, PendingIntent.FLAG_ONE_SHOT);

        // RTC_WAKEUP fires at the wall-clock time in when and wakes the device. The alarm exists
        // only on this device and is not recorded in the database.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pendingIntent);
    }


    /**
     * Deletes reminder from DB
     *
     * @param context
     * @param reminder
     */
    public static void deleteReminder(Context context, Reminder reminder) {

        //Delete entry in reminders DB
        Firebase reminderRef = currentUserRemindersRef.child(String.valueOf(reminder.id));
        // setValue(null) on an absent node leaves it absent, so deleting the same reminder twice
        // has no further effect on the database.
        reminderRef.setValue(null);

        //Delete entry in reminder reference DB, which stores same reminders based on 'which' key
        Firebase reminderReferenceRef = currentUserReminderReferencesRef.child(reminder.type).child(reminder.which).child(String.valueOf(reminder.id));
        // type and which must equal the values given to addReminder, or the index entry stays
        // behind.
        reminderReferenceRef.setValue(null);

        //Cancel alarm on client
        Intent i = new Intent(context.getApplicationContext(), ReminderReceiver.class);
        i.putExtra("REMINDER", reminder);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntents are matched on the intent's action, data, type, component and categories
        // plus the request code, not on its extras. This rebuilt one therefore refers to the alarm
        // that addReminder set with the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), reminder.id, i, PendingIntent.FLAG_ONE_SHOT);

        // If the alarm has already fired or was never set on this device, there is nothing to
        // cancel.
        alarmManager.cancel(pendingIntent);
    }


    /**
     * Converts normal string to DB safe string
     *
     * @param normalString
     * @return
     */
    public static String convertToDBSafeString(String normalString) {

        // Replaces each single quote, double quote and backslash with a token, and
        // convertToNormalString reverses the three replacements. For example, it's becomes
        // it&&&single-quote;;;s.
        String safeString = normalString.replace("'", "&&&single-quote;;;");
        safeString = safeString.replace("\"", "&&&double-quote;;;");
        safeString = safeString.replace("\\", "&&&splash;;;");

        return safeString;
    }


    /**
     * Converts DB safe string to human readable normal string
     *
     * @param safeString
     * @return
     */
    public static String convertToNormalString(String safeString) {

        // The tokens contain none of the three characters, so the replacements do not interfere
        // with one another and their order does not matter.
        String normalString = safeString.replace("&&&single-quote;;;", "'");
        normalString = normalString.replace("&&&double-quote;;;", "\"");
        normalString = normalString.replace("&&&splash;;;", "\\");

        return normalString;
    }


    /**
     * Gets date
     *
     * @return
     */
    public static String getCurrentDateInString() {

        //Get current date
        Format formatter = new SimpleDateFormat("MMMM d yyyy, HH:mm", Locale.getDefault());

        // Formats the current time in the device's default locale and time zone as the full month
        // name, the day, a four-digit year and a 24-hour time without seconds. addNote and
        // editNote store this text as whenCreated and whenLastModified.
        return formatter.format(new Date());
    }
}
