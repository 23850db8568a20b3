/*
 * Lists reminders in a RecyclerView, one two-line row each: a coloured circle with the first
 * letter of the reminder's primary text, that text, and a time line whose wording depends on how
 * near the reminder is. Rows are inflated by onCreateViewHolder and filled by onBindViewHolder,
 * which picks the time wording by trying isToday, isTomorrow and isThisWeek in that order. Taps
 * and long presses go to the listener given at construction, and updateDataset swaps the whole
 * list and redraws it.
 */
package com.evvelia.goons.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.Reminder;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.CircleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<Reminder> dataset;
    public Context context;
    /**
     * Receives every tap and long press; it must be non-null once rows can be touched, because the
     * row handlers call it directly.
     */
    public ReminderAdapterListener listener;

    public interface ReminderAdapterListener {
        void onReminderItemClick(Reminder reminder);

        void onReminderItemLongClick(Reminder reminder);
    }

    public ReminderAdapter(Context context, ArrayList<Reminder> dataset, ReminderAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataset = dataset;
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.two_liner_list_item, parent, false);
        return new ReminderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Reminder reminder = dataset.get(position);
        ReminderViewHolder actualHolder = (ReminderViewHolder) holder;
        // The primary text needs at least one character, because its first one becomes the
        // circle's letter.
        actualHolder.indicator.setText(reminder.detailPrimary.substring(0, 1));
        actualHolder.detailPrimary.setText(reminder.detailPrimary);
        // The circle's text and fill colours are both looked up from the reminder's theme, so each
        // row matches its theme.
        actualHolder.indicator.setTextColor(Misc.getColorIdBasedOnTheme(context, reminder.theme, "textPrimary"));
        actualHolder.indicatorBackground.setFill(Misc.getColorIdBasedOnTheme(context, reminder.theme, "primary"));

        String secondaryDetail;

        // The checks run from narrowest to widest: a reminder for tomorrow usually also falls in
        // this week, so testing isThisWeek first would show a weekday name instead of "Tomorrow".
        // Anything outside all three, past or future, gets the full month, day and year.
        if (isToday(reminder.when)) {
            secondaryDetail = "Today, " + new SimpleDateFormat("hh:mm a").format(reminder.when.getTime());
        } else if (isTomorrow(reminder.when)) {
            secondaryDetail = "Tomorrow, " + new SimpleDateFormat("hh:mm a").format(reminder.when.getTime());
        } else if (isThisWeek(reminder.when)) {
            secondaryDetail = new SimpleDateFormat("EEEE, hh:mm a").format(reminder.when.getTime());
        } else {
            secondaryDetail = new SimpleDateFormat("MMMM d, yyyy, hh:mm a").format(reminder.when.getTime());
        }
        actualHolder.detailSecondary.setText(secondaryDetail);

        // Each bind installs new handlers that capture this position's reminder, so a recycled row
        // reports the item it now shows, not the one it showed before.
        actualHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReminderItemClick(reminder);
            }
        });

        actualHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onReminderItemLongClick(reminder);
                // Returning true consumes the long press, so a normal click is not also delivered.
                return true;
            }
        });
    }

    public void updateDataset(ArrayList<Reminder> reminders) {
        dataset = reminders;
        // The whole list is redrawn, because nothing tracks which rows changed.
        notifyDataSetChanged();
    }

    private boolean isToday(Calendar date) {
        Calendar today = Calendar.getInstance();

        // Formatting both dates as year-month-day digits compares only the calendar day, so any
        // time today matches.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateString = formatter.format(date.getTime());
        String todayString = formatter.format(today.getTime());

        return dateString.equals(todayString);
    }

    private boolean isTomorrow(Calendar date) {
        final Calendar tomorrow = Calendar.getInstance();
        // add rolls the month and year over, so on the last day of a month tomorrow is the first
        // day of the next.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateString = formatter.format(date.getTime());
        String tomorrowString = formatter.format(tomorrow.getTime());

        return dateString.equals(tomorrowString);
    }

    /**
     * Week boundaries follow the default locale's first day of the week. Weeks with the same number
     * are a year apart, so the same number less than eight days apart (a week, plus a clock change)
     * is the same week, also one spanning New Year.
     */
    private boolean isThisWeek(Calendar date) {
        final Calendar thisWeek = Calendar.getInstance();
        // The window is 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms on either side of now, so earlier
        // days of this week match too.
        return date.get(Calendar.WEEK_OF_YEAR) == thisWeek.get(Calendar.WEEK_OF_YEAR) && Math.abs(date.getTimeInMillis() - thisWeek.getTimeInMillis()) < 8L * 24 * 60 * 60 * 1000;
    }

    /**
     * Holds the four views of one row, found once at creation so binding does not search the
     * layout again.
     */
    public static class ReminderViewHolder extends RecyclerView.ViewHolder {
        public TextView indicator;
        public TextView detailPrimary;
        public TextView detailSecondary;
        public CircleView indicatorBackground;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            indicator = (TextView) itemView.findViewById(R.id.two_llner_indicator);
            indicatorBackground = (CircleView) itemView.findViewById(R.id.two_liner_indicator_background);
            detailPrimary = (TextView) itemView.findViewById(R.id.two_liner_detail_primary);
            detailSecondary = (TextView) itemView.findViewById(R.id.two_liner_detail_secondary);
        }
    }
}
