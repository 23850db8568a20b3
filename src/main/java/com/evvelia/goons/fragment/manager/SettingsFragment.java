/*
 * Lists two settings rows through an inner adapter that reads and writes the preferences the
 * fragment opens once its activity exists. Picking a quiz option stores that option's index and
 * rebinds only the quiz row, so its second line shows the new label. The password row opens a
 * dialog and stores nothing here.
 */
package com.evvelia.goons.fragment.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evvelia.goons.R;
import com.evvelia.goons.dialog.PasswordChangerDialog;
import com.evvelia.goons.fragment.CommonListFragment;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.TwoLinerListItemView;

/**
 * Two rows: where the piece-meal quiz on unlock takes its question from, and changing the
 * password. The quiz choice is the int "PIECEMEAL" in the SharedPreferences "SETTINGS", read by
 * PhoneUnlockedReceiver: 0 a random note of a random notebook, 1 the note of a random reminder,
 * 2 (the default) off. R.array.settings_piecemeal_items holds their labels in that order.
 */
public class SettingsFragment extends CommonListFragment {

    /**
     * Adapter positions of the two rows; onBindViewHolder branches on these, and getItemCount
     * returns their count.
     */
    private static final int ROW_PIECEMEAL = 0;
    private static final int ROW_PASSWORD = 1;

    SharedPreferences settings;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must come before setAdapter below, since binding the quiz row reads PIECEMEAL from
        // settings and would throw on a null settings.
        settings = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        super.onActivityCreated(savedInstanceState);
        setAdapter(new SettingsAdapter());
    }

    class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are built in code rather than inflated, so their layout params are set here:
            // full width, with the height of their content.
            TwoLinerListItemView row = new TwoLinerListItemView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Settings rows always take the "gray" theme's colours, so they are set once per
            // holder rather than on each bind.
            row.indicator.setTextColor(Misc.getColorIdBasedOnTheme(getActivity(), "gray", "textPrimary"));
            row.indicatorBackground.setFill(Misc.getColorIdBasedOnTheme(getActivity(), "gray", "primary"));
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TwoLinerListItemView row = (TwoLinerListItemView) holder.itemView;
            if (position == ROW_PIECEMEAL) {
                row.indicator.setText("Q");
                row.detailPrimary.setText("Piece-meal quiz");
                // The stored index picks the label. For example, a stored 1 shows the second
                // label, and with nothing stored the default 2 shows the third.
                row.detailSecondary.setText(getResources()
                        .getStringArray(R.array.settings_piecemeal_items)[settings.getInt("PIECEMEAL", 2)]);
                row.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // which is the index of the picked label, stored as is.
                        Misc.showOptionsDialog(getActivity(), "Piece-meal quiz", R.array.settings_piecemeal_items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // apply() writes to disk in the background but updates the
                                        // in-memory value at once, so the rebind below already
                                        // reads the new index.
                                        settings.edit().putInt("PIECEMEAL", which).apply();
                                        // Rebinds only the quiz row, so its second line shows the
                                        // newly picked label.
                                        notifyItemChanged(ROW_PIECEMEAL);
                                    }
                                });
                    }
                });
            } else if (position == ROW_PASSWORD) {
                row.indicator.setText("P");
                row.detailPrimary.setText("Change password");
                row.detailSecondary.setText("Change the password you sign in with");
                row.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PasswordChangerDialog().show(getFragmentManager(), null);
                    }
                });
            }
        }
    }
}
