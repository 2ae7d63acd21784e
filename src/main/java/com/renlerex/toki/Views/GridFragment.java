package com.renlerex.toki.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.renlerex.toki.R;

/**
 * Like ListFragment, for a grid: the subclass's view holds a GridView with the id grid, which
 * shows the adapter given, also when the adapter was given before the view existed.
 */
public class GridFragment extends Fragment {

	private ListAdapter _adapter;

	public void setGridAdapter(ListAdapter adapter) {
		_adapter = adapter;
		GridView gridView = getGridView();
		if (gridView != null) {
			gridView.setAdapter(adapter);
		}
	}

	public ListAdapter getGridAdapter() {
		return _adapter;
	}

	/**
	 * Null while the fragment has no view.
	 */
	public GridView getGridView() {
		return getView() == null ? null : (GridView) getView().findViewById(R.id.grid);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((GridView) view.findViewById(R.id.grid)).setAdapter(_adapter);
	}
}
