/*
 * Shows a notebook's name as a title over a list of actions, where position 0 edits the notebook
 * and position 1 deletes it. Editing opens NotebookEditorDialog for the same notebook; deleting
 * removes the notebook's lower-cased name from the "notebookNames" preferences and then deletes
 * the notebook through DBHelper. The notebook and context come from the two-argument constructor,
 * or from the saved arguments and the current activity when the framework re-creates the dialog.
 */
package com.evvelia.goons.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evvelia.goons.R;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.DBHelper;

public class NotebookDialog extends DialogFragment implements DialogInterface.OnClickListener {
    Context context;
    Notebook notebook;

    /**
     * Used by the framework when it re-creates the dialog, e.g. after a rotation.
     */
    public NotebookDialog() {
    }

    public NotebookDialog(Context context, Notebook notebook) {
        this.context = context;
        this.notebook = notebook;
        // Kept in the arguments too, so that a re-created dialog gets its notebook back.
        Bundle arguments = new Bundle();
        arguments.putParcelable("NOTEBOOK", notebook);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A re-created dialog takes its notebook from the arguments and the new activity as its
        // context.
        if (notebook == null) {
            notebook = getArguments().getParcelable("NOTEBOOK");
            context = getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(notebook.name)
                .setItems(R.array.notebook_dialog_items, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions follow the order of the notebook_dialog_items array; any other index does
        // nothing.
        switch (which) {
            case 0:
                // Show the notebook edit menu
                NotebookEditorDialog editor = new NotebookEditorDialog(notebook, null);
                editor.show(getActivity().getSupportFragmentManager(), "editor");
                break;
            case 1:
                // Remove the notebook
                if (this.notebook.noteCount == 0) {
                    // The preference key is the lower-cased name, the same key the editor writes
                    // and checks, so removing it frees the name for a new notebook; commit writes
                    // synchronously before the database delete is called.
                    getActivity().getSharedPreferences("notebookNames", Context.MODE_PRIVATE).edit().remove(notebook.name.toLowerCase()).commit();
                    DBHelper.deleteNotebook(getActivity(), this.notebook);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("Delete notebook?")
                            .setMessage("All notes inside will also be deleted.")
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

                                @SuppressLint("DefaultLocale")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Remove the name from local storage
                                    SharedPreferences notebookNames = context.getSharedPreferences("notebookNames", Context.MODE_PRIVATE);
                                    notebookNames.edit().remove(notebook.name.toLowerCase()).commit();
                                    DBHelper.deleteNotebook(context, notebook);
                                }
                            });
                    builder.create().show();
                }
                break;
        }
    }
}
