/*
 * A question whose stored answer is a boolean.
 */
package com.evvelia.goons.model.quiz;

public class TrueOrFalseQuizItem extends QuizItem {


    public TrueOrFalseQuizItem(String question, boolean answer) {
        this.question = question;
        this.answer = answer;
    }

    @Override public boolean isAnswerCorrect(Object inputtedAnswer) {
        // Both sides are unboxed from Boolean before comparing.
        return ((boolean) inputtedAnswer) == ((boolean) answer);
    }
}
