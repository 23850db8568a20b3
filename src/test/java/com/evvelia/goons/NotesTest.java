/*
 * Robolectric tests of writing, editing, deleting, playing, sorting and sharing notes inside an
 * open notebook. inNotebook signs in, writes one notebook through DBHelper and opens it; newEditor
 * starts NoteEditorActivity from the FAB. Items are built through the editor's last row, the
 * adder, and its dialogs (addItem, type, option, button). back() presses back in the editor and
 * hands its result to the manager with receiveResult, which is how the manager learns of the save.
 * Assertions then read the list as "title|overview,…" strings (tiles), the snackbar text, and the
 * note, count and content nodes in the database.
 */
package com.evvelia.goons;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.dialog.TextInputDialog;
import com.evvelia.goons.util.DBHelper;
import com.firebase.client.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotesTest extends AppTest {

    @Test
    public void writeANote() {
        ManagerActivity manager = inNotebook();
        NoteEditorActivity editor = newEditor(manager);
        // The editor receives the open notebook's theme, here the "green" the notebook was written
        // with.
        assertEquals("green", editor.getIntent().getStringExtra("THEME"));
        title(editor, "Cells");
        // Adder kinds 0 to 3 become the types td, para, ul and ol, as the stored JSON below shows.
        addItem(editor, 0, "Nucleus", "Holds the DNA");
        addItem(editor, 1, "Membrane", "A thin layer");
        addItem(editor, 2, "Organelles", "Ribosome");
        addItem(editor, 3, "Mitosis", "Prophase");
        back(manager, editor);

        assertEquals("Note added", snackbar(manager));
        // A tile shows the title followed by each item's header, in order.
        assertEquals("Cells|Nucleus,Membrane,Organelles,Mitosis", tiles(manager).get(0));
        // The notebook's noteCount goes up with the note; the database returns it as a Long.
        assertEquals(1L, read(DBHelper.currentUserNotebooksRef.child(notebookId() + "/noteCount")).getValue());
        // The key of the only note, needed to find its contents node.
        String key = read(DBHelper.currentUserNotesRef.child(notebookId())).getChildren().iterator().next().getKey();
        // The contents are stored as one JSON string holding the four items, without the adder
        // row.
        assertEquals("[{\"type\":\"td\",\"header\":\"Nucleus\",\"children\":[\"Holds the DNA\"]},"
                        + "{\"type\":\"para\",\"header\":\"Membrane\",\"children\":[\"A thin layer\"]},"
                        + "{\"type\":\"ul\",\"header\":\"Organelles\",\"children\":[\"Ribosome\"]},"
                        + "{\"type\":\"ol\",\"header\":\"Mitosis\",\"children\":[\"Prophase\"]}]",
                read(DBHelper.currentUserNoteContentsRef.child(notebookId() + "/" + key)).getValue());
    }

    @Test
    public void editANote() {
        ManagerActivity manager = withNote();
        NoteEditorActivity editor = open(manager, 0);
        assertEquals("[Nucleus, Membrane, Organelles]", headers(editor).toString());
        // Tapping a header opens a text dialog; type() replaces the header and confirms.
        header(editor, 0).performClick();
        idle();
        type("Nucleolus");
        // Tapping a child opens the same kind of dialog for that child's text.
        child(editor, 1, 0).performClick();
        idle();
        type("Two layers");
        child(editor, 2, 1).performLongClick();
        idle();
        // Option 1 on a child's long-click menu, then the positive button, removes that child
        // (here "Golgi body").
        option(1);
        button(DialogInterface.BUTTON_POSITIVE);
        header(editor, 0).performLongClick();
        idle();
        // Option 2 on a header's long-click menu, then the positive button, removes the whole
        // item, so the renamed Nucleus is gone.
        option(2);
        button(DialogInterface.BUTTON_POSITIVE);
        back(manager, editor);

        assertEquals("Note edited", snackbar(manager));
        assertEquals("Cells|Membrane,Organelles", tiles(manager).get(0));
        editor = open(manager, 0);
        assertEquals("[Membrane, Organelles]", headers(editor).toString());
        assertEquals("Two layers", child(editor, 0, 0).getText().toString());
        // Organelles, now row 1, has only its first child left.
        assertEquals(1, ((ViewGroup) row(recycler(editor), 1).findViewById(R.id.note_content_item_children)).getChildCount());
    }

    @Test
    public void deleteANoteFromTheEditorOrTheList() {
        ManagerActivity manager = withNote();
        NoteEditorActivity editor = open(manager, 0);
        // The editor's own delete action asks "Delete note?" before deleting.
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_delete);
        idle();
        assertEquals("Delete note?", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        back(manager, editor);
        assertEquals("Note deleted", snackbar(manager));
        assertEquals("[]", tiles(manager).toString());
        // The notebook's noteCount drops back to 0.
        assertEquals(0L, read(DBHelper.currentUserNotebooksRef.child(notebookId() + "/noteCount")).getValue());

        newNote(manager, "Tissues");
        newNote(manager, "Organs");
        // A long click on a tile starts the list's selection mode, which contextual() uses.
        row(recycler(manager), 0).performLongClick();
        contextual(manager, R.id.menu_contextual_note_delete);
        button(DialogInterface.BUTTON_POSITIVE);
        // Advances the clock half a second before the snackbar and list are read.
        idleFor(500);
        assertEquals("Note deleted", snackbar(manager));
        // The note in row 0 was deleted; Tissues is what remains.
        assertEquals("[Tissues|Bone]", tiles(manager).toString());
        assertEquals(1L, read(DBHelper.currentUserNotebooksRef.child(notebookId() + "/noteCount")).getValue());
        // Only one contents node is left, so the deleted note's contents were removed too.
        assertEquals(1, read(DBHelper.currentUserNoteContentsRef.child(notebookId())).getChildrenCount());
    }

    @Test
    public void theEditorChecksTitleAndItemsOnBack() {
        ManagerActivity manager = inNotebook();
        NoteEditorActivity editor = newEditor(manager);
        addItem(editor, 0, "Nucleus", "Holds the DNA");
        editor.onBackPressed();
        idle();
        // Back without a title is refused with this dialog, and the editor stays open.
        assertEquals("Enter a title", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        header(editor, 0).performLongClick();
        idle();
        option(2);
        button(DialogInterface.BUTTON_POSITIVE);
        title(editor, "Cells");
        editor.onBackPressed();
        idle();
        // With a title but with its only item removed, back is refused again.
        assertEquals("Add at least one item", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        back(manager, editor);
        // The second back finishes the editor, and the manager reports the new empty note as
        // discarded rather than saved.
        assertEquals("Empty note discarded", snackbar(manager));

        newNote(manager, "Bones");
        editor = open(manager, 0);
        header(editor, 0).performLongClick();
        idle();
        option(2);
        button(DialogInterface.BUTTON_POSITIVE);
        editor.onBackPressed();
        idle();
        // Emptying an already saved note asks before going on.
        assertEquals("Wait a second...", dialogTitle());
        button(DialogInterface.BUTTON_NEGATIVE);
        // The negative button keeps the editor open.
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        idle();
        button(DialogInterface.BUTTON_POSITIVE);
        back(manager, editor);
        // Confirming deletes the saved note.
        assertEquals("Note deleted", snackbar(manager));
        assertEquals("[]", tiles(manager).toString());
    }

    @Test
    public void playChecksTheNoteAndANewNotePlayedIsStillSavedAsAdded() {
        ManagerActivity manager = inNotebook();
        NoteEditorActivity editor = newEditor(manager);
        title(editor, "Cells");
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_play);
        idle();
        // A title with no items cannot start the game.
        assertEquals("Cannot start game", dialogTitle());
        title(editor, "");
        addItem(editor, 0, "Nucleus", "Holds the DNA");
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_play);
        idle();
        assertEquals("Enter a title", dialogTitle());
        // A refused play starts no activity.
        assertNull(shadowOf(editor).getNextStartedActivity());
        // Nothing is written under notes before the game starts.
        assertFalse(read(DBHelper.currentUserNotesRef).exists());

        title(editor, "Cells");
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_play);
        idle();
        assertEquals(GameActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The title is changed after play, and back saves the current title as a newly added note.
        title(editor, "Cell parts");
        back(manager, editor);
        assertEquals("Note added", snackbar(manager));
        assertEquals("[Cell parts|Nucleus]", tiles(manager).toString());
    }

    @Test
    public void aTappedChildIsTheOneEditedWhenItsTextRepeats() {
        ManagerActivity manager = inNotebook();
        NoteEditorActivity editor = newEditor(manager);
        addItem(editor, 2, "Organelles", "Ribosome");
        header(editor, 0).performLongClick();
        idle();
        option(1);
        // Gives Organelles a second child with the same text as its first.
        type("Ribosome");
        // The second child is tapped; only it must change, though the first has equal text.
        child(editor, 0, 1).performClick();
        idle();
        type("Golgi body");
        assertEquals("Ribosome", child(editor, 0, 0).getText().toString());
        assertEquals("Golgi body", child(editor, 0, 1).getText().toString());
    }

    @Test
    public void aTurnedEditorKeepsItsItemsAndARecreatedDialogCloses() {
        ManagerActivity manager = inNotebook();
        manager.findViewById(R.id.activity_manager_fab).performClick();
        ActivityController<NoteEditorActivity> controller =
                Robolectric.buildActivity(NoteEditorActivity.class, shadowOf(manager).getNextStartedActivity()).setup();
        // A new editor has only the adder row, so this opens the adder dialog.
        row(recycler(controller.get()), 0).performClick();
        idle();
        controller.recreate();
        idle();
        // After recreation no fragment remains, so the adder dialog is not brought back.
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
        row(recycler(controller.get()), 0).performClick();
        idle();
        ((ViewGroup) latestDialog().findViewById(R.id.dialog_note_content_adder_stack)).getChildAt(0).performClick();
        idle();
        controller.recreate();
        idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            // That text input dialog is not restored after recreation either.
            assertFalse(fragment instanceof TextInputDialog);
        }
        // Turning the phone keeps the editor and the items not saved yet.
        addItem(controller.get(), 0, "Cells", "Units of life");
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange applies the landscape configuration; the items, not saved yet, must
        // remain.
        controller.configurationChange(landscape);
        idle();
        assertEquals(Arrays.asList("Cells"), headers(controller.get()));
    }

    @Test
    public void sortTheNotes() {
        ManagerActivity manager = inNotebook();
        newNote(manager, "Bees");
        newNote(manager, "Cells");
        newNote(manager, "Algae");
        // The app stamps its notes with the real clock, to the minute: set dates that tell the orders apart.
        String notebook = notebookId();
        for (DataSnapshot note : read(DBHelper.currentUserNotesRef.child(notebook)).getChildren()) {
            String title = note.child("title").getValue().toString();
            DBHelper.currentUserNotesRef.child(notebook + "/" + note.getKey() + "/whenLastModified").setValue(
                    title.equals("Bees") ? "March 15 2024, 10:00" : title.equals("Cells") ? "January 5 2025, 08:00" : "never");
            DBHelper.currentUserNotesRef.child(notebook + "/" + note.getKey() + "/whenCreated").setValue("April 2 2024, 09:00");
        }
        idle();
        // The expected title order for each of the four sort options.
        String[] orders = {"Algae Bees Cells", "Cells Bees Algae", "Cells Algae Bees", "Bees Algae Cells"};
        for (int which = 0; which < 4; which++) {
            shadowOf(manager).clickMenuItem(R.id.menu_manager_notes_sort);
            idle();
            option(which);
            assertEquals(orders[which], titles(manager));
        }
        manager.onBackPressed();
        idle();
        row(manager.findViewById(R.id.fragment_notebooks_recycler), 0).performClick();
        idle();
        // Reopening the notebook from the list keeps the last sort chosen.
        assertEquals(orders[3], titles(manager));
    }

    @Test
    public void shareANoteLink() {
        ManagerActivity manager = withNote();
        row(recycler(manager), 0).performLongClick();
        contextual(manager, R.id.menu_contextual_note_share);
        // Sharing starts a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String note = read(DBHelper.currentUserNotesRef.child(notebookId())).getChildren().iterator().next().getKey();
        // The shared text is a link built from the user id, notebook id and note key.
        assertEquals("https://notes-db.example/notes/" + DBHelper.currentUserId + "/" + notebookId() + "/" + note,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- steps

    /** Signs in, makes a notebook and opens it. */
    static ManagerActivity inNotebook() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Cruz");
        // Written straight to the database, so the notebook is row 0 of the list, the only one.
        DBHelper.addNotebook("Biology", "green");
        idle();
        row(manager.findViewById(R.id.fragment_notebooks_recycler), 0).performClick();
        idle();
        return manager;
    }

    /** Opens the editor of a new note with the FAB. */
    static NoteEditorActivity newEditor(ManagerActivity manager) {
        manager.findViewById(R.id.activity_manager_fab).performClick();
        // next() builds the editor from the intent that the FAB started.
        return next(manager, NoteEditorActivity.class);
    }

    /** In the notebook with the note "Cells": Nucleus (td), Membrane (para), Organelles (ul, two items). */
    static ManagerActivity withNote() {
        ManagerActivity manager = inNotebook();
        NoteEditorActivity editor = newEditor(manager);
        title(editor, "Cells");
        addItem(editor, 0, "Nucleus", "Holds the DNA");
        addItem(editor, 1, "Membrane", "A thin layer");
        addItem(editor, 2, "Organelles", "Ribosome");
        header(editor, 2).performLongClick();
        idle();
        // Option 1 on a header's menu adds a child; this one gives Organelles its second child.
        option(1);
        type("Golgi body");
        back(manager, editor);
        return manager;
    }


    /** Writes a note with this title and one term, "Bone". */
    static void newNote(ManagerActivity manager, String title) {
        NoteEditorActivity editor = newEditor(manager);
        title(editor, title);
        // Kind 0 is a term, given the header "Bone" and the child "Hard".
        addItem(editor, 0, "Bone", "Hard");
        back(manager, editor);
    }

    static String titles(ManagerActivity manager) {
        StringBuilder titles = new StringBuilder();
        for (String tile : tiles(manager)) {
            // Keeps the part of each tile before '|' and joins them with spaces, e.g. "Algae Bees
            // Cells".
            titles.append(titles.length() == 0 ? "" : " ").append(tile.substring(0, tile.indexOf('|')));
        }
        return titles.toString();
    }

    /** Picks an item of the notes list's selection menu, as the user does in the action bar. */
    static void contextual(ManagerActivity manager, int id) {
        // The fragment's action mode is read from its private "actionMode" field. A row must have
        // been long-clicked first, or that field holds null.
        Fragment notes = manager.getSupportFragmentManager().findFragmentById(R.id.activity_manager_fragment_holder);
        try {
            java.lang.reflect.Field field = notes.getClass().getDeclaredField("actionMode");
            field.setAccessible(true);
            ((ActionMode) field.get(notes)).getMenu().performIdentifierAction(id, 0);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test rather than being skipped.
            throw new AssertionError(e);
        }
        idle();
    }

    static String notebookId() {
        // The key of the first notebook of the current user; these tests make one notebook.
        return read(DBHelper.currentUserNotebooksRef).getChildren().iterator().next().getKey();
    }

    static RecyclerView recycler(Activity activity) {
        // One helper serves both screens: the manager's notes list and the editor's item list.
        return activity.findViewById(activity instanceof ManagerActivity ? R.id.fragment_notes_recycler
                : R.id.activity_note_editor_recycler);
    }

    /** The laid-out row at this position. */
    static View row(View recyclerView, int position) {
        RecyclerView recycler = (RecyclerView) recyclerView;
        // A 5000-pixel height lets every row these tests create be laid out. A row that still
        // isn't bound has no view holder, and this throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each tile of the notes list as "title|overview,overview". */
    static List<String> tiles(ManagerActivity manager) {
        RecyclerView recycler = recycler(manager);
        List<String> tiles = new ArrayList<>();
        // Before an adapter is set, the list reads as empty.
        for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
            View tile = row(recycler, i);
            ViewGroup stack = tile.findViewById(R.id.stack);
            // Builds one entry such as "Cells|Nucleus,Membrane".
            StringBuilder text = new StringBuilder(((TextView) tile.findViewById(R.id.title)).getText() + "|");
            for (int j = 0; j < stack.getChildCount(); j++) {
                text.append(j == 0 ? "" : ",").append(((TextView) stack.getChildAt(j)
                        .findViewById(R.id.tile_note_overview_item_textview)).getText());
            }
            tiles.add(text.toString());
        }
        return tiles;
    }

    /** Taps a tile and returns the editor it opens. */
    static NoteEditorActivity open(ManagerActivity manager, int position) {
        // The tap starts the editor; next() builds it, and idle() lets it load the note's items.
        row(recycler(manager), position).performClick();
        NoteEditorActivity editor = next(manager, NoteEditorActivity.class);
        idle();
        return editor;
    }

    static void title(NoteEditorActivity editor, String title) {
        ((EditText) editor.findViewById(R.id.activity_note_editor_field_title)).setText(title);
    }

    static List<String> headers(NoteEditorActivity editor) {
        List<String> headers = new ArrayList<>();
        // The last row is the adder, so it is left out.
        for (int i = 0; i < recycler(editor).getAdapter().getItemCount() - 1; i++) {
            headers.add(((TextView) header(editor, i)).getText().toString());
        }
        return headers;
    }

    static View header(NoteEditorActivity editor, int item) {
        // A row's header field, the view that takes the tap and the long click.
        return row(recycler(editor), item).findViewById(R.id.note_content_item_edittext);
    }

    /** A child's text, after showing the item's children with its toggler. */
    static TextView child(NoteEditorActivity editor, int item, int child) {
        View row = row(recycler(editor), item);
        ViewGroup children = row.findViewById(R.id.note_content_item_children);
        // The toggler shows or hides the children, so it is tapped only while they are hidden.
        if (children.getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.note_content_item_toggler).performClick();
        }
        return children.getChildAt(child).findViewById(R.id.note_item_child_edittext);
    }

    /** Adds an item of this kind (the adder's index) with a header and, through its options, a child. */
    static void addItem(NoteEditorActivity editor, int kind, String header, String child) {
        RecyclerView recycler = recycler(editor);
        // The last row is the adder; tapping it opens the dialog of item kinds.
        row(recycler, recycler.getAdapter().getItemCount() - 1).performClick();
        idle();
        ((ViewGroup) latestDialog().findViewById(R.id.dialog_note_content_adder_stack)).getChildAt(kind).performClick();
        idle();
        type(header);
        // The new item sits just above the adder, the second-to-last row.
        header(editor, recycler.getAdapter().getItemCount() - 2).performLongClick();
        idle();
        // Option 1 on its menu adds a child, typed next.
        option(1);
        type(child);
    }

    /** Types into the open text input dialog and presses OK. */
    static void type(String text) {
        ((EditText) latestDialog().findViewById(R.id.dialog_text_input_field)).setText(text);
        // Pressing OK both saves the text and closes the dialog.
        latestDialog().findViewById(R.id.dialog_text_input_button_ok).performClick();
        idle();
    }

    /** Picks an option of the open options dialog. */
    static void option(int which) {
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, which, which);
        // Works for any options dialog, since both arguments take the position.
        idle();
    }

    static void button(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    /** Presses back in the editor and hands its result to the manager. */
    static void back(ManagerActivity manager, Activity editor) {
        editor.onBackPressed();
        idle();
        // The editor must have finished; a refused back would keep it open.
        assertTrue(editor.isFinishing());
        // Delivers the editor's result code and intent to the manager as a returned activity
        // result.
        shadowOf(manager).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        // Advances half a second so that the manager's reaction, snackbar included, has run.
        idleFor(500);
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is shown.
        return text == null ? null : text.getText().toString();
    }
}
