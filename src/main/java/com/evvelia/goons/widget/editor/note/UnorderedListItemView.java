/*
 * A bulleted item row: the base layout with a square bullet drawable as its indicator, an "Item"
 * hint and the indented text.
 */
package com.evvelia.goons.widget.editor.note;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.evvelia.goons.R;

public class UnorderedListItemView extends NoteItemChildView {
    public UnorderedListItemView(Context context, String text) {
        super(context);
        indicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bullet_square_black_6dp));
        editText.setHint("Item");
        setText(text);
    }
}
