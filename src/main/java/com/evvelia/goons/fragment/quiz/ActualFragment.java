/*
 * Runs the answering phase of a game through GameActivity's shared fields: the questionnaire, the
 * current index, the results list, the score, the status and the session reference.
 * onActivityCreated sets status to 1 and shows the question after the current index. The fab then
 * checks the answer, records it and reveals a correct or incorrect panel before advancing. After
 * the last question, showNextQuestion sets status to 0 and hands over to activity.showResults().
 */
package com.evvelia.goons.fragment.quiz;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.quiz.QuizItemView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import org.json.JSONArray;

/**
 * Shows the questionnaire one question at a time, checked the same way as PieceMealActivity. A
 * local game moves on by itself after each reveal. An online game publishes this player's results
 * under the session's "results" node (one JSON array string per player id) and moves on when
 * GameActivity.synchronizedListener calls showNextQuestion().
 */
public class ActualFragment extends Fragment {

    /**
     * Set in onActivityCreated. The fab listener and showNextQuestion both dereference it, so
     * neither may run before that.
     */
    GameActivity activity;

    TextView labelQuestion;
    FrameLayout answeringArea;
    FrameLayout resultCorrect;
    FrameLayout resultIncorrect;
    FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_actual, container, false);

        labelQuestion = (TextView) view.findViewById(R.id.fragment_quiz_actual_label_question);
        resultCorrect = (FrameLayout) view.findViewById(R.id.fragment_quiz_actual_result_correct);
        resultIncorrect = (FrameLayout) view.findViewById(R.id.fragment_quiz_actual_result_incorrect);
        answeringArea = (FrameLayout) view.findViewById(R.id.fragment_quiz_actual_answering_area);
        fab = (FloatingActionButton) view.findViewById(R.id.fragment_quiz_actual_fab_done);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answering area holds exactly one view, the QuizItemView that
                // showNextQuestion adds after clearing it.
                final QuizItemView itemView = (QuizItemView) answeringArea.getChildAt(0);
                if (itemView.isAnswered()) {
                    // Decided before showCorrectAnswer(), which replaces a typed answer.
                    final boolean correct = itemView.getAssociatedItem().isAnswerCorrect(itemView.getAnswer());
                    // results holds one boolean per answered question, in order; this list is what
                    // gets published as the JSON array.
                    activity.results.add(correct);
                    if (correct) {
                        activity.incrementScore();
                    }

                    FrameLayout toShow = correct ? resultCorrect : resultIncorrect;
                    // The reveal grows from the fab's centre to the larger of resultCorrect's
                    // measured width and height, and that radius is used for either panel. For
                    // example, a 1080x600 panel gives a radius of 1080.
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
                            // The right answer is filled in as the incorrect panel starts to
                            // appear. The fab is hidden so that it can't record a second answer
                            // for the same question until showNextQuestion shows it again.
                            if (!correct) {
                                itemView.showCorrectAnswer();
                            }
                            fab.hide();
                        }

                        @Override
                        public void onAnimationEnd() {
                            // The result stays on screen for one second, as in PieceMealActivity.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Online, this only publishes. The next question comes when
                                    // synchronizedListener calls showNextQuestion, so advancing
                                    // here as well would skip a question.
                                    if (activity.currentSessionRef != null) {
                                        activity.currentSessionRef.child("results").child(DBHelper.currentUserId).setValue(new JSONArray(activity.results).toString());
                                    } else {
                                        showNextQuestion();
                                    }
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
                    // The panel must be visible before the animator starts, or there is nothing
                    // for the reveal to draw. showNextQuestion hides both panels again.
                    toShow.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                    Toast.makeText(activity, "Enter your answer first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (GameActivity) getActivity();

        // Colours follow activity.theme. SRC_ATOP tints only the icon's opaque pixels and keeps
        // its transparent ones.
        labelQuestion.setTextColor(Misc.getColorIdBasedOnTheme(activity, activity.theme, "textPrimary"));
        Drawable fabIcon = fab.getDrawable();
        fabIcon.setColorFilter(Misc.getColorIdBasedOnTheme(activity, activity.theme, "fabIcon"), PorterDuff.Mode.SRC_ATOP);
        fab.setImageDrawable(fabIcon);

        // Status 1 marks a question in progress; showNextQuestion sets it back to 0 after the last
        // question.
        activity.status = 1;
        showNextQuestion();

        if (activity.currentSessionRef != null) {
            // Each player's results go under results/<user id> as a JSON array string, e.g.
            // "[true,false]". The empty results written here make this player one of those
            // synchronizedListener waits for; it is registered once the write is done, so its
            // first reading already holds this player.
            final Firebase resultsRef = activity.currentSessionRef.child("results");
            resultsRef.child(DBHelper.currentUserId).setValue(new JSONArray(activity.results).toString(), new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    resultsRef.addValueEventListener(activity.synchronizedListener);
                }
            });
        }
    }

    /**
     * Steps to the next question of the questionnaire, or to the results after the last one.
     */
    public void showNextQuestion() {
        // The index is advanced first, so the question shown is the one at the new index. For
        // example, with 3 questions the index goes from 2 to 3, which ends the game instead.
        activity.currentQuestionIndex++;
        if (activity.currentQuestionIndex >= activity.questionnaire.size()) {
            activity.status = 0;
            activity.showResults();
            return;
        }
        QuizItem quizItem = activity.questionnaire.get(activity.currentQuestionIndex);

        // Both result panels are hidden and the old question view is removed, so the area again
        // holds only one view.
        resultCorrect.setVisibility(View.INVISIBLE);
        resultIncorrect.setVisibility(View.INVISIBLE);
        answeringArea.removeAllViews();

        answeringArea.addView(QuizItemView.forItem(activity, quizItem, activity.theme));

        labelQuestion.setText(quizItem.question);
        QuizItemView view = (QuizItemView) answeringArea.getChildAt(0);
        // The view is switched to answering mode before the fab is shown, so the player can answer
        // as soon as the fab can be pressed.
        view.showAnsweringControls();

        labelQuestion.setVisibility(View.VISIBLE);
        fab.show();
    }
}
