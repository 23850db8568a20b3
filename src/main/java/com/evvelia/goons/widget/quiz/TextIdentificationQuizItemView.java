/*
 * Shows a free-text identification quiz item as a single EditText. A text watcher copies each
 * edit, trimmed, into inputtedAnswer, which isAnswered and getAnswer read, and it shows the shared
 * one-time submit hint. showCorrectAnswer chains two animators. The first erases the user's text
 * and disables the field, and its end starts the second, which types the item's answer out one
 * prefix at a time.
 */
package com.evvelia.goons.widget.quiz;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TextIdentificationQuizItem;

public class TextIdentificationQuizItemView extends QuizItemView{

    /**
     * Written only by the text watcher, so the setText calls in showCorrectAnswer overwrite it as
     * well.
     */
    public String inputtedAnswer;
    public TextIdentificationQuizItem associatedItem;
    public Context context;
    public EditText editText;

    public TextIdentificationQuizItemView(Context context, TextIdentificationQuizItem item){
        super(context);
        this.context = context;
        associatedItem = item;

        inflate(context, R.layout.quiz_item_identification_text, this);

        editText = (EditText) findViewById(R.id.quiz_item_identification_text_edittext);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same FIRST_TIME / GAME_SUBMIT flag as the other quiz item views, so the
                // hint shows once across all of them.
                SharedPreferences pref = context.getSharedPreferences("FIRST_TIME", Context.MODE_PRIVATE);

                if(pref.getBoolean("GAME_SUBMIT", true)){
                    Toast.makeText(context,"Tap the check button to submit answer.", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("GAME_SUBMIT", false);
                    editor.commit();
                }

                // Stored trimmed. It stays null until the first edit, and is "" when cleared.
                inputtedAnswer = s.toString().trim();
            }
        });
        editText.requestFocus();
    }

    @Override
    public boolean needsSoftKeyboard() {
        return true;
    }

    @Override
    public View getInitialViewToHaveTextInput() {
        return editText;
    }

    @Override
    public boolean isAnswered() {
        // Because the stored value is trimmed, text of only spaces counts as unanswered.
        return (inputtedAnswer != null && inputtedAnswer.length() != 0);
    }

    @Override
    public void showAnsweringControls() {
        ValueAnimator fade = ValueAnimator.ofFloat(0 ,1);
        fade.setDuration(300);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                editText.setAlpha((float) animation.getAnimatedValue());
            }
        });
        // The field is made visible before the fade starts, so the alpha steps from 0 to 1 over
        // 300 ms can be seen.
        editText.setVisibility(VISIBLE);
        fade.start();
    }


    @Override
    public Object getAnswer() {
        return inputtedAnswer;
    }

    @Override
    public void showCorrectAnswer() {
        // Erase the typed answer, then type out the correct one
        final String input = (String) getAnswer();
        // Needs a non-empty answer first, as isAnswered() checks. For a value v
        // above 0 it keeps the first length minus v characters, e.g. "cats" gives "cat", "ca",
        // "c".
        ValueAnimator animator1 = ValueAnimator.ofInt(0, (input.length() - 1));
        animator1.setInterpolator(new AccelerateInterpolator());
        animator1.setDuration(50);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int)animation.getAnimatedValue();
                // Value 0 blanks the field instead of leaving it full. The last value, length
                // minus 1, leaves one character: "cats" ends on "c", which animator2 clears on its
                // own first frame.
                if(value == 0)
                    editText.setText("");
                else {
                    String newText = input.substring(0, (input.length() - value));
                    editText.setText(newText);
                }
            }
        });

        // The item's answer must be a String. animator2 runs from 0 to its length, so value v
        // shows the first v characters: "dog" gives "", "d", "do", "dog" and ends on the full
        // answer.
        final String answer = (String) associatedItem.answer;
        final ValueAnimator animator2 = ValueAnimator.ofInt(0, (answer.length()));
        animator2.setDuration(250);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int)animation.getAnimatedValue();
                if(value == 0)
                    editText.setText("");
                else {
                    // Each setText fires the text watcher, so inputtedAnswer ends as the trimmed
                    // correct answer.
                    String newText = answer.substring(0, value);
                    editText.setText(newText);
                }
            }
        });

        // Only start and end matter. animator1's start disables the field so no typing mixes into
        // the swap, and its end starts animator2. The field stays disabled afterwards.
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                editText.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator1.start();
    }

    @Override
    public QuizItem getAssociatedItem(){
        return associatedItem;
    }
}
