/*
 * Shows the signed-in user's cloud videos in a two-column pull-to-refresh grid and reloads them
 * from the server on a background task. A pull gesture, onViewResume or refreshMyCloud starts
 * MyAsynctask on the serial executor. Its doInBackground calls getVideoDataList for the HTTP
 * request and JSON parsing, and its onPostExecute rebuilds mList, hands it to the adapter and
 * switches between the grid, the empty message and the network-error tip. The isFirstIn flag keeps
 * onViewResume from loading until refreshMyCloud clears it, and isTaskFinish stops a resume from
 * starting a second load while one is still running. Tapping a video opens ForumView with its URL,
 * and the "more" button opens CloudVideoListView.
 */
package com.ZaldaTo.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.CloudVideoGridViewAdapter;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.model.CloudVideoBean;
import com.ZaldaTo.ui.pull.lib.PullToRefreshBase;
import com.ZaldaTo.ui.pull.lib.PullToRefreshGridView;
import com.ZaldaTo.ui.utils.JsonUtil;
import com.ZaldaTo.ui.utils.ResultList;
import com.ZaldaTo.ui.widget.UserInfoCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class MyCloudVideoView extends EViewBase implements
		CloudVideoGridViewAdapter.PlayVideoListener {

	private View cloundVideoList = null;
	private GridView mGridView = null;
	private PullToRefreshGridView mPullToRefreshGridView = null;
	private CloudVideoGridViewAdapter mAdapter = null;
	private static final int VIDEO_COMLUMN_NUM = 2;
	private List<CloudVideoBean> mList = null;
	private Button mBtnLoadMoreVideo = null;
	private TextView mNoneMessage = null;
	private TextView mNetworkErrorTips = null;
	private UserInfoCallBack mCallBack;
	/**
	 * True when no load started by onViewResume is running. onViewResume sets it to false before
	 * it starts a task, and onPostExecute sets it back to true on every result path.
	 */
	private boolean isTaskFinish = true;
	/**
	 * While true, onViewResume does nothing. refreshMyCloud clears it once a connection is
	 * present, and setFirstIn can set it either way.
	 */
	private boolean isFirstIn = true;

	public MyCloudVideoView(Context context) {
		super(context);
		initViews();
	}

	public MyCloudVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MyCloudVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	protected void setCallback(UserInfoCallBack callback) {
		mCallBack = callback;
	}

	@Override
	protected void initViews() {
		initWidget();
		addView(cloundVideoList);
		setMainView(false);
		super.initViews();
	}

	private void initWidget() {

		// Inflated with a null parent; initViews then attaches the result with addView.
		cloundVideoList = LayoutInflater.from(getContext()).inflate(
				R.layout.cloud_video_list, null);
		mPullToRefreshGridView = (PullToRefreshGridView) cloundVideoList
				.findViewById(R.id.gv_cloud_video_list);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		setRefreshListener();
		mNoneMessage = (TextView) cloundVideoList
				.findViewById(R.id.tv_none_message);

		mBtnLoadMoreVideo = (Button) cloundVideoList
				.findViewById(R.id.btn_native_video_list_more);
		mNetworkErrorTips = (TextView) cloundVideoList
				.findViewById(R.id.tv_network_error);
		mBtnLoadMoreVideo.setVisibility(View.GONE);
		// Picks the first screen from the connectivity state at construction time; later changes
		// are handled in onViewResume and onPostExecute.
		if (!AndroidUtils.isConnect(getContext())) {
			mNetworkErrorTips.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		} else {
			mNetworkErrorTips.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		}
		mBtnLoadMoreVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startView(CloudVideoListView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_More_of_Cloud",
						"click_More_of_Cloud");

			}
		});

		mList = new ArrayList<CloudVideoBean>();
		mAdapter = new CloudVideoGridViewAdapter(getContext());
		mAdapter.setPlayListener(this);
		mGridView.setNumColumns(VIDEO_COMLUMN_NUM);
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Runs a blocking HTTP request, which is why MyAsynctask calls it in doInBackground. It
	 * returns null when no user is signed in, when the response is null or empty, when the parsed
	 * result or its list is null, or when a ParseException or IOException is caught. The limit
	 * argument goes into the request as given; every caller in this view passes 0.
	 */
	public ResultList<CloudVideoBean> getVideoDataList(int limit) {
		User session = RecPlay.getAuthorizer().getUser();
		if (session == null) {
			return null;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", PreferencesUtils.getString(
				getContext(), "appId")));
		params.add(new BasicNameValuePair("uid", String.valueOf(session
				.getUid())));
		params.add(new BasicNameValuePair("limit", limit + ""));
		try {
			String str = JsonUtil.commitHttpRequest(Constants.API_HOST
					+ "/video/get_cloud_video", params);
			LogUtils.d("json=" + str);
			if (str == null) {
				return null;
			} else if (str.equals("")) {
				return null;
			}

			ResultList<CloudVideoBean> resultList = JsonUtil.parseJson(str);
			if (resultList == null || resultList.getResult() == null) {
				return null;
			}
			return resultList;
		} catch (ParseException e) {
			LogUtils.e(e.toString());
		} catch (IOException e) {
			LogUtils.e(e.toString());
		}
		return null;

	}

	@Override
	public void onViewResume() {
		super.onViewResume();
		// Checks in order: not first entry, then connected, then no load already running. When
		// offline, only the error tip is shown and the existing grid content is left untouched.
		if (!isFirstIn) {
			if (AndroidUtils.isConnect(getContext())) {
				if (isTaskFinish) {
					isTaskFinish = false;
					if (mNetworkErrorTips.isShown()) {
						mNetworkErrorTips.setVisibility(View.GONE);
					}
					if (mNoneMessage.isShown()) {
						mNoneMessage.setVisibility(View.GONE);
					}
					mPullToRefreshGridView.setRefreshing();
					MyAsynctask t = new MyAsynctask();
					// SERIAL_EXECUTOR runs queued tasks one after another, so a resume load and a
					// pull-refresh load never run at the same time.
					t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
							new Integer[] { 0 });

					if (mCallBack != null) {
						mCallBack.toRefreshUserInfo();
					}
				}
			} else {
				mNetworkErrorTips.setVisibility(View.VISIBLE);
			}
		}

	}

	class MyAsynctask extends
			AsyncTask<Integer, Integer, ResultList<CloudVideoBean>> {
		/**
		 * Stores the value passed to execute, which getVideoDataList sends as the limit parameter.
		 */
		int page = 0;

		@Override
		protected ResultList<CloudVideoBean> doInBackground(Integer... params) {
			page = params[0];
			ResultList<CloudVideoBean> result = getVideoDataList(page);
			if (result == null || result.getResult() == null) {
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultList<CloudVideoBean> result) {
			mNetworkErrorTips.setVisibility(View.GONE);
			// The list is cleared before either branch, so a failed load never leaves the previous
			// videos in mList.
			mList.clear();
			// A failure while connected is treated as "no videos" and shows the empty message. A
			// failure while offline shows the network-error tip instead.
			if (result == null || result.getResult() == null) {
				if (AndroidUtils.isConnect(getContext())) {
					mNoneMessage.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
					// mList was just cleared, so len is 0 here and the load-more button always
					// ends up hidden.
					int len = mList.size();
					if (len <= 0) {
						mBtnLoadMoreVideo.setVisibility(View.GONE);
					} else {
						mBtnLoadMoreVideo.setVisibility(View.VISIBLE);
					}
					mAdapter.setCloudVideos(mList);
					mAdapter.notifyDataSetChanged();
				} else {
					mNetworkErrorTips.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
					mBtnLoadMoreVideo.setVisibility(View.GONE);
				}
			} else {
				mList.addAll(result.getResult());
				mGridView.setVisibility(View.VISIBLE);
				mNoneMessage.setVisibility(View.GONE);
				mAdapter.setCloudVideos(mList);
				mAdapter.notifyDataSetChanged();
				int len = mList.size();
				if (len > 0) {
					mBtnLoadMoreVideo.setVisibility(View.VISIBLE);
				} else {
					mBtnLoadMoreVideo.setVisibility(View.GONE);
				}
			}

			// Reached on every path, so the spinner always stops and the next onViewResume is
			// allowed to load again.
			mPullToRefreshGridView.onRefreshComplete();
			isTaskFinish = true;
			super.onPostExecute(result);
		}
	}

	@Override
	public void play(String url, String vid) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		startView(ForumView.class, intent);
		StatUtils.onEvent(getContext(), "RecPlay_Play_Cloud_Video_in_Me",
				"Play_Cloud_Video_in_Me");
	}

	// 切换为我看界面时再主动获取一下自己的个人信息进行刷新
	public void refreshMyCloud() {
		// When offline, the error tip appears only while isFirstIn is still true. When online, the
		// method clears isFirstIn before calling onViewResume, so that call passes the isFirstIn
		// gate and starts a load, unless a previous load has not finished.
		if (!AndroidUtils.isConnect(getContext())) {
			if (isFirstIn) {// 打开无网络连接或者再次无网络连接时才提示该错误
				mNetworkErrorTips.setVisibility(View.VISIBLE);
			}
		} else {
			mNetworkErrorTips.setVisibility(View.GONE);
			mNoneMessage.setVisibility(View.GONE);
			isFirstIn = false;
			if (mList == null || mList.isEmpty()) {
				// 有网络情况下，处理无数据状态
				mPullToRefreshGridView.setRefreshing();
			}
			onViewResume();
		}
	}

	public boolean isFirstIn() {
		return isFirstIn;
	}

	/**
	 * Setting true makes onViewResume skip loading until refreshMyCloud runs while connected.
	 */
	public void setFirstIn(boolean isFirstIn) {
		this.isFirstIn = isFirstIn;
	}

	private void setRefreshListener() {
		// The pull gesture starts a load without checking or setting isTaskFinish, so it can queue
		// behind a load that is already running.
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				MyAsynctask t = new MyAsynctask();
				t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
						new Integer[] { 0 });

				if (mCallBack != null) {
					mCallBack.toRefreshUserInfo();
				}
			}

			@Override
			public void onLoading() {

			}
		});

	}

}
