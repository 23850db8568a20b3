/*
 * Tests the settings screen and the quiz shown on unlock under Robolectric. openSettings reaches
 * SettingsFragment through the drawer, row reads its recycler rows, and pickPiecemeal chooses an
 * option in the first row's dialog, which is stored as the int PIECEMEAL in the SETTINGS
 * preferences. Quiz tests seed a note whose only item is the list "Planets", send
 * ACTION_USER_PRESENT through unlock, and build whatever PieceMealActivity was started, getting
 * null if none was. Password tests drive the second row's dialog with changePassword and confirm
 * the outcome with a real sign-in through authenticate, which returns an error message or null.
 */
package com.evvelia.goons;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.PieceMealActivity;
import com.evvelia.goons.fragment.manager.SettingsFragment;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.widget.TwoLinerListItemView;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the settings screen and the one-question quiz on unlock. */
public class SettingsTest extends AppTest {

    /**
     * This is the question expected for the seeded note, whose only item is the ordered list
     * "Planets" with the answer "Mercury".
     */
    private static final String QUESTION = "What is the 1st item in the list: 'Planets'?";

    private static SettingsFragment openSettings(ManagerActivity manager) {
        ((NavigationView) manager.findViewById(R.id.activity_manager_drawer)).getMenu()
                .performIdentifierAction(R.id.menu_drawer_settings, 0);
        // Both waits run before the lookup. findFragmentById returns whatever sits in the holder
        // at that moment, which could still be the previous fragment.
        idleFor(15);
        idle();
        return (SettingsFragment) manager.getSupportFragmentManager().findFragmentById(R.id.activity_manager_fragment_holder);
    }

    private static TwoLinerListItemView row(SettingsFragment settings, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // needs the recycler already laid out.
        return (TwoLinerListItemView) settings.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the option at index `which` of the piece-meal quiz row's dialog. */
    private static void pickPiecemeal(ManagerActivity manager, int which) {
        // Settings are opened afresh each time, so the helper works from whatever screen the
        // manager shows. The same index is passed as both position and id.
        row(openSettings(manager), 0).root.performClick();
        ListView options = ((AlertDialog) latestDialog()).getListView();
        options.performItemClick(null, which, which);
        idle();
    }

    /** A notebook holding one note whose only item is the ordered list "Planets": Mercury; returns its id. */
    private static String notebookWithNote(String theme) {
        DBHelper.addNotebook("Space", theme);
        // This takes the first key under the current user's notebooks, so it assumes the account
        // has no other notebook yet.
        String notebookId = read("notebooks/" + DBHelper.currentUserId).getChildren().iterator().next().getKey();
        // addNote leaves out the last element, the editor's adder card
        ArrayList<Object> contents = new ArrayList<Object>(Arrays.asList(
                new NoteContentItem.OrderedList("Planets", new ArrayList<>(Arrays.asList("Mercury"))), null));
        // A null callback is passed because the tests only need the written data, which they later
        // read back by key.
        DBHelper.addNote(notebookId, "Planets", contents, theme, null);
        idle();
        return notebookId;
    }

    /** Unlocks the phone and returns the quiz it opens, or null. */
    private static PieceMealActivity unlock() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast stands for the user unlocking the phone. getNextStartedActivity yields
        // null when no quiz was started.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(PieceMealActivity.class.getName(), intent.getComponent().getClassName());
        PieceMealActivity quiz = Robolectric.buildActivity(PieceMealActivity.class, intent).setup().get();
        idle();
        return quiz;
    }

    private static void assertQuestionInTheme(PieceMealActivity quiz, int primaryColour) {
        TextView question = (TextView) quiz.findViewById(R.id.fragment_quiz_actual_label_question);
        assertEquals(QUESTION, question.getText().toString());
        assertEquals(View.VISIBLE, question.getVisibility());
        // The question's parent is painted in the note's theme, so a green note gives a
        // ColorDrawable of green_primary.
        assertEquals(ContextCompat.getColor(quiz, primaryColour), ((ColorDrawable) ((View) question.getParent()).getBackground()).getColor());
    }

