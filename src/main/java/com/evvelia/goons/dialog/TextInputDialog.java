/*
 * Shows a one-field text prompt and hands the trimmed, non-empty entry to the caller's
 * TextInputDialogInterface.onSuccess, then closes. The constructors only store the settings, and
 * onCreateDialog builds the view and applies them. So the public view fields stay null until the
 * dialog has been created, and a caller that reads editText must show the dialog first. Blank
 * input leaves the dialog open with an error on the wrapper.
 */
package com.evvelia.goons.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvelia.goons.R;

public class TextInputDialog extends DialogFragment {

	public interface TextInputDialogInterface {
		public void onSuccess(String returned);

		public void onCancelled();
	}

	String title;
	int inputType;
	String hint;
	String initialValue;
	String customOkText;
	/**
	 * These view fields are filled in onCreateDialog and are null before then.
	 */
	public TextInputLayout wrapper;
	public EditText editText;
	public Button cancel;
	public Button ok;

	TextInputDialogInterface callback;

	/**
	 * The framework re-creates a shown dialog (e.g. on rotation) through this constructor. The
	 * callback is lost then, so onCreate closes it.
	 */
	public TextInputDialog() {
	}

	/**
	 * Leaves customOkText null, so the OK button keeps the text from the layout.
	 */
	public TextInputDialog(String title, int inputType, String hint, String initialValue, TextInputDialogInterface callback) {
		this.title = title;
		this.inputType = inputType;
		this.hint = hint;
		this.initialValue = initialValue;
		this.callback = callback;
	}

	public TextInputDialog(String title, int inputType, String hint, String initialValue, String customOkText, TextInputDialogInterface callback) {
		this.title = title;
		this.inputType = inputType;
		this.hint = hint;
		this.initialValue = initialValue;
		this.customOkText = customOkText;
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (callback == null) {
			dismiss();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setup the view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_text_input, null);
		editText = (EditText) view.findViewById(R.id.dialog_text_input_field);
		editText.setText(initialValue);
		editText.setHint(hint);
		editText.setInputType(inputType);
		wrapper = (TextInputLayout) view.findViewById(R.id.dialog_text_input_wrapper);

		// and the buttons
		cancel = (Button) view.findViewById(R.id.dialog_text_input_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without any callback; onCancelled is not called from here.
				getDialog().dismiss();
			}
		});

		ok = (Button) view.findViewById(R.id.dialog_text_input_button_ok);

		if (customOkText != null) {
			ok.setText(customOkText);
		}

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty: three spaces trim to length 0 and only
				// set the error.
				if (editText.getText().toString().trim().length() == 0) {
					wrapper.setError("Field must not be empty.");
				} else {
					// The caller gets the trimmed text, so " name " arrives as "name".
					callback.onSuccess(editText.getText().toString().trim());
					getDialog().dismiss();
				}

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setView(view);
		return builder.create();
	}
}
