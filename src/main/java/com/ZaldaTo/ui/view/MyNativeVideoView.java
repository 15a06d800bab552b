/*
 * Lists the locally recorded videos kept by RecPlay.Sharer in a two-column pull-to-refresh grid
 * and drives their upload to the cloud. The view registers itself as a Sharer listener in
 * initViews and unregisters in onViewStop. onViewResume and the pull gesture both reload mVideos
 * from Sharer.getVideoList and pass it to refreshUI. Tapping a video in the ERROR or PAUSE state
 * retries the upload through upload and checkBeforeShare; tapping any other video opens
 * ShareVideoView. Sharer callbacks update the adapter's per-video state inside post(), so every
 * adapter change runs on the UI thread, whatever thread the callback arrives on.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.NativeVideoGridViewAdapter;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.pull.lib.PullToRefreshBase;
import com.ZaldaTo.ui.pull.lib.PullToRefreshGridView;
import com.ZaldaTo.ui.widget.UserInfoCallBack;

import java.util.ArrayList;
import java.util.List;

public class MyNativeVideoView extends EViewBase implements RecPlay.Sharer.SharerListener {

	private static final String TAG = MyNativeVideoView.class.getSimpleName();
	private View nativeVideoList = null;
	private GridView mGridView = null;
	private PullToRefreshGridView mPullTorefreshGridView = null;
	private NativeVideoGridViewAdapter mAdapter = null;
	private static final int VIDEO_COMLUMN_NUM = 2;
	/**
	 * Empty list given to the adapter before the first resume. refreshUI later replaces the
	 * adapter data with the Sharer list.
	 */
	private List<Video> mList = null;
	/**
	 * Latest list from RecPlay.Sharer. upload and onUploadPreparing search it by video id.
	 */
	private List<Video> mVideos;
	private Button mBtnLoadMoreVideo = null;
	private TextView mNoneMessage = null;
	private UserInfoCallBack mCallBack;

	public MyNativeVideoView(Context context) {
		super(context);
		initViews();
	}

	public MyNativeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MyNativeVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void setCallBack(UserInfoCallBack callback) {
		mCallBack = callback;
	}

	@Override
	protected void initViews() {
		// Created before registering the listener, so a callback that arrives before the first
		// resume searches an empty list rather than a null one.
		mVideos = new ArrayList<Video>();
		// Registration happens only here, so after onViewStop unregisters, this instance gets no
		// further Sharer callbacks.
		RecPlay.Sharer.registerListener(MyNativeVideoView.this);
		initWidget();
		addView(nativeVideoList);
		setMainView(false);
		super.initViews();
	}

	private void initWidget() {

		nativeVideoList = LayoutInflater.from(getContext()).inflate(
				R.layout.native_video_list, null);
		mPullTorefreshGridView = (PullToRefreshGridView) nativeVideoList
				.findViewById(R.id.gv_native_video_list);
		mGridView = mPullTorefreshGridView.getRefreshableView();
		// The spinner starts at construction and keeps running until refreshUI calls
		// onRefreshComplete on resume.
		mPullTorefreshGridView.setRefreshing();
		mNoneMessage = (TextView) nativeVideoList
				.findViewById(R.id.tv_none_message);

		mBtnLoadMoreVideo = (Button) nativeVideoList
				.findViewById(R.id.btn_native_video_list_more);
		mBtnLoadMoreVideo.setVisibility(View.GONE);
		mBtnLoadMoreVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startView(NativeVideoListView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_More_of_Native",
						"click_More_of_Native");

			}
		});

		mList = new ArrayList<Video>();
		mAdapter = new NativeVideoGridViewAdapter(getContext());
		mAdapter.setData(mList);
		mAdapter.setListener(new clickListener());
		mGridView.setNumColumns(VIDEO_COMLUMN_NUM);
		mGridView.setAdapter(mAdapter);
	}

	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The cast relies on the clicked view's tag holding its Video.
			Video video = (Video) v.getTag();
			LogUtils.d(TAG, "video status == " + video.getShareType());
			if (ShareType.ERROR.value() == video.getShareType()
					|| ShareType.PAUSE.value() == video.getShareType()) {
				// Fetches the Sharer's current record for this id before retrying, rather than
				// using the possibly stale tag object.
				video = RecPlay.Sharer.getVideoInfo(video.getVideoId());
				upload(video);
			} else {
				Intent intent = new Intent();
				intent.putExtra("isCloud", false);
				intent.putExtra("video", video);
				startView(ShareVideoView.class, intent);
				StatUtils.onEvent(getContext(), "RecPlay_click_Upload_in_Me",
						"click_Upload_in_Me");
			}
		}
	}

	/**
	 * 开始/重试往云端上传数据
	 */
	private void upload(final Video shareFileInfo) {
		// On a rejected retry, the grid is redrawn so the tile keeps showing its previous state.
		if (!checkBeforeShare(shareFileInfo)) {
			mAdapter.notifyDataSetChanged();
			return;
		}

		LogUtils.d(TAG, "video is going to upload!");
		// Marks both the object being uploaded and the matching entry in mVideos as PREING, since
		// the two may be different instances. The adapter then redraws before publishVideo starts
		// the upload.
		shareFileInfo.setShareType(ShareType.PREING.value());
		Video temp;
		for (int i = 0; i < mVideos.size(); i++) {
			temp = mVideos.get(i);
			if (temp.getVideoId().equals(shareFileInfo.getVideoId())) {
				mVideos.get(i).setShareType(ShareType.PREING.value());
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
		RecPlay.Sharer.publishVideo(shareFileInfo.getVideoUrl(),
				shareFileInfo.getVideoTitle(), shareFileInfo.getVideoDesc());
	}

	private boolean checkBeforeShare(Video shareFileInfo) {

		// Rejects in this order: no connection (toast), not on Wi-Fi unless the "notwificanupload"
		// preference is true (toast), and an upload already in FINISH state (no toast).
		if (!AndroidUtils.isConnect(getContext())) {
			ToastUtils.showToast(getContext(), getResources().getString(
					R.string.network_error), Toast.LENGTH_SHORT);
			return false;
		} else if (!PreferencesUtils.getBoolean(getContext(), "notwificanupload")
				&& !AndroidUtils.isWifiConnected(getContext())) {
			ToastUtils.showToast(getContext(), getResources().getString(
					R.string.not_wifi_tips), Toast.LENGTH_SHORT);
			return false;
		}

		// 分享完成，不再重试
		if (shareFileInfo != null
				&& shareFileInfo.getShareType() == ShareType.FINISH.value()) {
			return false;
		}

		return true;
	}

	@Override
	protected void onViewStop() {
		super.onViewStop();
		RecPlay.Sharer.unRegisterListener(MyNativeVideoView.this);
	}

	class UploadMesag {
		String videoId;
		float progress;
	}

	@Override
	public void onUploadStarted(String videoId) {

	}

	@Override
	public void onUploadCompleted(final String videoId) {

		post(new Runnable() {

			@Override
			public void run() {
				LogUtils.d(TAG, "onUploadCompleted");
				// A completed upload is shown at progress 100 in the FINISH state, and the user
				// info is refreshed afterwards.
				mAdapter.updateData(videoId, 100, ShareType.FINISH);
				LogUtils.d("onUploadCompleted mCallBack == null ? "
						+ (mCallBack != null));
				if (mCallBack != null) {
					mCallBack.toRefreshUserInfo();
				}
			}
		});
	}

	@Override
	public void onUploadFailed(final String videoId, final int errorCode,
			final String message) {
		post(new Runnable() {

			@Override
			public void run() {
				LogUtils.d(TAG, "onUploadFailed");
				// Passes the error code in the slot where the other callbacks pass a progress
				// value.
				mAdapter.updateData(videoId, errorCode, ShareType.ERROR);
			}
		});
	}

	@Override
	public void onUploadProgress(final String videoId, final float progress) {
		post(new Runnable() {

			@Override
			public void run() {
				// Truncates the progress, so a value of 42.9 is displayed as 42.
				mAdapter.updateData(videoId, (int) progress,
						ShareType.PROGRESS);
			}
		});
	}

	@Override
	public void onUploadPaused(final String videoId) {
		post(new Runnable() {

			@Override
			public void run() {
				LogUtils.d(TAG, "onUploadPaused");
				// A paused upload shows as PAUSE, so a tap on it continues the upload.
				mAdapter.updateData(videoId, 0, ShareType.PAUSE);
			}
		});
	}

	@Override
	public void onUploadPreparing(final String videoId) {
		LogUtils.d(TAG, "onUploadPreparing");
		// Searches mVideos on a new thread and marks only the first entry whose id matches as
		// PREING; the redraw is then posted back to the UI thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				for (Video temp : mVideos) {
					if (temp.getVideoId().equals(videoId)) {
						LogUtils.d("huangjun", "videoId=" + videoId);
						temp.setShareType(ShareType.PREING.value());
						post(new Runnable() {

							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
						break;
					}
				}
			}
		});

		t.start();
	}

	@Override
	public void onUploadPrepared(final String videoId, final String shareUrl) {
		LogUtils.d(TAG, "onUploadPrepared");
	}

	@Override
	public void onViewPause() {
		LogUtils.d(TAG, "onViewPause");
		super.onViewPause();
	}

	@Override
	public void onViewResume() {
		LogUtils.d(TAG, "onViewResume");
		// Installs a new refresh listener on every resume, replacing the previous one, then
		// reloads the list from Sharer.
		setRefreshListener();
		mVideos = RecPlay.Sharer.getVideoList();
		refreshUI(mVideos);
		super.onViewResume();
	}

	/**
	 * A null list and an empty list give the same screen. In both cases setData is skipped, so the
	 * adapter keeps its earlier data while the grid is hidden. Every path ends by stopping the
	 * refresh spinner and removing the progress dialog.
	 */
	private void refreshUI(List<Video> videos) {
		if (videos != null) {
			if (videos.size() > 0) {
				mGridView.setVisibility(View.VISIBLE);
				mBtnLoadMoreVideo.setVisibility(View.VISIBLE);
				mNoneMessage.setVisibility(View.GONE);
				mAdapter.setData(videos);
				mAdapter.notifyDataSetChanged();
			} else {
				mNoneMessage.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				mBtnLoadMoreVideo.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mNoneMessage.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mBtnLoadMoreVideo.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		}
		mPullTorefreshGridView.onRefreshComplete();
		removeProgressDialog();
	}

	private void setRefreshListener() {
		mPullTorefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Reloads the list synchronously inside the refresh callback, then asks
						// the callback owner to refresh the user info.
						mVideos = RecPlay.Sharer.getVideoList();
						LogUtils.d(TAG,
								"videos.size == " + (mVideos != null ? mVideos.size() : 0));
						refreshUI(mVideos);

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
