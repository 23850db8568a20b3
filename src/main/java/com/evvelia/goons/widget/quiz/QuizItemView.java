package com.evvelia.goons.widget.quiz;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.evvelia.goons.model.quiz.QuizItem;

/**
 * Base view for one quiz item. Subclasses supply the answer state, keyboard needs and reveal
 * animations.
 */
public abstract class QuizItemView extends LinearLayout{

    public QuizItemView(Context context){
        super(context);
    }

    public abstract boolean needsSoftKeyboard();
    public abstract View getInitialViewToHaveTextInput();
    public abstract boolean isAnswered();
    public abstract Object getAnswer();
    public abstract void showAnsweringControls();
    public void hideAnsweringControls(){
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        // Fill-after keeps the view at alpha 0 once the 300 ms fade ends. This view animation
        // leaves visibility and touch handling unchanged.
        animation.setFillAfter(true);
        startAnimation(animation);
    }
    public abstract void showCorrectAnswer();
    public abstract QuizItem getAssociatedItem();
}
