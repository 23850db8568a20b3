/*
 * Robolectric tests that the launch activity moves from its splash to the email login screen, even
 * when it is recreated or stopped and restarted during the splash, and that recreating the login
 * screen keeps the email already typed.
 */
package com.evvelia.goons;

import android.os.Bundle;
import android.widget.EditText;

import com.evvelia.goons.activity.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheEmailLoginScreenAfterTheSplash() {
        // startApp returns once the splash is gone, so the splash name view is absent and the
        // login OK button is present.
        LaunchActivity activity = startApp();
        assertNull(activity.findViewById(R.id.fragment_splash_name));
        assertNotNull(activity.findViewById(R.id.fragment_login_email_button_ok));
    }

    @Test
    public void theLoginScreenComesAfterTheSplashIsTurnedOrLeft() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        idleFor(1000);
        // Recreated 1000 ms in, then paused, saved and stopped for 2000 ms before it resumes; the
        // login screen must still follow.
        controller.recreate();
        idleFor(1000);
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleFor(2000);
        controller.start().resume();
        idle();
        assertNotNull(controller.get().findViewById(R.id.fragment_login_email_button_ok));
    }

    @Test
    public void turningTheLoginScreenKeepsWhatWasTyped() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The email field is looked up after 2500 ms, so the login screen must be showing by then.
        idleFor(2500);
        ((EditText) controller.get().findViewById(R.id.fragment_login_email_field_email)).setText("ana@example.org");
        controller.recreate();
        idleFor(2500);
        assertEquals("ana@example.org",
                ((EditText) controller.get().findViewById(R.id.fragment_login_email_field_email)).getText().toString());
    }
}
