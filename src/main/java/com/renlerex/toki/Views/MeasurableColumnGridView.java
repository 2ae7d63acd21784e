package com.renlerex.toki.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView whose column width can be read before the grid has been measured.
 */
public class MeasurableColumnGridView extends GridView {

	public MeasurableColumnGridView(Context context) {
		super(context);
	}

	public MeasurableColumnGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasurableColumnGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Before the first measure the width is worked out from the grid's width and its number of
	 * columns.
	 */
	@Override
	public int getColumnWidth() {
		int columnWidth = super.getColumnWidth();
		if (columnWidth == 0 && getNumColumns() > 0) {
			columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()
					- (getNumColumns() - 1) * getHorizontalSpacing()) / getNumColumns();
		}
		return columnWidth;
	}
}
