/*
 * Shows a quiz's outcome question by question: each row gives the question, the expected answer as
 * text, and a tick or a cross on a coloured circle. onBindViewHolder reads the question and the
 * result at the same position of two parallel lists, then branches on the quiz item's concrete
 * type to turn its answer into text. Rows are inflated in onCreateViewHolder and their views are
 * kept by the nested ViewHolder.
 */
package com.evvelia.goons.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.quiz.FourQuarterQuizItem;
import com.evvelia.goons.model.quiz.MultiSelectQuizItem;
import com.evvelia.goons.model.quiz.NumberIdentificationQuizItem;
import com.evvelia.goons.model.quiz.OrderedEnumerationQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TextIdentificationQuizItem;
import com.evvelia.goons.model.quiz.TrueOrFalseQuizItem;
import com.evvelia.goons.model.quiz.UnorderedEnumerationQuizItem;
import com.evvelia.goons.widget.CircleView;

import java.util.ArrayList;

public class ResultsSummaryAdapter extends RecyclerView.Adapter<ResultsSummaryAdapter.ViewHolder> {

    ArrayList<QuizItem> questionnaire;
    /**
     * Parallel to questionnaire: entry i tells whether question i was answered correctly, so it
     * needs at least as many entries as questionnaire.
     */
    ArrayList<Boolean> results;
    Context context;

    public ResultsSummaryAdapter(Context context, ArrayList<QuizItem> questionnaire, ArrayList<Boolean> results) {
        this.context = context;
        this.questionnaire = questionnaire;
        this.results = results;
    }

    @Override
    public int getItemCount() {
        // The row count follows questionnaire alone; results is only indexed by it.
        return questionnaire.size();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QuizItem question = questionnaire.get(position);
        // The entry is unboxed here, so each one read must be non-null.
        boolean result = results.get(position);

        String detailPrimary = ""; // Supposedly the question
        String detailSecondary = ""; // Supposedly the answer

        // Enumeration items leave the primary line empty and show every expected answer joined
        // with ", ", e.g. ["red", "green", "blue"] becomes "red, green, blue"; the separator is
        // added only once the builder already holds text.
        if (question instanceof UnorderedEnumerationQuizItem || question instanceof OrderedEnumerationQuizItem) {
            ArrayList<String> answers = (ArrayList<String>) question.answer;
            StringBuilder builder = new StringBuilder();

            for (String answer : answers) {
                if (builder.length() != 0) {
                    builder.append(", ");
                }
                builder.append(answer);
            }

            detailSecondary = builder.toString();
        } else if (question instanceof MultiSelectQuizItem) {
            MultiSelectQuizItem item = (MultiSelectQuizItem) question;
            StringBuilder builder = new StringBuilder();
            detailPrimary = item.question;

            // The answer is a list of indexes into choices, so answer [0, 2] with choices ["A",
            // "B", "C"] shows "A, C".
            for (int i : (ArrayList<Integer>) item.answer) {
                if (builder.length() != 0) {
                    builder.append(", ");
                }
                builder.append(item.choices.get(i));
            }

            detailSecondary = builder.toString();
        } else if (question instanceof TrueOrFalseQuizItem) {
            TrueOrFalseQuizItem trueOrFalse = (TrueOrFalseQuizItem) question;
            detailPrimary = trueOrFalse.question;
            detailSecondary = trueOrFalse.answer.toString();
        } else if (question instanceof FourQuarterQuizItem) {
            FourQuarterQuizItem f = (FourQuarterQuizItem) question;
            detailPrimary = f.question;
            // Here the answer is a single index into choices, so answer 3 shows the fourth choice.
            detailSecondary = f.choices.get((Integer) f.answer);
        } else if (question instanceof TextIdentificationQuizItem) {
            // Identification items show the stored answer through its toString.
            detailPrimary = question.question;
            detailSecondary = question.answer.toString();
        } else if (question instanceof NumberIdentificationQuizItem) {
            detailPrimary = question.question;
            detailSecondary = question.answer.toString();
        }

        // Items of any type not matched above leave both lines empty.
        holder.detailPrimary.setText(detailPrimary);
        holder.detailSecondary.setText(detailSecondary);
        // A correct result gets the done icon and the correct colour, a wrong one the close icon
        // and the incorrect colour; both are set on every bind, so a recycled row never keeps the
        // previous row's state.
        holder.indicator.setImageDrawable(result ? ContextCompat.getDrawable(context, R.drawable.ic_done_black_24dp) : ContextCompat.getDrawable(context, R.drawable.ic_close_black_24dp));
        holder.indicatorBackground.setFill(result ? ContextCompat.getColor(context, R.color.result_correct) : ContextCompat.getColor(context, R.color.result_incorrect));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_results_summary_item, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView detailPrimary;
        public TextView detailSecondary;
        public ImageView indicator;
        public CircleView indicatorBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            detailPrimary = (TextView) itemView.findViewById(R.id.view_holder_results_summary_item_detail_primary);
            detailSecondary = (TextView) itemView.findViewById(R.id.view_holder_results_summary_item_detail_secondary);
            indicator = (ImageView) itemView.findViewById(R.id.view_holder_results_summary_item_indicator);
            indicatorBackground = (CircleView) itemView.findViewById(R.id.view_holder_results_summary_item_indicator_background);
        }
    }
}
