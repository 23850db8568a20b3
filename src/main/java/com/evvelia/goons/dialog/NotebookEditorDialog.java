package com.evvelia.goons.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvelia.goons.R;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.DBHelper;

/**
 * Editor for adding a new Notebook and editing an existing one
 */
public class NotebookEditorDialog extends DialogFragment implements View.OnClickListener {
    EditText fieldName;
    Spinner fieldTheme;
    Button cancel;
    Button ok;
    TextInputLayout wrapperName;

    Notebook notebook; // Will be used for edit mode
    NotebookEditorDialogCallback callback; // Notified after a notebook is added or renamed

    public interface NotebookEditorDialogCallback {
        void onFinish(String name, String theme);
    }

    /**
     * With no notebook and no callback, the dialog acts in add mode and notifies no one.
     */
    public NotebookEditorDialog() {

    }

    public NotebookEditorDialog(Notebook notebook, NotebookEditorDialogCallback callback) {
        this.notebook = notebook;
        this.callback = callback;
        // Kept in the arguments too, so that a dialog re-created in edit mode (e.g. after a
        // rotation) still edits its notebook. The callback is not kept.
        Bundle arguments = new Bundle();
        arguments.putParcelable("NOTEBOOK", notebook);
        setArguments(arguments);
    }


    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (notebook == null && getArguments() != null) {
            notebook = getArguments().getParcelable("NOTEBOOK");
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_notebook_adder, null);
        fieldName = (EditText) view.findViewById(R.id.dialog_notebook_adder_field);
        fieldTheme = (Spinner) view.findViewById(R.id.dialog_notebook_adder_spinner);
        wrapperName = (TextInputLayout) view.findViewById(R.id.dialog_notebook_adder_wrapper);

        String title = "Add new notebook";
        // Fill in the text boxes in the case of edit mode
        if (notebook != null) {
            fieldName.setText(notebook.name);
            // The stored theme is matched case-insensitively against the spinner entries. If none
            // matches, the default selection stays.
            for (int x = 0; x < fieldTheme.getAdapter().getCount(); x++) {
                if (fieldTheme.getItemAtPosition(x).toString().equalsIgnoreCase(notebook.theme)) {
                    fieldTheme.setSelection(x);
                    break;
                }
            }
            title = "Edit notebook";
        }

        cancel = (Button) view.findViewById(R.id.dialog_notebook_button_cancel);
        cancel.setOnClickListener(this);
        ok = (Button) view.findViewById(R.id.dialog_notebook_button_ok);
        ok.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than cancel counts as OK.
        if (view.getId() == cancel.getId()) {
            getDialog().dismiss();
        } else {
            onOkClick();
        }
    }

    @SuppressLint("DefaultLocale")
    private void onOkClick() {
        String inputName = fieldName.getText().toString().trim();
        // Themes are stored lowercase.
        String inputTheme = fieldTheme.getSelectedItem().toString().toLowerCase();

        if (inputName.length() == 0) {
            // Notify user of invalid input
            wrapperName.setError("This field must not be empty");
        } else if (inputName.trim().equalsIgnoreCase("~")) {
            // "~" is rejected as a name.
            wrapperName.setError("You can't use this as a notebook name");
        } else if (inputName.contains(".") || inputName.contains("$") || inputName.contains("#") || inputName.contains("[") || inputName.contains("]") || inputName.contains("/")) {
            wrapperName.setError("The name must not contain any of these characters: . $ # [ ] /");
        } else {
            // "notebookNames" holds every notebook name lowercased as a key, so names are unique
            // regardless of case: "Math" clashes with "math".
            SharedPreferences notebookNames = getActivity().getSharedPreferences("notebookNames", Context.MODE_PRIVATE);
            if (notebook == null) {
                // Check if the notebook name was previously used
                if (notebookNames.contains(inputName.toLowerCase())) {
                    // Notify the user that the name already exists
                    wrapperName.setError("'" + inputName + "' already exists");
                } else {
                    // If no notebook can be found with the same name, add it to the database.
                    // In addition, let the name be saved for caching.
                    notebookNames.edit().putBoolean(inputName.toLowerCase(), true).commit();
                    // commit() finishes writing the cached name before the notebook is added.
                    DBHelper.addNotebook(inputName, inputTheme);
                    dismiss();

                    if (callback != null) {
                        callback.onFinish(inputName, inputTheme);
                    }
                }
            } else {
                // A change in letter case alone counts as the same name, so here only the theme
                // can change.
                if (notebookNames.contains(inputName.toLowerCase()) && notebook.name.equalsIgnoreCase(inputName)) {
                    // If the current name is the same as the previous name,
                    // just change the theme
                    if (!inputTheme.equals(notebook.theme)) {
                        // No callback is made for a change of theme only.
                        DBHelper.editNotebook(notebook, notebook.name, inputTheme);
                    }
                    // OK closes the dialog whether or not the theme changed.
                    dismiss();
                } else if (notebookNames.contains(inputName.toLowerCase()) && !notebook.name.equalsIgnoreCase(inputName)) {
                    wrapperName.setError("'" + inputName + "' already exists");
                } else if (!notebookNames.contains(inputName.toLowerCase())) {
                    // Add the new notebook name
                    notebookNames
                            .edit()
                            .remove(notebook.name.toLowerCase())
                            .putBoolean(inputName.toLowerCase(), true).commit();
                    // The old key is removed and the new key added in a single commit.
                    DBHelper.editNotebook(notebook, inputName, inputTheme);
                    dismiss();

                    if (callback != null) {
                        callback.onFinish(inputName, inputTheme);
                    }
                } else {
                    dismiss();
                }
            }
        }
    }
}
