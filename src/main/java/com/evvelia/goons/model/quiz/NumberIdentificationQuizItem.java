/*
 * A question whose answer is one whole number, checked by exact equality.
 */
package com.evvelia.goons.model.quiz;

public class NumberIdentificationQuizItem extends QuizItem {

    public int min;
    public int max;

    public NumberIdentificationQuizItem(String question, int min, int max, int answer) {
        this.question = question;
        this.min = min;
        this.max = max;
        this.answer = answer;
    }

    @Override public boolean isAnswerCorrect(Object inputtedanswer) {
        // Both sides are unboxed to int; min and max play no part in the check.
        return ((int) inputtedanswer) == ((int) answer);
    }
}
