/*
 * Turns a reminder delivered in the broadcast's "REMINDER" extra into a notification. First it
 * loads the reminded item through DBHelper into the shared toRemind list: a Notebook for type
 * "nb", a Note for "no" and "othersno". Only then does it run showNotification, which reads that
 * first element to fill the view and play intents. Tapping the notification or its View action
 * opens the item, and Play opens GameActivity with the note.
 */
package com.evvelia.goons.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evvelia.goons.R;
import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.activity.NoteViewerActivity;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.model.Reminder;

import java.util.ArrayList;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Reminder reminder = intent.getParcelableExtra("REMINDER");
        // For "nb" only the first segment is used, as the notebook id.
        String[] whichSplitted = reminder.which.split("/");
        // Holds the single loaded item; for note reminders this list itself is sent as
        // NOTES_TO_PLAY.
        final ArrayList<Object> toRemind = new ArrayList<>();
        final Runnable showNotification = new Runnable() {
            @Override
            public void run() {
                // For "nb" reminders playIntent carries only the notification id, since both note
                // extras are set in the note branches alone.
                Intent playIntent = new Intent(context, GameActivity.class);
                Intent viewIntent;
                String contentTitle;
                if (reminder.type.equals("nb")) {
                    viewIntent = new Intent(context, ManagerActivity.class);
                    viewIntent.putExtra("TO_OPEN_NOTEBOOK", (Notebook) toRemind.get(0));
                    contentTitle = "Notebook reminder";
                } else if (reminder.type.equals("no")) {
                    viewIntent = new Intent(context, NoteEditorActivity.class);
                    viewIntent.putExtra("NOTE", (Note) toRemind.get(0));
                    viewIntent.putExtra("THEME", ((Note) toRemind.get(0)).theme);
                    playIntent.putExtra("NOTES_TO_PLAY", toRemind);
                    playIntent.putExtra("THEME", ((Note) toRemind.get(0)).theme);
                    contentTitle = "Note reminder";
                } else {
                    // This branch covers "othersno": another user's note opens in the viewer
                    // rather than the editor used for the user's own notes.
                    viewIntent = new Intent(context, NoteViewerActivity.class);
                    viewIntent.putExtra("NOTE", (Note) toRemind.get(0));
                    viewIntent.putExtra("THEME", ((Note) toRemind.get(0)).theme);
                    playIntent.putExtra("NOTES_TO_PLAY", toRemind);
                    playIntent.putExtra("THEME", ((Note) toRemind.get(0)).theme);
                    contentTitle = "Note reminder";
                }
                // The extra matches the id passed to notify below, so the opened activity gets the
                // id of the notification that launched it.
                viewIntent.putExtra("NOTIFICATION_ID", reminder.id);
                playIntent.putExtra("NOTIFICATION_ID", reminder.id);
                viewIntent.setAction(Intent.ACTION_MAIN);
                playIntent.setAction(Intent.ACTION_MAIN);
                viewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                playIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The request code is the reminder's id, so a later reminder's notification gets
                // its own PendingIntents and leaves the extras of one still shown as they are.
                PendingIntent viewPendingIntent = PendingIntent.getActivity(context, reminder.id, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The view and play intents target different activities, so they give separate
                // PendingIntents even though both use the same request code.
                PendingIntent playPendingIntent = PendingIntent.getActivity(context, reminder.id, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setContentTitle(contentTitle).setContentText(reminder.detailPrimary).setSmallIcon(R.drawable.ic_notification_white_36dp).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setAutoCancel(true).setOngoing(false).setContentIntent(viewPendingIntent);
                // Priority and the two action buttons are applied only on Jelly Bean and later; on
                // older versions tapping the notification is the only way to open the item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    NotificationCompat.Action viewAction = new NotificationCompat.Action(R.drawable.ic_visibility_black_24dp, "View", viewPendingIntent);
                    notificationBuilder.addAction(viewAction);
                    NotificationCompat.Action playAction = new NotificationCompat.Action(R.drawable.ic_play_arrow_black_24dp, "Play", playPendingIntent);
                    notificationBuilder.addAction(playAction);
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
                Notification notification = notificationBuilder.build();
                // Because the reminder id is also the notification id, posting the same reminder
                // again replaces its earlier notification instead of adding a second one.
                notificationManager.notify(reminder.id, notification);
                // The reminder is deleted only after its notification is posted, so a failed
                // lookup leaves it stored.
                DBHelper.deleteReminder(context, reminder);
            }
        };
        // Each branch adds to toRemind before calling run(), since showNotification reads
        // toRemind.get(0); an unknown type runs no lookup and posts nothing.
        if (reminder.type.equals("nb")) {
            DBHelper.getNotebook(whichSplitted[0], DBHelper.currentUserId, new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int errCode, Object data) {
                    if (errCode == DBHelper.RESULT_SUCCESS) {
                        toRemind.add((Notebook) data);
                        showNotification.run();
                    }
                }
            });
        } else if (reminder.type.equals("no")) {
            DBHelper.getNote(DBHelper.currentUserId, whichSplitted[0], whichSplitted[1], new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int errCode, Object data) {
                    if (errCode == DBHelper.RESULT_SUCCESS) {
                        toRemind.add((Note) data);
                        showNotification.run();
                    }
                }
            });
        } else if (reminder.type.equals("othersno")) {
            DBHelper.getNote(whichSplitted[0], whichSplitted[1], whichSplitted[2], new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int errCode, Object data) {
                    if (errCode == DBHelper.RESULT_SUCCESS) {
                        toRemind.add((Note) data);
                        showNotification.run();
                    }
                }
            });
        }
    }
}
