/*
 * A question whose answer is a list of strings that must be given in exactly the stored order.
 */
package com.evvelia.goons.model.quiz;

import java.util.ArrayList;

public class OrderedEnumerationQuizItem extends QuizItem {

    public OrderedEnumerationQuizItem(String question, ArrayList<String> answers) {
        this.question = question;
        this.answer = answers;
    }

    @SuppressWarnings("unchecked")
    @Override public boolean isAnswerCorrect(Object answer) {
        ArrayList<String> inputtedAnswers = (ArrayList<String>) answer;
        ArrayList<String> correctAnswers = (ArrayList<String>) this.answer;
        // List equality checks order and case: ["a", "b"] against ["b", "a"] is false.
        return inputtedAnswers.equals(correctAnswers);
    }
}
