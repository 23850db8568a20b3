/*
 * Robolectric tests of note and notebook reminders, each starting from a before-method that
 * creates an account, logs in and writes one note. Reminders are added through the manager's
 * dialog or by DBHelper.addReminder directly. The tests then check the stored reminder entries,
 * the alarms the shadow AlarmManager holds, the notifications an alarm's broadcast posts and the
 * activities their actions start. Moments come from january, placed in the following year so they
 * lie ahead whenever the tests run, and alarms are compared by whole minutes.
 */
package com.evvelia.goons;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.activity.NoteViewerActivity;
import com.evvelia.goons.dialog.ReminderAdderDialog;
import com.evvelia.goons.fragment.manager.NotesFragment;
import com.evvelia.goons.fragment.manager.RemindersFragment;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;
import com.firebase.client.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.evvelia.goons.NotebooksTest.shown;
import static com.evvelia.goons.QuizTest.text;
import static com.evvelia.goons.SharedNotesTest.openSavedList;
import static com.evvelia.goons.SharedNotesTest.pickAction;
import static com.evvelia.goons.SharedNotesTest.press;
import static com.evvelia.goons.SharedNotesTest.row;
import static com.evvelia.goons.SharedNotesTest.titleOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: reminders of notes, their list, their alarms and notifications, and housekeeping. */
public class RemindersTest extends AppTest {

    /**
     * Computed once when the class loads. Every moment january builds falls in this year.
     */
    static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /**
     * Kept so tests can log in again, or as another user, through the same launch activity.
     */
    LaunchActivity launch;
    /**
     * The signed-in manager activity. It is replaced when a test rebuilds it or logs in again.
     */
    ManagerActivity ana;
    /**
     * The note written before each test. Its notebook id and its id form the "which" path of its
     * reminders.
     */
    Note cells;

    @Before
    public void anaWritesANote() {
        createAccount("ana@mail.example", "secret1", "Ana", "Cruz");
        launch = startApp();
        ana = logIn(launch, "ana@mail.example", "secret1");
        cells = SharedNotesTest.writeNote("Biology", "Cells");
    }

    /**
     * Checks the stored reminder, its reference set to true under no, notebook and note, and then
     * the alarm's type and minute.
     */
    @Test
    public void addingAReminderToANoteStoresItAndSetsItsAlarm() {
        remindOfCells(january(15, 10, 30));

        DataSnapshot reminders = read(DBHelper.currentUserRemindersRef);
        assertEquals(1, reminders.getChildrenCount());
        DataSnapshot reminder = reminders.getChildren().iterator().next();
        // "no" marks a note reminder, whose which is notebook id, slash, note id. A later test
        // stores "nb" with just a notebook id.
        assertEquals("no", reminder.child("type").getValue());
        assertEquals(cells.parentNotebookId + "/" + cells.id, reminder.child("which").getValue());
        assertEquals("Cells", reminder.child("detailPrimary").getValue());
        assertEquals(true, read(DBHelper.currentUserReminderReferencesRef.child("no")
                .child(cells.parentNotebookId).child(cells.id).child(reminder.getKey())).getValue());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // triggerAtTime is in milliseconds. Comparing minutes ignores the milliseconds
        // Calendar.getInstance left in the moment.
        assertEquals(minute(january(15, 10, 30)), alarm.triggerAtTime / 60000);
    }

