package com.evvelia.goons.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvelia.goons.R;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.util.GameHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.quiz.QuizItemView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

/**
 * Shows one quiz question generated from a single note content and closes itself after the answer
 * is checked.
 */
public class PieceMealActivity extends AppCompatActivity {
    //The question to be answered
    TextView labelQuestion;

    //Where to put the quiz item view;
    FrameLayout answeringArea;
    //Reveal for the correct answer
    FrameLayout resultCorrect;
    //Reveal for the incorrect answer
    FrameLayout resultIncorrect;

    //Fab that checks the answer
    FloatingActionButton fab;

    CardView appbar;

    //Word bank for possible answers
    ArrayList<String> wordBank;

    //QuizItem to be quizzed
    QuizItem quizItem;

    @Override
    //TODO: Clean and encapsulate the QuizItem generation
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The word bank is built from every content in the list, not just the chosen one, so
        // distractors can come from other notes.
        ArrayList<Parcelable> contents = this.getIntent().getParcelableArrayListExtra("WHICH"); //Get the contents from the intent
        // Defaults to the first content when no position is passed.
        final int which = this.getIntent().getIntExtra("WHICH_POSITION", 0);                     //Get which content from the contents
        final String theme = this.getIntent().getStringExtra("THEME");                           //Get the theme passed in the intent

        wordBank = GameHelper.generateWordBankFromNoteContents(contents);
        Object item = contents.get(which);

        // Each branch assigns quizItem, which the view setup below depends on.
        if (item instanceof NoteContentItem.TermDefinition) {
            generateQuizItemsFromTermDefinition((NoteContentItem.TermDefinition) item);
        } else if (item instanceof NoteContentItem.Paragraphs) {
            generateQuizItemsFromParagraphs((NoteContentItem.Paragraphs) item);
        } else if (item instanceof NoteContentItem.UnorderedList) {
            generateQuizItemsFromUnorderedList((NoteContentItem.UnorderedList) item);
        } else if (item instanceof NoteContentItem.OrderedList) {
            generateQuizItemsFromOrderedList((NoteContentItem.OrderedList) item);
        }

        // The quiz item is generated above, before super.onCreate. The theme is applied after
        // super.onCreate but before setContentView, so the inflated layout picks up the theme's
        // attributes.
        super.onCreate(savedInstanceState);
        this.setTheme(Misc.getTheme(theme));
        this.setContentView(R.layout.fragment_quiz_actual);

