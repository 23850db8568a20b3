/*
 * Shows the notes of one notebook in a two-column staggered grid that a database listener on that
 * notebook's node keeps live, and runs a contextual action bar for selecting several notes. The
 * notebook is passed to newInstance and read back from the arguments in onCreate.
 * onActivityCreated caches the hosting ManagerActivity, tints its toolbar's overflow icon and
 * calls setUpRecycler, whose listener builds a Note list on each change and then creates,
 * refreshes or drops the NoteAdapter. The adapter reports the start, change and end of a selection
 * through callbacks that open, retitle and close the action mode, whose items add a reminder,
 * play, share or delete the selected notes. The options menu offers search, sorting, and editing
 * or deleting the notebook itself.
 */
package com.evvelia.goons.fragment.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.activity.SearchActivity;
import com.evvelia.goons.adapter.NoteAdapter;
import com.evvelia.goons.dialog.NotebookEditorDialog;
import com.evvelia.goons.dialog.ReminderAdderDialog;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.EqualItemSpacingDecoration;
import com.evvelia.goons.util.Misc;

import java.util.ArrayList;

public class NotesFragment extends Fragment implements NoteAdapter.NoteAdapterCallback {

    /**
     * The hosting activity, cast once in onActivityCreated. The action mode, the menu handlers and
     * the listener reach the toolbar, drawer, fab and shared preferences through it.
     */
    ManagerActivity activity;

    // Views
    RelativeLayout root;
    FrameLayout emptyState;
    public RecyclerView recycler;

