/*
 * Shows the notes other users wrote that the current user saved to their library, as a two-column
 * grid kept in step with the database. setUpRecycler's listener reads the library as author,
 * notebook and note keys, looks each note up through DBHelper.getNote and adds the ones found to a
 * NotesFromOthersAdapter. The changes counter drops lookups answered for an older change or for a
 * destroyed view. Long-pressing notes goes through the adapter's selection callbacks, which start
 * and retitle a contextual action mode whose items set a reminder, show author info, play the
 * notes or remove them from the library. The sort choice is kept in the "sort" preferences under
 * "othersNotes" and is read both by the sort dialog and when the adapter is first made.
 */
package com.evvelia.goons.fragment.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteViewerActivity;
import com.evvelia.goons.activity.SearchActivity;
import com.evvelia.goons.adapter.NotesFromOthersAdapter;
import com.evvelia.goons.dialog.ReminderAdderDialog;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.EqualItemSpacingDecoration;
import com.evvelia.goons.util.Misc;

import java.util.ArrayList;

/**
 * Receives the adapter's click and selection callbacks; the adapter is handed this fragment when
 * setUpRecycler creates it.
 */
public class NotesFromOthersFragment extends Fragment implements NotesFromOthersAdapter.NotesFromOthersAdapterCallback {

    public RecyclerView recycler;
    /**
     * The running contextual mode, set by onSelectionStart; it stays null until the first
     * selection, which is why onSelectionEnd checks it.
     */
    ActionMode actionMode;
    /**
     * Builds and handles the contextual menu for selected notes; onCreateActionMode and
     * onDestroyActionMode bracket the mode, keeping the activity's drawer locked shut for its
     * whole life.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_contextual_note, menu);

            // Info starts visible because a selection begins with one note; onSelectionChanged
            // hides it again for two or more.
            menu.findItem(R.id.menu_contextual_note_info).setVisible(true).setEnabled(true);
            menu.findItem(R.id.menu_contextual_note_share).setVisible(false).setEnabled(false);
            // The shared contextual menu's delete item is retitled to match the library removal
            // done below.
            menu.findItem(R.id.menu_contextual_note_delete).setTitle("Remove from my library");

            ((ManagerActivity) getActivity()).root.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again on every invalidate(), for example after onSelectionChanged, so share
            // stays hidden.
            menu.findItem(R.id.menu_contextual_note_share).setVisible(false).setEnabled(false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = false;

            // Collected before any mode.finish() below, which ends the adapter's selection through
            // onDestroyActionMode.
            final ArrayList<Note> selectedNotes =
                    ((NotesFromOthersAdapter) recycler.getAdapter()).getSelectedNotes();

            switch (item.getItemId()) {

                case R.id.menu_contextual_note_reminder:
                    // The reminder item is visible only while one note is selected, so index 0 is
                    // that note.
                    Note tempNote = selectedNotes.get(0);
                    // The reminder names the note by author id, notebook id and note id joined
                    // with slashes, the same three levels the library listener walks; "a/b/c"
                    // would be note c in notebook b of author a.
                    ReminderAdderDialog reminderAdderDialog =
                            new ReminderAdderDialog("othersno",
                                    tempNote.authorId + "/" + tempNote.parentNotebookId + "/" + tempNote.id,
                                    tempNote.title, "gray", new ReminderAdderDialog.Callback() {
                                @Override
                                public void onAdd() {
                                    Snackbar.make(root, "Reminder added", Snackbar.LENGTH_SHORT).show();
                                }
                            });

                    // Finishing first ends the selection and unlocks the drawer before the dialog
                    // shows; tempNote was already taken, so the dialog keeps its data.
                    mode.finish();

                    reminderAdderDialog.show
                            (getActivity().getSupportFragmentManager(), "REMINDER_ADDER");


                    result = true;
                    break;

                case R.id.menu_contextual_note_info:
                    // Indeterminate and cancelable, so the user can close it; the lookup below
                    // still runs and dismisses it on either answer.
                    final ProgressDialog progress = ProgressDialog.show(getActivity(), "Getting note info",
                            "Please wait", true, true);

                    // One-time read of the author's user record; the dates shown come from the
                    // selected Note, not from this read.
                    DBHelper.usersRef.child(selectedNotes.get(0).authorId).
                            addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    progress.dismiss();

                                    // A missing or childless record is treated like a deleted
                                    // note. The three fields read below must exist, since
                                    // toString() is called on their values.
                                    if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                                        String authorFirstName = dataSnapshot.child("firstName").getValue().toString();
                                        String authorLastName = dataSnapshot.child("lastName").getValue().toString();
                                        String authorName = authorFirstName + " " + authorLastName;
                                        String authorEmail = dataSnapshot.child("email").getValue().toString();

                                        String message = "Author's name: " + authorName +
                                                "\nAuthor's email: " + authorEmail +
                                                "\nDate created: " + selectedNotes.get(0).whenCreated +
                                                "\nDate of last modification: " + selectedNotes.get(0).whenLastModified;

                                        AlertDialog.Builder dialog =
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("Note info")
                                                        .setMessage(message);

                                        dialog.create().show();
                                    } else {
                                        Misc.showDismissOnlyDialog(getActivity(), "Cannot retrieve note info",
                                                "The note was probably deleted by its author.");
                                    }
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                    progress.dismiss();

                                    Misc.showDismissOnlyDialog(getActivity(), "Cannot retrieve note info",
                                            "The note was probably deleted by its author.");
                                }
                            });

                    result = true;
                    break;

                case R.id.menu_contextual_note_play:
                    Intent intent = new Intent(getActivity(), GameActivity.class);

                    // The whole selection, one note or many, goes to the game under NOTES_TO_PLAY,
                    // with the gray theme.
                    intent.putExtra("NOTES_TO_PLAY", selectedNotes);
                    intent.putExtra("THEME", "gray");

                    mode.finish();
                    startActivity(intent);

                    result = true;
                    break;

                case R.id.menu_contextual_note_delete:

                    // The dialog title follows the count: one note gives the singular, two or more
                    // the plural.
                    String title = selectedNotes.size() == 1 ? "Remove note from library?" :
                            "Remove notes from library?";

                    // Nothing is removed until REMOVE is pressed; CANCEL only closes the dialog
                    // and leaves the selection and action mode open.
                    Misc.showPositiveNegativeActionDialog(getActivity(), title,
                            "This action can not be undone.",
                            "REMOVE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // One removal call per selected note, made before the mode is
                                    // finished.
                                    for (Note n : selectedNotes)
                                        DBHelper.removeOthersNoteFromLibrary(n);

                                    dialog.dismiss();
                                    mode.finish();

                                    String libraryUpdatedMessage = selectedNotes.size() == 1 ?
                                            "Note removed from library" : "Notes removed from library";

                                    Snackbar.make(root, libraryUpdatedMessage, Snackbar.LENGTH_SHORT).show();
                                }
                            }, "CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    result = true;
                    break;

            }
            // False for any item the switch does not handle, so the click is not consumed.
            return result;
        }

        // Runs however the mode ends and undoes what onCreateActionMode set: the adapter leaves
        // multiple selection and the drawer is unlocked.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((NotesFromOthersAdapter) recycler.getAdapter()).endMultipleSelection();
            ((ManagerActivity) getActivity()).root.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    };
    RelativeLayout root;
    FrameLayout emptyState;
    /**
     * Counts the listener's changes, so that lookups answered for an earlier change are dropped.
     * onDestroyView counts one too, so lookups still on their way when the view goes are dropped.
     */
    int changes;
    // The library listener of the current view, removed when the view goes
    ValueEventListener libraryListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The notes menu is shared; its notebook edit and delete items are hidden here, leaving
        // search and sort.
        inflater.inflate(R.menu.menu_manager_notes, menu);
        Drawable icon = menu.findItem(R.id.menu_manager_notes_search).getIcon();