        //Get the views
        labelQuestion = (TextView) this.findViewById(R.id.fragment_quiz_actual_label_question);
        resultCorrect = (FrameLayout) this.findViewById(R.id.fragment_quiz_actual_result_correct);
        resultIncorrect = (FrameLayout) this.findViewById(R.id.fragment_quiz_actual_result_incorrect);
        answeringArea = (FrameLayout) this.findViewById(R.id.fragment_quiz_actual_answering_area);
        fab = (FloatingActionButton) this.findViewById(R.id.fragment_quiz_actual_fab_done);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only child of answeringArea is the QuizItemView added during onCreate.
                final QuizItemView view = (QuizItemView) answeringArea.getChildAt(0);
                if (view.isAnswered()) {
                    FrameLayout toShow;
                    if (view.getAssociatedItem().isAnswerCorrect(view.getAnswer())) {
                        toShow = resultCorrect;
                    } else {
                        toShow = resultIncorrect;
                    }
                    // The reveal grows from the fab's centre. For example, left 900 and right 1060
                    // give x = 980. The radius uses resultCorrect's measured size for either
                    // overlay.
                    SupportAnimator animator = ViewAnimationUtils.createCircularReveal(
                            toShow,
                            (fab.getLeft() + fab.getRight()) / 2,
                            (fab.getTop() + fab.getBottom()) / 2,
                            0,
                            Math.max(resultCorrect.getMeasuredHeight(), resultCorrect.getMeasuredWidth()));
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.addListener(new SupportAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart() {
                            // On a wrong answer the correct one is shown while the overlay
                            // expands. The fab is hidden so it cannot be pressed again.
                            if (!view.getAssociatedItem().isAnswerCorrect(view.getAnswer())) {
                                view.showCorrectAnswer();
                            }
                            fab.hide();
                        }

                        @Override
                        public void onAnimationEnd() {
                            Handler handler = new Handler();
                            // The result stays on screen for one second before the activity
                            // closes.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PieceMealActivity.this.finish(); //close the activity
                                }
                            }, 1000);
                        }

                        @Override
                        public void onAnimationCancel() {

                        }

                        @Override
                        public void onAnimationRepeat() {

                        }
                    });
                    // The overlay is made visible before the reveal starts, so it is uncovered by
                    // the expanding circle.
                    toShow.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                    Toast.makeText(PieceMealActivity.this, "Enter your answer first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Set the colors
        labelQuestion.setTextColor(Misc.getColorIdBasedOnTheme(this, theme, "textPrimary"));
        Drawable fabIcon = fab.getDrawable();
        // SRC_ATOP tints the icon's opaque pixels with the theme colour and keeps its shape.
        fabIcon.setColorFilter(Misc.getColorIdBasedOnTheme(this, theme, "fabIcon"), PorterDuff.Mode.SRC_ATOP);
        fab.setImageDrawable(fabIcon);

        //Design the answering area
        answeringArea.addView(QuizItemView.forItem(this, quizItem, theme));

        //Set the wording for the elements and set them in their respective places
        labelQuestion.setText(quizItem.question);
        // The item view's answering controls stay hidden until this call.
        QuizItemView view = (QuizItemView) answeringArea.getChildAt(0);
        view.showAnsweringControls();

        //Show the question and the fab
        labelQuestion.setVisibility(View.VISIBLE);
        fab.show();
    }

    private void generateQuizItemsFromTermDefinition(NoteContentItem.TermDefinition td) {
        // Quiz types this term can produce. TextIdentification is always added, so the list is
        // never empty.
        ArrayList<Object> allowedTypes = new ArrayList<>();
        allowedTypes.add(GameHelper.QuizItemTypeCodes.TextIdentification);
        // The bank words other than the term, each counted once.
        int otherWords = GameHelper.countOtherWords(wordBank, td.getTerm());
        // A four-choice question takes three distinct distractors from these words, so it is
        // offered only with at least 3 of them.
        if (otherWords >= 3) {
            allowedTypes.add(GameHelper.QuizItemTypeCodes.FourQuarter);
        }
        // True/false needs a word other than the term for its false form.
        if (otherWords >= 1) {
            allowedTypes.add(GameHelper.QuizItemTypeCodes.TrueFalse);
        }
        // Only a whole number with an optional leading minus and at most nine digits, such as
        // "-12", allows a number question. The parseInt call below relies on this, since a longer
        // number may not fit an int.
        if (td.getTerm().matches("^-?\\d{1,9}$")) {
            allowedTypes.add(GameHelper.QuizItemTypeCodes.NumberIdentification);
        }

        //create a set of questions from using all of the definitions
        //randomly create any of the generatable types
        //select one randomly
        ArrayList<QuizItem> generatedQuestions = new ArrayList<>();

        for (String definition : td.getDefinitions()) {
            // One type is drawn per definition, so a term with several definitions may mix
            // question types.
            int random = Misc.getRandomIntFromRange(0, allowedTypes.size() - 1);
            if (allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.FourQuarter) {
                ArrayList<String> choices = new ArrayList<>();
                // Position of the term among the four choices, from 0 to 3. It is passed on as the
                // answer index.
                int answer = Misc.getRandomIntFromRange(0, 3);

                for (int x = 0; x < 4; x++) {
                    if (x == answer) {
                        choices.add(td.getTerm());
                    } else {
                        //pick from word bank a word that is not the same as the term and not on the list
                        String randomWord;
                        do {
                            randomWord = wordBank.get(Misc.getRandomIntFromRange(0, wordBank.size() - 1));
                        } while (randomWord.equalsIgnoreCase(td.getTerm()) || choices.contains(randomWord)); //until the two requirement is met
                        choices.add(randomWord);
                    }
                }
                generatedQuestions.add(GameHelper.generateFourQuarterQuizItem(definition, choices, answer));
            } else if (allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.NumberIdentification) {
                generatedQuestions.add(GameHelper.generateNumberIdentificationQuizItem(definition, Integer.parseInt(td.getTerm())));
            } else if (allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.TextIdentification) {
                generatedQuestions.add(GameHelper.generateTextIdentificationQuizItem(definition, td.getTerm()));
            } else if (allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.TrueFalse) {
                //pick from a random word bank that is not the term
                boolean falsify = new Random().nextBoolean();
                if (falsify) {
                    String randomWord;
                    do {
                        randomWord = wordBank.get(Misc.getRandomIntFromRange(0, wordBank.size() - 1));
                    } while (randomWord.equalsIgnoreCase(td.getTerm())); //until it differs from the term
                    generatedQuestions.add(GameHelper.generateTrueOrFalseQuizItem(randomWord + " - " + definition, false));
                } else {
                    generatedQuestions.add(GameHelper.generateTrueOrFalseQuizItem(td.getTerm() + " - " + definition, true));
                }
            }
        }

        quizItem = generatedQuestions.get(Misc.getRandomIntFromRange(0, generatedQuestions.size() - 1));
    }

    private void generateQuizItemsFromParagraphs(NoteContentItem.Paragraphs para) {
        ArrayList<QuizItem> generatedQuestions = new ArrayList<>();

        for (String s : para.paragraphs) {
            //Doing very simple text analysis
            String[] sentences = s.split("\\."); //Split into sentences
            for (String s1 : sentences) {
                // Words are split on runs of spaces, so punctuation other than periods stays
                // attached to its word.
                String[] words = s1.trim().split(" +");
                // Skip sentences that contain no words, such as those between the periods of "..."
                if (words[0].isEmpty()) {
                    continue;
                }
                String random = words[Misc.getRandomIntFromRange(0, words.length - 1)];
                StringBuilder builder = new StringBuilder();
                builder.append("'");//Add the single quote
                for (String word : words) { //find the random word in the list of words and replace it with a blank
                    // Every occurrence of the chosen word is blanked, and the blank is spaced like
                    // a word. For example, "the cat sat" with "cat" chosen gives "'the ______ sat
                    // .".
                    if (word.equals(random)) {
                        builder.append("______ ");
                    } else {
                        builder.append(word + " ");
                    }
                }
                builder.append(".");//add the last period
                String question = builder.toString();
                String answer = random;
                generatedQuestions.add(GameHelper.generateTextIdentificationQuizItem(question, answer));
            }
        }

        quizItem = generatedQuestions.get(Misc.getRandomIntFromRange(0, generatedQuestions.size() - 1));
    }

    private void generateQuizItemsFromUnorderedList(NoteContentItem.UnorderedList ul) {
        ArrayList<QuizItem> generated = new ArrayList<>();
        // Bank words and list items are counted once each, since the choices drawn below must
        // differ and the bank and the list may repeat words.
        int bankSize = new HashSet<>(wordBank).size();
        int itemCount = new HashSet<>(ul.items).size();

        // The odd-one-out question needs at least 3 items and a bank bigger than the item count by
        // more than one. For example, 3 items need a bank of at least 5 words.
        if ((bankSize - 1 > itemCount) && itemCount >= 3) { //if we have a complete 3 and above in unordered lists
            String question = "Which of the following items does not belong to the group?";
            ArrayList<String> choices = new ArrayList<>();
            int correctAnswerPosition = Misc.getRandomIntFromRange(0, 3);
            for (int x = 0; x < 4; x++) {
                if (x == correctAnswerPosition) {
                    String randomWord;
                    do {
                        randomWord = wordBank.get(Misc.getRandomIntFromRange(0, wordBank.size() - 1));
                    }
                    while (ul.items.contains(randomWord) || ul.title.equals(randomWord));
                    choices.add(randomWord);
                } else {
                    String belongedItem;
                    do {
                        // The three remaining slots take distinct items from the list.
                        belongedItem = ul.items.get(Misc.getRandomIntFromRange(0, ul.items.size() - 1));
                    } while (choices.contains(belongedItem));
                    choices.add(belongedItem);
                }
            }
            generated.add(GameHelper.generateFourQuarterQuizItem(question, choices, correctAnswerPosition));
        }
        // Enumeration is offered for lists with fewer than 3 items, and for longer ones when the
        // bank is too small for the odd-one-out question, and so for multi-select, which needs the
        // same bank.
        if (ul.items.size() < 3 || generated.isEmpty()) {
            generated.add(GameHelper.generateUnorderedEnumerationQuizItem(ul)); //useful for lists up to 2, or when nothing else fits
        }
        // Multi-select needs at least 2 items and a bank of at least items + 2 words. For example,
        // 3 items need 5 words.
        if (((bankSize - 1) >= itemCount + 1) && itemCount > 1) { //enough words to generate
            String question = "Which of the following items belong to the group : '" + ul.title + "'?";
            int wrongCount;
            // A bank exceeding the item count by more than one allows two distractors, otherwise
            // one. For example, 3 items and a bank of 6 give 6 - 3 = 3, so two distractors.
            if ((bankSize - itemCount) > 1) {
                wrongCount = 2;
            } else {
                wrongCount = 1;
            }
            // One slot per list item (true) plus wrongCount outsider slots (false), shuffled. For
            // example, 3 items and 2 distractors give 5 shuffled slots.
            ArrayList<Boolean> slots = new ArrayList<>();
            int x;
            for (x = 0; x < itemCount; x++) {
                slots.add(true);
            }
            for (x = 0; x < wrongCount; x++) {
                slots.add(false);
            }
            Collections.shuffle(slots);
            ArrayList<String> choices = new ArrayList<>();
            ArrayList<Integer> answersPosition = new ArrayList<>();
            for (x = 0; x < slots.size(); x++) {
                if (!slots.get(x)) {
                    String randomWord;
                    do {
                        randomWord = wordBank.get(Misc.getRandomIntFromRange(0, wordBank.size() - 1));
                    } while (ul.items.contains(randomWord) || choices.contains(randomWord));
                    choices.add(randomWord);
                } else {
                    // Records the index this item takes in choices, since choices is filled in
                    // slot order.
                    answersPosition.add(x);
                    String item;
                    do {
                        // The loop only ends when an item not yet in choices remains. With
                        // distinct items, every item appears exactly once.
                        item = ul.items.get(Misc.getRandomIntFromRange(0, ul.items.size() - 1));
                    } while (choices.contains(item));
                    choices.add(item);
                }
            }
            generated.add(GameHelper.generateMultiSelectQuizItem(question, choices, answersPosition));
        }
        quizItem = generated.get(Misc.getRandomIntFromRange(0, generated.size() - 1));
    }

    private void generateQuizItemsFromOrderedList(NoteContentItem.OrderedList ol) {
        ArrayList<QuizItem> generated = new ArrayList<>();
        for (int x = 0; x < ol.items.size(); x++) {
            // The list index is zero-based while the question counts from one. For example, x = 2
            // asks for ordinal(3).
            String question = "What is the " + Misc.ordinal(x + 1) + " item in the list: '" + ol.title + "'?";
            String answer = ol.items.get(x);

            // Whole-number entries of at most nine digits, which fit an int, become number
            // questions, and everything else is matched as text.
            if (answer.matches("^-?\\d{1,9}$")) {
                generated.add(GameHelper.generateNumberIdentificationQuizItem(question, Integer.parseInt(answer)));
            } else {
                generated.add(GameHelper.generateTextIdentificationQuizItem(question, answer));
            }
        }
        quizItem = generated.get(Misc.getRandomIntFromRange(0, generated.size() - 1));
    }
}
