/*
 * Collects an email, a password entered twice, and a first and last name, checks them, and creates
 * the account through Firebase. It then passes the new uid and the entries to DBHelper.createUser.
 * On success it pops itself off the back stack, returning to the screen below, and shows a
 * confirmation; on failure it shows the error and stays. The loading screen belongs to the launch
 * activity and is hidden in both outcomes.
 */
package com.evvelia.goons.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.LaunchActivity;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;

import java.util.Map;

public class SignUpFragment extends Fragment {

	Button buttonCancel;
	Button buttonSignUp;
	EditText fieldEmail;
	EditText fieldPassword1;
	EditText fieldPassword2;
	EditText fieldFirstName;
	EditText fieldLastName;

	private View.OnClickListener buttonSignUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Blank means empty after trimming, so a field of spaces fails here.
			if (fieldEmail.getText().toString().trim().isEmpty() || fieldPassword1.getText().toString().trim().isEmpty() ||
					fieldPassword2.getText().toString().trim().isEmpty() || fieldFirstName.getText().toString().trim().isEmpty() ||
					fieldLastName.getText().toString().trim().isEmpty()) {
				Misc.showDismissOnlyDialog(getActivity(), "Hey", "All fields must not be blank");
				return;
			}

			// The passwords are compared untrimmed: "abc " and "abc" differ, even though both
			// passed the blank check.
			if (!fieldPassword1.getText().toString().equals(fieldPassword2.getText().toString())) {
				Misc.showDismissOnlyDialog(getActivity(), "Can't sign you up",
						"The passwords you entered didn't matched. Make sure you enter the passwords exactly the same.");
				return;
			}

			signUp();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_signup, container, false);

		// Setup buttons
		buttonCancel = (Button) v.findViewById(R.id.fragment_signup_button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		buttonSignUp = (Button) v.findViewById(R.id.fragment_signup_button_ok);
		buttonSignUp.setOnClickListener(buttonSignUpListener);

		// Setup fields
		fieldEmail = (EditText) v.findViewById(R.id.fragment_signup_field_email);
		fieldPassword1 = (EditText) v.findViewById(R.id.fragment_signup_field_password1);
		fieldPassword2 = (EditText) v.findViewById(R.id.fragment_signup_field_password2);
		fieldFirstName = (EditText) v.findViewById(R.id.fragment_signup_field_firstname);
		fieldLastName = (EditText) v.findViewById(R.id.fragment_signup_field_lastname);

		return v;
	}

	private void signUp() {
		final LaunchActivity activity = (LaunchActivity) getActivity();
		activity.showLoadingScreen();

		// The values are sent as typed, without the trimming used in the checks.
		final String email = fieldEmail.getText().toString();
		final String password = fieldPassword1.getText().toString();
		final String firstName = fieldFirstName.getText().toString();
		final String lastName = fieldLastName.getText().toString();

		// The callbacks keep the activity captured above, so the loading screen can still be
		// hidden after the fragment is detached.
		DBHelper.rootRef.createUser(email, password, new Firebase.ValueResultHandler<Map<String, Object>>() {
			@Override
			public void onSuccess(Map<String, Object> data) {
				// The uid comes from the map Firebase returns for the created account.
				DBHelper.createUser(data.get("uid").toString(), email, password, firstName, lastName);
				// Hidden before the guard, so it goes away even when nothing else can be done.
				activity.hideLoadingScreen();
				// The user may have left or turned the screen while the request was pending; the
				// fragment then has no activity or its state is saved, and there is nothing to pop.
				if (getActivity() == null || isStateSaved()) {
					return;
				}
				// Returns to the screen this fragment was pushed over, such as the login screen.
				getActivity().getSupportFragmentManager().popBackStack();

				Misc.showDismissOnlyDialog(getActivity(), "Sign up successful", "You can now login with your account.");
			}

			@Override
			public void onError(FirebaseError error) {
				if (getActivity() != null) {
					Misc.showDismissOnlyDialog(getActivity(), "Can't sign you up", error.getMessage());
				}
				// Uses the captured activity, which still exists as an object after getActivity()
				// returns null.
				activity.hideLoadingScreen();
			}
		});
	}
}
