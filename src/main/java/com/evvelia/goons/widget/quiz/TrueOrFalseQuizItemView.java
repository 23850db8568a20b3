/*
 * Shows a true-or-false quiz item as two cards that act as a single-choice toggle. One shared
 * click listener resets both cards to the resting look, then raises and tints the clicked one,
 * records selectedAnswer and marks the item answered. showAnsweringControls fades the cards in one
 * after the other, and showCorrectAnswer dims whichever card selectedAnswer points at. Like the
 * other quiz views, the first click also shows the one-time submit hint.
 */
package com.evvelia.goons.widget.quiz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Toast;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TrueOrFalseQuizItem;
import com.evvelia.goons.util.Misc;

public class TrueOrFalseQuizItemView extends QuizItemView {
    public TrueOrFalseQuizItem associatedItem;
    public boolean alreadyAnswered = false;
    /**
     * Defaults to false, so getAnswer reports false before any click; isAnswered is what tells the
     * two cases apart.
     */
    public boolean selectedAnswer;
    public Context context;

    public CardView cardTrue;
    public CardView cardFalse;

    /**
     * This field initialiser runs before the constructor body. It only reads cardTrue and
     * cardFalse inside onClick, which runs after the constructor has set them.
     */
    public View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences pref = context.getSharedPreferences("FIRST_TIME", Context.MODE_PRIVATE);

            if(pref.getBoolean("GAME_SUBMIT", true)){
                Toast.makeText(context,"Tap the check button to submit answer.", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("GAME_SUBMIT", false);
                editor.commit();
            }

            // Both cards go back to elevation 1 and white first, so repeated clicks leave exactly
            // one card highlighted.
            alreadyAnswered = true;
            cardTrue.setCardElevation(Misc.getCorrectDimension(context, 1));
            cardTrue.setCardBackgroundColor(getResources().getColor(R.color.white));

            cardFalse.setCardElevation(Misc.getCorrectDimension(context, 1));
            cardFalse.setCardBackgroundColor(getResources().getColor(R.color.white));
            // Any view other than cardTrue counts as false, which holds because the listener is
            // attached only to the two cards.
            if(v.equals(cardTrue)){
                cardTrue.setCardElevation(Misc.getCorrectDimension(context, 3));
                cardTrue.setCardBackgroundColor(getResources().getColor(R.color.four_quarter_card_background_selected));
                selectedAnswer = true;
            }else{
                cardFalse.setCardElevation(Misc.getCorrectDimension(context, 3));
                cardFalse.setCardBackgroundColor(getResources().getColor(R.color.four_quarter_card_background_selected));
                selectedAnswer = false;
            }
        }
    };


    public TrueOrFalseQuizItemView(Context context, TrueOrFalseQuizItem item){
        super(context);
        this.context = context;
        associatedItem = item;

        inflate(context, R.layout.quiz_item_trueorfalse, this);

        cardTrue = (CardView) findViewById(R.id.quiz_item_trueorfalse_true);
        cardTrue.setOnClickListener(listener);

        cardFalse = (CardView) findViewById(R.id.quiz_item_trueorfalse_false);
        cardFalse.setOnClickListener(listener);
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
        return selectedAnswer;
    }

    @Override
    public void showAnsweringControls() {
        // cardFalse starts 100 ms after cardTrue and each fades from 0 to 1 over 200 ms, so the
        // pair finishes at 300 ms.
        ValueAnimator fade1 = ValueAnimator.ofFloat(0 ,1);
        fade1.setDuration(200);

        ValueAnimator fade2 = ValueAnimator.ofFloat(0 ,1);
        fade2.setStartDelay(100);
        fade2.setDuration(200);

        fade1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                cardTrue.setAlpha((float) animation.getAnimatedValue());
            }
        });

        fade2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                cardFalse.setAlpha((float) animation.getAnimatedValue());
            }
        });

        fade1.start();
        fade2.start();
    }

    @Override
    public void showCorrectAnswer() {
        // Wrong answer: as in the four-card quiz, the chosen card dims to 0.25 over 300 ms while
        // the correct card keeps its alpha.
        final CardView chosen = selectedAnswer ? cardTrue : cardFalse;
        // Always starts from full opacity, whatever alpha the card had before.
        ValueAnimator dimSelectedCard = ValueAnimator.ofFloat(1.0f, 0.25f);
        dimSelectedCard.setDuration(300);
        dimSelectedCard.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                chosen.setAlpha((float) animation.getAnimatedValue());
            }
        });
        dimSelectedCard.start();
    }

    @Override
    public QuizItem getAssociatedItem(){
        return associatedItem;
    }
}
