/*
 * Defines what each quiz item view provides: whether it needs the soft keyboard, which view should
 * take text input, whether the user has answered and what the answer is, and how to show the
 * answering controls and the correct answer. The static forItem factory picks the concrete view
 * from the item's runtime type, so callers can work against this base class alone.
 * hideAnsweringControls is the one shared behaviour, a plain fade-out.
 */
package com.evvelia.goons.widget.quiz;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.evvelia.goons.model.quiz.FourQuarterQuizItem;
import com.evvelia.goons.model.quiz.MultiSelectQuizItem;
import com.evvelia.goons.model.quiz.NumberIdentificationQuizItem;
import com.evvelia.goons.model.quiz.OrderedEnumerationQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TextIdentificationQuizItem;
import com.evvelia.goons.model.quiz.TrueOrFalseQuizItem;
import com.evvelia.goons.model.quiz.UnorderedEnumerationQuizItem;

public abstract class QuizItemView extends LinearLayout{

    public QuizItemView(Context context){
        super(context);
    }

    public abstract boolean needsSoftKeyboard();
    public abstract View getInitialViewToHaveTextInput();
    public abstract boolean isAnswered();
    public abstract Object getAnswer();
    public abstract void showAnsweringControls();
    /**
     * Fades the whole view from opaque to transparent over 300 ms. setFillAfter keeps the end
     * state, so the view stays invisible afterwards instead of snapping back to full opacity.
     */
    public void hideAnsweringControls(){
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        startAnimation(animation);
    }
    public abstract void showCorrectAnswer();
    public abstract QuizItem getAssociatedItem();

    /**
     * The view that answers this kind of item, or null for an unknown kind. theme colours the
     * multi-select boxes.
     */
    public static QuizItemView forItem(Context context, QuizItem quizItem, String theme) {
        // The instanceof checks run in order and the first match wins, so a subclass of an earlier
        // item type would get that earlier view. A new view is built on every call.
        if (quizItem instanceof FourQuarterQuizItem) {
            return new FourQuarterQuizItemView(context, (FourQuarterQuizItem) quizItem);
        } else if (quizItem instanceof MultiSelectQuizItem) {
            return new MultiSelectQuizItemView(context, (MultiSelectQuizItem) quizItem, theme);
        } else if (quizItem instanceof NumberIdentificationQuizItem) {
            return new NumberIdentificationQuizItemView(context, (NumberIdentificationQuizItem) quizItem);
        } else if (quizItem instanceof TextIdentificationQuizItem) {
            return new TextIdentificationQuizItemView(context, (TextIdentificationQuizItem) quizItem);
        } else if (quizItem instanceof OrderedEnumerationQuizItem) {
            return new OrderedEnumerationQuizItemView(context, (OrderedEnumerationQuizItem) quizItem);
        } else if (quizItem instanceof UnorderedEnumerationQuizItem) {
            return new UnorderedEnumerationQuizItemView(context, (UnorderedEnumerationQuizItem) quizItem);
        } else if (quizItem instanceof TrueOrFalseQuizItem) {
            return new TrueOrFalseQuizItemView(context, (TrueOrFalseQuizItem) quizItem);
        }
        return null;
    }
}
