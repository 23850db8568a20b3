/*
 * Inflates one enumeration answer row and exposes its EditText, found by id, so the caller can
 * read or set the typed entry.
 */
package com.evvelia.goons.widget.quiz;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvelia.goons.R;

public class EnumerationItemView extends LinearLayout {
    public EditText editText;
    public EnumerationItemView(Context context) {
        super(context);
        inflate(context, R.layout.view_enumeration_item, this);
        editText = (EditText) findViewById(R.id.edittext);
    }
}
