package com.renlerex.toki.Views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout whose owner decides, through its listener, whether the content can still
 * scroll up; a pull refreshes only when it cannot.
 */
public class GeneralSwipeRefreshLayout extends SwipeRefreshLayout {

	private OnChildScrollUpListener _onChildScrollUpListener;

	public interface OnChildScrollUpListener {
		boolean canChildScrollUp();
	}

	public GeneralSwipeRefreshLayout(Context context) {
		super(context);
	}

	public GeneralSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
		_onChildScrollUpListener = listener;
	}

	@Override
	public boolean canChildScrollUp() {
		if (_onChildScrollUpListener != null) {
			return _onChildScrollUpListener.canChildScrollUp();
		}
		return super.canChildScrollUp();
	}
}
