/*
 * Runs one quiz game, either locally from notes handed over in the launching intent or online from
 * a shared Firebase session named by the deep link. In a local game, loadData fetches each note's
 * contents into source and wordBank, and generateQuestions turns each content item into quiz
 * items, shuffles them and tells the LoadingFragment they are ready; replay repeats this through
 * showLoading. In an online game the session details already carry the questionnaire, a
 * LandingFragment is shown first, and start, when run by the initiator, sets the session status to
 * 1 before showing the questions. Every screen change goes through morph, which hides the fragment
 * swap behind an animated overlay. The public fields score, currentQuestionIndex, results and
 * status hold the game's progress, and the back handling and Firebase listeners branch on status
 * and on whether currentSessionRef is set.
 */
package com.evvelia.goons.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.fragment.quiz.ActualFragment;
import com.evvelia.goons.fragment.quiz.LandingFragment;
import com.evvelia.goons.fragment.quiz.LoadingFragment;
import com.evvelia.goons.fragment.quiz.ResultsFragment;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.GameHelper;
import com.evvelia.goons.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class GameActivity extends AppCompatActivity {
    static final String TAG = "QUESTIONNAIRE_GENERATOR";
    /**
     * Holds "id" and "name" entries for the user who started the game. A local game fills it with
     * the current user; an online game takes it from the session details, so it stays null until
     * those arrive.
     */
    public HashMap<String, String> initiator;
    public String theme;
    /**
     * Notes read from the NOTES_TO_PLAY extra. Only a local game sets it, and loadData requests
     * the contents of each one.
     */
    public ArrayList<Note> toPlay;
    /**
     * Content items of every loaded note, appended in the order the note requests finish. Items of
     * any type are kept here, including those that add nothing to wordBank.
     */
    public ArrayList<Object> source;
    /**
     * Candidate wrong answers: every term, plus list titles and items that are short enough.
     * Duplicates are not removed here, so code that needs distinct words counts them through a
     * HashSet or retries its draws.
     */
    public ArrayList<String> wordBank;
    public String currentPlayerID;
    /**
     * Set only from the online session details.
     */
    public ArrayList<String> which;

    /**
     * A local game rebuilds this in generateQuestions; an online game takes it ready-made from the
     * session details.
     */
    public ArrayList<QuizItem> questionnaire;
    public int score = 0;
    /**
     * -1 means no question has been answered yet. synchronizedListener expects
     * currentQuestionIndex + 1 results from each player, so at -1 it expects none.
     */
    public int currentQuestionIndex = -1;
    public ArrayList<Boolean> results = new ArrayList<>();

    /**
     * The code tells apart -1, 0 and 1 here: onBackPressed, connectedListener, existenceListener
     * and synchronizedListener each act differently on these values. It starts at 0.
     */
    public int status;
    /**
     * Null in a local game. A non-null value is what marks a game as online: incrementScore, start
     * and onBackPressed all branch on it.
     */
    public Firebase currentSessionRef = null;

    RelativeLayout pauseScreen;
    FloatingActionButton fabResume;
    FrameLayout holder;
    /**
     * Overlay view that morph fades in, resizes and fades out to cover the fragment swap.
     */
    View morpher;

    /**
     * Requires initiator to be set with an "id" entry; otherwise the toString call throws. In a
     * local game this is always true, because initiator is filled from the current user's id.
     */
    public boolean isInitiator() {
        return initiator.get("id").toString().equals(DBHelper.currentUserId);
    }

    /**
     * The local score always goes up by one. In an online game the update is also sent through
     * GameHelper, keyed by the session's key, so other players can see it.
     */
    public void incrementScore() {
        score++;
        if(currentSessionRef != null) {
            GameHelper.updatePlayerScore(currentSessionRef.getKey());
        }
    }

    /**
     * The NOTES_TO_PLAY extra chooses the mode: if present the game is local and built on this
     * device, otherwise the intent's data must be a deep link to an online session.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dismiss the notification that launched this activity
        if(getIntent().hasExtra("NOTIFICATION_ID")) {
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
        }

        if(getIntent().hasExtra("NOTES_TO_PLAY")) {        // Local Game

            theme = getIntent().getStringExtra("THEME");
            toPlay = getIntent().getParcelableArrayListExtra("NOTES_TO_PLAY");

            // Set the initiator to the current user.
            initiator = new HashMap<>();
            initiator.put("id", DBHelper.currentUserId);
            // The display name is the user's first and last name joined by one space, read from
            // the cached user snapshot.
            initiator.put("name", DBHelper.currentUserSnapshot.child("firstName").getValue() + " " + DBHelper.currentUserSnapshot.child("lastName").getValue());
            // initializeUI has to run before any fragment is added, because the fragment holder
            // exists only after setContentView.
            initializeUI();

            // When the activity is recreated, the fragment manager restores the previous fragment,
            // so the loading screen is added and data is loaded only on a fresh start.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.activity_quiz_fragment_holder, new LoadingFragment()).commit();
                loadData();
            }
        } else { // Online Game
            // If the user is not signed in, don't allow him to use the app.
            if (DBHelper.rootRef.getAuth() == null) {
                showErrorDialog("You must be signed in with a GOONs account to use the app.", "Off limits", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GameActivity.this.finish();
                    }
                });
                return;
            }

            // Load game information
            Uri deeplink = getIntent().getData();
            // The path segments, joined with "/", give the session's location under the database
            // root, and the last segment is the session id. For example, the path /sessions/abc
            // gives the reference "sessions/abc" and the id "abc".
            List<String> params = deeplink.getPathSegments();

            currentSessionRef = DBHelper.rootRef.child(TextUtils.join("/", params));
            // The request is asynchronous, so initializeUI waits for the details: the theme
            // applied there is part of the session details.
            GameHelper.getGameSessionStaticDetails(params.get(params.size() - 1), new DBHelper.DBHelperCallback() {
                public void onFinish(int resultCode, Object output) {
                    // RESULT_FAILED is treated as failure, and the activity closes once the
                    // dialog is dismissed.
                    if (resultCode == DBHelper.RESULT_FAILED) {
                        showErrorDialog("Game information cannot be retrieved.", "Error", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                GameActivity.this.finish();
                            }
                        });
                    } else {
                        // The output is cast without checks, on the expectation that it is a map
                        // with the keys initiator, theme, questionnaire and which.
                        Map<String, Object> sessionDetails = (Map<String, Object>) output;

                        initiator = (HashMap<String, String>) sessionDetails.get("initiator");
                        theme = (String) sessionDetails.get("theme");
                        questionnaire = (ArrayList<QuizItem>) sessionDetails.get("questionnaire");
                        which = (ArrayList<String>) sessionDetails.get("which");
                        initializeUI();

                        if (savedInstanceState == null) {
                            getSupportFragmentManager().beginTransaction().add(R.id.activity_quiz_fragment_holder, new LandingFragment()).commit();
                        }
                    }
                }
            });
        }
    }

    /**
     * setTheme runs before setContentView so that the layout inflates with the game's theme. The
     * resume button only hides the pause screen.
     */
    private void initializeUI() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(Misc.getTheme(theme));
        setContentView(R.layout.activity_quiz);

        holder = (FrameLayout)findViewById(R.id.activity_quiz_fragment_holder);
        morpher = findViewById(R.id.activity_quiz_morpher);
        pauseScreen = (RelativeLayout)findViewById(R.id.activity_quiz_screen_pause);
        fabResume = (FloatingActionButton)findViewById(R.id.activity_quiz_fab_resume);
        fabResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resume();
            }
        });

        Drawable fabResumeIcon = fabResume.getDrawable();
        // SRC_ATOP tints the icon's opaque pixels with the theme's fabIcon colour and leaves
        // transparent areas alone.
        fabResumeIcon.setColorFilter(Misc.getColorIdBasedOnTheme(this, theme, "fabIcon"), PorterDuff.Mode.SRC_ATOP);
        fabResume.setImageDrawable(fabResumeIcon);
    }

    /**
     * Sends one asynchronous request per note. Each successful reply appends that note's items and
     * then calls generateQuestions, so the questionnaire is rebuilt after every reply from
     * everything loaded so far. With three notes it is generated up to three times, and only the
     * last build covers all of them. Each failed reply opens its own error dialog, which closes
     * the activity.
     */
    private void loadData() {
        source = new ArrayList<>();
        wordBank = new ArrayList<>();

        for(Note theNote : toPlay) {
            DBHelper.getNoteContents(theNote.authorId, theNote.parentNotebookId, theNote.id, new DBHelper.DBHelperCallback() {
                public void onFinish(int resultCode, Object output) {
                    if(resultCode == DBHelper.RESULT_FAILED) {
                        showErrorDialog("Cannot load game. The contents of the notes to be played were not loaded.", "Error", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                GameActivity.this.finish();
                            }
                        });
                    } else {
                        ArrayList<Object> contents = (ArrayList<Object>) output;

                        for (Object content : contents) {
                            if (content instanceof NoteContentItem.TermDefinition) {
                                NoteContentItem.TermDefinition termDefinition = (NoteContentItem.TermDefinition) content;
                                wordBank.add(termDefinition.getTerm());
                            } else if (!(content instanceof NoteContentItem.Paragraphs) && content instanceof NoteContentItem.List) {
                                NoteContentItem.List list = (NoteContentItem.List)content;
                                if(list.title.split(" ").length <= 2) {
                                    wordBank.add(list.title);
                                }
                                for(String item : list.items) {
                                    if(item.split(" ").length <= 3) {
                                        wordBank.add(item);
                                    }
                                }
                            }

                            // Every item goes to source, whatever its type, because
                            // generateQuestions decides later what each type produces.
                            source.add(content);
                        }
                        generateQuestions();
                    }
                }
            });
        }
    }

    /**
     * A null title falls back to "Error". The listener runs when OK is pressed, so callers decide
     * whether dismissing the dialog also closes the activity.
     */
    public void showErrorDialog(String message, String customTitle, DialogInterface.OnClickListener customOKListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this)
                .setTitle((customTitle == null) ? "Error" : customTitle)
                .setMessage(message)
                .setPositiveButton("OK", customOKListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the initiator of an online game writes status 1, and it shows the questions only once
     * that write succeeds; a failed write shows the error and closes the activity. Other online
     * players and local games show the questions at once.
     */
    public void start() {
        if(currentSessionRef != null) {
            if(isInitiator()) {
                currentSessionRef.child("status").setValue(1, new Firebase.CompletionListener() {
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            showErrorDialog(firebaseError.getMessage(), "Error", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    GameActivity.this.finish();
                                }
                            });
                        } else {
                            showActual();
                        }
                    }
                });
            } else {
                showActual();
            }
        } else {
            showActual();
        }
    }

    /**
     * Writes the player's full name under players/<current user id> in the session, and passes the
     * listener on to report the result. Needs currentSessionRef, so it applies only to online
     * games.
     */
    public void join(Firebase.CompletionListener listener) {
        currentSessionRef.child("players").child(DBHelper.currentUserId).setValue(DBHelper.currentUserFName + " " + DBHelper.currentUserLName, listener);
    }

    /**
     * The toast tells the user what the next back press does: onBackPressed sees the visible pause
     * screen and finishes.
     */
    public void pause() {
        pauseScreen.setVisibility(View.VISIBLE);
        Toast.makeText(this, "Press back once more to quit.", Toast.LENGTH_SHORT).show();
    }

    public void resume() {
        pauseScreen.setVisibility(View.GONE);
    }

    /**
     * Progress is reset before showLoading, so the loading screen shows a new game that starts
     * with score 0 and no question answered.
     */
    public void replay() {
        score = 0;
        currentQuestionIndex = -1;
        results = new ArrayList<>();
        showLoading();
    }

    public void quit() {
        finish();
    }


    /**
     * The overlay grows from the 228-unit height, converted by getCorrectDimension, to the full
     * screen height before the LoadingFragment takes over.
     */
    public void showLoading() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int from = (int) Misc.getCorrectDimension(this, 228);
        int to = size.y;
        Fragment newFragment = new LoadingFragment();
        morph(from, to, newFragment);

        // The 800 ms delay matches morph's 200 + 400 + 200 ms of animation. The LoadingFragment is
        // committed at about 600 ms, so generateQuestions finds it when it looks for the current
        // fragment.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                generateQuestions();
            }
        }, 800);
    }

    /**
     * The overlay shrinks from the full screen height to the 180-unit height while the question
     * screen is put in place.
     */
    public void showActual() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int from = size.y;
        int to = (int) Misc.getCorrectDimension(this, 180);
        Fragment newFragment = new ActualFragment();
        morph(from, to, newFragment);
    }

    /**
     * The overlay grows from the 180-unit to the 228-unit height, the opposite of showActual's end
     * size.
     */
    public void showResults() {
        int from = (int) Misc.getCorrectDimension(this, 180);
        int to = (int)Misc.getCorrectDimension(this, 228);
        Fragment newFragment = new ResultsFragment();
        morph(from, to, newFragment);
    }

    /**
     * Chains three animators through their end listeners. alpha1 fades the overlay in at fromPX,
     * then the current fragment is removed and resizer animates the height to toPX; next the new
     * fragment replaces whatever is in the holder, and alpha2 fades the overlay out and hides it.
     * The swap happens while the overlay is fully opaque, so the change of fragment is hidden
     * behind it.
     */
    void morph(final int fromPX, final int toPX, final Fragment newFragment) {
        ValueAnimator alpha1 = ValueAnimator.ofFloat(0, 1);
        alpha1.setDuration(200);
        alpha1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                morpher.setAlpha((float) animation.getAnimatedValue());
            }
        });

        final ValueAnimator alpha2 = ValueAnimator.ofFloat(1, 0);
        alpha2.setDuration(200);
        alpha2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                morpher.setAlpha((float)animation.getAnimatedValue());
            }
        });

        final ValueAnimator resizer = ValueAnimator.ofInt(fromPX, toPX);
        resizer.setDuration(400);
        resizer.setInterpolator(new AccelerateDecelerateInterpolator());
        resizer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Changing the height through the layout params has no effect on screen until
                // requestLayout asks for a new layout pass.
                morpher.getLayoutParams().height = (Integer)animation.getAnimatedValue();
                morpher.requestLayout();
            }
        });


        alpha1.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                // The height is set and the alpha zeroed before the view becomes visible, so the
                // overlay never flashes at an old size or fully opaque.
                morpher.getLayoutParams().height = fromPX;
                morpher.requestLayout();

                morpher.setAlpha(0);
                morpher.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationEnd(Animator animation) {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.activity_quiz_fragment_holder);
                // Removing the old fragment before the resize leaves the holder empty while the
                // overlay changes height.
                getSupportFragmentManager().beginTransaction().remove(current).commit();
                resizer.start();
            }

            public void onAnimationCancel(Animator animation) {

            }
        });
        resizer.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {

            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationEnd(Animator animation) {
                // replace is used, so it works whether or not the holder still has a fragment.
                getSupportFragmentManager().beginTransaction().replace(holder.getId(), newFragment).commit();
                alpha2.start();
            }

            public void onAnimationCancel(Animator animation) {

            }
        });
        alpha2.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {

            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationEnd(Animator animation) {
                morpher.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animation) {

            }
        });

        alpha1.start();
    }



    /**
     * Throws away any earlier questionnaire and rebuilds it from every item in source.
     * TermDefinition, Paragraphs, UnorderedList and OrderedList each have a generator; items of
     * other types produce no questions.
     */
    private void generateQuestions() {
        questionnaire = new ArrayList<>();

        for(Object obj : source) {
            if(obj instanceof NoteContentItem.TermDefinition) {
                generateQuizItemsFromTermDefinition((NoteContentItem.TermDefinition)obj);
            } else if(obj instanceof NoteContentItem.Paragraphs) {
                generateQuizItemsFromParagraphs((NoteContentItem.Paragraphs)obj);
            } else if(obj instanceof NoteContentItem.UnorderedList) {
                generateQuizItemsFromUnorderedList((NoteContentItem.UnorderedList)obj);
            } else if(obj instanceof NoteContentItem.OrderedList) {
                generateQuizItemsFromOrderedList((NoteContentItem.OrderedList)obj);
            }
        }


        // Shuffling mixes the questions from different notes and content types into one random
        // order.
        Collections.shuffle(questionnaire);

        Fragment fragment = getSupportFragmentManager().findFragmentById(holder.getId());
        // The ready signal goes out only while the LoadingFragment is the current fragment.
        if(fragment instanceof LoadingFragment) {
            ((LoadingFragment)fragment).onQuestionnaireLoad();
        }

    }

    /**
     * Gives each definition one question, of a type picked at random from those this term allows.
     * Text identification is always allowed. For example, the term "1945" with two other bank
     * words allows text identification, true-or-false and number identification, so each
     * definition gets one of these three.
     */
    private void generateQuizItemsFromTermDefinition(NoteContentItem.TermDefinition td) {
        ArrayList<Object> allowedTypes = new ArrayList<>();

        allowedTypes.add(GameHelper.QuizItemTypeCodes.TextIdentification);
        // The bank words other than the term, each counted once.
        int otherWords = GameHelper.countOtherWords(wordBank, td.getTerm());
        // Four-quarter needs three of these words, which differ from the term and from each
        // other. True-or-false needs one, as a substitute for the term.
        if(otherWords >= 3) {
            allowedTypes.add(GameHelper.QuizItemTypeCodes.FourQuarter);
        }
        if(otherWords >= 1) {
            allowedTypes.add(GameHelper.QuizItemTypeCodes.TrueFalse);
        }
        // Offered only for whole-integer terms with an optional minus sign and at most nine
        // digits, such as "1945" or "-12". The parseInt below relies on this pattern, since a
        // longer number may not fit an int.
        if(td.getTerm().matches("^-?\\d{1,9}$")) {
            allowedTypes.add(GameHelper.QuizItemTypeCodes.NumberIdentification);
        }

        for(String definition : td.getDefinitions()) {
            int random = Misc.getRandomIntFromRange(0, allowedTypes.size() - 1);

            if(allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.FourQuarter) {   /* Four-Quarter */

                ArrayList<String> choices = new ArrayList<>();
                // The term goes at this random position, 0 to 3, and the other three positions get
                // bank words.
                int answer = Misc.getRandomIntFromRange(0, 3);

                for (int x = 0; x < 4; x++) {
                    if (x == answer) {   // answer
                        choices.add(td.getTerm());
                    } else {
                        String randomWord;
                        do {
                            randomWord = wordBank.get((Misc.getRandomIntFromRange(0, wordBank.size() - 1)));
                        } while (randomWord.equalsIgnoreCase(td.getTerm()) || choices.contains(randomWord));
                        choices.add(randomWord);
                    }
                }

                questionnaire.add(GameHelper.generateFourQuarterQuizItem(definition, choices, answer));
            } else if(allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.NumberIdentification) {  /* Number Identification */

                questionnaire.add(GameHelper.generateNumberIdentificationQuizItem(definition, Integer.parseInt(td.getTerm())));

            } else if(allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.TextIdentification) {  /* Text Identification */

                questionnaire.add(GameHelper.generateTextIdentificationQuizItem(definition, td.getTerm()));

            } else if(allowedTypes.get(random) == GameHelper.QuizItemTypeCodes.TrueFalse) {  /* True or False */
                // Half the time the statement pairs the definition with a different bank word and
                // is false. For example, "Paris - capital of France" is true, while "Rome -
                // capital of France" is false.
                boolean falsify = new Random().nextBoolean();
                if(falsify) {
                    String randomWord;
                    do {
                        randomWord = wordBank.get((Misc.getRandomIntFromRange(0, wordBank.size() - 1)));
                    } while (randomWord.equalsIgnoreCase(td.getTerm()));

                    String question = randomWord + " - " + definition;
                    questionnaire.add(GameHelper.generateTrueOrFalseQuizItem(question, false));
                } else {
                    String question = td.getTerm() + " - " + definition;
                    questionnaire.add(GameHelper.generateTrueOrFalseQuizItem(question, true));
                }
            }
        }
    }

    /**
     * Splits each paragraph on periods and makes one fill-in-the-blank question from each sentence
     * that has words. Every occurrence of the chosen word is blanked, since words are matched by
     * equality. For example, with "the cat saw the dog" and the chosen word "the", the question is
     * "'______ cat saw ______ dog ." and the answer is "the". Other punctuation stays attached to
     * its word.
     */
    private void generateQuizItemsFromParagraphs(NoteContentItem.Paragraphs para) {
        for(String s : para.paragraphs) {
            String[] sentences = s.split("\\.");


            for(String s1 : sentences) {
                String[] words = s1.trim().split(" +");
                // Skip sentences that contain no words
                if(words[0].isEmpty()) {
                    continue;
                }
                String random = words[Misc.getRandomIntFromRange(0, words.length - 1)];

                String question;
                String answer;

                StringBuilder builder = new StringBuilder("'");

                for(String word : words) {
                    if(word.equals(random)) {
                        builder.append("______ ");
                    } else {
                        builder.append(word + " ");
                    }
                }

                // The question opens with an apostrophe. Each kept word and blank is followed by a
                // space, and the question ends with ".".
                builder.append(".");

                question = builder.toString();
                answer = random;

                questionnaire.add(GameHelper.generateTextIdentificationQuizItem(question, answer));
            }

        }

    }

    private void generateQuizItemsFromUnorderedList(NoteContentItem.UnorderedList ul) {
        // Bank words and list items are counted once each, since the choices drawn below must
        // differ and the bank and the list may repeat words.
        int bankSize = new HashSet<>(wordBank).size();
        int itemCount = new HashSet<>(ul.items).size();
        // The odd-one-out question needs at least three distinct items to fill three slots, and
        // more distinct bank words than items so that some word outside the list remains. For
        // example, items {a, b, c} and five distinct bank words pass, since 4 > 3.
        if((bankSize - 1) > itemCount && itemCount >= 3) {
            String question = "Which of the following items does not belong to the group?";
            ArrayList<String> choices = new ArrayList<>();
            String randomWord;
            int correctAnswerPosition = Misc.getRandomIntFromRange(0, 3);

            for(int x = 0; x < 4; x++) {
                // The choice at correctAnswerPosition is a bank word that is neither a list item
                // nor the list title, so that choice is the right answer.
                if(x == correctAnswerPosition) {   // wrong item
                    do {
                        randomWord = wordBank.get(Misc.getRandomIntFromRange(0, wordBank.size() - 1));
                    } while(ul.items.contains(randomWord) || (ul.title.equals(randomWord)));

                    choices.add(randomWord);
                } else {  // belonged item
                    String belongedItem;
                    do {
                        belongedItem = ul.items.get(Misc.getRandomIntFromRange(0, ul.items.size() - 1));
                    } while(choices.contains(belongedItem));

                    choices.add(belongedItem);
                }
            }

            questionnaire.add(GameHelper.generateFourQuarterQuizItem(question, choices, correctAnswerPosition));
        }
        // This uses the raw item count, so a short list gets an enumeration question whether or
        // not the other questions were made.
        if(ul.items.size() < 3) {
            questionnaire.add(GameHelper.generateUnorderedEnumerationQuizItem(ul));
        }
        // For the multi-select question, each distinct item gets a correct slot and wrongCount
        // slots get bank words. For example, with three items and six distinct bank words,
        // wrongCount is 2, giving five shuffled slots such as [T, F, T, T, F].
        if((bankSize - 1) >= (itemCount + 1) && itemCount > 1) {
            String question = "Which of the following items belong to the group : '" + ul.title + "'?";
            String randomWord;

            int wrongCount;
            if((bankSize - itemCount) > 1) {
                wrongCount = 2;
            } else {
                wrongCount = 1;
            }

            ArrayList<Boolean> slots = new ArrayList<>();
            int x;
            for(x = 0; x < itemCount; x++) {
                slots.add(true);
            }
            for(x = 0; x < wrongCount; x++) {
                slots.add(false);
            }
            Collections.shuffle(slots);

            ArrayList<String> choices = new ArrayList<>();
            ArrayList<Integer> answersPosition = new ArrayList<>();
            for(x = 0; x < slots.size(); x++) {
                if(!slots.get(x)) {   // wrong item
                    do {
                        randomWord = wordBank.get(Misc.getRandomIntFromRange(0, wordBank.size() - 1));
                    } while(ul.items.contains(randomWord) || choices.contains(randomWord));
                    choices.add(randomWord);
                } else {    // belonged item
                    String belongedItem;
                    // The index of each correct slot is recorded; for [T, F, T, T, F] the answers
                    // are positions 0, 2 and 3.
                    answersPosition.add(x);
                    do {
                        // Items are drawn until one is not already a choice. There are exactly as
                        // many correct slots as distinct items, so each slot can get an item of
                        // its own.
                        belongedItem = ul.items.get(Misc.getRandomIntFromRange(0, ul.items.size() - 1));
                    } while(choices.contains(belongedItem));

                    choices.add(belongedItem);
                }
            }

            questionnaire.add(GameHelper.generateMultiSelectQuizItem(question, choices, answersPosition));
        }

    }

    /**
     * Every item produces one question, so a list of n items gives n questions, plus an
     * enumeration question when n is below 3.
     */
    private void generateQuizItemsFromOrderedList(NoteContentItem.OrderedList ol) {
        for(int x = 0; x < ol.items.size(); x++) {
            // Asks for each item by its 1-based position, so x = 0 asks for the first item.
            // Integer items of at most nine digits, which fit an int, become number questions.
            String question = "What is the " + Misc.ordinal(x + 1) + " item in the list: '" + ol.title + "'?";
            String answer = ol.items.get(x);
            if(answer.matches("^-?\\d{1,9}$")) {
                questionnaire.add(GameHelper.generateNumberIdentificationQuizItem(question, Integer.parseInt(answer)));
            } else {
                questionnaire.add(GameHelper.generateTextIdentificationQuizItem(question, answer));
            }
        }
        // As for unordered lists, lists of fewer than 3 items also get an enumeration item.
        if(ol.items.size() < 3) {
            questionnaire.add(GameHelper.generateOrderedEnumerationQuizItem(ol));
        }
    }


    /**
     * Watches the session's status child; start() is called when it reads 1, the value that
     * start() itself writes when run by the initiator.
     */
    public void waitForOnlineSessionToStart() {
        Firebase ref = currentSessionRef.child("status");
        // The listener stays registered, and start() runs every time the status reads 1. A
        // session removed by its initiator reads null, which is no start.
        ref.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null && Integer.parseInt(dataSnapshot.getValue().toString()) == 1) {
                    start();
                }
            }

            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void onBackPressed() {
        // At -1 the whole session is removed, if online, and the activity closes. At 1 an online
        // player is asked to confirm, and only the initiator deletes the session; a local game
        // pauses instead, and quits when already paused. Any other status just finishes.
        if(status == -1) {
            if(currentSessionRef != null) {
                // Writing null deletes the session node in Firebase; existenceListener treats a
                // missing session as the end of the game.
                currentSessionRef.setValue(null);
            }
            finish();
        } else if(status == 1) {
            if(currentSessionRef != null) {
                Misc.showPositiveNegativeActionDialog(this, "Quit?", null, "YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the initiator deletes the session; other players leave it in place
                        // when they quit.
                        if(isInitiator()) {
                                currentSessionRef.setValue(null);
                        }
                        dialog.dismiss();
                        finish();
                    }
                }, "NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else if(pauseScreen.getVisibility() == View.VISIBLE) {
                finish();
            } else {
                pause();
            }
        } else {
            finish();
        }
    }

    /**
     * Reacts to a false connection value with a dialog that cannot be cancelled, so OK, which
     * quits the activity, is the only way out. The title and message depend on status: -1 is a
     * failed join, 0 a dropped connection. Other status values show the dialog with no title or
     * message.
     */
    public ValueEventListener connectedListener = new ValueEventListener() {
        public void onDataChange(DataSnapshot snapshot) {
            boolean connected = snapshot.getValue(Boolean.class);
            if (!connected) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);

                if(status == -1) {
                    builder.setTitle("No connection");
                    builder.setMessage("Cannot join an online game session when not connected to Internet.");
                } else if(status == 0) {
                    builder.setTitle("Connection lost");
                    builder.setMessage("Your connection to the Internet got lost.");
                }


                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GameActivity.this.quit();
                    }
                });
                builder.create().show();

            }
        }

        public void onCancelled(FirebaseError arg0) {

        }
    };

    public ValueEventListener existenceListener = new ValueEventListener() {
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Any change below the session reaches here; only its removal ends the game for the
            // other players.
            if(!dataSnapshot.exists() && !isInitiator() && status == 1) {
                // The dialog cannot be cancelled, so the player can only press OK, which quits the
                // game.
                AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this)
                        .setTitle("Oops!")
                        .setMessage("The creator destroyed this game session. You can no longer continue to play. The game will now close.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                GameActivity.this.quit();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        public void onCancelled(FirebaseError arg0) {
        }
    };

    /**
     * Each child of the snapshot is a player whose value is a JSON array of results. The game
     * counts as synchronized when every array that parses has exactly currentQuestionIndex + 1
     * entries; at index 2, for example, each player needs 3 results. The loop stops at the first
     * player who is behind, and while status is 1 the ActualFragment in the holder moves on to the
     * next question.
     */
    public ValueEventListener synchronizedListener = new ValueEventListener() {
        public void onDataChange(DataSnapshot snapshot) {
            int expectedResultCount = (currentQuestionIndex + 1);
            boolean isSynchronized = true;

            for (DataSnapshot player : snapshot.getChildren()) {
                String results = player.getValue().toString();

                try {
                    JSONArray resultsInJSON = new JSONArray(results);

                    if (resultsInJSON.length() != expectedResultCount) {
                        isSynchronized = false;
                        break;
                    }

                } catch (JSONException e) {
                    // Skip players whose results cannot be parsed
                }
            }
            if(isSynchronized && status == 1) {    // every player has answered the current question
                ActualFragment actual = (ActualFragment)getSupportFragmentManager().findFragmentById(R.id.activity_quiz_fragment_holder);
                actual.showNextQuestion();
            }
        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    public ValueEventListener gameInitiatedWaiter = new ValueEventListener() {
        public void onDataChange(DataSnapshot snapshot) {


        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };
}
