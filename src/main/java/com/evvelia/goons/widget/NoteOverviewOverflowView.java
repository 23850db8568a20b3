/*
 * Inflates the overflow tile and writes a count into its text, which is read from the layout's
 * first child, so that child must be a TextView.
 */
package com.evvelia.goons.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvelia.goons.R;

public class NoteOverviewOverflowView extends FrameLayout {

    public NoteOverviewOverflowView(Context context, int overflowCount) {
        super(context);
        inflate(context, R.layout.tile_note_overview_overflow, this);
        TextView tv = (TextView) this.getChildAt(0);
        // Every "*" in the inflated text becomes the count, and counts above 1 get an "s"
        // appended, so 1 and 0 stay singular while 3 turns plural.
        String updatedText = tv.getText().toString().replace("*", overflowCount + "");
        if(overflowCount > 1) {
            updatedText += "s";
        }
        tv.setText(updatedText);
    }
}
