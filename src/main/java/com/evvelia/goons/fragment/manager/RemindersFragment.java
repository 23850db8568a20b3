/*
 * Lists the current user's reminders, earliest first, in a vertical list with an empty state. A
 * database listener that lives as long as the view keeps the list current. Each change rebuilds
 * the whole list from the reminder children, turning their stored date parts into a Calendar, then
 * either creates the ReminderAdapter or hands it the new list. A long press offers to delete the
 * reminder through DBHelper.
 */
package com.evvelia.goons.fragment.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.adapter.ReminderAdapter;
import com.evvelia.goons.model.Reminder;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.DividerItemDecoration;
import com.evvelia.goons.util.TopAndBottomItemSpacingDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class RemindersFragment extends Fragment implements ReminderAdapter.ReminderAdapterListener {

    public RecyclerView recycler;
    public FrameLayout emptyState;
    // The persistent listener of the shown view, removed in onDestroyView.
    ValueEventListener remindersListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.fragment_reminders, container, false);

        recycler = (RecyclerView) rootView.findViewById(R.id.fragment_reminders_recycler);
        emptyState = (FrameLayout) rootView.findViewById(R.id.fragment_reminders_empty_state);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every new view, after a rotation or a return from the back stack too, gets its own
        // setup.
        setUpRecycler();
    }

    @Override
    public void onDestroyView() {
        // The listener updates this view only, so it goes with it; the next view adds its own.
        DBHelper.currentUserRemindersRef.removeEventListener(remindersListener);
        super.onDestroyView();
    }

    private void setUpRecycler() {
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        remindersListener = DBHelper.currentUserRemindersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final ArrayList<Reminder> reminders = new ArrayList<>();

                for (DataSnapshot reminderSnapshot : dataSnapshot.getChildren()) {
                    // Reminder keys must be decimal integers, or parseInt throws
                    // NumberFormatException.
                    int id = Integer.parseInt(reminderSnapshot.getKey());

                    DataSnapshot whenSnapshot = reminderSnapshot.child("when");

                    Calendar when = Calendar.getInstance();

                    when.setTimeInMillis(System.currentTimeMillis());
                    // clear() unsets every field, discarding the time set just before, so seconds
                    // and milliseconds stay zero and only the five stored parts below define the
                    // time.
                    when.clear();

                    // Each value must be a Long; the double cast unboxes it and narrows it to int.
                    // month goes straight into Calendar.MONTH, so it is zero-based: 0 is January.
                    when.set(Calendar.YEAR, (int) (long) whenSnapshot.child("year").getValue());
                    when.set(Calendar.MONTH, (int) (long) whenSnapshot.child("month").getValue());
                    when.set(Calendar.DAY_OF_MONTH, (int) (long) whenSnapshot.child("dayOfMonth").getValue());
                    when.set(Calendar.HOUR_OF_DAY, (int) (long) whenSnapshot.child("hourOfDay").getValue());
                    when.set(Calendar.MINUTE, (int) (long) whenSnapshot.child("minute").getValue());

                    // These four children must exist, since toString() is called on their values.
                    String type = reminderSnapshot.child("type").getValue().toString();
                    String which = reminderSnapshot.child("which").getValue().toString();
                    String detailPrimary = reminderSnapshot.child("detailPrimary").getValue().toString();
                    String theme = reminderSnapshot.child("theme").getValue().toString();

                    Reminder reminder = new Reminder(id, when, type, which, detailPrimary, theme);

                    reminders.add(reminder);
                }

                // Calendar.compareTo orders by instant, so the earliest reminder comes first.
                Collections.sort(reminders, new Comparator<Reminder>() {
                    @Override
                    public int compare(Reminder t1, Reminder t2) {
                        return t1.when.compareTo(t2.when);
                    }
                });

                if (reminders != null && !reminders.isEmpty()) {
                    // The adapter is made on the first non-empty change; later changes replace its
                    // data.
                    if (recycler.getAdapter() == null)
                        recycler.setAdapter(new ReminderAdapter(getActivity(), reminders, RemindersFragment.this));
                    else
                        ((ReminderAdapter) recycler.getAdapter()).updateDataset(reminders);


                    recycler.setEnabled(true);
                    emptyState.setVisibility(View.INVISIBLE);
                } else {
                    recycler.setEnabled(false);
                    emptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    @Override
    public void onReminderItemClick(Reminder reminder) {
    }

    @Override
    public void onReminderItemLongClick(final Reminder reminder) {
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(getActivity())
                        .setItems(new String[]{"Delete reminder"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int item) {
                                // Once the delete call returns, the adapter is told to redraw.
                                DBHelper.deleteReminder(getActivity(), reminder);
                                recycler.getAdapter().notifyDataSetChanged();
                            }
                        });

        dialog.create().show();
    }
}
