/*
 * Lets the signed-in user change their password: three text fields take the old password and the
 * new one twice. The OK handler checks that all are filled and that the two new entries match,
 * then asks the Firebase root reference to change the password for the email of the current login.
 * The outcome arrives in a result handler, which closes the dialog on success or shows the error
 * and leaves it open.
 */
package com.evvelia.goons.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.evvelia.goons.R;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;

public class PasswordChangerDialog extends DialogFragment {

    /**
     * til1 holds the old password, til2 the new one and til3 its repeat, as read by okListener.
     */
    TextInputLayout til1;
    TextInputLayout til2;
    TextInputLayout til3;

    Button cancel;
    Button ok;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Change password");
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password_changer, null);
        til1 = (TextInputLayout) view.findViewById(R.id.dialog_password_changer_til1);
        til2 = (TextInputLayout) view.findViewById(R.id.dialog_password_changer_til2);
        til3 = (TextInputLayout) view.findViewById(R.id.dialog_password_changer_til3);
        ok = (Button) view.findViewById(R.id.dialog_password_changer_action_ok);
        // okListener is a field initialised when the fragment is constructed, so it already exists
        // here.
        ok.setOnClickListener(okListener);
        cancel = (Button) view.findViewById(R.id.dialog_password_changer_action_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All three inputs are trimmed, so leading and trailing spaces never count: " abc " is
            // sent as "abc".
            String oldPassword = til1.getEditText().getText().toString().trim();
            String newPassword1 = til2.getEditText().getText().toString().trim();
            String newPassword2 = til3.getEditText().getText().toString().trim();

            // Empty fields are checked before the match, so a blank form reports missing input
            // rather than a mismatch.
            if (oldPassword.length() == 0 || newPassword1.length() == 0 || newPassword2.length() == 0) {
                Misc.showDismissOnlyDialog(getActivity(),
                        "Error",
                        "Fill in all of the fields before proceeding.");
            } else if (!newPassword1.equals(newPassword2)) {
                Misc.showDismissOnlyDialog(getActivity(),
                        "New password fields does not match.",
                        "Make sure that both of the new password fields contains the exact same password.");
            } else {
                // Ok to change password
                Firebase.ResultHandler handler = new Firebase.ResultHandler() {
                    @Override
                    public void onSuccess() {
                        // Success closes this dialog first and then shows a confirmation.
                        getDialog().dismiss();
                        Misc.showDismissOnlyDialog(getActivity(),
                                "Success",
                                "Your password has been successfully changed.");
                    }

                    @Override
                    public void onError(FirebaseError firebaseError) {
                        // On failure the dialog stays open with its inputs, and the service's own
                        // message is shown.
                        Misc.showDismissOnlyDialog(getActivity(),
                                "Failed",
                                firebaseError.getMessage());
                    }
                };

                // The account is named by the email stored in the current authentication's
                // provider data, and the old password must match it for the change to succeed.
                DBHelper.rootRef.changePassword(DBHelper.rootRef
                        .getAuth()
                        .getProviderData()
                        .get("email")
                        .toString(), oldPassword, newPassword1, handler);
            }
        }
    };
}
