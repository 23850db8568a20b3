/*
 * A question answered with free text, checked by exact match.
 */
package com.evvelia.goons.model.quiz;

public class TextIdentificationQuizItem extends QuizItem {


    public TextIdentificationQuizItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    @Override public boolean isAnswerCorrect(Object inputtedAnswer) {
        // Case-sensitive and untrimmed: "Paris" against "paris" or "Paris " is false.
        return ((String) inputtedAnswer).equals((String) answer);
    }
}
