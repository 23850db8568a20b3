package com.evvelia.goons;

import com.evvelia.goons.activity.LaunchActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheEmailLoginScreenAfterTheSplash() {
        LaunchActivity activity = startApp();
        assertNull(activity.findViewById(R.id.fragment_splash_name));
        assertNotNull(activity.findViewById(R.id.fragment_login_email_button_ok));
    }
}
