/*
 * Hosts a vertical RecyclerView for the adapter newInstance was given, adding a divider and
 * top/bottom spacing. The adapter is kept in a field until the activity is created and is then
 * attached in setupRecycler. setAdapter and getAdapter talk to the recycler directly, so they need
 * the view to exist.
 */
package com.evvelia.goons.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvelia.goons.R;
import com.evvelia.goons.util.DividerItemDecoration;
import com.evvelia.goons.util.TopAndBottomItemSpacingDecoration;

public class CommonListFragment extends Fragment {
	public RecyclerView recycler;
	private RecyclerView.Adapter<?> adapter;

	/**
	 * The adapter lives only in this field, so an instance the framework re-creates through the
	 * default constructor starts with none and shows an empty list.
	 */
	public static CommonListFragment newInstance(RecyclerView.Adapter<?> adapter) {
		CommonListFragment f = new CommonListFragment();
		f.adapter = adapter;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_list, container, false);
		recycler = (RecyclerView) view.findViewById(R.id.fragment_common_list_recycler);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has found the recycler.
		setupRecycler();
	}

	/**
	 * Each call adds both decorations again, so calling it twice doubles the dividers and the
	 * spacing.
	 */
	public void setupRecycler() {
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
		if (adapter != null) {
			recycler.setAdapter(adapter);
		}
	}

	public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		recycler.setAdapter(adapter);
	}

	/**
	 * Returns what the recycler holds, which after setAdapter may differ from the adapter given to
	 * newInstance.
	 */
	public RecyclerView.Adapter<?> getAdapter() {
		return recycler.getAdapter();
	}
}
