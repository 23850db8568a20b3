/*
 * Exercises the search screen under Robolectric on top of a seeded library. signedInWithLibrary
 * builds data under two accounts. search opens SearchActivity from a manager toolbar item and
 * keeps the intent that was started for a result, and type, rows and row drive and read its views.
 * The tests type queries and then check which result cards fill, their secondary texts and the
 * highlight span, and where clicked rows lead. pickNotebook replays the activity-result round trip
 * by hand, so the manager gets the search's result between its stop and its restart. Data written
 * between actAs calls belongs to the account signed in most recently.
 */
package com.evvelia.goons;

import android.app.Activity;
import android.app.Instrumentation;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.activity.NoteViewerActivity;
import com.evvelia.goons.activity.SearchActivity;
import com.evvelia.goons.fragment.manager.NotesFragment;
import com.evvelia.goons.fragment.manager.NotesFromOthersFragment;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.widget.TwoLinerListItemView;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static com.evvelia.goons.NotebooksTest.addNotebook;
import static com.evvelia.goons.NotebooksTest.notebookId;
import static com.evvelia.goons.NotebooksTest.shown;
import static com.evvelia.goons.NotebooksTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    /** Makes DBHelper work as this account, the way EmailLoginFragment does after signing in. */
    static void actAs(String email) {
        // Only a successful sign-in re-initialises DBHelper's per-account references. An error is
        // ignored, so later steps would keep acting as whichever account was set before.
        DBHelper.rootRef.authWithPassword(email, "secret1", new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                DBHelper.initializeAuthenticatedOnlyReferences();
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
            }
        });
        // The idle lets the sign-in callback run before the caller writes data as this account.
        idle();
    }

    /** Adds a note with one item to the current user's notebook, as the editor's save does. */
    static Note addNote(String notebookId, String title, Object item, String theme) {
        // A one-element array lets the anonymous callback hand the created Note back. It is still
        // null if the callback has not run by the time idle returns.
        final Note[] note = new Note[1];
        // The trailing "ADDER" entry stands where the editor's adder card sits, so after addNote
        // drops the last element the note holds exactly the one given item.
        DBHelper.addNote(notebookId, title, new ArrayList<>(Arrays.asList(item, "ADDER")), theme, new DBHelper.DBHelperCallback() {
            @Override
            public void onFinish(int result, Object returnVal) {
                note[0] = (Note) returnVal;
            }
        });
        idle();
        return note[0];
    }

    /**
     * Ana, signed in, has "Cell biology" (green) with the notes "Cells" and "Energy" (a term
     * "Cellular respiration") and an empty "Chemistry" (blue); she saved Olga's note "Cell
     * batteries" from Olga's "Physics".
     */
    static ManagerActivity signedInWithLibrary() {
        // Order matters here. The other account writes its notebook and note first, and only after
        // switching back can the signed-in user save that note by owner id, notebook id and note
        // id.
        ManagerActivity manager = signedIn("ana@example.com", "Ana", "Lim");
        String olga = createAccount("olga@example.com", "secret1", "Olga", "Ortiz");
        actAs("olga@example.com");
        DBHelper.addNotebook("Physics", "red");
        String physics = notebookId("Physics");
        Note batteries = addNote(physics, "Cell batteries",
                new NoteContentItem.Paragraphs("Voltage", new ArrayList<>(Arrays.asList("Volts"))), "red");
        actAs("ana@example.com");
        DBHelper.addOthersNoteToLibrary(olga, physics, batteries.id);
        // Notebook ids are fetched by title afterwards, which relies on the titles in this fixture
        // being distinct.
        addNotebook(manager, "Cell biology", 4);
        addNotebook(manager, "Chemistry", 5);
        String biology = notebookId("Cell biology");
        addNote(biology, "Cells", new NoteContentItem.TermDefinition("Mitochondria", new ArrayList<>(Arrays.asList("Power"))), "green");
        addNote(biology, "Energy", new NoteContentItem.TermDefinition("Cellular respiration", new ArrayList<>(Arrays.asList("ATP"))), "green");
        return manager;
    }

    /** Starts the search from the manager's toolbar item and returns it with what started it. */
    static SearchActivity search(ManagerActivity manager, int menuItem, ShadowActivity.IntentForResult[] started) {
        // The menu item is fired as a tap would fire it. The manager's request then comes back
        // from getNextStartedActivityForResult.
        manager.toolbar.getMenu().performIdentifierAction(menuItem, 0);
        idle();
        started[0] = shadowOf(manager).getNextStartedActivityForResult();
        // The activity is built from the exact intent the manager started, so its extras reach it.
        // started[0] is kept so pickNotebook can hand the result back under the same request.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started[0].intent).setup().get();
        idle();
        return search;
    }

    static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.activity_search_field)).setText(text);
    }

    /** The primary texts of the result rows in one card, e.g. "Cells". */
    static ArrayList<String> rows(SearchActivity search, int itemsId) {
        ArrayList<String> texts = new ArrayList<>();
        LinearLayout items = search.findViewById(itemsId);
        // Every child is cast to TwoLinerListItemView, so a card holding any other view would
        // throw. An empty card gives an empty list.
        for (int i = 0; i < items.getChildCount(); i++) {
            texts.add(((TwoLinerListItemView) items.getChildAt(i)).detailPrimary.getText().toString());
        }
        return texts;
    }

    static TwoLinerListItemView row(SearchActivity search, int itemsId, int index) {
        return (TwoLinerListItemView) ((LinearLayout) search.findViewById(itemsId)).getChildAt(index);
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void typingShowsMatchingNotebooksNotesAndSavedNotesHighlightedElseTheEmptyState() {
        ManagerActivity manager = signedInWithLibrary();
        SearchActivity search = search(manager, R.id.menu_manager_notebooks_search, new ShadowActivity.IntentForResult[1]);
        // With nothing typed, the empty state shows instead of any card.
        assertEquals(View.VISIBLE, visibility(search, R.id.activity_search_empty_state));

        // "cell" matches regardless of case: the notebook "Cell biology", the note "Cells" by its
        // title, the term "Cellular respiration" inside "Energy", and the saved "Cell batteries".
        // "Chemistry" has no match.
        type(search, "cell");
        assertEquals(View.GONE, visibility(search, R.id.activity_search_empty_state));
        assertEquals(Arrays.asList("Cell biology"), rows(search, R.id.activity_search_results_notebooks_items));
        // The secondary text counts the notebook's notes; two were added to "Cell biology".
        assertEquals("2 notes", row(search, R.id.activity_search_results_notebooks_items, 0).detailSecondary.getText().toString());
        assertEquals(Arrays.asList("Cells", "Cellular respiration"), rows(search, R.id.activity_search_results_notes_items));
        // A match on a term puts the term first and "note - notebook" as the second line.
        assertEquals("Energy - Cell biology", row(search, R.id.activity_search_results_notes_items, 1).detailSecondary.getText().toString());
        assertEquals(Arrays.asList("Cell batteries"), rows(search, R.id.activity_search_results_others_notes_items));
        assertEquals("By Olga Ortiz", row(search, R.id.activity_search_results_others_notes_items, 0).detailSecondary.getText().toString());
        // The upper-case query still finds the lower-case run in the term. The span covers the
        // text's own letters "respir", and with no notebook matching, that whole card is hidden.
        type(search, "RESPIR");
        Spanned text = (Spanned) row(search, R.id.activity_search_results_notes_items, 0).detailPrimary.getText();
        BackgroundColorSpan highlight = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("respir", text.subSequence(text.getSpanStart(highlight), text.getSpanEnd(highlight)).toString());
        assertEquals(View.GONE, visibility(search, R.id.activity_search_results_notebooks));

        type(search, "zebra");
        assertEquals(View.VISIBLE, visibility(search, R.id.activity_search_empty_state));
        // Clearing after a matching query brings back the empty state rather than leaving the old
        // rows.
        type(search, "chem");
        search.findViewById(R.id.activity_search_clear).performClick();
        assertEquals(View.VISIBLE, visibility(search, R.id.activity_search_empty_state));

        // A row can also be built filled in; its indicator shows the given letter.
        assertEquals("C", new TwoLinerListItemView(search, "Cells", "Cell biology", 'C', 0).indicator.getText().toString());
    }

    /** Picks the notebook row in the search and brings its result back to the manager, as Android does. */
    static void pickNotebook(ManagerActivity manager, int menuItem, String query) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        SearchActivity search = search(manager, menuItem, started);
        type(search, query);
        // Clicking the first notebook row should set a result and finish the search.
        row(search, R.id.activity_search_results_notebooks_items, 0).root.performClick();
        assertTrue(search.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The manager is paused and stopped, then given the result, then restarted, started and
        // resumed, so it handles the pick before it comes back to the front.
        instrumentation.callActivityOnPause(manager);
        instrumentation.callActivityOnStop(manager);
        shadowOf(manager).receiveResult(started[0].intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        instrumentation.callActivityOnRestart(manager);
        instrumentation.callActivityOnStart(manager);
        instrumentation.callActivityOnResume(manager);
        // The timed idle gives work queued during the resume a window to run before callers
        // assert.
        idleFor(1000);
    }

    @Test
    public void pickingANotebookOpensItFromTheListFromANotebookAndFromTheSavedNotes() {
        ManagerActivity manager = signedInWithLibrary();
        // Picked from the notebook list, "Chemistry" opens in NotesFragment with its title in the
        // toolbar.
        pickNotebook(manager, R.id.menu_manager_notebooks_search, "chem");
        assertTrue(shown(manager) instanceof NotesFragment);
        assertEquals("Chemistry", manager.toolbarTitle.getText().toString());

        // Picking another notebook from inside one notebook's notes replaces it instead of
        // stacking it: the back stack holds one entry, not two.
        pickNotebook(manager, R.id.menu_manager_notes_search, "biology");
        assertTrue(shown(manager) instanceof NotesFragment);
        assertEquals("Cell biology", manager.toolbarTitle.getText().toString());
        assertEquals(1, manager.getSupportFragmentManager().getBackStackEntryCount());

        // Back returns to the home tiles. The saved-notes tile then shows NotesFromOthersFragment,
        // and a pick made from there is checked to still open the chosen notebook.
        manager.onBackPressed();
        idle();
        tile(manager, "Saved Notes From Other Users").performClick();
        idle();
        assertTrue(shown(manager) instanceof NotesFromOthersFragment);
        pickNotebook(manager, R.id.menu_manager_notes_search, "chem");
        assertTrue(shown(manager) instanceof NotesFragment);
        assertEquals("Chemistry", manager.toolbarTitle.getText().toString());
    }

    @Test
    public void pickingOwnNoteOpensTheEditorAndASavedNoteTheViewer() {
        ManagerActivity manager = signedInWithLibrary();
        SearchActivity search = search(manager, R.id.menu_manager_notebooks_search, new ShadowActivity.IntentForResult[1]);
        type(search, "cell");
        // The first note row is "Cells", the user's own note, which opens the editor with its
        // title filled in. The saved note opens the viewer, with the Note parcelled under "NOTE".
        row(search, R.id.activity_search_results_notes_items, 0).root.performClick();
        NoteEditorActivity editor = next(search, NoteEditorActivity.class);
        assertEquals("Cells", ((EditText) editor.findViewById(R.id.activity_note_editor_field_title)).getText().toString());
        row(search, R.id.activity_search_results_others_notes_items, 0).root.performClick();
        NoteViewerActivity viewer = next(search, NoteViewerActivity.class);
        assertEquals("Cell batteries", ((Note) viewer.getIntent().getParcelableExtra("NOTE")).title);
    }
}
