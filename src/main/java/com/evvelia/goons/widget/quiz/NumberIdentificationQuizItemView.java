/*
 * Shows a number-answer quiz item as a seek bar whose progress is an offset from the item's min,
 * with a label that echoes min plus progress. The single seek bar listener updates both the label
 * and inputtedAnswer. User drags and the animators in showAnsweringControls and showCorrectAnswer
 * all pass through it. isAnswered turns true only after a user drag, and getAnswer returns the
 * last min-plus-progress value, or 0 if the bar has never changed. The listener also shows a
 * one-time hint toast, keyed on the same FIRST_TIME preference flag the other quiz item views use.
 */
package com.evvelia.goons.widget.quiz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.NumberIdentificationQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;

public class NumberIdentificationQuizItemView extends QuizItemView{

    /**
     * Set only by user seek bar moves and never reset, so once true it stays true for this view.
     */
    private boolean alreadyAnswered = false;

    public Context context;
    public NumberIdentificationQuizItem associatedItem;
    public SeekBar seekbar;
    /**
     * Holds min plus the seek bar progress from the last change, whether the user or an animator
     * made it.
     */
    public int inputtedAnswer;
    public TextView labelValue;

    public NumberIdentificationQuizItemView(Context context, NumberIdentificationQuizItem item){
        super(context);
        this.context = context;
        associatedItem = item;

        inflate(context, R.layout.quiz_item_identification_number, this);

        seekbar = (SeekBar) findViewById(R.id.quiz_item_identification_number_seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharedPreferences pref = context.getSharedPreferences("FIRST_TIME", Context.MODE_PRIVATE);

                // GAME_SUBMIT reads as true while unset, so the hint shows on the first change.
                // commit writes false synchronously, so later changes here or in the other quiz
                // views skip the toast.
                if(pref.getBoolean("GAME_SUBMIT", true)){
                    Toast.makeText(context,"Tap the check button to submit answer.", Toast.LENGTH_SHORT).show();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("GAME_SUBMIT", false);
                    editor.commit();
                }

                // This listener also runs when the animators below call setProgress. Those changes
                // overwrite inputtedAnswer too, but only the user's own moves make an answer.
                if (fromUser) {
                    alreadyAnswered = true;
                }
                // Progress counts up from 0, so min 10 with progress 7 shows and stores 17.
                labelValue.setText(String.valueOf(associatedItem.min + progress));
                inputtedAnswer = (associatedItem.min + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        labelValue = (TextView) findViewById(R.id.quiz_item_identification_number_label_value);
        // The label starts at min, matching progress 0 before any change.
        labelValue.setText(String.valueOf(item.min));
    }

    @Override
    public boolean needsSoftKeyboard() {
        return false;
    }

    @Override
    public View getInitialViewToHaveTextInput() {
        return null;
    }

    @Override
    public boolean isAnswered() {
        return alreadyAnswered;
    }

    @Override
    public Object getAnswer() {
        return inputtedAnswer;
    }

    @Override
    public void showAnsweringControls() {
        // Counts the label from 0 up to min over 300 ms while the bar runs from 25 back to 0. Each
        // progress change also runs the listener, which writes min plus progress to the label. The
        // bar ends at 0, so inputtedAnswer ends as min.
        ValueAnimator textAnimator = ValueAnimator.ofInt(0, associatedItem.min);
        textAnimator.setDuration(300);
        textAnimator.setInterpolator(new DecelerateInterpolator());
        textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                labelValue.setText("" + ((Integer)animation.getAnimatedValue()).intValue());
            }
        });
        ValueAnimator progressAnimator = ValueAnimator.ofInt(25, 0);
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekbar.setProgress(((Integer)animation.getAnimatedValue()).intValue());
            }
        });
        textAnimator.start();
        progressAnimator.start();
    }

    @Override
    public void showCorrectAnswer() {
        // Moves the label from the user's value to the item's answer, which must be an Integer;
        // input 17 with answer 12 counts 17 down to 12.
        ValueAnimator textAnimator = ValueAnimator.ofInt(inputtedAnswer, (Integer)associatedItem.answer);
        textAnimator.setDuration(300);
        textAnimator.setInterpolator(new DecelerateInterpolator());
        textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                labelValue.setText(""+((Integer)animation.getAnimatedValue()).intValue());
            }
        });
        // The bar target is answer minus min, the inverse of the listener's min plus progress:
        // answer 12 with min 10 lands on progress 2. These updates pass through the listener, so
        // inputtedAnswer ends equal to the correct answer.
        ValueAnimator progressAnimator = ValueAnimator.ofInt(seekbar.getProgress(), (((Integer)associatedItem.answer).intValue() - associatedItem.min));
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekbar.setProgress(((Integer)animation.getAnimatedValue()).intValue());
            }
        });
        textAnimator.start();
        progressAnimator.start();
    }

    @Override
    public QuizItem getAssociatedItem(){
        return associatedItem;
    }
}
