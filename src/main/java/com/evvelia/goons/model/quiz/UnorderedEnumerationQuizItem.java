/*
 * A question whose answer is a list of strings that may be given in any order. Both lists are
 * sorted, then compared.
 */
package com.evvelia.goons.model.quiz;

import java.util.ArrayList;
import java.util.Collections;

public class UnorderedEnumerationQuizItem extends QuizItem {

    public UnorderedEnumerationQuizItem(String question, ArrayList<String> answers) {
        this.question = question;
        this.answer = answers;
    }

    @SuppressWarnings("unchecked")
    @Override public boolean isAnswerCorrect(Object answer) {
        ArrayList<String> inputtedAnswers = (ArrayList<String>) answer;
        ArrayList<String> correctAnswers = (ArrayList<String>) this.answer;
        // Sorting is in place, so the caller's list and the stored answer are both reordered:
        // ["b", "a"] becomes ["a", "b"] and matches. The match is still case-sensitive, and
        // duplicates must line up one for one.
        Collections.sort(inputtedAnswers);
        Collections.sort(correctAnswers);
        return inputtedAnswers.equals(correctAnswers);
    }
}
