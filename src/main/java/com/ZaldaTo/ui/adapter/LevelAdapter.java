/*
 * Feeds a list of Level items to a list view, one item_level row per item showing its name.
 * chageData swaps in a new list and asks the view to redraw.
 */
package com.ZaldaTo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.model.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * 层次选择列表
 */
public class LevelAdapter extends BaseAdapter {
	private Context mContext;
	private List<Level> mList = new ArrayList<Level>();

	public LevelAdapter(Context context) {
		mContext = context;
	}

	public void chageData(List<Level> list) {
		// Keeps the caller's list by reference, so later changes to it show on the next redraw.
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Level getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, so ids do not follow an item when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is, and only its text is set again below.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_level, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(getItem(position).getName());
		return convertView;
	}
}
