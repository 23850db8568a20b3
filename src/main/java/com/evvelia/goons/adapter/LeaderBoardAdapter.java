/*
 * Shows a ranked list in a RecyclerView, where each dataset entry is a map holding a name and a
 * score. Each row shows the entry's one-based rank, the name and the score. Row views are inflated
 * from a two-line item layout, and their subviews are looked up once per holder. Every bind
 * rewrites all three texts, so a recycled row does not keep the previous entry's values.
 */
package com.evvelia.goons.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.widget.CircleView;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.ViewHolder> {
    public Context context;
    /**
     * Rows are read from this list by index, so the order it holds is the ranking shown; after
     * changing it the adapter has to be notified before rows refresh.
     */
    public ArrayList<HashMap<String,Object>> dataset;

    public LeaderBoardAdapter(Context context, ArrayList<HashMap<String,Object>> dataset){
        this.context = context;
        this.dataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView indicator;
        public CircleView indicatorBackground;
        public TextView detailPrimary;
        public TextView detailSecondary;
        public ViewHolder(View itemView) {
            super(itemView);
            detailPrimary = (TextView) itemView.findViewById(R.id.two_liner_detail_primary);
            detailSecondary = (TextView) itemView.findViewById(R.id.two_liner_detail_secondary);
            indicator = (TextView) itemView.findViewById(R.id.two_llner_indicator);
            indicatorBackground = (CircleView) itemView.findViewById(R.id.two_liner_indicator_background);
        }
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rank comes from the list position, not from the score. For position 0 the additions run
        // left to right, so 0 + 1 is computed first and the empty string then turns 1 into the
        // text "1".
        HashMap<String,Object> data = dataset.get(position);
        String name = (String)data.get("name");
        // Each map must hold a String under "name" and an Integer under "score". A missing score
        // fails when it is unboxed, and a value of another type fails on the cast.
        int score = (int) data.get("score");

        // Set Indicator
        holder.indicator.setText(position + 1 + "");

        // Set Details
        holder.detailPrimary.setText(name);
        holder.detailSecondary.setText(score + "");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.two_liner_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
}
