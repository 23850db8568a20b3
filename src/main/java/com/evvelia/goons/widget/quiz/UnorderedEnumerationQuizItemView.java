/*
 * Shows an unordered enumeration quiz item as one text row per expected entry, stacked in a scroll
 * view, and otherwise works like the ordered view. isAnswered and getAnswer read the rows on
 * demand, and showCorrectAnswer writes the expected entries into them in stored order.
 */
package com.evvelia.goons.widget.quiz;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.UnorderedEnumerationQuizItem;

import java.util.ArrayList;

public class UnorderedEnumerationQuizItemView extends QuizItemView{
    public UnorderedEnumerationQuizItem associatedItem;
    public boolean alreadyAnswered = false;
    public Context context;
    public ScrollView scroller;
    public LinearLayout stack;
    public ArrayList<String> inputtedAnswer;

    public UnorderedEnumerationQuizItemView(Context context, UnorderedEnumerationQuizItem item){
        super(context);
        this.context = context;
        associatedItem = item;

        inflate(context, R.layout.quiz_item_enumeration, this);


        scroller = (ScrollView) findViewById(R.id.scroller);
        stack = (LinearLayout) findViewById(R.id.stack);
        // The item's answer must be an ArrayList of strings. Its size alone sets the row count, so
        // an empty list gives no rows.
        ArrayList<String> answers = (ArrayList<String>)item.answer;
        for(int x = 0; x < answers.size(); x++){
            EnumerationItemView e = new EnumerationItemView(context);

            e.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            stack.addView(new EnumerationItemView(context));
        }
    }

    @Override
    public void showAnsweringControls() {

    }

    @Override
    public void showCorrectAnswer() {
        // Puts the expected items into the fields, in the stored order.
        ArrayList<String> answers = (ArrayList<String>)associatedItem.answer;
        // Row x matches entry x because the constructor added one row per entry.
        for(int x = 0; x < stack.getChildCount(); x++){
            ((EnumerationItemView)stack.getChildAt(x)).editText.setText(answers.get(x));
        }
    }

    @Override
    public boolean needsSoftKeyboard() {
        return true;
    }

    @Override
    public View getInitialViewToHaveTextInput() {
        // Null only when the answer list was empty and no rows exist.
        return stack.getChildCount() > 0 ? stack.getChildAt(0) : null;
    }

    @Override
    public boolean isAnswered() {
        // A row of only spaces fails the trim check. With no rows the item counts as answered.
        for(int x = 0; x < stack.getChildCount(); x++){
            EnumerationItemView e = (EnumerationItemView)stack.getChildAt(x);
            if(e.editText.getText().toString().trim().length() == 0)
                return false;
        }
        return true;
    }

    @Override
    public Object getAnswer() {
        // Returns a new list each call, in row order and untrimmed.
        ArrayList<String> answers = new ArrayList<>();
        for(int x = 0; x < stack.getChildCount(); x++){
            EnumerationItemView e = (EnumerationItemView)stack.getChildAt(x);
            answers.add(e.editText.getText().toString());
        }
        return answers;
    }

    @Override
    public QuizItem getAssociatedItem() {
        return associatedItem;
    }
}
