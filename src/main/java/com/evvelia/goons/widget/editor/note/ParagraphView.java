/*
 * A paragraph row with no indicator: the image is gone, the hint reads "Paragraph", and the text
 * gets the base indent.
 */
package com.evvelia.goons.widget.editor.note;

import android.content.Context;

public class ParagraphView extends NoteItemChildView {
    public ParagraphView(Context context, String paragraphText) {
        super(context);
        indicator.setVisibility(GONE);
        editText.setHint("Paragraph");
        setText(paragraphText);
    }
}
