/*
 * Lists notes in a RecyclerView, each card showing its title and up to five overview lines parsed
 * from a JSON array, and supports a multi-select mode. Sorting reorders the whole list in place by
 * a numeric mode. addItem re-sorts using the mode saved in the "sort" preferences under
 * "othersNotes". Selection lives in the shared fields isSelectingMultiple and selectedPositions. A
 * long press on an idle list starts selection, later taps and long presses toggle rows, clearing
 * the last row ends it, and each step is reported through NotesFromOthersAdapterCallback.
 */
package com.evvelia.goons.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.util.Comparators;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.NoteOverviewItemView;
import com.evvelia.goons.widget.NoteOverviewOverflowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class NotesFromOthersAdapter extends RecyclerView.Adapter<NotesFromOthersAdapter.ViewHolder>{
    /**
     * Starts empty; filled by addItem or replaced by setDataset.
     */
    ArrayList<Note> dataset;
    Context context;
    public boolean isSelectingMultiple = false;
    /**
     * Adapter positions of the selected rows, in the order they were picked. Within this class it
     * gains entries only while isSelectingMultiple is true, and it is cleared whenever selection
     * starts or ends.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    NotesFromOthersAdapterCallback callback;

    public NotesFromOthersAdapter(Context context, int sortMode,
                                  NotesFromOthersAdapterCallback callback) {
        this.context = context;
        dataset = new ArrayList<>();
        // Sorting the empty list here only notifies. addItem sorts by the stored mode.
        sort(sortMode);
        this.callback = callback;
    }

    /**
     * Replaces the list without sorting it, so the caller's order is shown as given.
     */
    public void setDataset(ArrayList<Note> dataset){
        this.dataset = dataset;
        notifyDataSetChanged();
    }

    public void addItem(Note note){
        dataset.add(note);
        // Re-sorts after every insert so the new note lands in its sorted place; mode 0 applies
        // when no preference is stored.
        sort(context.getSharedPreferences("sort", Context.MODE_PRIVATE).getInt("othersNotes", 0));
    }

    /**
     * Modes: 0 sorts by titleComparator and 1 is that order reversed; 3 sorts by
     * lastModificationDateComparator and 2 is that order reversed. Because the reverse happens
     * after a stable sort, items that compare equal also come out in reversed order.
     */
    public void sort(int how){
        Comparator<Note> comp = null;
        boolean shouldReverseList = false;

        if (how == 0){
            comp = Comparators.NoteComparators.titleComparator;
        } else if (how == 1) {
            comp = Comparators.NoteComparators.titleComparator;
            shouldReverseList = true;
        } else if (how == 2) {
            comp = Comparators.NoteComparators.lastModificationDateComparator;
            shouldReverseList = true;
        } else if (how == 3) {
            comp = Comparators.NoteComparators.lastModificationDateComparator;
        }

        Collections.sort(dataset, comp);

        if (shouldReverseList) {
            Collections.reverse(dataset);
        }
        notifyDataSetChanged();
    }

    @Override
    public NotesFromOthersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_note, parent, false);
        return new NotesFromOthersAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotesFromOthersAdapter.ViewHolder holder, final int position) {
        final Note note = dataset.get(position);
        holder.title.setText(note.title);

        // A recycled holder still carries the previous note's overview views, so the stack is
        // emptied first.
        holder.stack.removeAllViews();

        // If note.overview is not a JSON array, the constructor throws before any line is added,
        // and the card shows only its title.
        try {
            JSONArray overview = new JSONArray(note.overview);
            int count = 0;
            // Show at most five overview lines, then a counter for the rest
            for (int x = 0; x < overview.length(); x++){
                if (x >= 5){
                    count += 1;
                } else {
                    NoteOverviewItemView item = new NoteOverviewItemView(context, overview.getString(x));
                    holder.stack.addView(item);
                }
            }
            if (count > 0){
                holder.stack.addView(new NoteOverviewOverflowView(context, count));
            }
        } catch (JSONException e) {
        }

        // Sets the indicator from the shared selection, because a recycled holder may still show
        // another row's state.
        holder.toggle(selectedPositions.contains(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a tap toggles this row; outside it a tap opens the note.
                if (isSelectingMultiple){
                    if (selectedPositions.contains(position)) {
                        holder.toggle(false);
                        // The Integer cast makes remove match by value; passing a plain int would
                        // remove by index instead.
                        selectedPositions.remove((Integer) position);
                        // Deselecting the last row ends selection, which reports onSelectionEnd
                        // instead of onSelectionChanged.
                        if (selectedPositions.size() == 0){
                            endMultipleSelection();
                        } else {
                            callback.onSelectionChanged(selectedPositions);
                        }
                    } else {
                        holder.toggle(true);
                        selectedPositions.add(position);
                        callback.onSelectionChanged(selectedPositions);
                    }
                } else {
                    callback.onNoteClick(note);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isSelectingMultiple) {
                    if (selectedPositions.contains(position)) {
                        holder.toggle(false);
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() == 0) {
                            endMultipleSelection();
                        } else {
                            callback.onSelectionChanged(selectedPositions);
                        }
                    } else {
                        holder.toggle(true);
                        selectedPositions.add(position);
                        callback.onSelectionChanged(selectedPositions);
                    }
                } else {
                    // startMultipleSelection clears the list, so this row is added after it and is
                    // the only selection when onSelectionStart fires.
                    holder.toggle(true);
                    startMultipleSelection();
                    selectedPositions.add(position);
                    callback.onSelectionStart();
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title;
        LinearLayout stack;
        FrameLayout toggleIndicator;

        public ViewHolder(View v) {
            super(v);
            card = (CardView)v.findViewById(R.id.root);
            title = (TextView)v.findViewById(R.id.title);
            title.setTypeface(Misc.robotoCondensedBold);
            stack = (LinearLayout)v.findViewById(R.id.stack);
            toggleIndicator = (FrameLayout)v.findViewById(R.id.selected_indicator);
        }

        public void toggle(){
            if (toggleIndicator.getVisibility() == View.VISIBLE){
                toggleIndicator.setVisibility(View.GONE);
            } else {
                toggleIndicator.setVisibility(View.VISIBLE);
            }
        }

        public void toggle(boolean state){
            if (state){
                toggleIndicator.setVisibility(View.VISIBLE);
            } else {
                toggleIndicator.setVisibility(View.GONE);
            }
        }
    }

    public interface NotesFromOthersAdapterCallback {
        void onNoteClick(Note note);
        void onSelectionStart();
        void onSelectionEnd();
        void onSelectionChanged(ArrayList<Integer> positions);
    }

    /**
     * Maps each selected position to its note, in selection order. Returns null rather than an
     * empty list when nothing is selected.
     */
    public ArrayList<Note> getSelectedNotes() {
        if (selectedPositions != null && selectedPositions.size() != 0) {
            ArrayList<Note> selections = new ArrayList<Note>();

            for (Integer positions : selectedPositions) {
                selections.add(dataset.get(positions));
            }
            return selections;
        }
        return null;
    }

    public void startMultipleSelection() {
        selectedPositions.clear();
        isSelectingMultiple = true;
    }

    /**
     * The full refresh rebinds every row against the now-empty selection, hiding all indicators
     * before the callback runs.
     */
    public void endMultipleSelection() {
        selectedPositions.clear();
        isSelectingMultiple = false;
        notifyDataSetChanged();
        callback.onSelectionEnd();
    }
}
