/*
 * Drives the launch, sign-up, login and password-reset screens through Robolectric and checks what
 * they show and what ends up under "users" in the database. Helpers type into form fields by view
 * id and press buttons. Tests call idle() between steps before asserting on dialogs, views and
 * DBHelper's static user fields; pressSignUp skips that call so a request can be left waiting. The
 * last test leaves, turns or recreates the activity while such requests wait.
 */
package com.evvelia.goons;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.dialog.TextInputDialog;
import com.evvelia.goons.util.DBHelper;
import com.firebase.client.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: sign up, log in, forgot password, start with a session. */
public class AccountsTest extends AppTest {

    /**
     * Replaces the whole text of the EditText with that id under root; an id that is missing or
     * not an EditText throws.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the sign-up form of the started app's sign-up screen and presses OK. */
    private static void signUp(LaunchActivity launch, String email, String p1, String p2, String first, String last) {
        pressSignUp(launch, email, p1, p2, first, last);
        idle();
    }

    /** Like signUp, but leaves the request waiting. */
    private static void pressSignUp(LaunchActivity launch, String email, String p1, String p2, String first, String last) {
        // All five fields are filled in before OK is pressed, so the form's checks see the
        // complete entry.
        type(launch.getWindow().getDecorView(), R.id.fragment_signup_field_email, email);
        type(launch.getWindow().getDecorView(), R.id.fragment_signup_field_password1, p1);
        type(launch.getWindow().getDecorView(), R.id.fragment_signup_field_password2, p2);
        type(launch.getWindow().getDecorView(), R.id.fragment_signup_field_firstname, first);
        type(launch.getWindow().getDecorView(), R.id.fragment_signup_field_lastname, last);
        launch.findViewById(R.id.fragment_signup_button_ok).performClick();
    }

    /**
     * Starts on the login screen and follows its sign-up link, so the sign-up fields exist for
     * pressSignUp.
     */
    private static LaunchActivity signUpScreen() {
        LaunchActivity launch = startApp();
        launch.findViewById(R.id.fragment_login_email_link_signup).performClick();
        idle();
        return launch;
    }

    @Test
    public void signUpCreatesTheUserAndReturnsToTheLoginScreen() {
        LaunchActivity launch = signUpScreen();
        signUp(launch, "ana@example.org", "secret1", "secret1", "Ana", "Reyes");

        assertEquals("Sign up successful", dialogTitle());
        // The login OK button being present and the sign-up OK button absent shows the sign-up
        // screen was replaced by the login one.
        assertNotNull(launch.findViewById(R.id.fragment_login_email_button_ok));
        assertNull(launch.findViewById(R.id.fragment_signup_button_ok));
        DataSnapshot users = read("users");
        assertEquals(1, users.getChildrenCount());
        DataSnapshot user = users.getChildren().iterator().next();
        assertEquals("ana@example.org", user.child("email").getValue());
        assertEquals("Ana", user.child("firstName").getValue());
        assertEquals("Reyes", user.child("lastName").getValue());
        assertEquals("none", user.child("dp").getValue());
    }