    @Test
    public void theReminderDialogRefusesAMissingDateOrTimeAndAPastMoment() {
        // Each refusal shows a dialog whose title names the missing step.
        Dialog adder = openReminderAdder();
        adder.findViewById(R.id.dialog_reminder_adder_action_ok).performClick();
        assertEquals("Select date first", dialogTitle());

        // Yesterday's date passes the date check, so the next refusal is about the time. With its
        // time also set, the moment has passed.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(adder, yesterday);
        adder.findViewById(R.id.dialog_reminder_adder_action_ok).performClick();
        assertEquals("Select time first", dialogTitle());

        pickTime(adder, yesterday);
        adder.findViewById(R.id.dialog_reminder_adder_action_ok).performClick();
        assertEquals("Error", dialogTitle());
        assertEquals("The date and time your entered has already passed. Try again.", dialogText(android.R.id.message));
        // After a refusal nothing is stored and no alarm is scheduled.
        assertEquals(0, read(DBHelper.currentUserRemindersRef).getChildrenCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theRemindersScreenListsEachReminderInTheNotesColoursOrItsEmptyState() {
        RemindersFragment list = openReminders();
        // Before any reminder exists, only the empty state shows.
        assertEquals(View.VISIBLE, list.emptyState.getVisibility());

        // Leaves for the manager screen first, so the reminders fragment is not shown while
        // reminders are added.
        drawer(R.id.menu_drawer_manager);
        remindOfCells(january(16, 9, 0));
        // Added in reverse order; the rows below are expected sorted by moment, earliest first.
        remindOfCells(january(15, 10, 30));
        // The screen left behind no longer follows the reminders.
        assertNull(list.recycler.getAdapter());
        list = openReminders();
        assertEquals(View.INVISIBLE, list.emptyState.getVisibility());
        assertEquals(2, list.recycler.getAdapter().getItemCount());
        View first = row(list.recycler, 0);
        assertEquals("Cells", text(first, R.id.two_liner_detail_primary));
        assertEquals("January 15, " + NEXT_YEAR + ", 10:30 AM", text(first, R.id.two_liner_detail_secondary));
        // The indicator's text colour follows the colour stored with the reminder, blue, through
        // the theme lookup in Misc.
        assertEquals(Misc.getColorIdBasedOnTheme(ana, "blue", "textPrimary"),
                ((TextView) first.findViewById(R.id.two_llner_indicator)).getCurrentTextColor());
        // The hour is zero-padded, so 9 shows as 09.
        assertEquals("January 16, " + NEXT_YEAR + ", 09:00 AM", text(row(list.recycler, 1), R.id.two_liner_detail_secondary));
    }

    @Test
    public void turningTheScreenKeepsTheRemindersListAndClosesAnOpenReminderDialog() {
        remindOfCells(january(15, 10, 30));
        // A fresh manager is built from the same intent so that recreate can go through its
        // controller.
        ActivityController<ManagerActivity> turned = Robolectric.buildActivity(ManagerActivity.class, ana.getIntent()).setup();
        ana = turned.get();
        openReminders();
        // recreate destroys and rebuilds the activity. The reminders fragment must come back
        // shown, with its row.
        ana = turned.recreate().get();
        RemindersFragment list = (RemindersFragment) shown(ana);
        assertEquals("January 15, " + NEXT_YEAR + ", 10:30 AM", text(row(list.recycler, 0), R.id.two_liner_detail_secondary));

        // Ben has Cells open in the viewer, as from his saved notes, with its reminder dialog up.
        createAccount("ben@mail.example", "secret1", "Ben", "Diaz");
        logIn(launch, "ben@mail.example", "secret1");
        ActivityController<NoteViewerActivity> viewer = Robolectric.buildActivity(NoteViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoteViewerActivity.class).putExtra("NOTE", cells)).setup();
        idle();
        SharedNotesTest.pick(viewer.get(), R.id.menu_note_viewer_remind);
        // Before recreation the reminder dialog is the only fragment. Afterwards there are none,
        // so the dialog is not restored.
        assertTrue(viewer.get().getSupportFragmentManager().getFragments().get(0) instanceof ReminderAdderDialog);
        viewer.recreate();
        idle();
        assertTrue(viewer.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aLongPressDeletesAReminderAndItsAlarmAlsoOneSetAgainAtLogin() {
        remindOfCells(january(15, 10, 30));
        // Kept to compare with the PendingIntent scheduled again at login.
        PendingIntent set = alarms().getNextScheduledAlarm().operation;
        ana = logIn(launch, "ana@mail.example", "secret1");
        // On a device a PendingIntent's flags are part of its identity. Robolectric's equals, and
        // so AlarmManager.cancel, leave them out; its getBroadcast hands back the same
        // PendingIntent only for the same flags, so the alarm set again must hold the same one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertSame(set, alarms().getNextScheduledAlarm().operation);

        RemindersFragment list = openReminders();
        row(list.recycler, 0).performLongClick();
        idle();
        // Item 0 of the long-press menu deletes; the checks below show the reminder, its
        // references and its alarm are gone.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        idle();
        assertEquals(0, read(DBHelper.currentUserRemindersRef).getChildrenCount());
        assertFalse(read(DBHelper.currentUserReminderReferencesRef).exists());
        assertEquals(View.VISIBLE, list.emptyState.getVisibility());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void anEmptiedListShowsOnlyItsEmptyStateAndItsLastRowIsGone() {
        remindOfCells(january(15, 10, 30));
        RemindersFragment list = openReminders();
        row(list.recycler, 0).performLongClick();
        idle();
        Dialog menu = latestDialog();
        shadowOf((AlertDialog) menu).clickOnItem(0);
        idle();
        assertTrue(list.emptyState.isOpaque());
        // A long press where the row was.
        list.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        idleFor(1000);
        // assertSame shows the latest dialog is still the old menu.
        assertSame(menu, latestDialog());
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheNoteOrPlaysIt() throws Exception {
        remindOfCells(january(15, 10, 30));
        Notification notification = alarmGoesOff();
        assertEquals("Note reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cells", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("View", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);

        NoteEditorActivity editor = started(notification.actions[0], NoteEditorActivity.class);
        assertEquals("Cells", titleOf(editor));
        assertTrue(notifications().getAllNotifications().isEmpty());

        notification.actions[1].actionIntent.send();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        // NOTES_TO_PLAY holds Note parcels, and the first is the reminded note.
        ArrayList<Note> toPlay = play.getParcelableArrayListExtra("NOTES_TO_PLAY");
        assertEquals(cells.id, toPlay.get(0).id);

        assertEquals(View.VISIBLE, openReminders().emptyState.getVisibility());
    }

    @Test
    public void twoNotificationsShownTogetherEachOpenTheirOwnNote() throws Exception {
        Note atoms = SharedNotesTest.writeNote("Physics", "Atoms");
        DBHelper.addReminder(ana, january(15, 10, 30), "no", cells.parentNotebookId + "/" + cells.id, "Cells", "blue");
        DBHelper.addReminder(ana, january(16, 9, 0), "no", atoms.parentNotebookId + "/" + atoms.id, "Atoms", "blue");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarm.operation.send();
            idle();
        }
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertEquals(title, titleOf(started(notification.actions[0], NoteEditorActivity.class)));
        }
    }

    @Test
    public void aReminderOfASavedNoteOfAnotherUserOpensTheViewer() throws Exception {
        createAccount("ben@mail.example", "secret1", "Ben", "Diaz");
        ManagerActivity ben = logIn(launch, "ben@mail.example", "secret1");
        SharedNotesTest.save(cells);
        RecyclerView saved = openSavedList(ben);
        row(saved, 0).performLongClick();
        pickAction(shown(ben), R.id.menu_contextual_note_reminder);
        choose(latestDialog(), january(15, 10, 30));
        assertEquals("Reminder added", NotesTest.snackbar(ben));

        Notification notification = alarmGoesOff();
        assertEquals("Cells", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NoteViewerActivity viewer = started(notification.actions[0], NoteViewerActivity.class);
        assertEquals("Cells", titleOf(viewer));
    }

    @Test
    public void aNotebookReminderOpensItsNotebook() throws Exception {
        // No screen adds one; it is stored the way DBHelper.addReminder stores every reminder.
        DBHelper.addReminder(ana, january(15, 10, 30), "nb", cells.parentNotebookId, "Biology", "blue");
        // A notebook reminder is titled differently and opens the manager on that notebook's
        // notes, titled with its name.
        Notification notification = alarmGoesOff();
        assertEquals("Notebook reminder", notification.extras.getString(Notification.EXTRA_TITLE));

        ManagerActivity notebook = started(notification.actions[0], ManagerActivity.class);
        assertTrue(shown(notebook) instanceof NotesFragment);
        assertEquals("Biology", notebook.toolbarTitle.getText().toString());
    }

    @Test
    public void passedRemindersAreDeletedAtStartAndLoginWhereTheOthersGetTheirAlarmsAgain() {
        remindOfCells(january(15, 10, 30));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A reminder whose moment has passed, as addReminder stored it then.
        DBHelper.addReminder(ana, yesterday, "no", cells.parentNotebookId + "/" + cells.id, "Cells", "blue");
        assertEquals(2, read(DBHelper.currentUserRemindersRef).getChildrenCount());

        startApp();
        assertEquals(1, read(DBHelper.currentUserRemindersRef).getChildrenCount());

        DBHelper.addReminder(ana, yesterday, "no", cells.parentNotebookId + "/" + cells.id, "Cells", "blue");
        // With every alarm cleared first, any alarm found after login was set by the login.
        alarmManager().cancelAll();
        logIn(launch, "ana@mail.example", "secret1");
        assertEquals(1, read(DBHelper.currentUserRemindersRef).getChildrenCount());
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            minutes.add(alarm.triggerAtTime / 60000);
        }
        assertTrue(minutes.contains(minute(january(15, 10, 30))));
    }

    // ---- steps ----

    /** January of next year, on the given day and time. */
    static Calendar january(int day, int hour, int minute) {
        // set replaces only the fields it is given, and Calendar.JANUARY is month 0.
        Calendar when = Calendar.getInstance();
        when.set(NEXT_YEAR, Calendar.JANUARY, day, hour, minute, 0);
        return when;
    }

    static long minute(Calendar when) {
        // Whole minutes since the epoch, by integer division.
        return when.getTimeInMillis() / 60000;
    }

    /** Opens Biology on the notebooks list, selects Cells and chooses Reminder; returns the dialog. */
    Dialog openReminderAdder() {
        row((RecyclerView) ana.findViewById(R.id.fragment_notebooks_recycler), 0).performClick();
        idle();
        NotesFragment notes = (NotesFragment) shown(ana);
        // The long press selects the first note, so the contextual reminder action applies to it.
        row(notes.recycler, 0).performLongClick();
        pickAction(notes, R.id.menu_contextual_note_reminder);
        return latestDialog();
    }

    /** Adds a reminder of Cells for that moment and goes back to the notebooks list. */
    void remindOfCells(Calendar when) {
        // The snackbar confirms the save. Back then returns from the notes to the notebooks list,
        // where the next call starts.
        choose(openReminderAdder(), when);
        assertEquals("Reminder added", NotesTest.snackbar(ana));
        ana.onBackPressed();
        idle();
    }

    /** In the reminder dialog, picks the date and the time as the user does and presses OK. */
    static void choose(Dialog adder, Calendar when) {
        pickDate(adder, when);
        pickTime(adder, when);
        adder.findViewById(R.id.dialog_reminder_adder_action_ok).performClick();
        idle();
    }

    static void pickDate(Dialog adder, Calendar when) {
        adder.findViewById(R.id.dialog_reminder_adder_launcher_date_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // updateDate sets the picker's fields, and the positive button hands them to the reminder
        // dialog's listener.
        picker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void pickTime(Dialog adder, Calendar when) {
        adder.findViewById(R.id.dialog_reminder_adder_launcher_time_picker).performClick();
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        // HOUR_OF_DAY is the 24-hour field, so a 10:30 moment is set as hour 10.
        picker.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks Reminders in the drawer. */
    RemindersFragment openReminders() {
        drawer(R.id.menu_drawer_reminders);
        return (RemindersFragment) shown(ana);
    }

    void drawer(int itemId) {
        ((NavigationView) ana.findViewById(R.id.activity_manager_drawer)).getMenu().performIdentifierAction(itemId, 0);
        // performIdentifierAction with flag 0 runs the drawer item's handler. The 100 ms wait lets
        // the fragment switch.
        idleFor(100);
    }

    /** Sends the next alarm's broadcast; returns the single notification it posts. */
    static Notification alarmGoesOff() throws Exception {
        // Sends the broadcast held by the earliest scheduled alarm; the notification is posted
        // once idle runs.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** Sends a notification action and starts the activity it asks for. */
    static <T extends android.app.Activity> T started(Notification.Action action, Class<T> type) throws Exception {
        action.actionIntent.send();
        // Sending the action records the activity start on the application. The intent's component
        // must name the expected class before the activity is built from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

}
