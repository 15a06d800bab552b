/*
 * Supplies a GridView as the pull-to-refresh child and decides when a downward drag may start
 * pulling the header.
 */
package com.ZaldaTo.ui.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.ZaldaTo.ui.R;

/**
 * 可下拉刷新的 GridView；布局里写的 GridView 属性(numColumns 等)交给内部的 GridView
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gv = new GridView(context, attrs);
		// Replaces any id the inner view took from attrs, so it does not share the outer layout's
		// id.
		gv.setId(R.id.gridview);
		return gv;
	}

	@Override
	protected boolean isReadyForPull() {
		GridView gv = getRefreshableView();
		// A hidden or empty grid has nothing to scroll, so pulling is allowed at once.
		if (gv.getVisibility() != View.VISIBLE || gv.getCount() == 0) {
			return true;
		}
		View first = gv.getChildAt(0);
		// Ready only when the first item is showing and its top edge is not above the top padding,
		// that is, when the grid is scrolled fully up.
		return gv.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= gv.getPaddingTop();
	}
}
