/*
 * Shows locally recorded videos in a pull-to-refresh grid and lets the user share, rename, delete
 * or resume uploading each one. The list comes from RecPlay.Sharer on every resume and every pull,
 * and refreshUI keeps mList and the adapter's data as the same list; the long-click lookup and
 * deletion depend on that. Adapter and dialog callbacks lead into share, toRename and toDelete.
 * Sharer upload callbacks are posted to the UI thread before they touch the adapter. The Sharer
 * listener is added in initViews and removed in onViewStop.
 */
package com.ZaldaTo.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.IShare;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.SdkDbManager;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.NativeVidoeListAdapter;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.pull.lib.PullToRefreshBase;
import com.ZaldaTo.ui.pull.lib.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NativeVideoListView extends EViewBase implements
		NativeVidoeListAdapter.ShareVideoListener, CommonDialog.Callback, RecPlay.Sharer.SharerListener {

	private static final String TAG = NativeVideoListView.class.getName();
	private View mView = null;
	private GridView mGridView = null;
	private PullToRefreshGridView mPullToRefreshGridView = null;
	private NativeVidoeListAdapter mAdapter = null;
	private List<Video> mList = null;
	private TextView mNoneMessage = null;
	private IShare mIShare;
	private SdkDbManager mSdkDbManager;
	
	public NativeVideoListView(Context context) {
		super(context);
		initViews();
	}
	
	public NativeVideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public NativeVideoListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	@Override
	protected void initViews() {
		// Registered at construction and removed in onViewStop, so upload callbacks reach the
		// adapter only between those two points.
		RecPlay.Sharer.registerListener(this);
		mIShare = RecPlay.getIShare();
		mSdkDbManager = RecPlay.getSdkDbManager();
		mView = LayoutInflater.from(getContext()).inflate(
				R.layout.native_video_list_layout, null);
		mPullToRefreshGridView = (PullToRefreshGridView) mView
				.findViewById(R.id.native_listview);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		// Starts the refresh indicator before any data exists; the onRefreshComplete call in
		// refreshUI, first reached from onViewResume, stops it.
		mPullToRefreshGridView.setRefreshing();
		setRefreshListener();
		mNoneMessage = (TextView) mView.findViewById(R.id.tv_none_message);
		mList = new ArrayList<Video>();
		mAdapter = new NativeVidoeListAdapter(getContext());
		// An empty list lets the grid render before the first load replaces it.
		mAdapter.setData(mList);
		mAdapter.setShareListener(this);
		mAdapter.setCallback(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemLongClickListener(new MyOnItemLongClick());
		addView(mView);
		setMainView(false);
		// Base initialisation runs only after this view's layout has been inflated and added.
		super.initViews();
	}

	class MyOnItemLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position indexes mList, which refreshUI keeps as the adapter's own data, so the item
			// matches the pressed cell.
			Video video = mList.get(position);

			// Passing this as the callback routes the dialog's choices back into toRename and
			// toDelete.
			CommonDialog dialog = new CommonDialog(
					getContext(),false, video, NativeVideoListView.this);
			dialog.show();
			return false;
		}

	}
	
	/**
	 * 从面板中删除视频记录
	 * @param video
	 */
	private boolean deleteRecordInMediaStore(Video video){
		/**
		 * 在SD卡可用的情况下,删除视频的文件，缩略图和数据库记录
		 */
		if(AndroidUtils.hasSdcard() && deleteVideo(video)){
			// The thumbnail and DB record go only after the video file is deleted; without an SD
			// card the && short-circuits and nothing is touched.
			deleteIcon(video);
			mSdkDbManager.deleteAndUpdateDbByPath(video.getVideoUrl());
			return true;
		}
		return false;
	}
	
	/**
	 * 删除视频文件
	 * @param video
	 * @return true 文件删除成功或者文件不存在，false删除失败或路径为空
	 */
	private boolean deleteVideo(Video video) {
		// Starts true so a file that is already gone counts as deleted: with a non-empty path and
		// no file, the MediaStore row is removed and true is returned.
		boolean result = true;
		try {
			String url = video.getVideoUrl();
			if (url != null && !url.equals("")) {
				ContentResolver resolver = getContext().getContentResolver();
				// Removes the MediaStore row whose _data column equals the path before the file
				// itself; the returned row count is not checked.
				resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?",
						new String[] { url });
				File file = new File(url);
				if (file.exists()) {
					result = file.delete();
				}
			}else{
				result = false;
			}
		} catch (Exception e) {
			LogUtils.w(e.toString());
			result = false;
		}
		return result;
	}
	
	/**
	 * 删除视频缩略图
	 * @param video
	 */
	private void deleteIcon(Video video) {
		try {
			String imageUrl = video.getVideoIconUrl();
			if (imageUrl != null && !imageUrl.equals("")) {
				File iconFile = new File(imageUrl);
				if (iconFile.exists()) {
					iconFile.delete();
				}
			}
		} catch (Exception e) {
			LogUtils.w(e.toString());
		}

	}
	
	@Override
	public void onViewResume() {
		super.onViewResume();
		getEViewFlipper().mBottomBar.setVisibility(View.GONE);
		// Reloads from Sharer on each resume, replacing the list reference that mList and the
		// adapter share.
		mList=RecPlay.Sharer.getVideoList();
		refreshUI(mList);
		setTitle(getResources().getString(R.string.native_video_list_selector));
	}


	@Override
	public void share(Video video, int position) {
		LogUtils.d(TAG, "video status == " + video.getShareType());
		// ERROR and PAUSE upload directly, using the latest info from Sharer for that id. All
		// other types open ShareVideoView as a non-cloud share.
		if (video.getShareType() == ShareType.ERROR.value() || video.getShareType() == ShareType.PAUSE.value()) {
			// Uses Sharer's current record for this id rather than the adapter's copy, so the
			// upload sees the latest title, description and state.
			Video shareVideo = RecPlay.Sharer.getVideoInfo(video.getVideoId());
			upload(shareVideo);
		} else {
			Intent intent = new Intent();
			intent.putExtra("isCloud", false);
			intent.putExtra("video", video);
			startView(ShareVideoView.class, intent);
			StatUtils.onEvent(getContext(), "RecPlay_click_Share_of_Native", "click_Share_of_Native");
		}
	}
	
	private void upload(Video  shareFileInfo){
		if (!checkBeforeShare(shareFileInfo)) {
			// Redraws the items so a rejected resume leaves the displayed state as it was.
			mAdapter.notifyDataSetChanged();
			return;
		}
		
		LogUtils.d(TAG, "video is going to upload!");
		RecPlay.Sharer.publishVideo(shareFileInfo.getVideoUrl(), shareFileInfo.getVideoTitle(),
				shareFileInfo.getVideoDesc());
	}
	
	private boolean checkBeforeShare(Video  shareFileInfo) {
		
		boolean result = true;
		// Offline rejects at once; when online and the "notwificanupload" preference reads false,
		// a non-Wi-Fi link also rejects, e.g. mobile data with the preference false gives the
		// not-Wi-Fi toast and false.
		if (!AndroidUtils.isConnect(getContext())) {
			// 网络异常
			ToastUtils.showToast(getContext(),
					getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
			result = false;
		} else if (!PreferencesUtils.getBoolean(getContext(),
				"notwificanupload") // 开启仅WIFI上传，显示当前为非WIFI状态
				&& !AndroidUtils.isWifiConnected(getContext())) {
			ToastUtils.showToast(getContext(),
					getResources().getString(R.string.not_wifi_tips), Toast.LENGTH_SHORT);
			result = false;
		}
		// Runs regardless of the network branches, so a finished share is refused even when
		// online; a null video skips this test.
		if (shareFileInfo != null
				&& shareFileInfo.getShareType() == ShareType.FINISH.value()) {// 分享已完成，不再上传
			result = false;
		}
		return result;
	}
	

	/**
	 * 重命名视频文件名
	 * @param video 视频信息
	 * @param inputName 重命名的文件名
	 */
	private void renameVideoRecord(Video video,String inputName) {

		String videoId=video.getVideoId();
		if(mSdkDbManager.isVideoExist(videoId)){
			List<String> videoNames=mSdkDbManager.getShowNameOfVideo();
			// Any name already stored as a show name is refused with a toast quoting it, and
			// neither the DB nor the adapter changes.
			if(videoNames.contains(inputName)){
				StringBuffer sb = new StringBuffer();
				sb.append("'").append(inputName).append("'").append(getContext().getResources().getString(R.string.file_name_exists));
				Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG)
				.show();
				return;
			}
			// The DB is renamed first; then the adapter updates the visible item.
			mSdkDbManager.renameAndUpdateDb(video.getVideoId(), inputName);
			mAdapter.setVideoRename(video, inputName);
			StatUtils.onEvent(getContext(), "RecPlay_Num_of_Rename", "Num_of_Rename");
			
		}else{
			LogUtils.e(TAG, "video which should be in db is not exists");
		}
	}
	
	private void setRefreshListener(){
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// Same reload as onViewResume, so pulling picks up videos recorded since the last
				// resume.
				mList = RecPlay.Sharer.getVideoList();
				refreshUI(mList);		
			}

			@Override
			public void onLoading() {
				
			}
			
		});
	}

	@Override
	public void onUploadCompleted(final String videoId) {
		post(new Runnable(){

			@Override
			public void run() {
				// Completion forces progress to 100 and the FINISH state, which checkBeforeShare
				// later refuses to upload again.
				mAdapter.updataItem(videoId, 100, ShareType.FINISH);
			}
			
			
		});
		
	}

	@Override
	public void onUploadFailed(final String videoId, final int error,
			final String info) {
		post(new Runnable(){

			@Override
			public void run() {
				// Hands the adapter the error code together with the ERROR state, which makes a
				// later tap resume through share.
				mAdapter.updataItem(videoId, error, ShareType.ERROR);
			}
			
			
		});
		
	}

	@Override
	public void onUploadPaused(final String videoId) {
		post(new Runnable(){

			@Override
			public void run() {
				// A pause resets progress to 0 and sets the state to PAUSE, so a tap continues it.
				mAdapter.updataItem(videoId, 0, ShareType.PAUSE);
			}
			
			
		});
	}

	@Override
	public void onUploadPrepared(String videoId, String vid) {
		
	}

	@Override
	public void onUploadPreparing(String videoId) {
		
	}

	@Override
	public void onUploadProgress(final String videoId, final float percent) {
		post(new Runnable(){

			@Override
			public void run() {
				// The cast truncates the fraction, so 42.9 shows as 42.
				mAdapter.updataItem(videoId, (int) percent, ShareType.PROGRESS);
			}
			
			
		});
		
	}

	@Override
	public void onUploadStarted(String videoId) {
		
	}
	@Override
	protected void onViewStop() {
		super.onViewStop();
		RecPlay.Sharer.unRegisterListener(this);
	}

	@Override
	public void toRename(Video video,String inputName) {
		renameVideoRecord(video, inputName);
	}

	@Override
	public void toDelete(Video video) {
		String id = video.getVideoId();

		if (id != null && !id.equals("")) {
			
			// An item still uploading is not deleted; the toast explains and the list stays
			// unchanged.
			if (mIShare.isUploading(id)) {
				ToastUtils.showToast(getContext(),R.string.dont_delete_tips, Toast.LENGTH_LONG);
				return;
			}else if(deleteRecordInMediaStore(video)){
				// The item leaves the list only when its file and record are gone.
				mList.remove(video);
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * A null list shows the empty message and an empty grid, so mList always holds what the
	 * adapter shows. Either way the refresh ends and the progress dialog closes.
	 */
	private void refreshUI(List<Video> videos){
		// Both callers assign mList just before calling, so videos is already mList in this
		// branch.
		if (videos != null) {
			mAdapter.setData(videos);
			mGridView.setVisibility(View.VISIBLE);
			mNoneMessage.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		} else {
			mList = new ArrayList<Video>();
			mAdapter.setData(mList);
			mNoneMessage.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
		mPullToRefreshGridView.onRefreshComplete();
		removeProgressDialog();
	}

	
}
