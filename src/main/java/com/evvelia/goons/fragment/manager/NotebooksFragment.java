/*
 * Shows the current user's notebooks in a two-column grid that a live database listener keeps up
 * to date, and hands taps to the hosting ManagerActivity. onActivityCreated calls setUpRecycler
 * for each new view. setUpRecycler attaches a value listener whose handler rebuilds the whole
 * notebook list on every change, creates the adapter on the first non-empty result and reuses it
 * afterwards, and switches between the grid and an empty-state panel. onDestroyView detaches the
 * listener stored for that view. A long press opens an edit dialog for any entry except the one
 * that gathers notes saved from other users.
 */
package com.evvelia.goons.fragment.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.SearchActivity;
import com.evvelia.goons.adapter.NotebookAdapter;
import com.evvelia.goons.dialog.NotebookDialog;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.EqualItemSpacingDecoration;
import com.evvelia.goons.util.Misc;

import java.util.ArrayList;

public class NotebooksFragment extends Fragment implements NotebookAdapter.NotebookAdapterListener {

    /**
     * Set to the hosting activity in onActivityCreated.
     */
    Context context;

    // Views
    FrameLayout emptyState;
    RecyclerView recycler;
    // The notebooks listener of the current view, removed when the view goes
    ValueEventListener notebooksListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_manager_notebooks, menu);

        MenuItem searchButton = menu.findItem(R.id.menu_manager_notebooks_search);
        Drawable searchIcon = searchButton.getIcon();
        // SRC_ATOP keeps the icon's shape and alpha and replaces its colour with black.
        searchIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.black),
                PorterDuff.Mode.SRC_ATOP);
        searchButton.setIcon(searchIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_manager_notebooks_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            // This is started on the activity, so the result goes to the activity's
            // onActivityResult with request code SEARCH, not to this fragment.
            getActivity().startActivityForResult(intent, ManagerActivity.SEARCH);
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notebooks, container, false);

        emptyState = (FrameLayout) v.findViewById(R.id.fragment_notebooks_empty_state);
        recycler = (RecyclerView) v.findViewById(R.id.fragment_notebooks_recycler);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        // Every new view, restored ones included, gets its own set-up.
        setUpRecycler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener that setUpRecycler stored for this view, so the old view's widgets
        // stop receiving updates.
        DBHelper.currentUserNotebooksRef.removeEventListener(notebooksListener);
    }

    public void setUpRecycler() {
        // Two columns, filled row by row.
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        recycler.setLayoutManager(manager);
        recycler.addItemDecoration(new EqualItemSpacingDecoration(
                (int) Misc.getCorrectDimension(getActivity(), 4)));

        // The listener fires once with the current data and again on every change, until
        // onDestroyView removes it. Each time it rebuilds the whole list from scratch.
        notebooksListener = DBHelper.currentUserNotebooksRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<Notebook> notebooks = new ArrayList<>();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String notebookId = snapshot.getKey();
                    // The child keyed "~" is not a notebook. Its notes sit three levels down,
                    // grouped by user and then by notebook, and are summed into one entry: two
                    // users with notebooks of 3 and 2 notes give a count of 5.
                    if (notebookId.equals("~")) {
                        long otherUsersNoteCount = 0;

                        for (DataSnapshot users : snapshot.getChildren())
                            for (DataSnapshot parentNotebooks : users.getChildren())
                                otherUsersNoteCount += parentNotebooks.getChildrenCount();

                        // The entry is inserted at index 0 so it leads the grid, and it is added
                        // only when at least one such note exists.
                        if (otherUsersNoteCount > 0)
                            notebooks.add(0, new Notebook(notebookId, DBHelper.currentUserId, "Saved Notes From Other Users", otherUsersNoteCount, "gray"));
                    }
                    else {
                        // Each regular notebook node must hold name and noteCount, because both
                        // are read through toString. theme is only cast, so it may be null.
                        String name = snapshot.child("name").getValue().toString();
                        // Parsing the string form accepts a count stored either as a number or as
                        // numeric text: 7 or "7" both give 7.
                        long noteCount = Long.parseLong(snapshot.child("noteCount").getValue().toString());
                        String theme = (String) snapshot.child("theme").getValue();
                        notebooks.add(new Notebook(notebookId, DBHelper.currentUserId, name, noteCount, theme));
                    }
                }

                if (notebooks != null && !notebooks.isEmpty()) {
                    // The first non-empty result creates the adapter. Later results pass the new
                    // list to the same adapter.
                    if (recycler.getAdapter() == null)
                        recycler.setAdapter(new NotebookAdapter(getActivity(), notebooks, NotebooksFragment.this));
                    else
                        ((NotebookAdapter) recycler.getAdapter()).updateDataSet(notebooks);

                    recycler.setEnabled(true);
                    emptyState.setVisibility(View.INVISIBLE);
                }
                else {
                    // An empty result leaves any existing adapter in place, disables the grid and
                    // shows the empty-state panel over it.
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
    public void onNotebookClick(Notebook notebook) {
        ((ManagerActivity) getActivity()).openNotebook(notebook);
    }

    @Override
    public void onNotebookLongClick(Notebook notebook) {

        // The check matches on the display name, so any notebook with exactly this name also gets
        // no dialog.
        if (!notebook.name.equals("Saved Notes From Other Users")) {
            NotebookDialog dialog = new NotebookDialog(getActivity(), notebook);
            dialog.show(getFragmentManager(), null);
        }
    }
}