    // Action mode
    ActionMode actionMode;
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_contextual_note, menu);
            // The drawer stays locked closed while the action mode is shown. onDestroyActionMode
            // unlocks it whichever way the mode ends.
            activity.root.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // The selection is read once per click. The delete confirmation later uses this same
            // list, even after the mode has finished.
            final ArrayList<Note> selectedNotes = ((NoteAdapter) recycler.getAdapter()).getSelectedNotes();

            switch(item.getItemId()) {
                case R.id.menu_contextual_note_reminder:
                    // Only the first selected note is used. onSelectionChanged shows this item
                    // only when exactly one note is selected.
                    Note note = selectedNotes.get(0);
                    String type = "no";
                    // The reference is the note's path below the user's notes: the notebook id,
                    // then the note id.
                    String reference = note.parentNotebookId + "/" + note.id;
                    String title = note.title;
                    String theme = parentNotebook.theme;

                    ReminderAdderDialog dialog = new ReminderAdderDialog(type, reference, title, theme,
                            new ReminderAdderDialog.Callback() {
                                @Override
                                public void onAdd() {
                                    Snackbar.make(root, "Reminder added", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                    // The mode is finished before the dialog is shown. Everything the dialog needs
                    // is already held in locals, so ending the adapter's selection does not affect
                    // it.
                    mode.finish();
                    dialog.show(activity.getSupportFragmentManager(), "REMINDER_ADDER");
                    return true;

                case R.id.menu_contextual_note_play:
                    Intent intent = new Intent(activity, GameActivity.class);
                    intent.putExtra("NOTES_TO_PLAY", selectedNotes);
                    // The game screen gets the notebook's theme, not each note's own theme.
                    intent.putExtra("THEME", parentNotebook.theme);
                    mode.finish();
                    startActivity(intent);
                    return true;

                case R.id.menu_contextual_note_share:
                    // Uses the first selected note. This item is visible only for a single
                    // selection.
                    Note selectedNote = selectedNotes.get(0);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String link = "https://notes-db.example/notes/" + DBHelper.currentUserId + "/" + selectedNote.parentNotebookId + "/" + selectedNote.id;
                    // Only spaces are percent-encoded: a notebook id "My Book" becomes "My%20Book"
                    // in the link.
                    link = link.replace(" ", "%20");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                    startActivity(Intent.createChooser(shareIntent, "Share link"));
                    return true;

                case R.id.menu_contextual_note_delete:
                    // The wording follows the count: one note gives "Delete note?" and two or more
                    // give "Delete notes?".
                    String deleteTitle = selectedNotes.size() == 1 ? "Delete note?" : "Delete notes?";
                    Misc.showPositiveNegativeActionDialog(activity, deleteTitle, "This action can not be undone.", "DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletion runs only after the user confirms. Each note is passed to
                            // DBHelper.deleteNote one at a time, and the action mode closes
                            // afterwards.
                            for (Note note : selectedNotes)
                                DBHelper.deleteNote(activity, note);
                            dialogInterface.dismiss();
                            mode.finish();
                            String snackbarMessage = selectedNotes.size() == 1 ? "Note deleted" : "Notes deleted";
                            Snackbar.make(root, snackbarMessage, Snackbar.LENGTH_SHORT).show();
                        }
                    }, "CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling only closes the dialog, so the notes stay selected and
                            // the action mode stays open.
                            dialogInterface.dismiss();
                        }
                    });
                    // Returns right away. The deletion, if any, happens later in the dialog's
                    // positive callback.
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((NoteAdapter) recycler.getAdapter()).endMultipleSelection();
            activity.root.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    };

    // Notebook being displayed
    Notebook parentNotebook;
    // The notes listener of the current view, removed when the view goes
    ValueEventListener notesListener;

    /**
     * parentNotebook is assigned here and kept in the arguments, so that a fragment the framework
     * re-creates gets it back in onCreate. Every other member reads it assuming it is set.
     */
    public static NotesFragment newInstance(Notebook parentNotebook) {
        NotesFragment nf = new NotesFragment();
        nf.parentNotebook = parentNotebook;
        Bundle arguments = new Bundle();
        arguments.putParcelable("PARENT_NOTEBOOK", parentNotebook);
        nf.setArguments(arguments);
        return nf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the framework re-creates has only its arguments, so the notebook is read back
        // here before any view or menu code uses it.
        parentNotebook = getArguments().getParcelable("PARENT_NOTEBOOK");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_manager_notes, menu);

        MenuItem searchButton = menu.findItem(R.id.menu_manager_notes_search);
        Drawable searchIcon = searchButton.getIcon();
        // The search icon takes the notebook theme's primary text colour, so it stays readable on
        // the themed toolbar.
        searchIcon.setColorFilter(Misc.getColorIdBasedOnTheme(activity, parentNotebook.theme, "textPrimary"),
                PorterDuff.Mode.SRC_ATOP);
        searchButton.setIcon(searchIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_manager_notes_search) {
            Intent intent = new Intent(activity, SearchActivity.class);
            activity.startActivityForResult(intent, ManagerActivity.SEARCH);
            return true;
        }
        else if (item.getItemId() == R.id.menu_manager_notes_sort) {
            // The "sort" preferences hold the chosen order under "notes", with 0 as the default.
            // setUpRecycler reads the same key when it creates the adapter.
            final SharedPreferences shpr = activity.getSharedPreferences("sort", Context.MODE_PRIVATE);
            AlertDialog.Builder sortDialog = new AlertDialog.Builder(activity)
                    .setTitle("Sort notes")
                    .setSingleChoiceItems(R.array.note_sorter, shpr.getInt("notes", 0), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit() writes synchronously. When no adapter exists yet, because
                            // the notebook is empty, the stored choice is applied later when the
                            // adapter is created.
                            shpr.edit().putInt("notes", which).commit();
                            if (recycler.getAdapter() != null) ((NoteAdapter) recycler.getAdapter()).sort(which);
                            dialog.dismiss();
                        }
                    });
            sortDialog.create().show();

            return true;
        }
        else if (item.getItemId() == R.id.menu_manager_notes_parent_notebook_edit) {
            // On finish, the new name and theme are written onto the shared notebook object and
            // the activity's toolbar title, toolbar background and up arrow are restyled to match.
            NotebookEditorDialog dialog = new NotebookEditorDialog(parentNotebook, new NotebookEditorDialog.NotebookEditorDialogCallback() {
                @Override
                @SuppressLint("NewApi")
                public void onFinish(String name, String theme) {
                    parentNotebook.name = name;
                    parentNotebook.theme = theme;

                    activity.toolbarTitle.setText(name);
                    activity.toolbarTitle.setTextColor(Misc.getColorIdBasedOnTheme(activity, theme, "textPrimary"));
                    activity.toolbarWrapper.setCardBackgroundColor(Misc.getColorIdBasedOnTheme(activity, theme, "primary"));

                    ActionBar abar = activity.getSupportActionBar();
                    Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_black_24dp);
                    icon.setColorFilter(Misc.getColorIdBasedOnTheme(activity, theme, "textPrimary"), PorterDuff.Mode.SRC_ATOP);
                    abar.setHomeAsUpIndicator(icon);

                    // Setting the status bar colour and the background tint list here needs API 21
                    // or higher, which is why NewApi is suppressed above.
                    if(Build.VERSION.SDK_INT >= 21) {
                        activity.getWindow().setStatusBarColor(Misc.getColorIdBasedOnTheme(activity, theme, "primaryDark"));
                        activity.fab.setBackgroundTintList(ColorStateList.valueOf(Misc.getColorIdBasedOnTheme(activity, theme, "accent")));
                        // mutate() gives this fab its own drawable state, so the colour filter
                        // does not spread to other drawables loaded from the same resource.
                        Drawable fabIcon = activity.fab.getDrawable().mutate();
                        fabIcon.setColorFilter(Misc.getColorIdBasedOnTheme(activity, theme, "fabIcon"), PorterDuff.Mode.SRC_ATOP);
                        activity.fab.setImageDrawable(fabIcon);
                    }
                }
            });
            dialog.show(activity.getSupportFragmentManager(), null);
            return true;
        }
        else if(item.getItemId() == R.id.menu_manager_notes_parent_notebook_delete) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(activity)
                    .setTitle("Delete notebook?")
                    .setMessage("All notes inside will also be deleted.")
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("DefaultLocale")
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences shpr = activity.getSharedPreferences("notebookNames", Context.MODE_PRIVATE);
                            // The "notebookNames" preferences are keyed by the lower-cased
                            // notebook name: a notebook named "Work" removes the key "work".
                            shpr.edit().remove(parentNotebook.name.toLowerCase()).apply();
                            DBHelper.deleteNotebook(activity, parentNotebook);
                            // After deletion, the activity is asked to close this notebook's
                            // screen.
                            activity.closeCurrentNotebook();
                        }
                    });
            deleteDialog.create().show();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notes, container, false);

        root = (RelativeLayout) v.findViewById(R.id.fragment_notes_root);
        emptyState = (FrameLayout) v.findViewById(R.id.fragment_notes_empty_state);
        recycler = (RecyclerView) v.findViewById(R.id.fragment_notes_recycler);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (ManagerActivity) getActivity();

        // The overflow icon is tinted with the notebook theme's primary text colour, matching the
        // search icon.
        Drawable overflowIcon = activity.toolbar.getOverflowIcon();
        overflowIcon.setColorFilter(Misc.getColorIdBasedOnTheme(activity, parentNotebook.theme, "textPrimary"), PorterDuff.Mode.SRC_ATOP);
        activity.toolbar.setOverflowIcon(overflowIcon);

        // Every new view, restored ones included, gets its own set-up.
        setUpRecycler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener from the same child node it was added to, which is keyed by the
        // notebook id.
        DBHelper.currentUserNotesRef.child(parentNotebook.id).removeEventListener(notesListener);
    }

    public void setUpRecycler() {
        // Two vertical columns. Tiles of different heights are packed without aligning rows.
        final StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        recycler.addItemDecoration(new EqualItemSpacingDecoration(
                (int) Misc.getCorrectDimension(activity, 6)));

        // This listens only on notes under this notebook's id. It fires once now and again on
        // every change below that node, until onDestroyView removes it.
        notesListener = DBHelper.currentUserNotesRef.child(parentNotebook.id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<Note> children = new ArrayList<>();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String noteId = snapshot.getKey();
                    // The author is set to the current user for every note, not read from the
                    // snapshot.
                    String author = DBHelper.currentUserId;
                    // title and theme are read through toString, so each note node must hold them.
                    // overview and both timestamps are only cast and may be null.
                    String title = snapshot.child("title").getValue().toString();
                    String overview = (String) snapshot.child("overview").getValue();
                    String whenCreated = (String) snapshot.child("whenCreated").getValue();
                    String whenLastModified = (String) snapshot.child("whenLastModified").getValue();
                    String theme = snapshot.child("theme").getValue().toString();
                    children.add(new Note(noteId, author, parentNotebook.id, title, overview, whenCreated, whenLastModified, theme));
                }

                if (children != null && !children.isEmpty()) {
                    if (recycler.getAdapter() == null) {
                        SharedPreferences shpr = activity.getSharedPreferences("sort", Context.MODE_PRIVATE);
                        // A new adapter starts in the sort order stored by the sort dialog, or
                        // order 0 if none is stored.
                        recycler.setAdapter(new NoteAdapter(activity, parentNotebook, children, shpr.getInt("notes", 0), NotesFragment.this));
                    }
                    else
                        ((NoteAdapter) recycler.getAdapter()).setDataset(children);

                    recycler.setEnabled(true);
                    emptyState.setVisibility(View.INVISIBLE);
                } else {
                    // The last tiles go with the adapter; the next notes get a new one.
                    recycler.setAdapter(null);
                    recycler.setEnabled(false);
                    emptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    @Override
    public void onNoteClick(Note note) {
        Intent intent = new Intent(activity, NoteEditorActivity.class);
        intent.putExtra("NOTE", note);
        // The editor receives the notebook's id and theme separately from the note itself.
        intent.putExtra("NOTE_PARENT_NOTEBOOK", parentNotebook.id);
        intent.putExtra("THEME", parentNotebook.theme);
        // This is started on the activity, so the result goes to its onActivityResult.
        activity.startActivityForResult(intent, ManagerActivity.NOTE_EDITOR);
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> selectedPositions) {
        Menu menu = actionMode.getMenu();

        // With one note selected, reminder and share are shown and the titles are singular. Any
        // other count, including zero, hides both and uses the plural: 3 selected gives "3
        // selected" and "Play notes".
        if (selectedPositions.size() == 1) {
            actionMode.setTitle("1 selected");
            menu.findItem(R.id.menu_contextual_note_reminder).setVisible(true).setEnabled(true);
            menu.findItem(R.id.menu_contextual_note_share).setVisible(true).setEnabled(true);
            menu.findItem(R.id.menu_contextual_note_play).setTitle("Play note");
            menu.findItem(R.id.menu_contextual_note_delete).setTitle("Delete note");
        } else {
            actionMode.setTitle(selectedPositions.size() + " selected");
            menu.findItem(R.id.menu_contextual_note_reminder).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_contextual_note_share).setVisible(false).setEnabled(false);
            menu.findItem(R.id.menu_contextual_note_play).setTitle("Play notes");
            menu.findItem(R.id.menu_contextual_note_delete).setTitle("Delete notes");
        }

        // invalidate() makes the mode call onPrepareActionMode again, so the changed titles and
        // visibility are redrawn.
        actionMode.invalidate();
    }

    @Override
    public void onSelectionStart() {
        // Starting the mode runs onCreateActionMode, which inflates the menu and locks the drawer.
        // The title and items below then match the single note that began the selection.
        actionMode = activity.startSupportActionMode(actionModeCallback);
        actionMode.setTitle("1 selected");
        Menu menu = actionMode.getMenu();
        menu.findItem(R.id.menu_contextual_note_reminder).setVisible(true).setEnabled(true);
        menu.findItem(R.id.menu_contextual_note_share).setVisible(true).setEnabled(true);
    }

    @Override
    public void onSelectionEnd() {
        // finish() runs onDestroyActionMode, which clears the adapter's selection and unlocks the
        // drawer. The null check covers the case where no mode was ever started.
        if (actionMode != null) actionMode.finish();
    }
}
