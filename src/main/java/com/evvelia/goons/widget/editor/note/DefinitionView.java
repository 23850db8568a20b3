/*
 * A note editor row for a definition: the base child layout with a dash drawable as its indicator,
 * a "Definition" hint, and the text set with the base indent.
 */
package com.evvelia.goons.widget.editor.note;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.evvelia.goons.R;

public class DefinitionView extends NoteItemChildView {
    public DefinitionView(Context context, String definitionText) {
        super(context);
        indicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dash_black_6dp));
        editText.setHint("Definition");
        setText(definitionText);
    }
}
