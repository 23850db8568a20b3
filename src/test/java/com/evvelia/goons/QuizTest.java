/*
 * Robolectric tests that drive the quiz game through its screens. addNote writes notes, openGame
 * selects them in the manager and starts the game activity, and shownItem with answer then read
 * and answer whichever question is on screen until the results appear. unlockQuizOn instead
 * rewrites the single note and broadcasts a user-present intent to reach the quiz opened on
 * unlock. openGame stores the game's controller in the static gameController, which a test later
 * uses for a configuration change. answer must run once per question, in screen order, while a
 * question is shown.
 */
package com.evvelia.goons;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.PieceMealActivity;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.model.quiz.FourQuarterQuizItem;
import com.evvelia.goons.model.quiz.MultiSelectQuizItem;
import com.evvelia.goons.model.quiz.NumberIdentificationQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TextIdentificationQuizItem;
import com.evvelia.goons.model.quiz.TrueOrFalseQuizItem;
import com.evvelia.goons.model.quiz.UnorderedEnumerationQuizItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.widget.quiz.QuizItemView;
import com.firebase.client.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quiz game alone (issue 10): play, results, replay, pause, quit. */
public class QuizTest extends AppTest {

    /**
     * Plays one game over a bank built to show seven question classes, answering each class
     * alternately wrong then right. It then checks the score, the summary marks, that rotation
     * keeps the activity, and that a replay builds a new list of the same size.
     */
    @Test
    public void gameOfEveryKindPlaysFromNotesToResultsAndReplays() {
        ManagerActivity manager = signedIn("ada@example.org", "Ada", "Lovelace");
        ArrayList<String> definitions = new ArrayList<>();
        // Each definition gets one of three kinds at random: 30 all but ensure a true-or-false.
        for (int i = 1; i <= 30; i++) {
            definitions.add("Meaning " + i);
        }
        // A term card and a paragraph card in one note, plus a note of lists, together supply the
        // seven classes asserted after the play loop.
        addNote("Cells", new NoteContentItem.TermDefinition("Mitochondria", definitions),
                new NoteContentItem.Paragraphs("Growth", list("Cells divide")));
        addNote("Lists", new NoteContentItem.UnorderedList("Planets", list("Mercury", "Venus", "Earth")),
                new NoteContentItem.UnorderedList("Gases", list("Oxygen", "Helium")),
                new NoteContentItem.UnorderedList("Metals", list("Iron", "Gold")),
                new NoteContentItem.OrderedList("Steps", list("Wash", "Dry")),
                new NoteContentItem.OrderedList("Counts", list("7", "9")),
                // A year, a temperature below 0 and a number too long for an int.
                new NoteContentItem.OrderedList("Years", list("1945", "-40", "12345678901")));
        // openGame leaves the game on its loading screen with the play button visible. The theme
        // check below shows the notebook colour green chose the green primary colour.
        GameActivity game = openGame(manager);
        TypedValue primary = new TypedValue();
        // With resolveRefs true, resolveAttribute stores the final colour value in data, so it
        // compares directly with the colour resource.
        game.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(game, R.color.green_primary), primary.data);

