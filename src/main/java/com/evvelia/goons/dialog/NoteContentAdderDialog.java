/*
 * Offers a set of buttons for adding an item to a note and reports which one was pressed.
 * onCreateDialog inflates the layout, wires every button in the stack to send its own position to
 * the listener, and wraps the view in an alert dialog titled "Add new item". The listener comes
 * only from the one-argument constructor.
 */
package com.evvelia.goons.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvelia.goons.R;

public class NoteContentAdderDialog extends DialogFragment {
    private NoteContentAdderListener listener;

    public interface NoteContentAdderListener {
        public void onNoteContentAdderItemSelected(DialogInterface dialog, int index);
    }

    /**
     * Used by the framework to re-create a shown dialog after a rotation or a process restore.
     * The listener is gone then, so onCreateDialog closes the dialog.
     */
    public NoteContentAdderDialog() {
    }

    public NoteContentAdderDialog(NoteContentAdderListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            dismiss();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_note_content_adder, null);
        LinearLayout stack = (LinearLayout) view.findViewById(R.id.dialog_note_content_adder_stack);

        // A button's index is its position among the stack's children, so reordering buttons in
        // the layout changes the numbers the listener receives; every child must be a Button or
        // the cast fails.
        for (int x = 0; x <= stack.getChildCount() - 1; x++) {
            final int y = x; // Create a local scoped variable to pass to the onClickListener below
            Button button = (Button) stack.getChildAt(x);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the listener hears the choice.
                    getDialog().dismiss();
                    listener.onNoteContentAdderItemSelected(getDialog(), y);
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Add new item")
                .setView(view);

        return builder.create();
    }
}
