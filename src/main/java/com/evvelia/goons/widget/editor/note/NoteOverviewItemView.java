/*
 * Inflates the note overview tile and sets the title on the layout's first child, which is taken
 * by position rather than by id, so it must be a TextView.
 */
package com.evvelia.goons.widget.editor.note;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvelia.goons.R;

public class NoteOverviewItemView extends FrameLayout {

    public NoteOverviewItemView(Context context, String noteTitle) {
        super(context);
        inflate(context, R.layout.tile_note_overview_item, this);
        TextView noteTitleTv = (TextView) this.getChildAt(0);
        noteTitleTv.setText(noteTitle);
    }
}
