/*
 * Base quiz question; each subclass keeps its own answer type in answer and casts it back when
 * checking.
 */
package com.evvelia.goons.model.quiz;

public abstract class QuizItem {

    public String question;
    public Object answer;

    abstract public boolean isAnswerCorrect(Object inputtedAnswer);

}
