/*
 * A quiz question answered by picking one of four cards. The constructor inflates the layout,
 * writes choices 0 to 3 onto the cards, and gives all four cards one shared click listener. That
 * listener stores the tapped card's index in selectedChoice and highlights the card. The
 * QuizItemView callbacks then read that state: isAnswered and getAnswer report the index, and
 * showCorrectAnswer fades out every card that is neither chosen nor correct. showAnsweringControls
 * fades the cards in one after another.
 */
package com.evvelia.goons.widget.quiz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.FourQuarterQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.util.Misc;

/***
 * Quiz item that shows four choices on cards, of which one can be selected.
 */
public class FourQuarterQuizItemView extends QuizItemView {

    public Context context;
    public FourQuarterQuizItem associatedItem;
    public CardView card1 , card2 , card3 , card4;
    public TextView tv1 , tv2 , tv3 , tv4;
    /**
     * Holds the index 0 to 3 of the chosen card, or -1 while none has been tapped; the listener
     * never sets it back to -1.
     */
    public int selectedChoice = -1;

    /**
     * Shared by all four cards; the tapped card arrives as v and is identified by comparing it
     * with the card fields.
     */
    private View.OnClickListener cardSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the submit hint only on the first tap ever. GAME_SUBMIT defaults to true, and
            // committing false stops later taps from showing it again. MultiSelectQuizItemView
            // reads the same flag, so the hint also stays hidden there.
            SharedPreferences pref = context.getSharedPreferences("FIRST_TIME" , Context.MODE_PRIVATE);
            if(pref.getBoolean("GAME_SUBMIT" , true)) {
                Toast.makeText(context , "Tap the check button to submit answer." , Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("GAME_SUBMIT" , false);
                editor.commit();
            }

            // Every card is reset to white at elevation 1 before the tapped one is marked, so at
            // most one card looks selected at a time.
            card1.setCardBackgroundColor(getResources().getColor(R.color.white));
            card1.setCardElevation(Misc.getCorrectDimension(context, 1));
            card2.setCardBackgroundColor(getResources().getColor(R.color.white));
            card2.setCardElevation(Misc.getCorrectDimension(context, 1));
            card3.setCardBackgroundColor(getResources().getColor(R.color.white));
            card3.setCardElevation(Misc.getCorrectDimension(context, 1));
            card4.setCardBackgroundColor(getResources().getColor(R.color.white));
            card4.setCardElevation(Misc.getCorrectDimension(context, 1));

            CardView card = (CardView)v;
            card.setCardBackgroundColor(getResources().getColor(R.color.four_quarter_card_background_selected));
            card.setCardElevation(Misc.getCorrectDimension(context, 3));
            // Maps the tapped card to its index; for example, tapping card3 stores 2, which
            // getAnswer then returns.
            if(card.equals(card1)) {
                selectedChoice = 0;
            } else if(card.equals(card2)) {
                selectedChoice = 1;
            } else if(card.equals(card3)) {
                selectedChoice = 2;
            } else if(card.equals(card4)) {
                selectedChoice = 3;
            }
        }
    };

    /**
     * associatedItem.choices must hold at least four entries, since indices 0 to 3 are read
     * directly, and card n shows choice n-1.
     */
    public FourQuarterQuizItemView(Context context, FourQuarterQuizItem associatedItem) {
        super(context);
        this.context = context;
        this.associatedItem = associatedItem;
        inflate(context, R.layout.quiz_item_four_quarter, this);
        card1 = (CardView) this.findViewById(R.id.quiz_item_four_quarter_card1);
        card1.setOnClickListener(cardSelectedListener);
        tv1 = (TextView) this.findViewById(R.id.quiz_item_four_quarter_tv1);
        tv1.setText(associatedItem.choices.get(0));
        card2 = (CardView) this.findViewById(R.id.quiz_item_four_quarter_card2);
        card2.setOnClickListener(cardSelectedListener);
        tv2 = (TextView) this.findViewById(R.id.quiz_item_four_quarter_tv2);
        tv2.setText(associatedItem.choices.get(1));
        card3 = (CardView) this.findViewById(R.id.quiz_item_four_quarter_card3);
        card3.setOnClickListener(cardSelectedListener);
        tv3 = (TextView) this.findViewById(R.id.quiz_item_four_quarter_tv3);
        tv3.setText(associatedItem.choices.get(2));
        card4 = (CardView) this.findViewById(R.id.quiz_item_four_quarter_card4);
        card4.setOnClickListener(cardSelectedListener);
        tv4 = (TextView) this.findViewById(R.id.quiz_item_four_quarter_tv4);
        tv4.setText(associatedItem.choices.get(3));
    }

    /**
     * Answers are given by tapping, so neither a soft keyboard nor an initial text-input view is
     * needed.
     */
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
        return selectedChoice != -1;
    }


    @Override
    public void showAnsweringControls() {

        // Each card fades from alpha 0 to 1 over 100 ms. The start delays are 0, 100, 200 and 300
        // ms, so the cards appear in order and the last one is fully shown at 400 ms.
        ValueAnimator vanim1 = ValueAnimator.ofFloat(0 , 1);
        vanim1.setDuration(100);
        vanim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                card1.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        ValueAnimator vanim2 = ValueAnimator.ofFloat(0 , 1);
        vanim2.setDuration(100);
        vanim2.setStartDelay(100);
        vanim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                card2.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        ValueAnimator vanim3 = ValueAnimator.ofFloat(0 , 1);
        vanim3.setDuration(100);
        vanim3.setStartDelay(200);
        vanim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                card3.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        ValueAnimator vanim4 = ValueAnimator.ofFloat(0 , 1);
        vanim4.setDuration(100);
        vanim4.setStartDelay(300);
        vanim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                card4.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        vanim1.start();
        vanim2.start();
        vanim3.start();
        vanim4.start();
    }

    /**
     * The index comes back boxed as an Integer, and it is -1 if no card was chosen.
     */
    @Override
    public Object getAnswer() {
        return selectedChoice;
    }

    @Override
    public void showCorrectAnswer() {

        // Maps the chosen index to its card; any value other than 0, 1 or 2, including -1 when
        // nothing was chosen, falls to card4.
        int userAnswer = selectedChoice;
        CardView selected;
        if(userAnswer == 0) {
            selected = card1;
        } else if (userAnswer == 1) {
            selected = card2;
        } else if (userAnswer == 2) {
            selected = card3;
        } else {
            selected = card4;
        }

        // The item's answer must be an Integer, or the cast throws ClassCastException; values
        // other than 0, 1 or 2 likewise map to card4.
        int answer = (Integer) associatedItem.answer;
        CardView should;
        if(answer == 0) {
            should = card1;
        } else if (answer == 1) {
            should = card2;
        } else if (answer == 2) {
            should = card3;
        } else {
            should = card4;
        }

        // Compares the raw indices, not the cards. For example, an unanswered -1 against a correct
        // answer of 3 takes the wrong branch even though both map to card4.
        if (userAnswer != answer) {

            // On a wrong answer, the cards that are neither chosen nor correct fade to 0 over 300
            // ms, while the chosen card fades to 0.25. For example, choosing 1 when the answer is
            // 2 hides card1 and card4, dims card2, and leaves card3 fully visible.
            ValueAnimator hideNonessentials = ValueAnimator.ofFloat(1.0f , 0.0f);
            ValueAnimator dimSelectedCard = ValueAnimator.ofFloat(1.0f , 0.25f);
            hideNonessentials.setDuration(300);
            dimSelectedCard.setDuration(300);

            CardView selectedCard = selected , shouldCard = should;

            hideNonessentials.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    if (!card1.equals(selectedCard) && !card1.equals(shouldCard)) {
                        card1.setAlpha(v);
                    }
                    if (!card2.equals(selectedCard) && !card2.equals(shouldCard)) {
                        card2.setAlpha(v);
                    }
                    if (!card3.equals(selectedCard) && !card3.equals(shouldCard)) {
                        card3.setAlpha(v);
                    }
                    if (!card4.equals(selectedCard) && !card4.equals(shouldCard)) {
                        card4.setAlpha(v);
                    }
                }
            });

            dimSelectedCard.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    selectedCard.setAlpha(v);
                }
            });

            hideNonessentials.start();
            dimSelectedCard.start();

        } else {
            // On a right answer, every card except the chosen one fades to 0 over 300 ms, leaving
            // only the chosen, correct card in view.
            ValueAnimator hideNonessentials = ValueAnimator.ofFloat(1.0f , 0.0f);
            hideNonessentials.setDuration(300);
            hideNonessentials.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    // Compares against selectedChoice at each frame rather than against captured
                    // cards, as the wrong-answer branch does.
                    if(selectedChoice != 0) {
                        card1.setAlpha(v);
                    }
                    if(selectedChoice != 1) {
                        card2.setAlpha(v);
                    }
                    if(selectedChoice != 2) {
                        card3.setAlpha(v);
                    }
                    if(selectedChoice != 3) {
                        card4.setAlpha(v);
                    }
                }
            });
            hideNonessentials.start();
        }
    }

    @Override
    public QuizItem getAssociatedItem() {
        return associatedItem;
    }
}