        List<Boolean> answers = new ArrayList<>();
        List<Class<?>> kinds = new ArrayList<>();
        // Pressing play and then waiting 1.5 s lets the first question appear before shownItem
        // reads it.
        game.findViewById(R.id.fragment_quiz_loading_fab_play).performClick();
        idleFor(1500);
        for (int i = 0; i < game.questionnaire.size(); i++) {
            QuizItem item = shownItem(game);
            kinds.add(item.getClass());
            // Each kind is answered wrongly first, then rightly, and so on.
            boolean right = Collections.frequency(kinds, item.getClass()) % 2 == 0;
            answer(game, item, right);
            answers.add(right);
        }
        // The six imported QuizItem subclasses plus one more, which answer handles in its last
        // branch together with UnorderedEnumerationQuizItem.
        assertEquals(7, new HashSet<>(kinds).size());
        // Five seconds let the last result finish showing and the results screen load.
        idleFor(5000);
        // results must hold one Boolean per question, in play order, equal to what answer chose.
        assertEquals(answers, game.results);
        // The score label is the count of right answers as text; for example, three rights give
        // "3".
        assertEquals("" + Collections.frequency(answers, true), text(game, R.id.fragment_quiz_results_score));
        RecyclerView summary = (RecyclerView) game.findViewById(R.id.fragment_quiz_results_page_summary_recycler);
        assertEquals(game.questionnaire.size(), summary.getAdapter().getItemCount());
        // A RecyclerView only has children for laid-out rows, so the icon loop checks those. Child
        // i is compared with answer i, which holds while the list shows from its first row.
        assertTrue(summary.getChildCount() > 0);
        for (int i = 0; i < summary.getChildCount(); i++) {
            ImageView mark = (ImageView) summary.getChildAt(i).findViewById(R.id.view_holder_results_summary_item_indicator);
            // getCreatedFromResId is the drawable resource Robolectric recorded for the image: a
            // tick for right, a cross for wrong.
            assertEquals(answers.get(i) ? R.drawable.ic_done_black_24dp : R.drawable.ic_close_black_24dp,
                    shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        // Turning the phone on the results screen keeps the game and its results.
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame below passes only if the controller kept the activity instance instead of
        // recreating it. The adapter count check shows the results survived.
        gameController.configurationChange(landscape);
        idle();
        assertSame(game, gameController.get());
        assertEquals(game.questionnaire.size(), summary.getAdapter().getItemCount());

        // The old list is kept so that assertNotSame can show the replay builds a fresh
        // questionnaire rather than reusing this one.
        List<QuizItem> played = game.questionnaire;
        ((TabLayout) game.findViewById(R.id.fragment_quiz_results_tablayout)).getTabAt(1).select();
        idle();
        game.findViewById(R.id.fragment_quiz_results_page_actions_replay).performClick();
        idleFor(1500);
        assertEquals(View.VISIBLE, game.findViewById(R.id.fragment_quiz_loading_fab_play).getVisibility());
        assertNotSame(played, game.questionnaire);
        assertEquals(played.size(), game.questionnaire.size());
        game.findViewById(R.id.fragment_quiz_loading_fab_play).performClick();
        idleFor(1500);
        // After a replay, the first question shown must be element 0 of the new list, and the
        // score must restart at 0.
        assertEquals(game.questionnaire.get(0), shownItem(game));
        assertEquals(0, game.score);
        // Back pauses the replayed game midway, and back again while paused leaves it.
        game.onBackPressed();
        game.onBackPressed();
        // The second back, given while paused, finishes the activity.
        assertTrue(game.isFinishing());
    }

    /**
     * A two-sentence paragraph gives two blank-filling questions. The test checks each blank,
     * refuses empty input, shows that back pauses and resume returns to the same question, and
     * that quit on the results finishes the activity.
     */
    @Test
    public void questionsWaitForAnAnswerBackPausesThemAndQuitEnds() {
        ManagerActivity manager = signedIn("ada@example.org", "Ada", "Lovelace");
        addNote("Cells", new NoteContentItem.Paragraphs("Cells", list("Cells divide by mitosis. Roots absorb water.")));
        GameActivity game = openGame(manager);
        // One blank a sentence, in place of one of its words and spaced like one.
        assertEquals(2, game.questionnaire.size());
        for (QuizItem item : game.questionnaire) {
            // The answer must be one run of word characters, so a blank never takes in punctuation
            // or spaces.
            assertTrue(item.answer + "", ((String) item.answer).matches("\\w+"));
            // Dropping the question's first character and prefixing a space makes the check ignore
            // how a question starts. The refilled text must then appear in the reference, which
            // spaces its full stops off the way questions are expected to.
            String filled = " " + item.question.substring(1).replace("______", (String) item.answer);
            assertTrue(item.question, " Cells divide by mitosis . Roots absorb water .".contains(filled));
        }
        game.findViewById(R.id.fragment_quiz_loading_fab_play).performClick();
        idleFor(1500);
        QuizItem first = shownItem(game);
        EditText field = (EditText) game.findViewById(R.id.quiz_item_identification_text_edittext);
        // Untouched, cleared after typing, or only spaces: no answer yet.
        for (String typed : new String[]{null, "", "  "}) {
            if (typed != null) {
                // A word is typed and then replaced, so the check must read the current text, not
                // whether the field was ever edited.
                field.setText("Amazon");
                field.setText(typed);
            }
            game.findViewById(R.id.fragment_quiz_actual_fab_done).performClick();
            // Each refusal shows the same toast and records no result.
            assertEquals("Enter your answer first", ShadowToast.getTextOfLatestToast());
            assertTrue(game.results.isEmpty());
        }

        // The first back shows the pause screen and a toast warning that another back quits.
        game.onBackPressed();
        assertEquals(View.VISIBLE, game.findViewById(R.id.activity_quiz_screen_pause).getVisibility());
        assertEquals("Press back once more to quit.", ShadowToast.getTextOfLatestToast());
        game.findViewById(R.id.activity_quiz_fab_resume).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.activity_quiz_screen_pause).getVisibility());
        // Resume must return to the question that was showing, not move on.
        assertEquals(first, shownItem(game));

