// Stand-in for devsmart's HorizontalListView: a horizontally scrolling row of the adapter's views, built again
// whenever the adapter's data changes.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout _items;
    private ListAdapter _adapter;

    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _items = new LinearLayout(context);
        _items.setOrientation(LinearLayout.HORIZONTAL);
        addView(_items);
    }

    public void setAdapter(ListAdapter adapter) {
        if (_adapter != null) _adapter.unregisterDataSetObserver(_observer);
        _adapter = adapter;
        if (_adapter != null) _adapter.registerDataSetObserver(_observer);
        fill();
    }

    private void fill() {
        _items.removeAllViews();
        if (_adapter == null) return;
        // Builds a view for every item at once and passes no convertView, unlike devsmart's list,
        // which builds only visible items and reuses scrolled-off views.
        for (int i = 0; i < _adapter.getCount(); i++) {
            _items.addView(_adapter.getView(i, null, _items));
        }
    }
}
