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

/**
 * One row per title of the notes an online game draws from.
 */
public class ToPlayAdapter extends RecyclerView.Adapter<ToPlayAdapter.ViewHolder>{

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

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indicator;
        public CircleView indicatorBackground;
        public TextView detail;

        public ViewHolder(View convertView) {
            super(convertView);

            indicator = (TextView)convertView.findViewById(R.id.one_llner_indicator);
            indicatorBackground = (CircleView)convertView.findViewById(R.id.one_liner_indicator_background);
            detail = (TextView)convertView.findViewById(R.id.one_liner_detail);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String title = dataset.get(position);
        // The indicator shows the title's first character. An empty title makes substring throw.
        holder.indicator.setText(title.substring(0, 1));
        holder.detail.setText(title);
    }

    @Override
    public ToPlayAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.one_liner_list_item, viewGroup, false);
        return new ToPlayAdapter.ViewHolder(view);
    }

}
