/*
 * Shows one note read-only to a signed-in user, either from a Note passed in the intent or from a
 * link whose last three path segments name author, notebook and note. For a link, the note is
 * fetched first. If the current user wrote it, control passes to NoteEditorActivity. Otherwise the
 * user's library is checked under "~" to set the saved flag. Both paths then share the same order:
 * set note and saved, set the layout, call initializeUIControls, then loadData, which fills the
 * adapter that initializeUIControls created. The saved flag then decides which menu items show.
 */
package com.evvelia.goons.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.adapter.NoteContentAdapter;
import com.evvelia.goons.dialog.ReminderAdderDialog;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.util.TopAndBottomItemSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class NoteViewerActivity extends AppCompatActivity{

    /**
     * RESULT_FIRST_USER, so it differs from RESULT_CANCELED, which back gives.
     */
    public static final int RESULT_NOTE_REMOVED = RESULT_FIRST_USER;

    /**
     * True when the note is in the user's library. It is set without a check when the note comes
     * as an extra, or from the "~" lookup for links. onCreateOptionsMenu reads it to hide either
     * the save item or the remind and remove items.
     */
    boolean saved = false;

    Toolbar toolbar;

    RecyclerView recycler;

    /**
     * Stays null when the user is not signed in, the link is too short, or the fetch fails or
     * redirects. The remove, remind and play menu handlers guard against null.
     */
    Note note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prevent unauthenticated users from entering the app
        if(DBHelper.rootRef.getAuth() == null){
            Misc.showPositiveNegativeActionDialog(this, "Off limits", "You must be signed in with a GOONs account to use the app.", "SIGN IN", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(NoteViewerActivity.this, LaunchActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, "EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
        else{
            init();
        }
    }

    private void init(){
        final Intent intent = getIntent();

        // if note was opened through notification
        if(intent.hasExtra("NOTIFICATION_ID")){
            // dismiss the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // hasExtra has already confirmed the key, so the 0 default is used only if the stored
            // value is not an int.
            notificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
        }

        if(intent.hasExtra("NOTE")){
            // note was passed in directly (saved to current user's library)
            saved = true;
            // A note passed directly counts as saved, with no lookup in the library.
            note = intent.getParcelableExtra("NOTE");

            // The layout must be set before initializeUIControls, which finds its views by id.
            setContentView(R.layout.activity_note_editor);

            initializeUIControls();

            // load the contents of the note
            loadData();

        }else{
            // opened through a note link: .../authorId/parentNotebookId/noteId
            Uri uri = intent.getData();
            // The link needs at least three path segments, read from the end. For example,
            // /u1/nb2/n3 gives author "u1", notebook "nb2" and note "n3". Any leading segments are
            // ignored. Without a link of three segments there is no note to show.
            if (uri == null || uri.getPathSegments().size() < 3) {
                finish();
                return;
            }
            List<String> paths = uri.getPathSegments();
            String noteId = paths.get(paths.size() - 1);
            String parentNotebookId = paths.get(paths.size() - 2);
            String noteAuthorId = paths.get(paths.size()-3);

            // The fetch is asynchronous, so for links the layout, controls and contents are only
            // built inside this callback.
            DBHelper.getNote(noteAuthorId, parentNotebookId, noteId, new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int result, Object data) {

                    // RESULT_FAILED is treated as "not found". Any other result is taken as
                    // success, with data holding a Note.
                    if(result == DBHelper.RESULT_FAILED){
                        AlertDialog.Builder builder = new AlertDialog.Builder(NoteViewerActivity.this)
                                .setTitle("Note not found")
                                .setMessage("The author of the note you are trying to access have probably deleted it.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setCancelable(false);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else {
                        final Note n = (Note) data;

                        // Opening your own note through a link redirects to the editor. With the
                        // flags below, the new task replaces the current one, so back does not
                        // return to this viewer.
                        if(n.authorId.equals(DBHelper.currentUserId)){
                            // user opened his own note
                            Intent intent = new Intent(NoteViewerActivity.this, NoteEditorActivity.class);
                            intent.putExtra("THEME", ((Note) data).theme);
                            intent.putExtra("NOTE", (Note) data);
                            // CLEAR_TASK works only together with NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                        else{
                            // note is assigned before the lookup because initializeUIControls and
                            // loadData both read it in the listener below.
                            note = n;

                            // check if the shared note is saved in user library
                            Firebase ref = DBHelper.currentUserNotebooksRef
                                    .child("~")
                                    .child(n.authorId)
                                    .child(n.parentNotebookId)
                                    .child(n.id);
                            // This reads once, so there is no lasting listener to remove later.
                            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    saved = snapshot.exists();

                                    setContentView(R.layout.activity_note_editor);

                                    initializeUIControls();

                                    // load the contents of the note
                                    loadData();
                                }

                                // If the read is cancelled, no layout is set and the screen stays
                                // empty.
                                @Override
                                public void onCancelled(FirebaseError firebaseError) {

                                }
                            });

                        }
                    }

                }
            });
        }
    }

    /**
     * Requires the content view to be set already, and note to be non-null for the title.
     */
    private void initializeUIControls(){
        // setup toolbar
        toolbar = (Toolbar) findViewById(R.id.activity_note_editor_toolbar_top);
        setSupportActionBar(toolbar);
        final ActionBar abar = getSupportActionBar();
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        // The title is hidden from the bar because the title field below shows it.
        abar.setDisplayShowTitleEnabled(false);

        // setup title field
        EditText title = (EditText) findViewById(R.id.activity_note_editor_field_title);
        // The editor layout is reused, so the title field is made non-selectable, non-clickable
        // and non-focusable to keep it read-only.
        title.setTextIsSelectable(false);
        title.setClickable(false);
        title.setFocusable(false);
        title.setTypeface(Misc.robotoMedium);
        title.setText(note.title);
        title.setTextColor(Misc.getColorIdBasedOnTheme(this, "gray", "textPrimary"));

        // setup recycler
        recycler = (RecyclerView) findViewById(R.id.activity_note_editor_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
        // With no item animator, the items that loadData appends one by one appear without
        // animation.
        recycler.setItemAnimator(null);
        // The adapter starts empty and is filled later by loadData. Its listener ignores every
        // tap.
        recycler.setAdapter(new NoteContentAdapter(this, new ArrayList<>(), listener, false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note_viewer, menu);

        // Saved notes hide the save item. Unsaved ones hide remind and remove, so those actions
        // are only offered for library notes. Play and details always stay.
        if(saved) menu.findItem(R.id.menu_note_viewer_save).setVisible(false);
        else{
            menu.findItem(R.id.menu_note_viewer_remind).setVisible(false);
            menu.findItem(R.id.menu_note_viewer_remove).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_note_viewer_save:
            {
                // The dialog is shown right after the call, with no result checked. Pressing OK
                // closes the viewer.
                DBHelper.addOthersNoteToLibrary(note.authorId, note.parentNotebookId, note.id);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Note saved to library")
                        .setMessage("You can now open this note from your Shared Notes notebook.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }

            case R.id.menu_note_viewer_remove: {
                // note can be null if the menu appears before a note is set.
                if(note == null) break;
                Misc.showPositiveNegativeActionDialog(this, "Remove from library?",
                    "You will no longer be able to view this note in the future unless you still have the link of this note.",
                    "REMOVE",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result must be set before finish so that a caller that used
                            // startActivityForResult receives RESULT_NOTE_REMOVED rather than
                            // RESULT_CANCELED.
                            DBHelper.removeOthersNoteFromLibrary(note);
                            setResult(RESULT_NOTE_REMOVED);
                            finish();
                        }
                    },
                    "CANCEL",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                break;
            }

            case R.id.menu_note_viewer_remind: {
                if(note == null){
                    Snackbar.make(findViewById(R.id.activity_note_editor_root), "Save this note to your library first.", Snackbar.LENGTH_SHORT).show();
                }else {
                    // The reminder is keyed by the type tag "othersno" and the path
                    // author/notebook/note, the same triple used by the link and the "~" lookup.
                    // It is shown with the gray theme.
                    ReminderAdderDialog dialog = new ReminderAdderDialog("othersno", note.authorId + "/" + note.parentNotebookId + "/" + note.id, note.title, "gray", new ReminderAdderDialog.Callback() {
                        @Override
                        public void onAdd() {
                            Snackbar.make(findViewById(R.id.activity_note_editor_root), "Reminder added", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), null);
                }
                break;
            }

            case R.id.menu_note_viewer_play: {
                if (note == null) {
                    Snackbar.make(findViewById(R.id.activity_note_editor_root), "Save this note to your library first.", Snackbar.LENGTH_SHORT).show();
                } else {
                    // GameActivity gets a list holding only this note, under NOTES_TO_PLAY, with
                    // the gray theme.
                    Intent intent = new Intent(this, GameActivity.class);
                    ArrayList<Note> toReview = new ArrayList<>();
                    toReview.add(note);
                    intent.putExtra("NOTES_TO_PLAY", toReview);
                    intent.putExtra("THEME", "gray");
                    startActivity(intent);
                }
                break;
            }

            case R.id.menu_note_viewer_details:
                showDetails();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Every callback is empty, so taps and long taps on content items do nothing in this read-only
     * view.
     */
    private NoteContentAdapter.NoteContentListener listener = new NoteContentAdapter.NoteContentListener() {
        @Override
        public void onItemHeaderClick(Object o, int position) {

        }

        @Override
        public void onItemHeaderLongClick(Object o, int position) {

        }

        @Override
        public void onItemChildClick(Object o, int position, int position1) {

        }

        @Override
        public void onItemChildLongClick(Object o, int position, int position1) {

        }

        @Override
        public void onItemAdderClick() {

        }
    };

    /**
     * Must run after initializeUIControls, because it adds to the adapter that method sets on the
     * recycler. On failure it shows the same non-cancelable "Note not found" dialog as the link
     * fetch, and OK finishes the activity.
     */
    private void loadData(){
        DBHelper.getNoteContents(note.authorId, note.parentNotebookId, note.id, new DBHelper.DBHelperCallback() {
            @Override
            public void onFinish(int result, Object data) {
                if(result == DBHelper.RESULT_FAILED){
                    AlertDialog.Builder builder = new AlertDialog.Builder(NoteViewerActivity.this)
                            .setTitle("Note not found")
                            .setMessage("The author of the note you are trying to access have probably deleted it.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setCancelable(false);
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                }
                      else{
                          // On success, data is taken to be the list of content items. Each item
                          // is appended in the order returned.
                          ArrayList<Object> contents = (ArrayList<Object>) data;
                          for(Object o:contents) ((NoteContentAdapter) recycler.getAdapter()).addItem(o);
                      }
                }
        });
    }

    /**
     * Shows an indeterminate progress dialog that the user can cancel. It then reads the author's
     * user record once and builds a message from the record plus the note's own dates.
     */
    private void showDetails(){
        final ProgressDialog progress = ProgressDialog.show(this, "Getting note info", "Please wait", true, true);

        DBHelper.usersRef.child(note.authorId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                progress.dismiss();

            // A missing user record, or one with no children, is reported as a deleted note, and
            // the method returns before any field is read.
            if(!snapshot.exists() || !snapshot.hasChildren())
            {
                Misc.showDismissOnlyDialog(NoteViewerActivity.this, "Cannot retrieve note info", "The note was probably deleted by its author.");
                return;
            }

                String firstName = snapshot.child("firstName").getValue().toString();
                String lastName = snapshot.child("lastName").getValue().toString();
                // For example, firstName "Ann" and lastName "Lee" give "Ann Lee".
                String authorName = firstName + " " + lastName;
                String authorEmail = snapshot.child("email").getValue().toString();

                String info = "Author's name: " + authorName;
                info +=  "\nAuthor's email: " + authorEmail;
                // The dates are printed as stored on the note object, not read from the user
                // record.
                info +=  "\nDate created: " + note.whenCreated;
                info +=  "\nDate of last modification: " + note.whenLastModified;

                AlertDialog.Builder builder = new AlertDialog.Builder(NoteViewerActivity.this)
                        .setTitle("Note info")
                        .setMessage(info);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A cancelled read gets the same message as a missing record, after the progress
                // dialog is dismissed.
                progress.dismiss();
                Misc.showDismissOnlyDialog(NoteViewerActivity.this, "Cannot retrieve note info", "The note was probably deleted by its author.");
            }
        });



    }
}
