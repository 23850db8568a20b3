package com.evvelia.goons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.util.DBHelper;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests: the main looper, accounts, the login screen, started activities
 * and dialogs. Every test starts with an empty database (Goons calls Firebase.setAndroidContext).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Runs the posted work, database callbacks included, until nothing is left. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Makes an account and its users/<uid> node the way SignUpFragment does; returns the uid. */
    protected static String createAccount(final String email, String password, String first, String last) {
        final String[] uid = new String[1];
        DBHelper.rootRef.createUser(email, password, new Firebase.ValueResultHandler<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                uid[0] = data.get("uid").toString();
            }

            @Override
            public void onError(FirebaseError error) {
            }
        });
        idle();
        assertNotNull("account " + email, uid[0]);
        DBHelper.createUser(uid[0], email, password, first, last);
        return uid[0];
    }

    /** Starts the app, lets the splash pass and returns the launch activity on the login screen. */
    protected static LaunchActivity startApp() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idleFor(2500);
        return activity;
    }

    /** Logs in on the email login screen of a started app; returns the manager activity it opens. */
    protected static ManagerActivity logIn(LaunchActivity launch, String email, String password) {
        ((EditText) launch.findViewById(R.id.fragment_login_email_field_email)).setText(email);
        ((EditText) launch.findViewById(R.id.fragment_login_email_field_password)).setText(password);
        launch.findViewById(R.id.fragment_login_email_button_ok).performClick();
        idle();
        ManagerActivity manager = next(launch, ManagerActivity.class);
        idle();
        return manager;
    }

    /** Creates an account, starts the app and logs in with it. */
    protected static ManagerActivity signedIn(String email, String first, String last) {
        createAccount(email, "secret1", first, last);
        return logIn(startApp(), email, "secret1");
    }

    /** Builds and starts the activity that `from` started last, which must be of the given class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a TextView with this id in the latest dialog (e.g. android.R.id.message). */
    protected static String dialogText(int id) {
        View view = latestDialog().findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The title of the latest support AlertDialog. */
    protected static String dialogTitle() {
        return dialogText(android.support.v7.appcompat.R.id.alertTitle);
    }

    /** The database's value at path (e.g. "users"), read once. */
    protected static DataSnapshot read(String path) {
        return read(DBHelper.rootRef.child(path));
    }

    /** The database's value at a reference, read once. */
    protected static DataSnapshot read(Firebase ref) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        idle();
        return snapshot[0];
    }
}