        // answer idles 1.5 s in total after each question, so the next one is on screen when
        // shownItem runs again.
        for (int i = 0; i < game.questionnaire.size(); i++) {
            answer(game, shownItem(game), true);
        }
        // Two seconds let the results screen load before its tabs are used.
        idleFor(2000);
        ((TabLayout) game.findViewById(R.id.fragment_quiz_results_tablayout)).getTabAt(1).select();
        idle();
        // Quit is on the second tab, which was just selected.
        game.findViewById(R.id.fragment_quiz_results_page_actions_quit).performClick();
        assertTrue(game.isFinishing());
    }

    /**
     * Repeated terms and a numeric term too long for an int must still give a questionnaire, made
     * only of text identification and true-or-false items.
     */
    @Test
    public void aRepeatedTermOrANumberTooLongForAnIntStillMakesAGame() {
        ManagerActivity manager = signedIn("ada@example.org", "Ada", "Lovelace");
        ArrayList<String> definitions = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            definitions.add("Meaning " + i);
        }
        // A bank of four words, but only one besides "Cell": too few for four choices. The other
        // term is a number too long for an int.
        addNote("Cells", new NoteContentItem.TermDefinition("Cell", definitions),
                new NoteContentItem.TermDefinition("Cell", list("Unit of life")),
                new NoteContentItem.TermDefinition("Cell", list("Prison room")),
                new NoteContentItem.TermDefinition("12345678901", definitions));
        GameActivity game = openGame(manager);
        // The count matches one item per definition: 20 + 1 + 1 + 20 = 42.
        assertEquals(42, game.questionnaire.size());
        for (QuizItem item : game.questionnaire) {
            // With too few distinct terms for four choices, and the long number not taken as an
            // int, no other class may appear.
            assertTrue(item.question, item instanceof TextIdentificationQuizItem || item instanceof TrueOrFalseQuizItem);
        }
    }

    /**
     * Each call rewrites the one note and unlocks the device to get a single question from the
     * unlock quiz. The cases are a short list, long numbers, and sentences with empty pieces.
     */
    @Test
    public void theUnlockQuizAsksFromShortListsLongNumbersAndEverySentence() {
        signedIn("ada@example.org", "Ada", "Lovelace");
        // Writes 0 under the PIECEMEAL key of the SETTINGS preferences with commit, so the value
        // is stored before any unlock broadcast below is handled.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putInt("PIECEMEAL", 0).commit();
        // Three items and no other word, even with the list twice: too few for the odd one out,
        // so they are enumerated.
        NoteContentItem.UnorderedList planets = new NoteContentItem.UnorderedList("Planets", list("Mercury", "Venus", "Earth"));
        // The first call adds the note. The second edits it to hold the list twice, and both must
        // give the same enumeration item.
        for (QuizItem item : new QuizItem[]{unlockQuizOn(planets), unlockQuizOn(planets, planets)}) {
            assertEquals("Enumerate: Planets", item.question);
            assertEquals(list("Mercury", "Venus", "Earth"), item.answer);
        }
        // Numbers too long for an int are asked as text.
        QuizItem item = unlockQuizOn(new NoteContentItem.OrderedList("Phones", list("12345678901")));
        assertEquals("12345678901", ((TextIdentificationQuizItem) item).answer);
        // Ten definitions of a numeric term still give a text answer, not a parsed number.
        item = unlockQuizOn(new NoteContentItem.TermDefinition("12345678901", list("One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten")));
        assertEquals("12345678901", ((TextIdentificationQuizItem) item).answer);
        // Later sentences start with a space, and "..." leaves empty ones: every blank is a word.
        for (int i = 0; i < 10; i++) {
            item = unlockQuizOn(new NoteContentItem.Paragraphs("Growth", list("Wait... Cells divide. Roots grow.")));
            assertTrue(item.question, ((String) item.answer).matches("\\w+"));
        }
    }

    /**
     * Returns a resizable ArrayList, unlike the fixed-size list from Arrays.asList. addNote and
     * unlockQuizOn append to such lists.
     */
    static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so views inside any shown fragment are found.
     */
    static String text(Activity game, int id) {
        return text(game.getWindow().getDecorView(), id);
    }

    /** Adds a note to the notebook "Science" (green), made on the first call, as the editor saves it. */
    static void addNote(String title, Object... contents) {
        // The notebook used is the last child read from the user's notebooks. Only "Science" is
        // ever created here, so there is one.
        String notebookId = null;
        for (DataSnapshot notebook : read(DBHelper.currentUserNotebooksRef).getChildren()) {
            notebookId = notebook.getKey();
        }
        // On the first call no notebook exists yet. It is created, and addNote calls itself once
        // more, now finding it.
        if (notebookId == null) {
            DBHelper.addNotebook("Science", "green");
            addNote(title, contents);
            return;
        }
        ArrayList<Object> list = new ArrayList<>(Arrays.asList(contents));
        // The editor's last card, where new contents are typed; addNote leaves it out.
        list.add(null);
        // Stored in green with a null last argument. idle lets the write land before the next
        // read.
        DBHelper.addNote(notebookId, title, list, "green", null);
        idle();
    }

    /**
     * Makes these the contents of the only note (adding it, or editing it as the editor saves
     * it), unlocks the phone and returns the item the quiz it opens asks.
     */
    static QuizItem unlockQuizOn(Object... contents) {
        // The notes are read as notebook keys holding note keys, the nesting the else branch
        // walks.
        DataSnapshot notes = read(DBHelper.currentUserNotesRef);
        if (!notes.exists()) {
            addNote("Quiz", contents);
        } else {
            // Takes the first notebook and its first note, so only that one note is ever edited.
            DataSnapshot notebook = notes.getChildren().iterator().next();
            // Only the ids, owner, title and colour are set on the Note passed to editNote; the
            // other fields are null.
            Note note = new Note(notebook.getChildren().iterator().next().getKey(), DBHelper.currentUserId, notebook.getKey(), "Quiz", null, null, null, "green");
            ArrayList<Object> list = new ArrayList<>(Arrays.asList(contents));
            list.add(null);
            DBHelper.editNote(note, "Quiz", list);
            idle();
        }
        Application app = RuntimeEnvironment.getApplication();
        // ACTION_USER_PRESENT is the broadcast for a device being unlocked. After idling, the
        // activity start it caused is read back below.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // getNextStartedActivity removes the recorded intent. PieceMealActivity is built and set
        // up from it so that shownItem can read its question.
        return shownItem(Robolectric.buildActivity(PieceMealActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
    }

    /** Opens the notebook, selects every note, chooses Play; returns the game once loaded. */
    static ActivityController<GameActivity> gameController;

    /**
     * Besides returning the game, this stores its controller in gameController for later
     * configuration changes. Waits are timed steps: 0.5 s for the notebooks, 1 s for the notes,
     * 0.5 s for the game's loading screen.
     */
    static GameActivity openGame(ManagerActivity manager) {
        idleFor(500);
        ((RecyclerView) manager.findViewById(R.id.fragment_notebooks_recycler)).getChildAt(0).performClick();
        idleFor(1000);
        RecyclerView notes = (RecyclerView) manager.findViewById(R.id.fragment_notes_recycler);
        // The long press starts selection. In that mode each plain click adds a further note, but
        // only rows laid out on screen can be clicked.
        notes.getChildAt(0).performLongClick();
        for (int i = 1; i < notes.getChildCount(); i++) {
            notes.getChildAt(i).performClick();
        }
        idle();
        manager.findViewById(R.id.menu_contextual_note_play).performClick();
        // Play starts GameActivity by intent. Robolectric only records it, so the test builds and
        // sets up the activity from that intent.
        gameController = Robolectric.buildActivity(GameActivity.class, shadowOf(manager).getNextStartedActivity()).setup();
        GameActivity game = gameController.get();
        idleFor(500);
        assertEquals(View.VISIBLE, game.findViewById(R.id.fragment_quiz_loading_fab_play).getVisibility());
        return game;
    }

    /**
     * The item comes from the first child of the answering area. Checking the question label
     * against it catches a view left from an earlier question.
     */
    static QuizItem shownItem(Activity game) {
        ViewGroup area = (ViewGroup) game.findViewById(R.id.fragment_quiz_actual_answering_area);
        QuizItem item = ((QuizItemView) area.getChildAt(0)).getAssociatedItem();
        assertEquals(item.question, text(game, R.id.fragment_quiz_actual_label_question));
        return item;
    }

    /**
     * Answers the question on screen as a user would, rightly or not, and checks it: the result
     * shows (with the right answer for a wrong typed word), then the game moves on.
     */
    @SuppressWarnings("unchecked")
    static void answer(GameActivity game, QuizItem item, boolean right) {
        View area = game.findViewById(R.id.fragment_quiz_actual_answering_area);
        // Card index is the answer; a wrong pick takes the next card, wrapping, so answer 3 gives
        // (3 + 1) % 4 = 0.
        if (item instanceof FourQuarterQuizItem) {
            int[] cards = {R.id.quiz_item_four_quarter_card1, R.id.quiz_item_four_quarter_card2,
                    R.id.quiz_item_four_quarter_card3, R.id.quiz_item_four_quarter_card4};
            area.findViewById(cards[((Integer) item.answer + (right ? 0 : 1)) % 4]).performClick();
        } else if (item instanceof MultiSelectQuizItem) {
            ViewGroup stack = (ViewGroup) area.findViewById(R.id.quiz_item_multi_select_stack);
            // The answer lists the indices of options to tick. It is copied so item.answer stays
            // intact, and dropping the first index leaves a right option unticked.
            List<Integer> picks = new ArrayList<>((List<Integer>) item.answer);
            if (!right) {
                picks.remove(0);
            }
            for (int i : picks) {
                ((CheckBox) stack.getChildAt(i).findViewById(R.id.quiz_item_multi_select_option_checkbox)).performClick();
            }
        } else if (item instanceof TrueOrFalseQuizItem) {
            // pick is true when the answer equals right. An answer of true, played right, presses
            // true; an answer of false, played wrong, also presses true, the wrong button.
            boolean pick = (Boolean) item.answer == right;
            area.findViewById(pick ? R.id.quiz_item_trueorfalse_true : R.id.quiz_item_trueorfalse_false).performClick();
        } else if (item instanceof NumberIdentificationQuizItem) {
            NumberIdentificationQuizItem number = (NumberIdentificationQuizItem) item;
            // The answer's step above min; for example, an answer of 1950 with min 1940 gives 10.
            int progress = (Integer) number.answer - number.min;
            // The bar's 25 steps from min span the range, and reach the answer.
            assertEquals(25, number.max - number.min);
            assertTrue(progress + " above " + number.min, progress >= 0 && progress <= 25);
            // Untouched, the bar is no answer, though it swept into place.
            game.findViewById(R.id.fragment_quiz_actual_fab_done).performClick();
            assertEquals("Enter your answer first", ShadowToast.getTextOfLatestToast());
            // Moved by its arrow keys as a user may, a step a press: first away, then to the value.
            SeekBar bar = (SeekBar) area.findViewById(R.id.quiz_item_identification_number_seekbar);
            // A wrong target is one step off: 0 becomes 1, and any other value goes one down.
            int target = right ? progress : progress == 0 ? 1 : progress - 1;
            // The first press always moves the bar, toward the end with room, and each later press
            // heads for target. From 25 with target 10, the first LEFT gives 24 and fourteen more
            // reach 10.
            int key = bar.getProgress() < 25 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            do {
                bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
                key = bar.getProgress() < target ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            } while (bar.getProgress() != target);
        } else if (item instanceof TextIdentificationQuizItem) {
            ((EditText) area.findViewById(R.id.quiz_item_identification_text_edittext)).setText(item.answer + (right ? "" : "x"));
        } else {
            // List answers go one word per field. An unordered one is typed reversed, and a wrong
            // one spoils the first word.
            List<String> words = new ArrayList<>((List<String>) item.answer);
            if (item instanceof UnorderedEnumerationQuizItem) {
                Collections.reverse(words);
            }
            if (!right) {
                words.set(0, words.get(0) + "x");
            }
            ViewGroup stack = (ViewGroup) area.findViewById(R.id.stack);
            for (int i = 0; i < words.size(); i++) {
                ((EditText) stack.getChildAt(i).findViewById(R.id.edittext)).setText(words.get(i));
            }
        }
        // The 400 ms wait lets the correct or incorrect indicator appear.
        game.findViewById(R.id.fragment_quiz_actual_fab_done).performClick();
        idleFor(400);
        assertEquals(View.VISIBLE, game.findViewById(right ? R.id.fragment_quiz_actual_result_correct : R.id.fragment_quiz_actual_result_incorrect).getVisibility());
        // A wrong answer shows the right one: the typed word, the chosen card dimmed, the ticks, the items.
        if (item instanceof TextIdentificationQuizItem) {
            // For typed answers, the field ends up holding the right answer whether the typed word
            // was right or not.
            assertEquals(item.answer, text(area, R.id.quiz_item_identification_text_edittext));
        } else if (!right && item instanceof TrueOrFalseQuizItem) {
            // When wrong, the button pressed is the opposite of the answer. If the answer is true,
            // false was pressed, and that button must show alpha 0.25.
            assertEquals(0.25f, area.findViewById((Boolean) item.answer ? R.id.quiz_item_trueorfalse_false : R.id.quiz_item_trueorfalse_true).getAlpha(), 0.01f);
        } else if (!right && item instanceof MultiSelectQuizItem) {
            ViewGroup stack = (ViewGroup) area.findViewById(R.id.quiz_item_multi_select_stack);
            for (int i = 0; i < stack.getChildCount(); i++) {
                // After a wrong answer, each checkbox must be ticked exactly when its index is in
                // the answer.
                assertEquals(((List<Integer>) item.answer).contains(i), ((CheckBox) stack.getChildAt(i).findViewById(R.id.quiz_item_multi_select_option_checkbox)).isChecked());
            }
        } else if (!right && item.answer instanceof List) {
            ViewGroup stack = (ViewGroup) area.findViewById(R.id.stack);
            for (int i = 0; i < stack.getChildCount(); i++) {
                // Fields show the answer in its stored order, even where it was typed reversed.
                assertEquals(((List<String>) item.answer).get(i), text(stack.getChildAt(i), R.id.edittext));
            }
        }
        // With the earlier 400 ms, this makes 1.5 s, long enough for the next question or the
        // results to take over.
        idleFor(1100);
    }
}
