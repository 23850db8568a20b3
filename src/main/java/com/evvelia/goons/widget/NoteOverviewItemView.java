/*
 * Inflates the note overview tile into this frame and shows the given title in the tile's text
 * view, found by its id.
 */
package com.evvelia.goons.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvelia.goons.R;

public class NoteOverviewItemView extends FrameLayout {

    public NoteOverviewItemView(Context context, String noteTitle) {
        super(context);
        inflate(context, R.layout.tile_note_overview_item, this);
        TextView noteTitleTv = (TextView) findViewById(R.id.tile_note_overview_item_textview);
        noteTitleTv.setText(noteTitle);
    }
}