    private static void answer(PieceMealActivity quiz, String text) {
        ((EditText) quiz.findViewById(R.id.quiz_item_identification_text_edittext)).setText(text);
        quiz.findViewById(R.id.fragment_quiz_actual_fab_done).performClick();
    }

    /** Opens the password changer from the settings' second row; returns its view. */
    private static View passwordChanger(ManagerActivity manager) {
        row(openSettings(manager), 1).root.performClick();
        idle();
        // The dialog is reached through a field known to be inside it, then its root view is
        // taken.
        return latestDialog().findViewById(R.id.dialog_password_changer_til1).getRootView();
    }

    private static String changePassword(View dialog, String old, String new1, String new2) {
        ((TextInputLayout) dialog.findViewById(R.id.dialog_password_changer_til1)).getEditText().setText(old);
        ((TextInputLayout) dialog.findViewById(R.id.dialog_password_changer_til2)).getEditText().setText(new1);
        ((TextInputLayout) dialog.findViewById(R.id.dialog_password_changer_til3)).getEditText().setText(new2);
        // The title of the newest dialog after the press is the result: "Success", "Error",
        // "Failed" or the mismatch message.
        dialog.findViewById(R.id.dialog_password_changer_action_ok).performClick();
        idle();
        return dialogTitle();
    }

