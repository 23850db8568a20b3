/*
 * Lists notes as cards, each showing the note's title and up to five preview lines taken from its
 * JSON overview, and keeps a multi-selection mode. A long press starts selection mode; after that,
 * taps and long presses both add or remove a row's position in selectedPositions, and emptying the
 * set ends the mode. Every selection change is reported through NoteAdapterCallback, and a plain
 * tap outside selection mode reports the note itself. The note list is sorted in place by one of
 * four orders, taken from the constructor argument or from the saved preference when setDataset
 * replaces the list.
 */
package com.evvelia.goons.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.Comparators;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.NoteOverviewItemView;
import com.evvelia.goons.widget.NoteOverviewOverflowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.ViewHolder> {
    /**
     * Holds adapter positions, not notes, in the order they were picked; getSelectedNotes maps
     * them back through whatever order the list has at that time.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * While true, taps toggle selection instead of opening a note; startMultipleSelection sets it
     * and endMultipleSelection clears it.
     */
    public boolean isSelectingMultiple = false;
    NoteAdapterCallback callback;
    Context context;
    Notebook notebook;
    ArrayList<Note> notes;

    /**
     * The passed list is sorted in place straight away, so the caller's own list takes the chosen
     * order as well.
     */
    public NoteAdapter(Context context, Notebook notebook, ArrayList<Note> notes, int how, NoteAdapterCallback callback) {
        this.context = context;
        this.notebook = notebook;
        this.notes = notes;
        sort(how);
        this.callback = callback;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        ImageButton more;
        TextView title;
        LinearLayout stack;
        FrameLayout toggleIndicator;

        public ViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.root);
            title = (TextView) view.findViewById(R.id.title);
            title.setTypeface(Misc.robotoCondensedBold);
            stack = (LinearLayout) view.findViewById(R.id.stack);
            toggleIndicator = (FrameLayout) view.findViewById(R.id.selected_indicator);
        }

        /**
         * Toggles the selection indicator based on its current visibility
         */
        public void toggle() {
            if (toggleIndicator.getVisibility() == View.VISIBLE) {
                toggleIndicator.setVisibility(View.GONE);
            } else {
                toggleIndicator.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Toggles the selection indicator based on the value passed
         * @param enable - If to show or hide the indicator.
         */
        public void toggle(boolean enable) {
            if (enable) {
                toggleIndicator.setVisibility(View.VISIBLE);
            } else {
                toggleIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_holder_note, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Every visual part is reset on bind (title, preview stack and selection indicator)
        // because a recycled holder may still show another note's state.
        final Note note = notes.get(position);
        holder.title.setText(note.title);

        // Clear all views
        holder.stack.removeAllViews();
        // The stack was just cleared, so if the overview is not valid JSON the card simply shows
        // no preview lines.
        try {
            JSONArray overview = new JSONArray(note.overview);

            // Show at most five overview items, the rest are counted as overflow
            int moreCount = 0;
            // Eight entries, for example, give five item views plus one overflow view showing 3.
            for (int x = 0; x < overview.length(); x++) {
                if (x >= 5) {
                    moreCount++;
                } else {
                    NoteOverviewItemView item = new NoteOverviewItemView(context, overview.getString(x));
                    holder.stack.addView(item);
                }
            }

            if (moreCount > 0) {
                NoteOverviewOverflowView moreItem = new NoteOverviewOverflowView(context, moreCount);
                holder.stack.addView(moreItem);
            }

        } catch (JSONException e) {

        }

        // Check our selected positions
        holder.toggle(selectedPositions.contains(position));

        // The listeners capture this bind's position and note, and each rebind replaces them, so
        // they follow the holder's latest binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectingMultiple) {
                    // Check if it already contains a listener position and if it does, remove the toggle
                    if (selectedPositions.contains(position)) {
                        holder.toggle(false);
                        // The Integer cast selects remove(Object), which drops the matching value.
                        // remove(int) would instead drop whatever sits at that index, so position
                        // 3 in a two-item list would throw.
                        selectedPositions.remove((Integer) position);

                        // If we have no selected positions, quit selection mode
                        if (selectedPositions.size() == 0) {
                            // endMultipleSelection notifies the owner itself through
                            // onSelectionEnd, so onSelectionChanged is skipped when the set
                            // becomes empty.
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
        // Behaves like the tap listener while selecting; outside selection mode it is the only way
        // to enter that mode.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isSelectingMultiple) {
                    // Check if it already contains a listener position and if it does, remove the toggle
                    if (selectedPositions.contains(position)) {
                        holder.toggle(false);
                        selectedPositions.remove((Integer) position);

                        // If we have no selected positions, quit selection mode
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
                    holder.toggle(true);
                    // startMultipleSelection clears the list, so the position has to be added
                    // after it; adding it first would lose it.
                    startMultipleSelection();
                    selectedPositions.add(position);

                    callback.onSelectionStart();
                }
                // Returning true consumes the long press, so the tap listener does not also fire
                // for the same gesture.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * The order is read from the "sort" preferences under the key "notes", and 0 (A to Z) is used
     * when nothing was saved.
     */
    public void setDataset(ArrayList<Note> notes) {
        this.notes = notes;
        // Read the saved sort method then sort
        SharedPreferences sp = context.getSharedPreferences("sort", Context.MODE_PRIVATE);
        sort(sp.getInt("notes", 0));
        notifyDataSetChanged();
    }

    public void sort(int how) {
        /**
         * 0 = AZ
         * 1 = ZA
         * 2 = Newest First
         * 3 = Oldest First
         */
        Comparator<Note> c = null;
        // The descending orders reuse an ascending comparator and reverse the list afterwards. For
        // how = 1, titles B, A, C sort to A, B, C and then become C, B, A.
        boolean reverse = false;

        if (how == 0) {
            c = Comparators.NoteComparators.titleComparator;
        }
        if (how == 1) {
            c = Comparators.NoteComparators.titleComparator;
            reverse = true;
        }
        if (how == 2) {
            // Options 2 and 3 share one comparator and differ only in the reverse step.
            c = Comparators.NoteComparators.lastModificationDateComparator;
            reverse = true;
        }
        if (how == 3) {
            c = Comparators.NoteComparators.lastModificationDateComparator;
        }

        Collections.sort(notes, c);

        if (reverse) {
            Collections.reverse(notes);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns null rather than an empty list when nothing is selected; otherwise the notes come in
     * the order their positions were picked.
     */
    public ArrayList<Note> getSelectedNotes() {
        ArrayList<Note> sNotes = null;
        if (selectedPositions != null && selectedPositions.size() != 0) {
            sNotes = new ArrayList<>();
            for (int position : selectedPositions) {
                sNotes.add(notes.get(position));
            }
        }
        return sNotes;
    }

    /**
     * Clears leftover positions before the mode begins. It does not notify, because the row that
     * starts selection turns on its own indicator.
     */
    public void startMultipleSelection() {
        selectedPositions.clear();
        isSelectingMultiple = true;
    }

    /**
     * Rebinding every row after the clear hides all indicators, and only then is the owner told
     * the mode ended.
     */
    public void endMultipleSelection() {
        selectedPositions.clear();
        isSelectingMultiple = false;
        notifyDataSetChanged();
        callback.onSelectionEnd();
    }

    /**
     * onSelectionChanged receives the live selectedPositions list, not a copy, so later selection
     * changes show up in the list the owner holds.
     */
    public interface NoteAdapterCallback {
        void onNoteClick(Note note);

        void onSelectionChanged(ArrayList<Integer> selectedPositions);
        void onSelectionStart();

        void onSelectionEnd();
    }
}