        // Tints the search icon with the gray theme's primary text colour.
        icon.setColorFilter(Misc.getColorIdBasedOnTheme(getActivity(), "gray", "textPrimary"),
                PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.menu_manager_notes_search).setIcon(icon);

        menu.findItem(R.id.menu_manager_notes_parent_notebook_edit).setVisible(false);
        menu.findItem(R.id.menu_manager_notes_parent_notebook_edit).setEnabled(false);

        menu.findItem(R.id.menu_manager_notes_parent_notebook_delete).setVisible(false);
        menu.findItem(R.id.menu_manager_notes_parent_notebook_delete).setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.menu_manager_notes_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);

            // Started from the activity with request code SEARCH, so the result arrives in the
            // activity's onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, ManagerActivity.SEARCH);
        } else if (item.getItemId() == R.id.menu_manager_notes_sort) {
            // The saved index picks the checked option. Choosing one stores it with commit(),
            // which writes at once, and re-sorts the adapter if there is one; with no adapter yet,
            // setUpRecycler uses the new index when it creates it.
            final SharedPreferences sharedPreferences = getActivity().getApplicationContext()
                    .getSharedPreferences("sort", Context.MODE_PRIVATE);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Sort notes")
                    .setSingleChoiceItems(R.array.note_sorter, sharedPreferences.getInt("othersNotes", 0),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sharedPreferences.edit().putInt("othersNotes", which).commit();

                                    if (recycler.getAdapter() != null)
                                        ((NotesFromOthersAdapter) recycler.getAdapter()).sort(which);

                                    dialog.dismiss();
                                }
                            });

            dialog.create().show();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notes, container, false);

        root = (RelativeLayout) rootView.findViewById(R.id.fragment_notes_root);
        emptyState = (FrameLayout) rootView.findViewById(R.id.fragment_notes_empty_state);
        recycler = (RecyclerView) rootView.findViewById(R.id.fragment_notes_recycler);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup, including the database listener, runs for every new view, restored ones included.
        setUpRecycler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same "~" child the listener was added to in setUpRecycler, so no further changes reach a
        // view that is gone.
        DBHelper.currentUserNotebooksRef.child("~").removeEventListener(libraryListener);
        changes++;
    }

    public void setUpRecycler() {
        // Two vertical columns of differing item heights.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        recycler.setLayoutManager(layoutManager);
        // onCreateView inflates a fresh RecyclerView for every view, so this decoration is added
        // once per view.
        recycler.addItemDecoration(new EqualItemSpacingDecoration((int) Misc.getCorrectDimension(getActivity(), 6)));

        // Real-time update, until onDestroyView removes the listener
        libraryListener = DBHelper.currentUserNotebooksRef.child("~").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Each change lists the saved notes afresh.
                final int change = ++changes;
                // Empties the grid before the lookups refill it; before the first success there is
                // no adapter and nothing to clear.
                if (recycler.getAdapter() != null)
                    ((NotesFromOthersAdapter) recycler.getAdapter()).setDataset(new ArrayList<Note>());

                // The library nests author id, then notebook id, then note id; ~/a/b/c, for
                // example, leads to DBHelper.getNote(a, b, c). Each note is a separate lookup, so
                // the grid fills one answer at a time.
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    for (final DataSnapshot firstLevel : dataSnapshot.getChildren()) {
                        for (final DataSnapshot secondLevel : firstLevel.getChildren()) {
                            for (final DataSnapshot thirdLevel : secondLevel.getChildren()) {
                                String parentUID = firstLevel.getKey();
                                String parentNotebookId = secondLevel.getKey();
                                String childNoteId = thirdLevel.getKey();

                                DBHelper.getNote(parentUID, parentNotebookId, childNoteId, new DBHelper.DBHelperCallback() {
                                    @Override
                                    public void onFinish(int result, Object data) {
                                        // Only RESULT_SUCCESS of the latest change adds a note. Other
                                        // results are ignored, so if every lookup fails the empty
                                        // state stays as it was.
                                        if (result == DBHelper.RESULT_SUCCESS && change == changes) {
                                            // The first success of a change shows the grid; the
                                            // adapter is created here lazily, with the saved sort
                                            // index and this fragment as its callback.
                                            recycler.setEnabled(true);
                                            emptyState.setVisibility(View.GONE);

                                            if (recycler.getAdapter() == null) {
                                                SharedPreferences sharedPreferences = getActivity().getApplicationContext()
                                                        .getSharedPreferences("sort", Context.MODE_PRIVATE);

                                                recycler.setAdapter(
                                                        new NotesFromOthersAdapter(getActivity().getApplicationContext(),
                                                                sharedPreferences.getInt("othersNotes", 0),
                                                                NotesFromOthersFragment.this)
                                                );
                                            }

                                            ((NotesFromOthersAdapter) recycler.getAdapter()).addItem((Note) data);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // An empty library disables the grid and shows the empty state; any existing
                    // adapter was already emptied above.
                    recycler.setEnabled(false);
                    emptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A read error is shown the same way as an empty library.
                recycler.setEnabled(false);
                emptyState.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onNoteClick(Note note) {
        Intent noteReader = new Intent(getActivity(), NoteViewerActivity.class);

        noteReader.putExtra("NOTE", note);
        noteReader.putExtra("THEME", "gray");

        // Started from the activity with request code NOTE_VIEWER, so the activity receives the
        // result and doesn't read it as the note editor's.
        getActivity().startActivityForResult(noteReader, ManagerActivity.NOTE_VIEWER);
    }

    @Override
    public void onSelectionStart() {
        // The mode runs actionModeCallback, which inflates the menu; at this point exactly one
        // note is selected.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        actionMode.setTitle("1 selected");

        Menu menu = actionMode.getMenu();
        // The reminder item is turned on for the single note; onSelectionChanged turns it off
        // again for more.
        menu.findItem(R.id.menu_contextual_note_reminder).setVisible(true).setEnabled(true);
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> selectedItems) {
        Menu menu = actionMode.getMenu();

        // With 3 notes selected, for example, the title reads "3 selected", reminder and info are
        // hidden because both act on the first note only, and play and remove take plural titles.
        if (selectedItems.size() == 1) {
            actionMode.setTitle("1 selected");
            menu.findItem(R.id.menu_contextual_note_reminder)
                    .setVisible(true)
                    .setEnabled(true);

            menu.findItem(R.id.menu_contextual_note_info)
                    .setVisible(true)
                    .setEnabled(true);

            menu.findItem(R.id.menu_contextual_note_play).setTitle("Play note");
            menu.findItem(R.id.menu_contextual_note_delete).setTitle("Remove note from library");
        } else {
            actionMode.setTitle(selectedItems.size() + " selected");
            menu.findItem(R.id.menu_contextual_note_reminder)
                    .setVisible(false)
                    .setEnabled(false);

            menu.findItem(R.id.menu_contextual_note_info)
                    .setVisible(false)
                    .setEnabled(false);

            menu.findItem(R.id.menu_contextual_note_play).setTitle("Play notes");
            menu.findItem(R.id.menu_contextual_note_delete).setTitle("Remove notes from library");
        }

        // Applies the changed items to the menu on screen.
        actionMode.invalidate();
    }

    @Override
    public void onSelectionEnd() {
        // actionMode is null if no selection has ever started.
        if (actionMode != null)
            actionMode.finish();
    }
}