    /** Signs in through the same call the login screen makes; returns the error or null. */
    private static String authenticate(String email, String password) {
        // The error starts at a placeholder, so a callback that never fires is not mistaken for a
        // successful sign-in.
        final String[] error = {"no answer"};
        DBHelper.rootRef.authWithPassword(email, password, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                error[0] = null;
            }

            @Override
            public void onAuthenticationError(FirebaseError e) {
                error[0] = e.getMessage();
            }
        });
        idle();
        return error[0];
    }

    @Test
    public void settingsShowAndKeepThePiecemealChoice() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        SettingsFragment settings = openSettings(manager);
        assertEquals("Settings", manager.toolbarTitle.getText().toString());
        assertEquals("Off", row(settings, 0).detailSecondary.getText().toString());

        // Option 1 shows as "Random reminder" and is saved as 1. The default of 2 in getInt would
        // mean nothing was saved.
        pickPiecemeal(manager, 1);
        assertEquals("Random reminder", row(openSettings(manager), 0).detailSecondary.getText().toString());
        assertEquals(1, manager.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getInt("PIECEMEAL", 2));
    }

    @Test
    public void changePasswordSucceedsAndTheNewPasswordLogsIn() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        View dialog = passwordChanger(manager);

        assertEquals("Success", changePassword(dialog, "secret1", "secret2", "secret2"));
        // On success the changer closes. The old password is then refused while the new one signs
        // in.
        assertFalse(dialog.isShown());
        assertEquals("The password given is not this account's password.", authenticate("ana@example.org", "secret1"));
        assertNull(authenticate("ana@example.org", "secret2"));
    }

    @Test
    public void changePasswordShowsTheMistakesItChecks() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        View dialog = passwordChanger(manager);

        // A blank new password is reported under "Error". Each error dialog is dismissed so that
        // the next latestDialog is the next message.
        assertEquals("Error", changePassword(dialog, "secret1", " ", "secret2"));
        latestDialog().dismiss();
        assertEquals("New password fields does not match.", changePassword(dialog, "secret1", "secret2", "secret3"));
        latestDialog().dismiss();
        // A wrong old password gives "Failed" and the sign-in message, and the changer stays open.
        // The old password still works, so nothing changed.
        assertEquals("Failed", changePassword(dialog, "wrong", "secret2", "secret2"));
        assertEquals("The password given is not this account's password.", dialogText(android.R.id.message));
        assertTrue(dialog.isShown());
        assertNull(authenticate("ana@example.org", "secret1"));
    }

    @Test
    public void unlockingAsksAQuestionFromARandomNote() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        notebookWithNote("green");
        pickPiecemeal(manager, 0);

        PieceMealActivity quiz = unlock();
        assertQuestionInTheme(quiz, R.color.green_primary);
        answer(quiz, "Mercury");
        // The quiz is still open after 900 ms and finishing after 400 ms more, so it closes
        // between 900 and 1300 ms after a correct answer.
        idleFor(900);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.fragment_quiz_actual_result_correct).getVisibility());
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.fragment_quiz_actual_result_incorrect).getVisibility());
        assertFalse(quiz.isFinishing());
        idleFor(400);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void theQuizChecksTheAnswer() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        notebookWithNote("green");
        pickPiecemeal(manager, 0);
        PieceMealActivity quiz = unlock();

        // Pressing done with an empty field only shows a toast and does not judge an answer.
        quiz.findViewById(R.id.fragment_quiz_actual_fab_done).performClick();
        assertEquals("Enter your answer first", ShadowToast.getTextOfLatestToast());

        answer(quiz, "Venus");
        idleFor(400);
        // A wrong answer shows the incorrect marker and puts the right answer into the field. This
        // quiz has also finished by 1300 ms.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.fragment_quiz_actual_result_incorrect).getVisibility());
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.fragment_quiz_actual_result_correct).getVisibility());
        assertEquals("Mercury", ((EditText) quiz.findViewById(R.id.quiz_item_identification_text_edittext)).getText().toString());
        idleFor(900);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void unlockingAsksAQuestionFromANoteOfTheSavedNotesOfOthers() {
        createAccount("ben@example.org", "secret1", "Ben", "Cruz");
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        // Ben writes the note, then Ana saves it, each signed in as the login screen does
        assertNull(authenticate("ben@example.org", "secret1"));
        DBHelper.initializeAuthenticatedOnlyReferences();
        String benId = DBHelper.currentUserId;
        String notebookId = notebookWithNote("red");
        // The note id is the only child under the writer's notebook in "notes/".
        String noteId = read("notes/" + benId + "/" + notebookId).getChildren().iterator().next().getKey();
        assertNull(authenticate("ana@example.org", "secret1"));
        DBHelper.initializeAuthenticatedOnlyReferences();
        DBHelper.addOthersNoteToLibrary(benId, notebookId, noteId);
        pickPiecemeal(manager, 0);

        // The red theme shows the question came from the saved note, the only note this library
        // holds.
        assertQuestionInTheme(unlock(), R.color.red_primary);
    }

    @Test
    public void unlockingAsksAQuestionFromTheNotebookOfARandomReminder() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        String notebookId = notebookWithNote("green");
        Calendar when = Calendar.getInstance();
        // The reminder is set one day ahead. With option 1 the quiz draws from that reminder's
        // notebook.
        when.add(Calendar.DAY_OF_MONTH, 1);
        DBHelper.addReminder(manager, when, "nb", notebookId, "Space", "green");
        pickPiecemeal(manager, 1);

        assertQuestionInTheme(unlock(), R.color.green_primary);
    }

    @Test
    public void unlockingOnANoteWithNoItemsOpensNothing() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        DBHelper.addNotebook("Space", "green");
        String notebookId = read("notebooks/" + DBHelper.currentUserId).getChildren().iterator().next().getKey();
        // Only the editor's adder card, which addNote leaves out
        DBHelper.addNote(notebookId, "Empty", new ArrayList<Object>(Arrays.asList((Object) null)), "green", null);
        pickPiecemeal(manager, 0);

        assertNull(unlock());
    }

    @Test
    public void unlockingWithTheQuizOffOpensNothing() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");
        notebookWithNote("green");
        // With no choice saved, the quiz starts off. Picking 0 and then 2 shows that the last
        // choice wins.
        assertNull(unlock());

        pickPiecemeal(manager, 0);
        pickPiecemeal(manager, 2);
        assertNull(unlock());
    }
}
