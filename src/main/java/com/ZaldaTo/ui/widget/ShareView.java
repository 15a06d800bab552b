/*
 * Grid of share targets built from the installed activities that accept an ACTION_SEND of images.
 * init queries them, keeps only those whose app package is on SHARE_WHITE_LIST and drops those
 * whose activity name is on FILTER_NAME. An inner adapter then shows each remaining target's icon.
 * setAddYSXLogo can insert an empty entry at position 0, which the adapter draws as a fixed logo.
 * Callers read entries through getAdapter().getItem, so list order and grid positions must match.
 */
package com.ZaldaTo.ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ShareView extends GridView implements AdapterView.OnItemClickListener {

	public static final String TAG = ShareView.class.getSimpleName();
	// 分享白名单
	public static final List<String> SHARE_WHITE_LIST = new ArrayList<String>();
	// 过滤某些分享白名单中的上的选项
	public static final List<String> FILTER_NAME = new ArrayList<String>();
	private Context mContext;
	private List<ResolveInfo> mList;
	private PackageManager pManager;
	private AbsListView.LayoutParams mParams;
	// 是否加入有视秀logo
	private boolean isAddYSXLogo = false;

	static {
		// Matching is on whole package names, so a package that only starts with one of these is
		// not kept.
		SHARE_WHITE_LIST.add("com.qzone");
		SHARE_WHITE_LIST.add("com.tencent.mm");
		SHARE_WHITE_LIST.add("com.tencent.mobileqq");
		SHARE_WHITE_LIST.add("com.sina.weibo");
		FILTER_NAME.add("cooperation.qqfav.widget.QfavJumpActivity");
		FILTER_NAME.add("cooperation.qlink.QlinkShareJumpActivity");
		FILTER_NAME.add("com.tencent.mobileqq.activity.qfileJumpActivity");
		FILTER_NAME.add("com.tencent.mm.ui.tools.AddFavoriteUI");
	}

	public ShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();

	}

	public ShareView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShareView(Context context) {
		this(context, null);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec this large lets the grid measure to the full height of all its rows
		// instead of limiting itself and scrolling.
		int expandSpec = MeasureSpec
				.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	private void init() {
		// Each icon cell is 50 dp square.
		mParams = new AbsListView.LayoutParams(
				AndroidUtils.dip2px(mContext, 50),
				AndroidUtils.dip2px(mContext, 50));
		pManager = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		this.mList = pManager.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		// A null result is replaced by an empty list so the loops and the adapter see size 0.
		if (null == mList) {
			mList = new ArrayList<ResolveInfo>();
		}
		// Walks from the end so removing index i-1 never shifts an entry not yet checked; e.g.
		// with 3 entries, removing index 2 leaves indices 0 and 1 where they were.
		for (int i = mList.size(); i > 0; i--) {
			Log.d(TAG, "packageName == "
					+ mList.get(i - 1).activityInfo.name);
			// Tests the owning application's package, not the activity name.
			if (!contains(mList.get(i - 1).activityInfo.applicationInfo.packageName)) {
				mList.remove(i - 1);
			}
		}
		// Second pass over the entries that remain: drops those whose activity name exactly
		// matches FILTER_NAME.
		for (int i = mList.size(); i > 0; i--) {
			if (filter(mList.get(i - 1).activityInfo.name)) {
				mList.remove(i - 1);
			}
		}
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.setAdapter(new GradViewAdapter());
		this.setOnItemClickListener(this);
	}

	/**
	 * 设置是否加有视秀logo
	 */
	public void setAddYSXLogo(boolean isAdd) {
		this.isAddYSXLogo = isAdd;
		// Inserting at 0 shifts every real target up by one; the new entry has no activityInfo and
		// is drawn only as the logo.
		if (isAdd) {
			ResolveInfo ysxLogo = new ResolveInfo();
			mList.add(0, ysxLogo);
		}
	}

	/**
	 * Exact, case-sensitive comparison against each whitelisted package name.
	 */
	public static boolean contains(String packagename) {
		for (String name : SHARE_WHITE_LIST) {
			if (packagename.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean filter(String name) {
		for (String filterName : FILTER_NAME) {
			if (name.equals(filterName)) {
				return true;
			}
		}
		return false;
	}

	public void setDataSource(List<ResolveInfo> list) {
		// The adapter reads mList on every call, so it serves this list from then on.
		mList = list;
	}

	/**
	 * Empty here; ShareDialog sets its own item listener, which replaces this one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	class GradViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(mParams);
				convertView = imageView;
			}
			// Only position 0 can be the logo; with the flag off it is drawn like any other entry.
			if (position == 0) {
				if (isAddYSXLogo) {
					((ImageView) convertView).setImageDrawable(getResources()
							.getDrawable(R.drawable.youshixiu_logo));
				} else {
					ResolveInfo resolveInfo = mList.get(position);
					ComponentName cn = new ComponentName(
							resolveInfo.activityInfo.applicationInfo.packageName,
							resolveInfo.activityInfo.name);

					// If the target can no longer be found, NameNotFoundException is logged and
					// the cell gets no new icon.
					try {
						((ImageView) convertView)
								.setImageDrawable(pManager.getActivityIcon(cn));
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "name not found exception");
					}
				}
			} else {
				ResolveInfo resolveInfo = mList.get(position);
				ComponentName cn = new ComponentName(
						resolveInfo.activityInfo.applicationInfo.packageName,
						resolveInfo.activityInfo.name);

				try {
					((ImageView) convertView).setImageDrawable(pManager
							.getActivityIcon(cn));
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "name not found exception");
				}
			}
			return convertView;
		}

	}
}
