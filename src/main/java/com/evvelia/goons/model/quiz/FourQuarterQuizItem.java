package com.evvelia.goons.model.quiz;

import java.util.ArrayList;

public class FourQuarterQuizItem extends QuizItem {

    public ArrayList<String> choices;

    /**
     * answerPosition is the index of the right one in choices, kept in answer as an Integer.
     */
    public FourQuarterQuizItem(String question, ArrayList<String> choices, int answerPosition) {
        this.question = question;
        this.choices = choices;
        this.answer = answerPosition;
    }

    /**
     * The input is the selected index as an Integer, as FourQuarterQuizItemView.getAnswer gives
     * it. A null input throws.
     */
    @Override public boolean isAnswerCorrect(Object inputtedAnswer) {
        return ((int) inputtedAnswer) == ((int) answer);
    }
}
