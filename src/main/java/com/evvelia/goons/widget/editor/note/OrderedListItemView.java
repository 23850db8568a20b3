/*
 * A numbered item row. It hides the image indicator and shows the layout's number text view with
 * the given order instead. It also sets an "Item" hint and the indented text.
 */
package com.evvelia.goons.widget.editor.note;

import android.content.Context;
import android.widget.TextView;

import com.evvelia.goons.R;

public class OrderedListItemView extends NoteItemChildView {
    public OrderedListItemView(Context context, int order, String text) {
        super(context);
        indicator.setVisibility(GONE);
        TextView position = (TextView) findViewById(R.id.note_item_child_indicator_number);
        // Appending "" turns the int into text; passing the int itself to setText would be taken
        // as a string resource id.
        position.setText(order + "");
        position.setVisibility(VISIBLE);
        editText.setHint("Item");
        setText(text);

    }
}
