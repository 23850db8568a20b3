/*
 * A question where the player picks several choices. The answer is a list of choice indices, and
 * it is correct when the picked indices match the stored ones in any order.
 */
package com.evvelia.goons.model.quiz;

import java.util.ArrayList;
import java.util.Collections;

public class MultiSelectQuizItem extends QuizItem {

    public ArrayList<String> choices;

    public MultiSelectQuizItem(String question, ArrayList<String> choices, ArrayList<Integer> answer) {
        this.question = question;
        this.choices = choices;
        this.answer = answer;
    }

    @SuppressWarnings("unchecked")
    @Override public boolean isAnswerCorrect(Object answer) {
        ArrayList<Integer> selectedChoices = (ArrayList<Integer>) answer;
        ArrayList<Integer> correctChoices = (ArrayList<Integer>) this.answer;
        // Sorts in place, which reorders both the caller's list and the stored answer: [2, 0] and
        // [0, 2] both become [0, 2] and match. Duplicates still count, so [0, 0, 2] does not match
        // [0, 2].
        Collections.sort(selectedChoices);
        Collections.sort(correctChoices);
        return selectedChoices.equals(correctChoices);
    }
}