    @Test
    public void signUpShowsTheMistakesItChecks() {
        createAccount("ana@example.org", "secret1", "Ana", "Reyes");
        LaunchActivity launch = signUpScreen();

        // A first name of a single space counts as blank.
        signUp(launch, "ben@example.org", "secret1", "secret1", " ", "Cruz");
        assertEquals("Hey", dialogTitle());
        assertEquals("All fields must not be blank", dialogText(android.R.id.message));

        // Only the start of the message is compared, so any text after it may change.
        signUp(launch, "ben@example.org", "secret1", "secret2", "Ben", "Cruz");
        assertEquals("Can't sign you up", dialogTitle());
        assertTrue(dialogText(android.R.id.message).startsWith("The passwords you entered didn't matched."));

        // The email of the account created above is refused. The form stays open, the loading view
        // is hidden again and no second user is added.
        signUp(launch, "ana@example.org", "secret1", "secret1", "Ben", "Cruz");
        assertEquals("Can't sign you up", dialogTitle());
        assertEquals("An account with this email address already exists.", dialogText(android.R.id.message));
        assertNotNull(launch.findViewById(R.id.fragment_signup_button_ok));
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.activity_launch_loading).getVisibility());
        assertEquals(1, read("users").getChildrenCount());
    }

    @Test
    public void logInOpensTheNotebooksWithTheUserInTheDrawerHeader() {
        ManagerActivity manager = signedIn("ana@example.org", "Ana", "Reyes");

        assertEquals("Notebooks", manager.toolbarTitle.getText().toString());
        View header = ((NavigationView) manager.findViewById(R.id.activity_manager_drawer)).getHeaderView(0);
        // The initial is the first character of the first name, "A" for "Ana".
        assertEquals("A", ((TextView) header.findViewById(R.id.drawer_header_label_first_name_initial)).getText().toString());
        assertEquals("Ana Reyes", ((TextView) header.findViewById(R.id.drawer_header_label_name)).getText().toString());
        assertEquals("ana@example.org", ((TextView) header.findViewById(R.id.drawer_header_label_email)).getText().toString());
        // Read by GameActivity.join and GameHelper.updatePlayerScore
        assertEquals("Ana", DBHelper.currentUserFName);
        assertEquals("Reyes", DBHelper.currentUserLName);
        assertEquals("ana@example.org", DBHelper.currentUserEmail);
    }

    @Test
    public void aWrongPasswordKeepsTheLoginScreen() {
        createAccount("ana@example.org", "secret1", "Ana", "Reyes");
        LaunchActivity launch = startApp();
        // The account exists, so the failure below comes from the password alone.
        type(launch.getWindow().getDecorView(), R.id.fragment_login_email_field_email, "ana@example.org");
        type(launch.getWindow().getDecorView(), R.id.fragment_login_email_field_password, "wrong");
        launch.findViewById(R.id.fragment_login_email_button_ok).performClick();
        idle();

        assertEquals("Something went wrong", dialogTitle());
        assertTrue(dialogText(android.R.id.message).endsWith("The password given is not this account's password."));
        // No activity was started, and a null getAuth() shows that no session was kept.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.activity_launch_loading).getVisibility());
        assertNull(DBHelper.rootRef.getAuth());
    }

    @Test
    public void forgotPasswordChecksTheEmail() {
        createAccount("ana@example.org", "secret1", "Ana", "Reyes");
        LaunchActivity launch = startApp();

        // Each pass pairs an email with its expected title: the registered address gets "Check
        // your email" and the unknown one gets "Error".
        String[] emails = {"ana@example.org", "nobody@example.org"};
        String[] titles = {"Check your email", "Error"};
        for (int i = 0; i < 2; i++) {
            launch.findViewById(R.id.fragment_login_email_button_forgot).performClick();
            idle();
            TextInputDialog dialog = (TextInputDialog) launch.getSupportFragmentManager().findFragmentByTag("PASSWORD_RESETTER");
            assertEquals("Forgot Password", dialogTitle());
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, dialog.editText.getInputType());
            dialog.editText.setText(emails[i]);
            dialog.ok.performClick();
            idle();
            assertEquals(titles[i], dialogTitle());
        }
        // Checked once, after the second pass, so this is the message for the unknown address.
        assertEquals("No account is registered with this email address.", dialogText(android.R.id.message));
    }

    @Test
    public void aSessionSkipsTheLoginScreen() {
        // signedIn leaves a session behind, so a fresh LaunchActivity goes on without its login
        // form.
        signedIn("ana@example.org", "Ana", "Reyes");

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idleFor(500);
        ManagerActivity manager = next(launch, ManagerActivity.class);
        idle();
        assertNull(launch.findViewById(R.id.fragment_login_email_button_ok));
        assertEquals("Notebooks", manager.toolbarTitle.getText().toString());
        // Back from the notebooks leaves the app, not a splash that stays
        assertTrue(launch.isFinishing());
    }

    /** Sign-ups answered after Back, a rotation and Home; a password reset answered after a rotation. */
    @Test
    public void backHomeOrTurningWhileARequestWaits() {
        createAccount("ana@example.org", "secret1", "Ana", "Reyes");
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        idleFor(2500);
        controller.get().findViewById(R.id.fragment_login_email_link_signup).performClick();
        idle();
        // Ben's sign-up is still waiting when Back returns to the login screen. Its reply must not
        // bring the sign-up screen back or leave the loading view showing.
        pressSignUp(controller.get(), "ben@example.org", "secret1", "secret1", "Ben", "Cruz");
        controller.get().onBackPressed();
        idle();
        assertNotNull(controller.get().findViewById(R.id.fragment_login_email_button_ok));
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.activity_launch_loading).getVisibility());

        controller.get().findViewById(R.id.fragment_login_email_link_signup).performClick();
        idle();
        // Ana's email already exists, so this answer is a refusal that arrives after the recreate.
        pressSignUp(controller.get(), "ana@example.org", "secret1", "secret1", "Ben", "Cruz");
        controller.recreate();
        idle();
        pressSignUp(controller.get(), "cy@example.org", "secret1", "secret1", "Cy", "Cruz");
        // Cy's sign-up was pressed on the recreated activity, which is now stopped with its state
        // saved, so this answer lands while it is in the background.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idle();
        controller.start().resume();
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.activity_launch_loading).getVisibility());
        // Ana plus Ben and Cy, whose sign-ups still went through after Back and Home; Ana's second
        // attempt added no one.
        assertEquals(3, read("users").getChildrenCount());

        // Back leaves the sign-up screen so that the login screen's forgot button can be found.
        controller.get().onBackPressed();
        controller.get().findViewById(R.id.fragment_login_email_button_forgot).performClick();
        idle();
        TextInputDialog dialog = (TextInputDialog) controller.get().getSupportFragmentManager().findFragmentByTag("PASSWORD_RESETTER");
        dialog.editText.setText("ana@example.org");
        dialog.ok.performClick();
        dialog.dismiss(); // gone before the answer comes, as on a device
        controller.recreate();
        idle();
        // After the reset answer arrives with its dialog already gone, the recreated activity
        // still shows the login screen.
        assertNotNull(controller.get().findViewById(R.id.fragment_login_email_button_ok));
    }
}
