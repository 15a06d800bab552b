/*
 * Shows the user's cloud videos in a pull-to-refresh grid and loads them one page at a time from a
 * web API. Each load runs in a MyAsynctask. getVideoDataList sends the request on the background
 * thread. onPostExecute then either replaces (page 0) or extends mList, the list the adapter also
 * reads, and ends the refresh indicator. Page 0 loads on every resume and on every
 * pull-to-refresh. Later pages load from the scroll listener when the grid comes to rest at its
 * bottom and mCount shows more items. The adapter calls back into share and play.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.LYContext;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.CloudVidoeListAdapter;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.model.CloudVideoBean;
import com.ZaldaTo.ui.pull.lib.PullToRefreshBase;
import com.ZaldaTo.ui.pull.lib.PullToRefreshGridView;
import com.ZaldaTo.ui.utils.JsonUtil;
import com.ZaldaTo.ui.utils.ResultList;
import com.ZaldaTo.ui.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudVideoListView extends EViewBase implements
		CloudVidoeListAdapter.ShareVideoListener,
		CloudVidoeListAdapter.PlayCloudVideoListener {

	private static final String TAG = CloudVideoListView.class.getSimpleName();
	private View mView = null;
	private TextView mNoneMessage = null;
	private TextView mNewWorkErrorTips = null;
	private GridView mListView = null;
	private PullToRefreshGridView mPullToRefreshGridView = null;
	private CloudVidoeListAdapter mAdapter = null;
	private List<CloudVideoBean> mList = null;
	private LinearLayout mFootView = null;
	private ShareDialog mShareDialog = null;
	private String mDefaultImgPath;

	/**
	 * Total item count from the last successful response. The scroll listener compares it with the
	 * loaded pages to decide whether another page exists.
	 */
	private Integer mCount = 0;

	/**
	 * Items per page, used only in the has-next check. It is not sent with the request.
	 */
	private Integer mPageSize = 10;

	/**
	 * Zero-based index of the last page requested.
	 */
	private int mCurrentPage = 0;

	/**
	 * Set by onScroll and read by onScrollStateChanged. It is true while the last grid item is on
	 * screen.
	 */
	private boolean isDivPage = false;

	public CloudVideoListView(Context context) {
		super(context);
		initViews();

	}

	public CloudVideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CloudVideoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	@Override
	protected void initViews() {
		initWidget();
		super.initViews();
	}

	private void initWidget() {

		mView = LayoutInflater.from(getContext()).inflate(
				R.layout.cloud_video_list_layout, null);

		mNoneMessage = (TextView) mView.findViewById(R.id.tv_none_message);
		mNewWorkErrorTips = (TextView) mView
				.findViewById(R.id.tv_network_error);
		mPullToRefreshGridView = (PullToRefreshGridView) mView
				.findViewById(R.id.cloud_listview);
		mListView = mPullToRefreshGridView.getRefreshableView();
		// The indicator stays visible until a load's onPostExecute calls onRefreshComplete. The
		// refresh listener is attached only after this call.
		mPullToRefreshGridView.setRefreshing();
		setRefreshListener();

		mFootView = (LinearLayout) mView.findViewById(R.id.ll_foot_view);
		mFootView.setVisibility(View.GONE);

		// This list object is shared with the adapter, so it must be changed in place and never
		// reassigned. notifyDataSetChanged then redraws the grid.
		mList = new ArrayList<CloudVideoBean>();
		mAdapter = new CloudVidoeListAdapter(getContext(), mList);
		mAdapter.setShareListener(this);
		mAdapter.setPlayCloudVideoListener(this);

		// The grid stays hidden until a load succeeds.
		mListView.setVisibility(GONE);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new MyOnScrollListener());
		addView(mView);
		setMainView(false);
	}

	/**
	 * 获取云视频列表
	 */
	public ResultList<CloudVideoBean> getVideoDataList(int page) {
		ResultList<CloudVideoBean> resultList;
		// With no signed-in user, no request is sent and the caller gets null.
		User user = RecPlay.getAuthorizer().getUser();
		if (null == user) {
			return null;
		}

		// The request carries the stored app id, the user id, and the page index under the name
		// "limit".
		List<NameValuePair> listPostParameters = new ArrayList<NameValuePair>();
		listPostParameters.add(new BasicNameValuePair("appid",
				PreferencesUtils.getString(getContext(), "appId")));
		listPostParameters.add(new BasicNameValuePair("uid", String.valueOf(user.getUid())));
		listPostParameters.add(new BasicNameValuePair("limit",
				String.valueOf(page)));

		try {
			String url = Constants.API_HOST + "/video/get_cloud_video";
			String result = JsonUtil.commitHttpRequest(url,
					listPostParameters);
			LogUtils.d("json=" + result);
			// An empty or null body counts as failure, just like an unparsable one.
			if (null == result) {
				return null;
			} else if (result.equals("")) {
				return null;
			}
			resultList = JsonUtil.parseJson(result);

			// A parsed result without an item list also gives null, so callers only need to check
			// for null.
			if (null != resultList && null != resultList.getResult()) {
				return resultList;
			} else {
				return null;
			}
		} catch (ParseException e) {
			LogUtils.w(e.toString());
		} catch (IOException e) {
			LogUtils.w(e.toString());
		}
		// Reached after a ParseException or IOException, which are only logged.
		return null;
	}

	@Override
	public void onViewResume() {
		super.onViewResume();
		getEViewFlipper().mBottomBar.setVisibility(View.GONE);
		// Each resume reloads from page 0, which drops any pages appended earlier.
		MyAsynctask task = new MyAsynctask();
		task.execute(0);

		setTitle(getResources().getString(R.string.cloud_video_list_selector));
	}

	/**
	 * Performs one page load. The execute argument is the page index, and resultList carries the
	 * fetched data from the background phase to onPostExecute.
	 */
	class MyAsynctask extends AsyncTask<Integer, Integer, Boolean> {
		int page = 0;
		ResultList<CloudVideoBean> resultList;

		@Override
		protected Boolean doInBackground(Integer... params) {
			page = params[0];
			// Only fetched here; mList, which the adapter reads on the UI thread, changes in
			// onPostExecute.
			resultList = getVideoDataList(page);
			boolean success = false;
			if (null != resultList && null != resultList.getResult()) {
				success = true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// mCount is refreshed on every successful page, so the has-next check uses the
				// latest total.
				mCount = resultList.getCount();
				// A page-0 load resets the counter and replaces the list instead of appending to
				// it.
				if (page == 0) {
					mCurrentPage = 0;
					mList.clear();
				}
				mList.addAll(resultList.getResult());
				mListView.setVisibility(View.VISIBLE);
				mFootView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			} else {
				// A failed first page hides the grid and shows either the empty message or the
				// network error tip, depending on connectivity. A failed later page keeps the
				// items already loaded and is asked for again on the next scroll.
				if (page == 0) {
					if (AndroidUtils.isConnect(getContext())) {
						mNoneMessage.setVisibility(View.VISIBLE);
						mNewWorkErrorTips.setVisibility(View.GONE);
					} else {
						mNoneMessage.setVisibility(View.GONE);
						mNewWorkErrorTips.setVisibility(View.VISIBLE);
					}
					mListView.setVisibility(View.GONE);
				} else {
					mCurrentPage = page - 1;
					mNoneMessage.setVisibility(View.GONE);
					mNewWorkErrorTips.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				mFootView.setVisibility(View.GONE);
				// Negative top padding equal to the footer's height pulls it fully out of view, on
				// top of setting it GONE.
				mFootView.setPadding(0, -mFootView.getHeight(), 0, 0);
				mAdapter.notifyDataSetChanged();
			}

			// Runs on success and failure alike, so the pull indicator always stops.
			mPullToRefreshGridView.onRefreshComplete();
		}

	}

	@Override
	public void share(CloudVideoBean video) {
		String gameName = "";
		Context context = getContext();
		// Outside an LYContext the game name stays empty in the share text.
		if (context instanceof LYContext) {
			Context container = ((LYContext) context).getContainerContext();
			gameName = container.getApplicationInfo().loadLabel(
					container.getPackageManager()).toString();
			LogUtils.d("game", gameName);
		}
		String name = video.getTitle();

		// A cached image path is reused only while its file still exists; otherwise the logo is
		// copied again.
		if (!TextUtils.isEmpty(mDefaultImgPath)) {
			File f = new File(mDefaultImgPath);
			if (!f.exists()) {
				mDefaultImgPath = copyLogoToSdc();
			}
		} else {
			mDefaultImgPath = copyLogoToSdc();
		}

		String url = video.getShareUrl();
		String share_content = getContext().getString(
				R.string.default_share_str, name, gameName, url);
		// The share text is built from the video title, the game name and the video's share URL.
		showShareDialog(share_content, mDefaultImgPath);
	}

	public void showShareDialog(final String share_content, String imgPath) {
		mShareDialog = new ShareDialog(getContext(), imgPath, share_content,
				null);
		mShareDialog.show();
	}

	private void showToast(int resId) {
		ToastUtils.showToast(getContext(), resId, Toast.LENGTH_SHORT);
	}

	@Override
	public void play(String url) {
		// The URL reaches ForumView as the "url" extra.
		Intent intent = new Intent();
		intent.putExtra("url", url);
		startView(ForumView.class, intent);

		StatUtils.onEvent(getContext(), "RecPlay_Play_Video_in_Cloud", "PlayVideoinCloud");
	}

	class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isDivPage && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				boolean isHasNext = false;
				// Example: mCount 25, mPageSize 10, mCurrentPage 1 gives 25 > 20, so page 2 is
				// requested. With mCurrentPage 2 the check is 25 > 30, so the "no more data" toast
				// shows instead.
				if (mCount > (mCurrentPage + 1) * mPageSize) {
					isHasNext = true;
				}

				// 是否继续加载下一页
				if (isHasNext) {
					// The page counter advances before the request starts; a failed request sets it
					// back.
					mCurrentPage++;
					mFootView.setVisibility(View.VISIBLE);

					MyAsynctask task = new MyAsynctask();
					task.execute(mCurrentPage);
				} else {
					showToast(R.string.no_more_data_tips);
					mFootView.setVisibility(View.GONE);
					mFootView.setPadding(0, -mFootView.getHeight(), 0, 0);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// True when firstVisibleItem + visibleItemCount equals totalItemCount, meaning the
			// last item is showing. An empty grid also gives true (0 - 0 == 0).
			isDivPage = totalItemCount - visibleItemCount == firstVisibleItem;
		}
	}

	/**
	 * Writes the bundled logo to the video directory under a hidden name, for use as the share
	 * image. It always returns the path, even when there is no SD card or the copy fails. An
	 * existing file is never overwritten, and a partial copy is removed.
	 */
	private String copyLogoToSdc() {
		// A fixed name, so every call targets the same file.
		String fileName = RecPlay.getVideoDir() + "/" + ".logo.jpg";

		InputStream ipt = null;
		FileOutputStream fos = null;
		if (AndroidUtils.hasSdcard()) {
			try {
				File file = new File(fileName);
				// An existing file is left as it is and its path is returned.
				if (!file.exists()) {
					fos = new FileOutputStream(file);
					ipt = getContext().getAssets().open("youshixiu_logo.png");
					byte[] b = new byte[1024];

					int len;

					while ((len = ipt.read(b, 0, 1024)) != -1) {
						fos.write(b, 0, len);
						fos.flush();
					}
				}
			} catch (FileNotFoundException e) {
				LogUtils.e(TAG, "copyLogoToSdc : copyLogoToSdc");
			} catch (IOException e) {
				LogUtils.e(TAG, "copyLogoToSdc : IOException");
				new File(fileName).delete();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (ipt != null) {
						ipt.close();
					}
				} catch (IOException e) {
					LogUtils.e(TAG,
							"copyLogoToSdc , close stream : IOException");
				}
			}
		}
		return fileName;
	}

	private void setRefreshListener() {
		// A pull gesture reloads from page 0. onLoading does nothing.
		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						MyAsynctask task = new MyAsynctask();
						task.execute(0);
					}

					@Override
					public void onLoading() {

					}
				});
	}
}
