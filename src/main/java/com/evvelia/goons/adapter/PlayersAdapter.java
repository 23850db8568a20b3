/*
 * Binds a list of player maps to one-line rows, each showing the player's name beside a one-letter
 * badge taken from the name's first character.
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
import java.util.Map;

public class PlayersAdapter extends RecyclerView.Adapter<PlayersAdapter.ViewHolder>{

    public Context context;
    /**
     * Each map is expected to hold a non-empty "name" entry; binding reads no other key.
     */
    public ArrayList<Map<String, String>> dataset;

    public PlayersAdapter(Context context, ArrayList<Map<String, String>> dataset){
        this.context = context;
        this.dataset = dataset;
    }



    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indicator;
        public CircleView indicatorBackground;
        public TextView detail;


        public ViewHolder(View convertView) {
            super(convertView);

            indicator = (TextView)convertView.findViewById(R.id.one_llner_indicator);
            // indicatorBackground is looked up here, but binding does not change it.
            indicatorBackground = (CircleView)convertView.findViewById(R.id.one_liner_indicator_background);
            detail = (TextView)convertView.findViewById(R.id.one_liner_detail);
        }

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, String> player = dataset.get(position);
        // The badge is the name's first character, so "Alpha" shows "A"; substring(0, 1) needs at
        // least one character.
        holder.indicator.setText(player.get("name").toString().substring(0, 1));
        holder.detail.setText(player.get("name"));
    }

    @Override
    public PlayersAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.one_liner_list_item, viewGroup, false);
        return new PlayersAdapter.ViewHolder(view);
    }

}
