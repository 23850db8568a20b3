/*
 * Robolectric tests of notes shared by link between two accounts. Before each test, Ana writes two
 * notes. The tests then open each note's link in a viewer, save the note into Ben's library, and
 * check the library tile, the saved list with its sorting, selection and removal, and a rotation.
 * The static helpers build a link from a note's author, notebook and id, start and drive
 * activities, menus and dialogs, and lay out a RecyclerView so its rows can be read. A step whose
 * effect is checked is followed by idle() before the check.
 */
package com.evvelia.goons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.activity.NoteViewerActivity;
import com.evvelia.goons.fragment.manager.NotesFromOthersFragment;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.DBHelper;
import com.firebase.client.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evvelia.goons.NotebooksTest.shown;
import static com.evvelia.goons.QuizTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: Ana writes notes, Ben opens their links, saves them, lists, views and removes them. */
public class SharedNotesTest extends AppTest {

    /**
     * Kept so that benSignsIn can log in again from the same launch activity Ana used.
     */
    LaunchActivity launch;
    Note cells;
    Note genes;

    /**
     * Both accounts exist before each test, but only Ana is signed in while the two notes are
     * written, so she is their author.
     */
    @Before
    public void anaWritesTwoNotes() {
        createAccount("ana@mail.example", "secret1", "Ana", "Cruz");
        createAccount("ben@mail.example", "secret1", "Ben", "Diaz");
        launch = startApp();
        logIn(launch, "ana@mail.example", "secret1");
        cells = writeNote("Biology", "Cells");
        genes = writeNote("Genetics", "Genes");
    }

    /** Back on the login screen Ana left, Ben signs in. */
    ManagerActivity benSignsIn() {
        return logIn(launch, "ben@mail.example", "secret1");
    }

