/*
 * One check-box row for a multi-select question. It inflates the option layout, finds its check
 * box by id and labels it with the choice text, which is also kept in choiceTxt.
 * MultiSelectQuizItemView adds one row per choice and reads checkBox to collect the answer.
 */
package com.evvelia.goons.widget.quiz;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.evvelia.goons.R;

public class MultiSelectOptionView extends LinearLayout {
    public Context context;
    public String choiceTxt;
    public CheckBox checkBox;

    public MultiSelectOptionView(Context context, String choiceTxt) {
        super(context);
        this.context = context;
        this.choiceTxt = choiceTxt;
        inflate(context, R.layout.quiz_item_multi_select_option, this);
        this.checkBox = (CheckBox) findViewById(R.id.quiz_item_multi_select_option_checkbox);
        checkBox.setText(choiceTxt);
    }
}
