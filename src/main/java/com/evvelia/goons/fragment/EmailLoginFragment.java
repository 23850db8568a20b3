/*
 * Signs a user in with email and password, starts a password reset, or opens the sign-up screen,
 * all from one click handler keyed on view id. After sign-in it caches the user's notebook names
 * in shared preferences, re-arms an alarm for each stored reminder, and moves to the manager
 * screen. The network results arrive in callbacks, so the work after authentication runs alongside
 * the switch to the manager screen. The login callbacks use the activity captured when login
 * started rather than getActivity().
 */
package com.evvelia.goons.fragment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.dialog.TextInputDialog;
import com.evvelia.goons.model.Reminder;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.util.ReminderReceiver;

import java.util.ArrayList;

public class EmailLoginFragment extends Fragment implements View.OnClickListener {

	Button buttonForgot;
	Button buttonOk;
	Button linkSignUp;
	EditText fieldEmail;
	EditText fieldPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login_email, container, false);

		// Setup buttons
		buttonForgot = (Button) v.findViewById(R.id.fragment_login_email_button_forgot);
		buttonForgot.setOnClickListener(this);
		buttonOk = (Button) v.findViewById(R.id.fragment_login_email_button_ok);
		buttonOk.setOnClickListener(this);

		// Setup fields
		fieldEmail = (EditText) v.findViewById(R.id.fragment_login_email_field_email);
		fieldPassword = (EditText) v.findViewById(R.id.fragment_login_email_field_password);

		// Setup link
		linkSignUp = (Button) v.findViewById(R.id.fragment_login_email_link_signup);
		linkSignUp.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fragment_login_email_button_ok:
			login();
			break;
		case R.id.fragment_login_email_button_forgot:
			// TextInputDialog calls onSuccess only with non-blank trimmed text, so resetPassword
			// is never given an empty string from here.
			final TextInputDialog dialog = new TextInputDialog("Forgot Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Enter your email address", "",
					new TextInputDialog.TextInputDialogInterface() {
						@Override
						public void onSuccess(final String email) {
							// The progress dialog is indeterminate and not cancelable, so it stays
							// until one of the handlers below dismisses it.
							final ProgressDialog loading = ProgressDialog.show(getActivity(), "Working on it...", "Please wait", true, false);
							DBHelper.rootRef.resetPassword(email, new Firebase.ResultHandler() {
								// After a rotation the answer comes to a login screen that is gone: its
								// progress dialog went with its activity, and there is nothing to show on.
								@Override
								public void onSuccess() {
									if (getActivity() == null) {
										return;
									}
									loading.dismiss();
									Misc.showDismissOnlyDialog(getActivity(), "Check your email",
											"An email containing a temporary password that you can use to sign in has been sent to " + email +
													".If you can't see it, check it on your spam folder.");
								}

								@Override
								public void onError(FirebaseError e) {
									if (getActivity() == null) {
										return;
									}
									loading.dismiss();
									Misc.showDismissOnlyDialog(getActivity(), "Error", e.getMessage());
								}
							});
						}

						@Override
						public void onCancelled() {
							// Not called
						}
					});
			// Shown now, so that the dialog has made its field for the keyboard
			dialog.showNow(((LaunchActivity) getActivity()).getSupportFragmentManager(), "PASSWORD_RESETTER");
			InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.showSoftInput(dialog.editText, 0);
			break;
		case R.id.fragment_login_email_link_signup:
			showSignupFragment();
			break;
		default:
			break;
		}
	}

	private void login() {
		final LaunchActivity activity = (LaunchActivity) getActivity();
		// The loading screen is hidden here only on an authentication error; on success, the
		// switch to the manager screen follows instead.
		activity.showLoadingScreen();

		String email = fieldEmail.getText().toString();
		String password = fieldPassword.getText().toString();

		DBHelper.rootRef.authWithPassword(email, password, new Firebase.AuthResultHandler() {
			@Override
			public void onAuthenticationError(FirebaseError error) {
				Misc.showDismissOnlyDialog(activity, "Something went wrong",
						"There was an error trying while trying to log you in. " + error.getMessage());
				activity.hideLoadingScreen();
			}

			@Override
			public void onAuthenticated(AuthData authData) {
				DBHelper.initializeAuthenticatedOnlyReferences();
				DBHelper.cleanUp(activity);

				// Read once, with no lasting listener. Each child except the one keyed "~" adds
				// its lower-cased name as a key set to true, so "Work" and "work" end up as a
				// single entry.
				DBHelper.currentUserNotebooksRef.addListenerForSingleValueEvent(new ValueEventListener() {
					@SuppressLint("DefaultLocale")
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// Load up notebook names
						String key;
						SharedPreferences book = activity.getApplicationContext().getSharedPreferences("notebookNames", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = book.edit();
						for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
							key = snapshot.getKey();
							if (!key.equals("~")) {
								editor.putBoolean(snapshot.child("name").getValue().toString().toLowerCase(), true);
							}
						}
						// commit() writes at once and waits for the result, unlike apply().
						editor.commit();
					}

					// A cancelled read leaves the cached names as they were.
					@Override
					public void onCancelled(FirebaseError arg0) {
					}
				});

				DBHelper.getAllReminders(new DBHelper.DBHelperCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void onFinish(int code, Object data) {
						// A failed fetch re-arms nothing.
						if (code == DBHelper.RESULT_FAILED) {
							return;
						}

						// Recreate PendingIntents for reminders
						ArrayList<Reminder> reminders = (ArrayList<Reminder>) data;
						for (Reminder reminder : reminders) {
							Intent intent = new Intent(activity, ReminderReceiver.class);
							intent.putExtra("REMINDER", reminder);
							AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
							// The reminder's id is the request code, which keeps one PendingIntent
							// per reminder: extras do not make two intents distinct, so reminders
							// with equal codes would share one. FLAG_ONE_SHOT lets it be sent only
							// once.
							PendingIntent pending = PendingIntent.getBroadcast(activity.getApplicationContext(), reminder.id, intent, PendingIntent.FLAG_ONE_SHOT);
							// RTC_WAKEUP takes wall-clock milliseconds from reminder.when and
							// wakes the device; a time already past is delivered by the alarm
							// service right away.
							manager.set(AlarmManager.RTC_WAKEUP, reminder.when.getTimeInMillis(), pending);
						}
					}
				});

				// Called without waiting for the two reads above, whose callbacks hold the
				// captured activity.
				activity.showManagerActivity();
			}
		});
	}

	private void showSignupFragment() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		SignUpFragment fragment = new SignUpFragment();
		// Added to the back stack so that SignUpFragment's cancel button and the back key both
		// return here.
		transaction.replace(R.id.activity_launch_fragment_holder, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
