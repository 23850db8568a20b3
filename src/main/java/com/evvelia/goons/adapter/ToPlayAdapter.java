package com.evvelia.goons.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvelia.goons.R;

import java.util.ArrayList;

/**
 * One row per title of the notes an online game draws from, in the rows of PlayersAdapter.
 */
public class ToPlayAdapter extends RecyclerView.Adapter<PlayersAdapter.ViewHolder>{

    public Context context;
    public ArrayList<String> dataset;

    public ToPlayAdapter(Context context, ArrayList<String> dataset){
        this.context = context;
        this.dataset = dataset;
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public void onBindViewHolder(PlayersAdapter.ViewHolder holder, int position) {
        String title = dataset.get(position);
        // The indicator shows the title's first character. An empty title makes substring throw.
        holder.indicator.setText(title.substring(0, 1));
        holder.detail.setText(title);
    }

    @Override
    public PlayersAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.one_liner_list_item, viewGroup, false);
        return new PlayersAdapter.ViewHolder(view);
    }

}
