/*
 * A quiz question answered by ticking any number of check boxes. The constructor adds one
 * MultiSelectOptionView per choice to stack, in choice order, and gives every box the same
 * listener. Each toggle recolours that box and rebuilds selectedChoices from all rows, so a row's
 * position is its answer index. isAnswered and getAnswer read that list, and showCorrectAnswer
 * ticks the correct set, which triggers the same listener.
 */
package com.evvelia.goons.widget.quiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.MultiSelectQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.util.Misc;

import java.util.ArrayList;

/***
 * Quiz item that lists its choices as check boxes, of which several can be selected.
 */
public class MultiSelectQuizItemView extends QuizItemView {

    public Context context;
    public MultiSelectQuizItem associatedItem;
    public ScrollView scroller;
    public LinearLayout stack;
    /**
     * Theme name passed to Misc.getColorIdBasedOnTheme to pick the background colour for an
     * unticked box.
     */
    public String theme;
    /**
     * Null until the first toggle; after that, it holds a fresh list of the ticked row indices in
     * ascending order.
     */
    public ArrayList<Integer> selectedChoices;

    public CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Uses the same FIRST_TIME preferences and GAME_SUBMIT flag as the four-card view, so
            // the submit hint appears once across both kinds of question.
            SharedPreferences pref = context.getSharedPreferences("FIRST_TIME" , Context.MODE_PRIVATE);
            if(pref.getBoolean("GAME_SUBMIT" , true)) {
                Toast.makeText(context , "Tap the check button to submit answer." , Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("GAME_SUBMIT" , false);
                editor.commit();
            }

            if(isChecked) {
                buttonView.setBackgroundColor(ContextCompat.getColor(context , (R.color.four_quarter_card_background_selected)));
            } else {
                buttonView.setBackgroundColor(Misc.getColorIdBasedOnTheme(context , theme , "windowBackground"));
            }
            // Rebuilt from every row instead of patched with this one change, so it always matches
            // the boxes. For example, ticking rows 0 and 2 gives [0, 2], and then unticking 0
            // gives [2].
            selectedChoices = new ArrayList<Integer>();
            selectedChoices.clear();
            // Each child is cast to MultiSelectOptionView, so stack must hold only the option rows
            // the constructor adds.
            for(int i = 0 ; i < stack.getChildCount(); i++) {
                MultiSelectOptionView m = (MultiSelectOptionView) stack.getChildAt(i);
                CheckBox c = m.checkBox;
                if(c.isChecked()) {
                    selectedChoices.add(i);
                }
            }
        }
    };

    public MultiSelectQuizItemView(Context context, MultiSelectQuizItem associatedItem, String theme) {
        super(context);
        this.context = context;
        this.associatedItem = associatedItem;
        this.theme = theme;
        inflate(context, R.layout.quiz_item_multi_select, this);
        scroller = (ScrollView) findViewById(R.id.quiz_item_multi_select_scroller);
        stack = (LinearLayout) findViewById(R.id.quiz_item_multi_select_stack);
        // Row i shows choice i, which is what lets the listener treat a child's index as its
        // answer index.
        for (String choice : associatedItem.choices) {
            MultiSelectOptionView optionView = new MultiSelectOptionView(context, choice);
            optionView.checkBox.setOnCheckedChangeListener(listener);
            stack.addView(optionView);
        }
    }

    @Override
    public boolean isAnswered() {
        // nothing has been selected yet while no box was ever toggled
        return selectedChoices != null && selectedChoices.size() != 0;
    }

    /**
     * Answers are ticked rather than typed, so neither a soft keyboard nor an initial text-input
     * view is needed.
     */
    @Override
    public boolean needsSoftKeyboard() {
        return false;
    }

    @Override
    public View getInitialViewToHaveTextInput() {
        return null;
    }

    /**
     * Left empty, because the option rows are already shown once the constructor has added them.
     */
    @Override
    public void showAnsweringControls() {

    }

    /**
     * Returns null if no box was ever toggled; otherwise returns the list of ticked indices, which
     * is empty after every box has been unticked again.
     */
    @Override
    public Object getAnswer() {
        return selectedChoices;
    }

    @Override
    public void showCorrectAnswer() {
        // Ticks exactly the correct choices; the listener colours them as selected.
        ArrayList<Integer> answer = (ArrayList<Integer>) associatedItem.answer;
        // setChecked runs the listener only when a box's state changes, so afterwards
        // selectedChoices and getAnswer match the correct indices. The answer must be an ArrayList
        // of Integer indices.
        for(int i = 0 ; i < stack.getChildCount(); i++) {
            ((MultiSelectOptionView) stack.getChildAt(i)).checkBox.setChecked(answer.contains(i));
        }
    }

    @Override
    public QuizItem getAssociatedItem() {
        return associatedItem;
    }
}
