/*
 * Base row for note editor content. It inflates an indicator image, a text view and a delete
 * button. Subclasses restyle these in their own constructors after super(context) and then call
 * setText, which shows the text with a first-line indent.
 */
package com.evvelia.goons.widget.editor.note;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.util.Misc;

public class NoteItemChildView extends RelativeLayout {

    public ImageView indicator;
    public TextView editText;
    public ImageButton delete;

    public NoteItemChildView(Context context) {
        super(context);
        inflate(context, R.layout.note_item_child, this);
        indicator = (ImageView) findViewById(R.id.note_item_child_indicator);
        editText = (TextView) findViewById(R.id.note_item_child_edittext);
        // Sets no practical line limit, so long item text wraps in full instead of being cut off.
        editText.setMaxLines(Integer.MAX_VALUE);
        delete = (ImageButton) findViewById(R.id.note_item_child_delete);
    }

    public void setText(String text) {
        SpannableString spannable = new SpannableString(text);
        // The first line of each paragraph is indented by the value Misc.getCorrectDimension gives
        // for 24, cast to int; the 0 leaves the following lines with no margin.
        ParagraphStyle indentedParagraph = new LeadingMarginSpan.Standard(
                (int)Misc.getCorrectDimension(getContext(), 24),
                0
        );
        // The span covers the whole string, and INCLUSIVE_EXCLUSIVE makes it grow when text is
        // inserted at its start but not at its end.
        spannable.setSpan(indentedParagraph, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editText.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