    @Test
    public void aLinkShowsTheNoteReadOnlyItsAuthorTheEditorAndAMissingNoteNotFound() {
        // When the author opens her own note's link, the viewer finishes and hands over to the
        // editor, which shows the note's title.
        NoteViewerActivity own = open(link(cells));
        NoteEditorActivity editor = next(own, NoteEditorActivity.class);
        assertTrue(own.isFinishing());
        assertEquals("Cells", titleOf(editor));

        benSignsIn();
        NoteViewerActivity viewer = open(link(cells));
        assertEquals("Cells", titleOf(viewer));
        // For another user the viewer's title field is not focusable, and row 0 holds the single
        // term that writeNote stored.
        assertFalse(viewer.findViewById(R.id.activity_note_editor_field_title).isFocusable());
        View term = row((RecyclerView) viewer.findViewById(R.id.activity_note_editor_recycler), 0);
        assertEquals("Cell", text(term, R.id.note_content_item_edittext));

        // Only the note id in the link is swapped for one never written, so the author and
        // notebook stay valid; OK on the dialog finishes the viewer.
        NoteViewerActivity missing = open(link(cells).replace(cells.id, "gone"));
        assertEquals("Note not found", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(missing.isFinishing());
    }

    @Test
    public void saveAddsTheNoteToTheLibraryTile() {
        ManagerActivity ben = benSignsIn();
        save(cells);
        // Ben has no notebooks of his own, so the library tile is row 0; one saved note reads "1
        // note".
        View tile = row((RecyclerView) ben.findViewById(R.id.fragment_notebooks_recycler), 0);
        assertEquals("Saved Notes From Other Users", text(tile, R.id.tile_notebook_title));
        assertEquals("1 note", text(tile, R.id.tile_notebook_subtitle));

        // Opening the same link after saving hides the save item.
        Toolbar toolbar = open(link(cells)).findViewById(R.id.activity_note_editor_toolbar_top);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_note_viewer_save).isVisible());
    }

    @Test
    public void theSavedListShowsEachNoteOnceAndItsDetails() {
        ManagerActivity ben = benSignsIn();
        save(cells);
        // The list is already on screen when genes is saved, so its second title checks that the
        // list updates while shown.
        RecyclerView list = openSavedList(ben);
        save(genes);
        assertEquals(Arrays.asList("Cells", "Genes"), titles(list));

        row(list, 0).performClick();
        NoteViewerActivity viewer = next(ben, NoteViewerActivity.class);
        // next() gives the started viewer; idle() then lets it load the note before its title is
        // read.
        idle();
        assertEquals("Cells", titleOf(viewer));
        pick(viewer, R.id.menu_note_viewer_details);
        assertEquals("Note info", dialogTitle());
        // The creation date is compared with the note's own whenCreated, and a note never edited
        // reports "never" for its last change.
        assertEquals("Author's name: Ana Cruz\nAuthor's email: ana@mail.example\nDate created: "
                + cells.whenCreated + "\nDate of last modification: never", dialogText(android.R.id.message));
    }

    @Test
    public void removingFromTheSavedListOrTheViewerTakesNotesOutOfTheLibrary() {
        ManagerActivity ben = benSignsIn();
        save(cells);
        save(genes);
        RecyclerView list = openSavedList(ben);
        // The long click selects row 0 and the click on row 1 adds it, so the delete acts on both
        // notes.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        pickAction(shown(ben), R.id.menu_contextual_note_delete);
        assertEquals("Remove notes from library?", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ben.findViewById(R.id.fragment_notes_empty_state).getVisibility());

        // Saving cells again refills the emptied list, so row 0 can be opened in the viewer.
        save(cells);
        row(list, 0).performClick();
        NoteViewerActivity viewer = next(ben, NoteViewerActivity.class);
        idle();
        pick(viewer, R.id.menu_note_viewer_remove);
        assertEquals("Remove from library?", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        // The viewer ends with RESULT_NOTE_REMOVED, and the list already shows no items before
        // that result reaches the manager.
        assertEquals(NoteViewerActivity.RESULT_NOTE_REMOVED, shadowOf(viewer).getResultCode());
        assertEquals(0, list.getAdapter().getItemCount());
        // The result is handed to the manager after 3000 ms; 500 ms later the manager must show no
        // snackbar.
        idleFor(3000);
        shadowOf(ben).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), null);
        idleFor(500);
        assertNull(NotesTest.snackbar(ben));
    }

    @Test
    public void theSavedListsSelectionHidesShareLink() {
        ManagerActivity ben = benSignsIn();
        save(cells);
        row(openSavedList(ben), 0).performLongClick();
        // In a selection on the saved list, the share item is hidden.
        assertFalse(actionMenu(shown(ben)).findItem(R.id.menu_contextual_note_share).isVisible());
    }

    @Test
    public void theSavedListKeepsItsStoredSortWhenItLoads() {
        ManagerActivity ben = benSignsIn();
        save(cells);
        RecyclerView list = openSavedList(ben);
        // Option 1 of the sort dialog is chosen while only cells is saved; genes, saved
        // afterwards, must come first, so the chosen order holds as the list loads new data.
        shadowOf(ben).clickMenuItem(R.id.menu_manager_notes_sort);
        idle();
        NotesTest.option(1);
        save(genes);
        assertEquals(Arrays.asList("Genes", "Cells"), titles(list));
    }

    @Test
    public void theSavedListSurvivesARotationAndHearsNothingOnceLeft() {
        // A controller is kept rather than the activity so that the manager can be recreated.
        ActivityController<ManagerActivity> ben = NotebooksTest.logInKept(launch, "ben@mail.example");
        save(cells);
        RecyclerView before = openSavedList(ben.get());
        ben.recreate();
        idle();
        // After recreate the list is taken from the fragment now shown; before belongs to the old
        // instance and must stay at 1 item once genes is saved.
        RecyclerView list = ((NotesFromOthersFragment) shown(ben.get())).recycler;
        assertEquals(Arrays.asList("Cells"), titles(list));
        save(genes);
        assertEquals(Arrays.asList("Cells", "Genes"), titles(list));
        assertEquals(1, before.getAdapter().getItemCount());
        // Once the saved list is left with back, removing cells from the library must leave the
        // old list at 2 items.
        ben.get().onBackPressed();
        idle();
        DBHelper.removeOthersNoteFromLibrary(cells);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // ---- steps shared with RemindersTest ----

    /** Writes a note holding one term in a new notebook of the signed-in user, as the editor would. */
    static Note writeNote(final String notebook, String title) {
        // addNotebook returns no id, so the notebook is found by name; if two notebooks share a
        // name, the last one in key order wins.
        DBHelper.addNotebook(notebook, "blue");
        String notebookId = null;
        for (DataSnapshot child : read(DBHelper.currentUserNotebooksRef).getChildren()) {
            if (notebook.equals(child.child("name").getValue())) {
                notebookId = child.getKey();
            }
        }
        // One term with one definition, which the viewer test reads back as "Cell".
        Object term = new NoteContentItem.TermDefinition("Cell", new ArrayList<>(Arrays.asList("unit of life")));
        // The editor's list ends with its adder card, which addNote leaves out.
        ArrayList<Object> contents = new ArrayList<Object>(Arrays.asList(term, "adder"));
        // The one-element array lets the lambda hand the note out; it is filled only when
        // addNote's callback runs, hence the idle() before returning.
        final Note[] note = new Note[1];
        DBHelper.addNote(notebookId, title, contents, "blue", (result, data) -> note[0] = (Note) data);
        idle();
        return note[0];
    }

    static String link(Note note) {
        // The path holds the author id, then the notebook id, then the note id.
        return "https://notes-db.example/notes/" + note.authorId + "/" + note.parentNotebookId + "/" + note.id;
    }

    static NoteViewerActivity open(String link) {
        // The link arrives as the data of an ACTION_VIEW intent, as when a link is tapped; setup()
        // takes the viewer through create, start and resume.
        NoteViewerActivity viewer = Robolectric.buildActivity(NoteViewerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        idle();
        return viewer;
    }

    /** Opens the note's link, saves it and confirms the dialog. */
    static void save(Note note) {
        NoteViewerActivity viewer = open(link(note));
        pick(viewer, R.id.menu_note_viewer_save);
        assertEquals("Note saved to library", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
    }

    /** Taps the saved notes tile on the notebooks list; returns the saved list. */
    static RecyclerView openSavedList(ManagerActivity manager) {
        // Relies on the library tile being row 0, which holds only while the user has no notebooks
        // of their own.
        row((RecyclerView) manager.findViewById(R.id.fragment_notebooks_recycler), 0).performClick();
        idle();
        // The fragment now shown must be the saved list, otherwise the cast throws.
        return ((NotesFromOthersFragment) shown(manager)).recycler;
    }

    static String titleOf(Activity noteScreen) {
        // Searches the whole decor view, so it works for the editor and the viewer alike.
        return text(noteScreen.getWindow().getDecorView(), R.id.activity_note_editor_field_title);
    }

    /** The title of each card of a note list, in order. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is bound through row(), so every card is laid out before its title is read.
            titles.add(text(row(list, i), R.id.title));
        }
        return titles;
    }

    /** The view of a list's item, laid out as on screen. */
    static View row(RecyclerView list, int position) {
        idle();
        // Without measure and layout at a fixed 1080x1920 size, the RecyclerView binds no view
        // holders; a position with no bound holder gives null and the call below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a shown item of the toolbar menu of a note screen. */
    static void pick(Activity noteScreen, int itemId) {
        Menu menu = ((Toolbar) noteScreen.findViewById(R.id.activity_note_editor_toolbar_top)).getMenu();
        // The visibility check comes first, so a hidden item fails the test instead of being run
        // anyway.
        assertTrue(menu.findItem(itemId).isVisible());
        // Runs the item as if it were tapped, with no flags.
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** Picks a shown item of the contextual action bar a list fragment started on selection. */
    static void pickAction(Fragment fragment, int itemId) {
        Menu menu = actionMenu(fragment);
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** The menu of the contextual action bar a list fragment started on selection. */
    static Menu actionMenu(Fragment fragment) {
        try {
            // actionMode is read by reflection; a missing field fails as AssertionError, and a
            // fragment with no selection yields null and throws.
            Field field = fragment.getClass().getDeclaredField("actionMode");
            field.setAccessible(true);
            return ((ActionMode) field.get(fragment)).getMenu();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        // The latest dialog can be the platform AlertDialog or the support one; getButton is on
        // neither's common supertype, so each is cast apart, and any other dialog type throws.
        if (latestDialog() instanceof AlertDialog) {
            ((AlertDialog) latestDialog()).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) latestDialog()).getButton(which).performClick();
        }
        idle();
    }
}
