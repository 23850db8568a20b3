/*
 * Robolectric tests that drive the notebooks list of ManagerActivity through its real views and
 * dialogs, then check both the screen and the stored database nodes. Each test signs in through
 * AppTest, adds notebooks with the FAB dialog (addNotebook, then fillEditor), and finds a
 * notebook's tile by forcing a layout of the list and matching its title (tile). Notes with
 * reminders are written straight through DBHelper (addNoteWithReminder), and database paths are
 * read back with value and notebookId. Every action is followed by idle() or idleFor(), so that
 * posted work and database callbacks have run before anything is asserted.
 */
package com.evvelia.goons;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.fragment.manager.NotebooksFragment;
import com.evvelia.goons.fragment.manager.NotesFragment;
import com.evvelia.goons.fragment.manager.RemindersFragment;
import com.evvelia.goons.fragment.manager.SettingsFragment;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotebooksTest extends AppTest {

    /** Opens the add dialog with the FAB, fills it and presses OK (see fillEditor). */
    static CharSequence addNotebook(ManagerActivity manager, String name, int themePosition) {
        // The FAB opens the add dialog, and idle() lets it show before fillEditor looks it up
        // through latestDialog().
        manager.fab.performClick();
        idle();
        return fillEditor(name, themePosition);
    }

    /** Fills the open notebook editor dialog and presses OK; returns the name field's error, null once it closed. */
    static CharSequence fillEditor(String name, int themePosition) {
        ((EditText) latestDialog().findViewById(R.id.dialog_notebook_adder_field)).setText(name);
        ((Spinner) latestDialog().findViewById(R.id.dialog_notebook_adder_spinner)).setSelection(themePosition);
        // Pressing OK runs the validation and, for an accepted name, the database write; idle()
        // lets both finish.
        latestDialog().findViewById(R.id.dialog_notebook_button_ok).performClick();
        idle();
        // A rejected name leaves the dialog showing with its error on the wrapper. An accepted one
        // closes it, so null means success to the callers.
        return latestDialog().isShowing()
                ? ((TextInputLayout) latestDialog().findViewById(R.id.dialog_notebook_adder_wrapper)).getError() : null;
    }

    /** The tile showing this notebook name on the list, or null (also while the empty state covers the list). */
    static View tile(ManagerActivity manager, String name) {
        // While the empty-state view is visible, the recycler is not searched at all.
        if (manager.findViewById(R.id.fragment_notebooks_empty_state).getVisibility() == View.VISIBLE) {
            return null;
        }
        RecyclerView recycler = manager.findViewById(R.id.fragment_notebooks_recycler);
        // Forces a measure and layout pass so the adapter's current items are bound to child
        // views. Only rows that fit in the 1920-pixel height become children, which covers the few
        // notebooks these tests add.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View tile = recycler.getChildAt(i);
            // The match is exact and case-sensitive, so a "MATH" lookup never finds the "Math"
            // tile.
            if (((TextView) tile.findViewById(R.id.tile_notebook_title)).getText().toString().equals(name)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Reads the count line under a tile's title, such as "empty", "1 note" or "2 notes".
     */
    static String subtitle(View tile) {
        return ((TextView) tile.findViewById(R.id.tile_notebook_subtitle)).getText().toString();
    }

    /**
     * Resolves a colour resource to its ARGB int, so it can be compared with card, status bar and
     * tint colours.
     */
    static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void addShowsATileWithTheNameThemeAndEmpty() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        // Spinner position 5 gives the blue theme, as the background check below shows.
        assertNull(addNotebook(manager, "Math", 5));
        View tile = tile(manager, "Math");
        assertEquals("empty", subtitle(tile));
        assertEquals(color(R.color.blue_primary), ((CardView) tile).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void addRejectsAnEmptyNameTildeForbiddenCharactersAndAUsedName() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(manager, "Math", 0);
        // The dialog is opened only once: each rejected fillEditor call leaves it showing, so the
        // next call fills the same dialog.
        manager.fab.performClick();
        idle();
        // Checks run in this order: whitespace-only, the "~" name, the forbidden characters, then
        // a duplicate. The duplicate test ignores case, so "MATH" clashes with "Math".
        assertEquals("This field must not be empty", fillEditor("  ", 0).toString());
        assertEquals("You can't use this as a notebook name", fillEditor("~", 0).toString());
        assertEquals("The name must not contain any of these characters: . $ # [ ] /", fillEditor("a/b", 0).toString());
        assertEquals("'MATH' already exists", fillEditor("MATH", 0).toString());
        assertNull(tile(manager, "MATH"));
    }

    @Test
    public void editFromTheTileAndFromTheOpenNotebooksMenu() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(manager, "Math", 5);
        addNotebook(manager, "Art", 0);
        // A long click opens the tile's menu, titled with the notebook name; item 0 of that menu
        // is edit.
        tile(manager, "Math").performLongClick();
        idle();
        assertEquals("Math", dialogTitle());
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Edit notebook", dialogTitle());
        // The edit dialog opens with the notebook's current theme already selected in the spinner.
        assertEquals("Blue", ((Spinner) latestDialog().findViewById(R.id.dialog_notebook_adder_spinner)).getSelectedItem());
        assertEquals("'art' already exists", fillEditor("art", 5).toString());
        // Keeping the notebook's own name is accepted, while position 4 changes the theme to
        // green.
        assertNull(fillEditor("Math", 4));
        assertEquals(color(R.color.green_primary), ((CardView) tile(manager, "Math")).getCardBackgroundColor().getDefaultColor());

        tile(manager, "Math").performClick();
        idle();
        // With the notebook open, the toolbar's edit action opens the same editor dialog. Its
        // result is applied to the toolbar title and colour at once.
        manager.toolbar.getMenu().performIdentifierAction(R.id.menu_manager_notes_parent_notebook_edit, 0);
        idle();
        assertNull(fillEditor("Geometry", 2));
        assertEquals("Geometry", manager.toolbarTitle.getText().toString());
        assertEquals(color(R.color.red_primary), manager.toolbarWrapper.getCardBackgroundColor().getDefaultColor());
        manager.onBackPressed();
        idle();
        // Back on the list, the old name has no tile; the renamed notebook shows the new red
        // colour.
        assertNull(tile(manager, "Math"));
        assertEquals(color(R.color.red_primary), ((CardView) tile(manager, "Geometry")).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void theListsPlusKeepsItsDarkIconAfterAPurpleNotebook() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        // Spinner position 0 is the theme that the test name calls purple.
        addNotebook(manager, "Art", 0);
        tile(manager, "Art").performClick();
        idle();
        manager.onBackPressed();
        idle();
        // After leaving a notebook of that theme, the FAB's icon must carry no colour filter.
        assertNull(manager.fab.getDrawable().getColorFilter());
    }

    /** The stored value at this database path (a map for a node with children), or null. */
    static Object value(String path) {
        // getValue() yields a map for a node with children and null for a path with nothing
        // stored.
        return read(path).getValue();
    }

    /** The id of the current user's notebook with this name. */
    static String notebookId(String name) {
        // Entries are keyed by notebook id, and each holds a map with a "name" field. If the user
        // has no notebooks, value() returns null and the cast throws. The first exact name match
        // wins; no match returns null.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value("notebooks/" + DBHelper.currentUserId)).entrySet()) {
            if (name.equals(((Map<?, ?>) entry.getValue()).get("name"))) {
                return entry.getKey().toString();
            }
        }
        return null;
    }

    /**
     * Counts reminders across every test in this class and is never reset. Each call moves the
     * next reminder one day further, so no two share a time.
     */
    static int reminderDays;

    /** Adds a note with one term to the notebook, as the editor's save does, with a reminder on it. */
    static void addNoteWithReminder(ManagerActivity manager, String notebookId, String title) {
        // note[0] is read before any idle(), so this relies on addNote calling onFinish before it
        // returns.
        final Note[] note = new Note[1];
        // The list ends with the "ADDER" entry, matching the editor's item list, whose last row is
        // its adder.
        ArrayList<Object> contents = new ArrayList<Object>(Arrays.asList(
                new NoteContentItem.TermDefinition("Term", new ArrayList<>(Arrays.asList("Definition"))), "ADDER"));
        DBHelper.addNote(notebookId, title, contents, "purple", new DBHelper.DBHelperCallback() {
            @Override
            public void onFinish(int result, Object returnVal) {
                note[0] = (Note) returnVal;
            }
        });
        Calendar when = Calendar.getInstance();
        // Reminder ids are their times in seconds, so each reminder gets its own day.
        when.add(Calendar.DAY_OF_MONTH, ++reminderDays);
        // The reminder points at the note through the path "notebookId/noteId". The closing idle()
        // lets the note and reminder writes finish.
        DBHelper.addReminder(manager, when, "no", notebookId + "/" + note[0].id, title, "purple");
        idle();
    }

    /**
     * In the tile menu, item 0 is edit and item 1 is delete, as the tests use them.
     */
    static void pickInTileMenu(ManagerActivity manager, String name, int item) {
        tile(manager, name).performLongClick();
        idle();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Reminders, reminder references and scheduled alarms are checked for the whole user, not per
     * notebook. This only holds when every reminder the test made was on this notebook.
     */
    static void assertNothingLeftOf(String notebookId) {
        String uid = DBHelper.currentUserId;
        assertNull(value("notebooks/" + uid + "/" + notebookId));
        assertNull(value("notes/" + uid + "/" + notebookId));
        assertNull(value("noteContents/" + uid + "/" + notebookId));
        assertNull(value("reminders/" + uid));
        assertNull(value("reminderReferences/" + uid));
        // Deleting a notebook must also cancel the alarms that its notes' reminders scheduled.
        assertEquals(0, shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void deleteFromTheTileEmptyAtOnceWithNotesAfterAskingThenTheNamesAreFree() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(manager, "Math", 0);
        addNotebook(manager, "Art", 0);
        // An empty notebook is deleted at once, with no confirmation dialog.
        pickInTileMenu(manager, "Math", 1);
        assertNull(tile(manager, "Math"));

        String art = notebookId("Art");
        addNoteWithReminder(manager, art, "Colours");
        addNoteWithReminder(manager, art, "Shapes");
        assertEquals("2 notes", subtitle(tile(manager, "Art")));
        pickInTileMenu(manager, "Art", 1);
        // A notebook with notes asks first; only the positive button deletes it.
        assertEquals("Delete notebook?", dialogTitle());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(tile(manager, "Art"));
        assertNothingLeftOf(art);

        // Both freed names can be used again, "math" even in a different case, and the new "Art"
        // starts empty.
        assertNull(addNotebook(manager, "math", 0));
        assertNull(addNotebook(manager, "Art", 0));
        assertEquals("empty", subtitle(tile(manager, "Art")));
    }

    @Test
    public void deleteFromTheOpenNotebooksMenuAsksAndReturnsToTheList() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(manager, "Art", 3);
        String art = notebookId("Art");
        addNoteWithReminder(manager, art, "Colours");
        tile(manager, "Art").performClick();
        idle();
        // The delete action on the open notebook's toolbar menu asks the same question as the tile
        // menu.
        manager.toolbar.getMenu().performIdentifierAction(R.id.menu_manager_notes_parent_notebook_delete, 0);
        idle();
        assertEquals("Delete notebook?", dialogTitle());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the screen goes back to the list with its "Notebooks" title.
        assertEquals("Notebooks", manager.toolbarTitle.getText().toString());
        assertNull(tile(manager, "Art"));
        assertNothingLeftOf(art);
        assertNull(addNotebook(manager, "Art", 0));
    }

    static Fragment shown(ManagerActivity manager) {
        // The fragment that currently fills the manager's content holder.
        return manager.getSupportFragmentManager().findFragmentById(R.id.activity_manager_fragment_holder);
    }

    static void pickInDrawer(ManagerActivity manager, int id) {
        ((NavigationView) manager.findViewById(R.id.activity_manager_drawer)).getMenu().performIdentifierAction(id, 0);
        // idleFor advances the clock by a second, so work that the drawer posts with a delay also
        // runs, not only tasks already due.
        idleFor(1000);
    }

    @Test
    public void openShowsTheNotebookInItsColoursBackRestoresTheListAndTheDrawerSwapsSections() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(manager, "Math", 5);
        tile(manager, "Math").performClick();
        idle();
        assertTrue(shown(manager) instanceof NotesFragment);
        assertEquals("Math", manager.toolbarTitle.getText().toString());
        // An open notebook colours the toolbar with its theme's primary colour, the status bar
        // with the dark variant and the FAB with the accent.
        assertEquals(color(R.color.blue_primary), manager.toolbarWrapper.getCardBackgroundColor().getDefaultColor());
        assertEquals(color(R.color.blue_primaryDark), manager.getWindow().getStatusBarColor());
        assertEquals(color(R.color.blue_accent), manager.fab.getBackgroundTintList().getDefaultColor());

        manager.onBackPressed();
        idle();
        assertTrue(shown(manager) instanceof NotebooksFragment);
        assertEquals("Notebooks", manager.toolbarTitle.getText().toString());
        // The list restores the window-background toolbar, the main dark status bar and a white
        // FAB tint.
        assertEquals(color(R.color.windowBackground), manager.toolbarWrapper.getCardBackgroundColor().getDefaultColor());
        assertEquals(color(R.color.main_primaryDark), manager.getWindow().getStatusBarColor());
        assertEquals(color(R.color.white), manager.fab.getBackgroundTintList().getDefaultColor());

        pickInDrawer(manager, R.id.menu_drawer_reminders);
        assertTrue(shown(manager) instanceof RemindersFragment);
        assertEquals("Reminders", manager.toolbarTitle.getText().toString());
        // The FAB is hidden on the reminders section and shown again once the drawer returns to
        // the notebooks list.
        assertEquals(View.GONE, manager.fab.getVisibility());
        pickInDrawer(manager, R.id.menu_drawer_settings);
        assertTrue(shown(manager) instanceof SettingsFragment);
        assertEquals("Settings", manager.toolbarTitle.getText().toString());
        pickInDrawer(manager, R.id.menu_drawer_manager);
        assertTrue(shown(manager) instanceof NotebooksFragment);
        assertEquals("Notebooks", manager.toolbarTitle.getText().toString());
        assertEquals(View.VISIBLE, manager.fab.getVisibility());
        // The list rebuilt by the drawer still shows the notebook and its count.
        assertEquals("empty", subtitle(tile(manager, "Math")));
    }

    /** Logs in like logIn, but keeps the manager's controller, so that a test can re-create it as a rotation does. */
    static ActivityController<ManagerActivity> logInKept(LaunchActivity launch, String email) {
        ((EditText) launch.findViewById(R.id.fragment_login_email_field_email)).setText(email);
        ((EditText) launch.findViewById(R.id.fragment_login_email_field_password)).setText("secret1");
        // Unlike AppTest.next, there is no null check here: a failed login makes the build below
        // throw.
        launch.findViewById(R.id.fragment_login_email_button_ok).performClick();
        idle();
        ActivityController<ManagerActivity> controller =
                Robolectric.buildActivity(ManagerActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    @Test
    public void aRotationKeepsATilesMenuTheListTheOpenNotebookWithItsNotesAndItsFab() {
        createAccount("ana@example.com", "secret1", "Ana", "Lim");
        ActivityController<ManagerActivity> controller = logInKept(startApp(), "ana@example.com");
        addNotebook(controller.get(), "Math", 5);
        addNoteWithReminder(controller.get(), notebookId("Math"), "Sums");
        tile(controller.get(), "Math").performLongClick();
        idle();
        // Recreating with the tile menu open must restore that menu, titled with the notebook
        // name.
        controller.recreate();
        idle();
        assertEquals("Math", dialogTitle());
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        controller.recreate();
        idle();
        // The edit dialog opened from the restored menu also survives a second recreation.
        assertEquals("Edit notebook", dialogTitle());
        assertNull(fillEditor("Maths", 5));
        // Fetched again because recreate() swapped in a new activity instance.
        ManagerActivity manager = controller.get();
        assertNull(tile(manager, "Math"));
        assertEquals("1 note", subtitle(tile(manager, "Maths")));

        tile(manager, "Maths").performClick();
        idle();
        controller.recreate();
        idle();
        manager = controller.get();
        // The notebook opened before the recreation is shown again with its one note.
        assertEquals(1, ((NotesFragment) shown(manager)).recycler.getAdapter().getItemCount());
        manager.fab.performClick();
        // In an open notebook, the FAB starts the note editor with the notebook's id as
        // NOTE_PARENT_NOTEBOOK.
        assertEquals(notebookId("Maths"), shadowOf(manager).getNextStartedActivity().getStringExtra("NOTE_PARENT_NOTEBOOK"));
        manager.onBackPressed();
        idle();
        // The note count is still right after leaving the notebook.
        assertEquals("1 note", subtitle(tile(manager, "Maths")));
    }

    @Test
    public void aListOrNotebookLeftBehindHearsNoMoreChanges() {
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(manager, "Math", 5);
        String math = notebookId("Math");
        // References to this list's and, below, the notes list's recyclers are kept from before
        // leaving them, to check later that they stop updating.
        RecyclerView notebooks = manager.findViewById(R.id.fragment_notebooks_recycler);
        tile(manager, "Math").performClick();
        idle();
        RecyclerView notes = ((NotesFragment) shown(manager)).recycler;
        addNoteWithReminder(manager, math, "Sums");
        // Written directly while the notebook is open, so only the old list's listener could hear
        // it.
        DBHelper.addNotebook("Art", "red");
        idle();
        manager.onBackPressed();
        idle();
        addNoteWithReminder(manager, math, "Products");
        // The old adapters keep their counts of 1, though Art and Products were added after they
        // were left. The rebuilt list shows both notebooks.
        assertEquals(1, notebooks.getAdapter().getItemCount());
        assertEquals(1, notes.getAdapter().getItemCount());
        assertEquals("2 notes", subtitle(tile(manager, "Math")));
        assertEquals("empty", subtitle(tile(manager, "Art")));
    }

    @Test
    public void aReminderOpensItsNotebookOnceNotAgainOnEachReturn() {
        ManagerActivity first = signedIn("ana@example.com", "Ana", "Lim");
        addNotebook(first, "Math", 5);
        addNotebook(first, "Art", 0);
        // What ReminderReceiver's notification starts.
        Intent reminder = new Intent(first, ManagerActivity.class).putExtra("TO_OPEN_NOTEBOOK",
                new Notebook(notebookId("Math"), DBHelper.currentUserId, "Math", 0, "blue"));
        // A second manager is started with the reminder's intent and opens Math straight away.
        ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class, reminder).setup();
        idle();
        ManagerActivity manager = controller.get();
        assertEquals("Math", manager.toolbarTitle.getText().toString());
        manager.onBackPressed();
        idle();
        // Art is opened by hand after going back from the notebook the reminder opened.
        tile(manager, "Art").performClick();
        idle();
        // Away to the note editor and back.
        controller.pause().stop().restart().start().resume();
        idle();
        // Coming back must leave Art open rather than open Math again from the intent.
        assertEquals("Art", manager.toolbarTitle.getText().toString());
        // Only the entry for opening Art sits on the back stack.
        assertEquals(1, manager.getSupportFragmentManager().getBackStackEntryCount());
    }
}
