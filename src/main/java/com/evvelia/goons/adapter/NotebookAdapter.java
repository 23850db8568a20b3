/*
 * Renders each Notebook as a themed card in a RecyclerView and passes taps to a
 * NotebookAdapterListener. onCreateViewHolder inflates a card, and ViewHolder caches its child
 * views. onBindViewHolder fills those views from the notebook at that position, colours them from
 * the notebook's theme and attaches click handlers that close over that notebook. The adapter
 * reads the caller's list by reference, and updateDataSet swaps in a new list and redraws every
 * row.
 */
package com.evvelia.goons.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.Misc;

import java.util.ArrayList;

public class NotebookAdapter extends RecyclerView.Adapter<NotebookAdapter.ViewHolder>{
    /**
     * Assigned from the caller's list rather than copied, so rows read whatever that list holds
     * when they are bound.
     */
    ArrayList<Notebook> notebooks;
    Context context;
    NotebookAdapterListener listener;

    public NotebookAdapter(Context context, ArrayList<Notebook> dataSet,
                           NotebookAdapterListener listener){
        this.context = context;
        this.notebooks = dataSet;
        this.listener = listener;
    }

    @Override
    public NotebookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_notebook, parent, false);
        return new NotebookAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotebookAdapter.ViewHolder holder, int position) {
        // Final so the anonymous listeners below can capture it; every handler in this bind
        // reports this notebook.
        final Notebook notebook = notebooks.get(position);

        // A notebook whose id is "~" gets a fixed "~" cover and no overflow button. Every other
        // notebook shows the first character of its name, so its name needs at least one character
        // for substring(0, 1).
        if (notebook.id.equals("~")){
            holder.cover.setText("~");
            holder.more.setVisibility(View.GONE);
            // The title's right padding follows the button: 6 when the button is gone and 40 when
            // it is visible, both passed through Misc.getCorrectDimension and cast to int.
            holder.title.setPadding(0, 0, (int)Misc.getCorrectDimension(context, 6), 0);
        } else {
            holder.cover.setText(notebook.name.substring(0, 1));
            holder.more.setVisibility(View.VISIBLE);
            holder.title.setPadding(0, 0, (int)Misc.getCorrectDimension(context, 40), 0);
        }

        holder.title.setText(notebook.name);

        // Examples: 0 gives "empty", 1 gives "1 note" and 7 gives "7 notes".
        if (notebook.noteCount == 0){
            holder.subtitle.setText("empty");
        } else if (notebook.noteCount == 1){
            holder.subtitle.setText("1 note");
        } else {
            holder.subtitle.setText(notebook.noteCount + " notes");
        }

        // Every colour is looked up from the notebook's theme plus a role name, so a recycled card
        // takes on the new notebook's colours at each bind.
        holder.card.setCardBackgroundColor(Misc.getColorIdBasedOnTheme(context, notebook.theme, "primary"));
        holder.details.setBackgroundColor(Misc.getColorIdBasedOnTheme(context, notebook.theme, "primaryDark"));
        holder.cover.setTextColor(Misc.getColorIdBasedOnTheme(context, notebook.theme, "textPrimary"));
        holder.title.setTextColor(Misc.getColorIdBasedOnTheme(context, notebook.theme, "textPrimary"));
        holder.subtitle.setTextColor(Misc.getColorIdBasedOnTheme(context, notebook.theme, "textPrimary"));
        holder.more.setColorFilter(Misc.getColorIdBasedOnTheme(context, notebook.theme, "textPrimary"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                listener.onNotebookClick(notebook);
            }
        });
        // Returning true consumes the long press, so the plain click listener does not also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                listener.onNotebookLongClick(notebook);
                return true;
            }
        });
        // The overflow button raises the same callback as a long press on the card.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                listener.onNotebookLongClick(notebook);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notebooks.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        RelativeLayout details;
        TextView cover;
        TextView title;
        TextView subtitle;
        ImageButton more;

        public ViewHolder(View v) {
            super(v);
            // Views are found once per holder, so each bind only sets values.
            card = (CardView)v.findViewById(R.id.tile_notebook_root);
            cover = (TextView)v.findViewById(R.id.tile_notebook_cover);
            cover.setTypeface(Misc.robotoThin);
            title = (TextView)v.findViewById(R.id.tile_notebook_title);
            subtitle = (TextView)v.findViewById(R.id.tile_notebook_subtitle);
            details = (RelativeLayout)v.findViewById(R.id.tile_notebook_details);
            more = (ImageButton)v.findViewById(R.id.tile_notebook_more);
        }
    }

    public interface NotebookAdapterListener {
        void onNotebookClick(Notebook notebook);
        void onNotebookLongClick(Notebook notebook);
    }
    
    /**
     * Replaces the list reference and redraws all rows, with no per-item diffing.
     */
    public void updateDataSet(ArrayList<Notebook> dataSet){
        this.notebooks = dataSet;
        notifyDataSetChanged();
    }
}
