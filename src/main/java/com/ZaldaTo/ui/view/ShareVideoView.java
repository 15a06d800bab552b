/*
 * Shows one recorded video for sharing. The screen has a thumbnail with a play button, an editable
 * title and description, a terms checkbox and a grid of share targets, or an upload-status panel
 * in place of the editor. The video comes from the intent in onViewIntent or, failing that, from
 * RecPlay.Sharer's last video in checkVideoFile, and its share type picks the layout in refreshUI.
 * A grid click either starts an upload through RecPlay.Sharer.publishVideo, whose returned id is
 * kept in mVideoId, or sends an ACTION_SEND intent straight to the chosen app through socialShare.
 * The view listens to the sharer only between onViewResume and onViewPause; each callback posts
 * its UI change and acts only when its id equals mVideoId, and onUploadPrepared finishes a share
 * that was waiting for the upload's link.
 */
package com.ZaldaTo.ui.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaldaTo.common.LYContext;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.IShare;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareConfig;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.AsyncImageLoader;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.widget.CancleUploadDialog;
import com.ZaldaTo.ui.widget.ShareView;
import com.ZaldaTo.ui.widget.UploadTipsDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance handles its own widget clicks, agreement checkbox changes and upload events,
 * because it implements all three listener interfaces.
 */
public class ShareVideoView extends EViewBase implements View.OnClickListener, RecPlay.Sharer.SharerListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = ShareVideoView.class.getSimpleName();
    private ImageView               mIgThumbnail;
    private ImageButton             mIbVideoPlay;
    private TextView                mTvVideoTime;
    private EditText                mEtVideoName;
    private EditText                mEtVideoDescription;
    private ImageButton             mIbClearName;
    private ImageButton             mIbClearDescription;
    private CheckBox                mCbAgreement;
    private TextView                mTvAgreement;
    private RelativeLayout          mRlNoVideo;
    private ShareView               mShareView;
    private ShareConfig             mConfig;
    /**
     * Id of the video whose upload events this view follows. Listener callbacks compare their id
     * to it, and upload() replaces it with the id from publishVideo. It is empty at start and
     * after onUploadCompleted, and the item-click handler treats an empty id as nothing left to
     * upload.
     */
    private String                  mVideoId             = "";
    private RelativeLayout          mRlVideoView;
    private LinearLayout            mLlUpload;
    private TextView                mTvVideoUploadStatus;
    private LinearLayout            mLlSeeVideo, mLlVideoUpload, mLlUploadError;
    private TextView                mTvVideoProgress;
    private ProgressBar             mPbVideoUpload;
    /**
     * Last progress value shown, the float from onUploadProgress truncated to int, so 42.9 is kept
     * as 42.
     */
    private int                     mProgressNum         = 0;
    private ImageButton             mIbVideoUploadCancle;
    private CancleUploadDialog      mCancleUploadDialog;
    private Button                  mBtnUploadContinue;
    private LinearLayout            mLlVideoName;
    private LinearLayout            mLlVideoDesc;
    /**
     * Records whether the first share item (position 0) or the continue button started the upload.
     * While it is true, onUploadPrepared does not pass the new link on to mResolveInfo.
     */
    private boolean                 isYSXShare           = false;
    /**
     * Local path of the video file. It is checked for existence before playing, before the
     * upload-or-share decision and when picking the shared image. checkBeforeShare refuses to
     * upload only when it is null.
     */
    private String                  mFilePath;
    /**
     * Share link, taken from the stored video record or from onUploadPrepared; the see-video row
     * hands it to ForumView.
     */
    private String                  mVideoShareUrl;
    /**
     * Where the video came from: 0 after a pause, FROM_CLOUD or FROM_SHARE. In onViewResume only
     * FROM_SHARE skips reloading mShareVideo from the sharer, and the item-click handler treats
     * FROM_SHARE like a video that already has a link.
     */
    private int                     mFromView            = 0;
    private static final int        FROM_CLOUD           = 1;
    private static final int        FROM_SHARE           = 2;
    /**
     * Upload service from RecPlay, asked whether an id is uploading and used to build a share link
     * for an id.
     */
    private IShare mIShare = null;
    /**
     * Path of the logo copy made by copyLogoToSdc. It is used as the shared image when no local
     * video file exists, and it stays null when no SD card was found.
     */
    private String                  mDefaultImgPath;
    /**
     * Share target picked on the last grid click, kept so that onUploadPrepared can finish that
     * share once an upload has a link.
     */
    private ResolveInfo             mResolveInfo;

    /**
     * The share service is stored before the widgets are built, because the grid click handler set
     * up in initViews reads it.
     */
    public ShareVideoView(Context context) {

        super(context);
        mIShare = RecPlay.getIShare();
        initViews();

    }

       /**
        * Created on first need by the item-click handler and reused for later clicks.
        */
       private UploadTipsDialog mUploadTipsDialog;
    /**
     * Inflates the layout, wires the widgets, attaches the content and copies the logo, then calls
     * the base implementation last. The image loader is created here so it exists before any video
     * data reaches setVideoDataToUI.
     */
    @Override
    protected void initViews() {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.share_video_view,
                null);
        //默认显示
        if (!PreferencesUtils.getBoolean(getContext(), "is_sharepermission")) {
            PreferencesUtils.putBoolean(getContext(), "sharepermission", true);
            PreferencesUtils.putBoolean(getContext(), "is_sharepermission", true);
        }
        mAsyncImageLoader = new AsyncImageLoader();
        initWidght(contentView);
        addView(contentView);
        copyLogoToSdc();
        super.initViews();

    }

    /**
     * Looks up every widget, restores the agreement box from the sharepermission preference and
     * routes clicks to onClick. The no-video panel starts visible until setVideoDataToUI hides it.
     */
    private void initWidght(View v) {

        mRlNoVideo = (RelativeLayout) v.findViewById(R.id.rl_no_video);
        mRlNoVideo.setVisibility(View.VISIBLE);

        mRlVideoView = (RelativeLayout) v.findViewById(R.id.rl_video_view);
        mIgThumbnail = (ImageView) v.findViewById(R.id.iv_video);
        mIbVideoPlay = (ImageButton) v.findViewById(R.id.ib_video_play);
        mTvVideoTime = (TextView) v.findViewById(R.id.tv_video_time);

        mLlVideoName = (LinearLayout) v.findViewById(R.id.ll_video_name);
        mLlVideoDesc = (LinearLayout) v.findViewById(R.id.ll_video_description);
        mEtVideoName = (EditText) v.findViewById(R.id.et_video_name);
        mEtVideoDescription = (EditText) v.findViewById(R.id.et_video_description);
        mIbClearName = (ImageButton) v.findViewById(R.id.ib_clear_video_name);
        mIbClearDescription = (ImageButton) v.findViewById(R.id.ib_clear_video_description);
        mCbAgreement = (CheckBox) v.findViewById(R.id.cb_agreement);
        mTvAgreement = (TextView) v.findViewById(R.id.tv_agreement);
        mShareView = (ShareView) v.findViewById(R.id.gv_share_view);
        mShareView.setAddYSXLogo(true);

        mLlUpload = (LinearLayout) v.findViewById(R.id.ll_upload);
        mTvVideoUploadStatus = (TextView) v.findViewById(R.id.tv_upload_status);
        mLlSeeVideo = (LinearLayout) v.findViewById(R.id.ll_see_video);
        mLlVideoUpload = (LinearLayout) v.findViewById(R.id.ll_video_upload);
        mTvVideoProgress = (TextView) v.findViewById(R.id.tv_video_progress);
        mPbVideoUpload = (ProgressBar) v.findViewById(R.id.pb_video_upload);
        mIbVideoUploadCancle = (ImageButton) v.findViewById(R.id.ib_video_upload_cancle);
        mLlUploadError = (LinearLayout) v.findViewById(R.id.ll_upload_error);
        mBtnUploadContinue = (Button) v.findViewById(R.id.btn_continue_upload);

        mCbAgreement.setChecked(PreferencesUtils.getBoolean(getContext(),
                "sharepermission"));
        // The listener is attached after setChecked, so restoring the saved value does not write
        // it back through onCheckedChanged.
        mCbAgreement.setOnCheckedChangeListener(this);

        mIbVideoPlay.setOnClickListener(this);
        mIbClearName.setOnClickListener(this);
        mIbClearDescription.setOnClickListener(this);
        mTvAgreement.setOnClickListener(this);
        mLlSeeVideo.setOnClickListener(this);
        mIbVideoUploadCancle.setOnClickListener(this);
        mBtnUploadContinue.setOnClickListener(this);

        setEditListener();
        // Decides on each click between telling the user something, starting an upload and sharing
        // at once. An empty title blocks everything, and checkBeforeUpload must pass even for a
        // share that needs no upload. Position 0 is treated as the upload target itself; every
        // other position is an app to send the link to.
        mShareView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	LogUtils.d("test", "onItemClick !");
                if (TextUtils.isEmpty(mEtVideoName.getText().toString())) {
                    ToastUtils.showToast(getContext(),
                            getResources().getString(R.string.sharevideoview_input_video_name),
                            Toast.LENGTH_SHORT);
                } else if (checkBeforeUpload()) {
                    // The chosen target is remembered before branching, so an upload started below
                    // can still share to it from onUploadPrepared.
                    mResolveInfo = (ResolveInfo) mShareView.getAdapter().getItem(position);
                    LogUtils.d("test", "mResolveInfo is null ? == " + (mResolveInfo == null));
                    LogUtils.d("test", "mFilePath = " + mFilePath);
                    
                    
                    if (!TextUtils.isEmpty(mFilePath)) {
                    	LogUtils.d("test", "mFilePath ===  " + mFilePath);
                        File file = new File(mFilePath);
                        LogUtils.d("test", "file.exists() = " + file.exists());
                        if (null != file && file.exists()) {
                            LogUtils.d("test", "mVideoId == " + mVideoId + ", mShareManager.isUploading(mVideoId) == " + mIShare.isUploading(mVideoId));
                            // With the local file present, this branch treats the video as already
                            // handled: it has no id yet, an upload for its id is running, or it
                            // was opened as FROM_SHARE. For example, once onUploadCompleted has
                            // cleared mVideoId, a later click on an app shares with the stored
                            // link instead of uploading again.
                            if (TextUtils.isEmpty(mVideoId) || mIShare.isUploading(mVideoId) || mFromView == FROM_SHARE) {
                                LogUtils.d("test", "mVideoId == " + mVideoId + ", click position == " + position);
                                if (position == 0) {
                                    // Position 0 only reports status here: still uploading, or
                                    // otherwise already uploaded.
                                    if (mIShare.isUploading(mVideoId)) {
                                        ToastUtils.showToast(getContext(),
                                                getResources().getString(R.string.uploading_video_text),
                                                Toast.LENGTH_SHORT);
                                        StatUtils.onEvent(getContext(), "RecPlay_Share_Video_to_YSX", "YSX");
                                    } else {
                                        ToastUtils.showToast(
                                                getContext(),
                                                getResources()
                                                        .getString(
                                                                R.string.sharevideoview_video_has_uploaded),
                                                Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    // Passes the record's share URL, which may be empty; in that
                                    // case socialShare asks mIShare for a link built from
                                    // mVideoId.
                                    socialShare(mResolveInfo, mVideoId, mShareVideo.getVideoShareUrl());
                                }
                            } else {
                            	// Otherwise the video has an id that is not uploading, so it is
                            	// uploaded. This goes through the tips dialog, whose confirm
                            	// button calls upload(), unless the unshow_upload_remind
                            	// preference says to skip the dialog.
                            	if (!PreferencesUtils.getBoolean(getContext(), "unshow_upload_remind")) {
                                    if (null == mUploadTipsDialog) {
                                        mUploadTipsDialog = createUploadTipsDialog();
                                    }
                                    mUploadTipsDialog.show();
                                } else {
                                    upload();
                                }
                                // Callbacks are posted to the UI thread, so they run after this
                                // handler returns and see this value, even when upload() ran just
                                // above or the dialog confirms later.
                                isYSXShare = position == 0;

                                if (isYSXShare) {
                                    StatUtils.onEvent(getContext(),
                                            "RecPlay_Share_Video_to_YSX", "YSX");
                                }
                            }
                        } else {
                            // A path that no longer points to a file cannot be uploaded. Position
                            // 0 reports the video as uploaded, and other positions share the
                            // stored record's id and link.
                            if (position == 0) {
                                ToastUtils.showToast(getContext(),
                                        getResources().getString(R.string.sharevideoview_video_has_uploaded),
                                        Toast.LENGTH_SHORT);
                            } else {
                                LogUtils.d("mResolveInfo = " + mResolveInfo);
                                LogUtils.d("mShareVideo =  null ? " + (mShareVideo == null));
                                LogUtils.d("videoId = " + mShareVideo.getVideoId());
                                LogUtils.d("url = " + mShareVideo.getVideoShareUrl());
                                socialShare(mResolveInfo, mShareVideo.getVideoId(), mShareVideo.getVideoShareUrl());
                            }

                        }
                    } else {
                        // With no local path at all, only a FROM_SHARE video can still be shared;
                        // for any other source the click is just logged.
                        if (FROM_SHARE == mFromView) {
                            if (position == 0) {
                                ToastUtils.showToast(
                                        getContext(),
                                        getResources().getString(
                                                R.string.sharevideoview_video_has_uploaded),
                                        Toast.LENGTH_SHORT);
                            } else {
                                socialShare(mResolveInfo, mShareVideo.getVideoId(), mShareVideo.getVideoShareUrl());
                            }
                        } else {
                            LogUtils.i(TAG, "click to share : video path is null and not click ysx!");
                        }

                    }

                    LogUtils.d(TAG, "isYSXShare == " + isYSXShare
                            + ", click item num ： " + position);
                }
            	
            }

        });
    }

    /**
     * Checks the upload preconditions in a fixed order and shows a toast only for the first that
     * fails. The terms box must be checked, a network must be connected, and Wi-Fi is required
     * unless the notwificanupload preference allows mobile data. With the box unchecked and no
     * network, only the agreement toast appears.
     */
    private boolean checkBeforeUpload() {

        boolean isCanUpload = true;
        if (!mCbAgreement.isChecked()) {
            ToastUtils.showToast(getContext(),
                    getResources().getString(R.string.sharevideoview_check_agreement),
                    Toast.LENGTH_SHORT);
            isCanUpload = false;
        } else if (!AndroidUtils.isConnect(getContext())) {
            ToastUtils.showToast(getContext(), getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT);
            isCanUpload = false;
        } else if (!PreferencesUtils.getBoolean(getContext(), "notwificanupload")
                && !AndroidUtils.isWifiConnected(getContext())) {
            ToastUtils.showToast(getContext(), getResources().getString(R.string.not_wifi_tips),
                    Toast.LENGTH_SHORT);
            isCanUpload = false;
        }
        return isCanUpload;
    }

    /**
     * Falls back to the sharer's last video when no record was found. It creates a fresh
     * ShareConfig for the title and description defaults, then either shows the no-video panel or
     * copies the video's id and path into the fields and fills the editor.
     */
    private void checkVideoFile() {
        mConfig=new ShareConfig(getContext());
        Video video = RecPlay.Sharer.getLastVideo();
        if (null == video) {
            LogUtils.e(TAG, "no file exist!");
            mRlNoVideo.setVisibility(View.VISIBLE);
        } else {
            mShareVideo = video;
          mVideoId = mShareVideo.getVideoId();
          mFilePath = video.getVideoUrl();
          setVideoDataToUI(video, mConfig);
        }
    }

    /**
     * Fills the thumbnail, duration, title and description from a video and hides the no-video
     * panel; it also stores the video's id in mVideoId.
     */
    private void setVideoDataToUI(Video video, ShareConfig config) {
        mVideoId=video.getVideoId();
        final String icon = video.getVideoIconUrl();
        // The icon URL is kept as the image view's tag, so a load that finishes late for an older
        // icon fails the tag check in the callback and is ignored.
        mIgThumbnail.setTag(icon);
        mRlNoVideo.setVisibility(View.GONE);
        if (icon != null) {
            // The loader returns a cached drawable at once, or null; on null the default icon is
            // shown until the callback supplies the image.
            Drawable cachedImage = mAsyncImageLoader.loadDrawable(
                    icon, new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                String imageUrl) {
                            String requestedUrl = (String) mIgThumbnail.getTag();
                            if (requestedUrl!=null && requestedUrl.equals(imageUrl)) {
                                mIgThumbnail.setImageDrawable(imageDrawable);
                            }
                        }
                    });
            if (cachedImage != null) {
                mIgThumbnail.setImageDrawable(cachedImage);
            }else{
                mIgThumbnail.setImageResource(R.drawable.default_icon);
            }
        }else{
            mIgThumbnail.setImageResource(R.drawable.default_icon);
        }
        
        mTvVideoTime.setText(DateUtil.formatTime(video.getVideoDuration()));

        Map<String, Object> params = new HashMap<String, Object>();
        String fileName = "";
        // The new name wins only when it is non-empty and differs from the original. A new name
        // "clip2" with original "clip1" gives "clip2", while an empty new name gives "clip1".
        if (!TextUtils.isEmpty(video.getVideoNewName()) && !video.getVideoNewName().equals(video.getVideoName())) {
            fileName = video.getVideoNewName();
        } else {
            fileName = video.getVideoName();
        }
        LogUtils.d(TAG, "fileName = " + fileName
                + ", " + video.getVideoNewName());
        LogUtils.d(TAG, "mVideoId = " + mVideoId);
        params.put("fileName", fileName);
        // The config title is built with fileName as a parameter, and an empty result falls back
        // to the plain file name. An empty config description clears the description field.
        String title = config.getTitle(params);
        if (!TextUtils.isEmpty(title)) {
            mEtVideoName.setText(config.getTitle(params));
        } else {
            mEtVideoName.setText(fileName);
        }
        String desc = config.getDesc(null);
        if (!TextUtils.isEmpty(desc)) {
            mEtVideoDescription.setText(config.getDesc(null));
        }else{
            mEtVideoDescription.setText("");
        }
    }

    /**
     * Builds the pre-upload notice with an empty title and confirm and cancel labels. The
     * unshow_upload_remind key passed in is the same preference the item-click handler reads to
     * skip this dialog, and only the confirm listener starts upload().
     */
    private UploadTipsDialog createUploadTipsDialog() {
        return new UploadTipsDialog(getContext(), "",
                getResources().getString(R.string.sharevideoview_tips_before_uploading),
                getResources().getString(R.string.btn_dialog_confirm),
                getResources().getString(R.string.btn_dialog_cancle),
                true, "unshow_upload_remind", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upload();
                    }
                });
    }

    /**
     * Builds the dialog that stops an upload. An empty mVideoId, as left by onUploadCompleted,
     * means nothing is left to stop, so the dialog only reports that the video is uploaded.
     * Otherwise it asks the sharer to pause that id and shows the cancelled text.
     */
    private CancleUploadDialog createCancleUploadDialog() {
        return new CancleUploadDialog(getContext(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                        if (TextUtils.isEmpty(mVideoId)) {
                            ToastUtils.showToast(
                                    getContext(),
                                    getResources().getString(R.string.sharevideoview_video_has_uploaded),
                                    Toast.LENGTH_SHORT);
                        } else {
                            RecPlay.Sharer.pausePublishVideo(mVideoId);
                            mTvVideoUploadStatus.setText(R.string.sharevideoview_cancle_upload_text);
                            StatUtils.onEvent(getContext(), "RecPlay_Num_of_Cancle_Upload", "Num_of_Cancle_Upload");
                        }
                    }
                });
    }

    /**
     * Current video record: the passed-in video, the sharer's record for mVideoId, the last video,
     * or a new Video built in upload(). Its share type drives refreshUI and its share URL feeds
     * socialShare.
     */
    private Video mShareVideo;

    /**
     * Reads the video handed over in the intent when the isCloud extra is false, which is its
     * default. A video whose share type is UNKNOW or ERROR is shown from the intent itself. For
     * any other type the record is looked up in the sharer by id, and only its stored title and
     * description go into the editor.
     */
    @Override
    protected void onViewIntent(Intent intent) {

        super.onViewIntent(intent);
        final boolean isCloud = intent.getBooleanExtra("isCloud", false);
        if (!isCloud) {
            mFromView = FROM_CLOUD;
            mConfig = new ShareConfig(getContext());
            final Video video = (Video) intent.getSerializableExtra("video");
            // Precondition: the intent carries a video extra, since its path is read straight
            // away.
            mFilePath = video.getVideoUrl();
            if (video.getShareType() == ShareType.UNKNOW.value()
                    || video.getShareType() == ShareType.ERROR.value()) {
                mShareVideo = video;
                setVideoDataToUI(video, mConfig);
            } else {
                mVideoId = video.getVideoId();
                mShareVideo = RecPlay.Sharer.getVideoInfo(mVideoId);
                if (null != mShareVideo) {
                    mEtVideoName.setText(mShareVideo.getVideoTitle());
                    mEtVideoDescription.setText(mShareVideo.getVideoDesc());
                }
            }
        }
    }

    /**
     * Shows the bottom bar, clears the title and registers for upload events before reading state.
     * Unless the video came as FROM_SHARE, the record is reloaded by mVideoId so the layout
     * follows the sharer's current state. With no record, checkVideoFile loads the last video, and
     * refreshUI then picks the layout.
     */
    @Override
    public void onViewResume() {
        LogUtils.d(TAG, "onViewResume");
        super.onViewResume();
        getEViewFlipper().mBottomBar.setVisibility(View.VISIBLE);
        setTitle("");
        RecPlay.Sharer.registerListener(this);
        if (FROM_SHARE == mFromView) {
            if (mRlNoVideo.isShown()) {
                mRlNoVideo.setVisibility(View.GONE);
            }
			
        } else {
            mShareVideo = RecPlay.Sharer.getVideoInfo(mVideoId);
        }
        if (null != mShareVideo) {
            mVideoShareUrl = mShareVideo.getVideoShareUrl();
        }else{
            checkVideoFile();
        }
        LogUtils.d("mShareVideo === " + mShareVideo);
        refreshUI(mShareVideo);
    }

    /**
     * Stops upload events from reaching the hidden view and resets mFromView to 0, so the next
     * resume reloads the record by id.
     */
    @Override
    public void onViewPause() {

        super.onViewPause();
        LogUtils.d(TAG, "onViewPause");
        RecPlay.Sharer.unRegisterListener(this);
        mFromView = 0;
    }

    /**
     * Maps the video's share type to a layout; a null video counts as UNKNOW with progress 0.
     * Preparing, prepared and start states show the upload panel, with progress and cancel hidden
     * while preparing, and PROGRESS also sets the bar. UNKNOW and any unlisted type show the
     * editable editor, FINISH shows the see-video row, and ERROR and PAUSE show the error row with
     * different status text. Every upload state locks both text fields.
     */
    private void refreshUI(Video video) {
        int uploadState = -1;
        if (null == video) {
            uploadState = ShareType.UNKNOW.value();
        } else {
            uploadState = video.getShareType();
        }
        int progress = 0;
        if (null != video) {
            progress = video.getUploadProgress();
        }
        if (uploadState == ShareType.PREING.value()
                || uploadState == ShareType.PREPARED.value()
                || uploadState == ShareType.STARTUPLOAD.value()) {
            mRlVideoView.setVisibility(View.GONE);
            mLlUpload.setVisibility(View.VISIBLE);
            mLlVideoUpload.setVisibility(View.VISIBLE);
            mLlSeeVideo.setVisibility(View.GONE);
            mLlUploadError.setVisibility(View.GONE);
            // In these states only the text shows the percentage; the bar itself is set in the
            // PROGRESS branch and by onUploadProgress.
            mTvVideoProgress.setText(progress + "%");
            LogUtils.d("progress", "progress == " + progress);
            mEtVideoName.setEnabled(false);
            mEtVideoDescription.setEnabled(false);
            mTvVideoUploadStatus.setText(R.string.uploading_video_text);
            if (uploadState == ShareType.PREING.value()) {
                mTvVideoProgress.setVisibility(View.INVISIBLE);
                mPbVideoUpload.setVisibility(View.INVISIBLE);
                mIbVideoUploadCancle.setVisibility(View.INVISIBLE);
                mTvVideoUploadStatus.setText(R.string.prepare_upload);
            } else {
                mTvVideoProgress.setVisibility(View.VISIBLE);
                mPbVideoUpload.setVisibility(View.VISIBLE);
                mIbVideoUploadCancle.setVisibility(View.VISIBLE);
                
            }

        } else if (uploadState == ShareType.PROGRESS.value()) {
            mRlVideoView.setVisibility(View.GONE);
            mLlUpload.setVisibility(View.VISIBLE);
            mLlVideoUpload.setVisibility(View.VISIBLE);
            mLlSeeVideo.setVisibility(View.GONE);
            mLlUploadError.setVisibility(View.GONE);
            mEtVideoName.setEnabled(false);
            mEtVideoDescription.setEnabled(false);
            mTvVideoUploadStatus.setText(R.string.uploading_video_text);
            mTvVideoProgress.setVisibility(View.VISIBLE);
            mPbVideoUpload.setVisibility(View.VISIBLE);
            mPbVideoUpload.setProgress(progress);
            mTvVideoProgress.setText(progress + "%");

        } else if (uploadState == ShareType.UNKNOW.value()) {
            mRlVideoView.setVisibility(View.VISIBLE);
            mLlUpload.setVisibility(View.GONE);
            mEtVideoName.setEnabled(true);
            mEtVideoDescription.setEnabled(true);
            mPbVideoUpload.setProgress(progress);
            mTvVideoProgress.setText(progress + "%");
        } else if (uploadState == ShareType.FINISH.value()) {
            mRlVideoView.setVisibility(View.GONE);
            mLlUpload.setVisibility(View.VISIBLE);
            mLlVideoUpload.setVisibility(View.GONE);
            mLlSeeVideo.setVisibility(View.VISIBLE);
            mLlUploadError.setVisibility(View.GONE);
            mTvVideoUploadStatus.setText(R.string.upload_success_text);
            mEtVideoName.setEnabled(false);
            mEtVideoDescription.setEnabled(false);
        } else if (uploadState == ShareType.ERROR.value()) {

            mRlVideoView.setVisibility(View.GONE);
            mLlUpload.setVisibility(View.VISIBLE);
            mLlVideoUpload.setVisibility(View.GONE);
            mLlSeeVideo.setVisibility(View.GONE);
            mLlUploadError.setVisibility(View.VISIBLE);
            mEtVideoName.setEnabled(false);
            mEtVideoDescription.setEnabled(false);
            mTvVideoUploadStatus.setText(R.string.upload_error_text);
        } else if (uploadState == ShareType.PAUSE.value()) {
            mRlVideoView.setVisibility(View.GONE);
            mLlUpload.setVisibility(View.VISIBLE);
            mLlVideoUpload.setVisibility(View.GONE);
            mLlSeeVideo.setVisibility(View.GONE);
            mLlUploadError.setVisibility(View.VISIBLE);
            mTvVideoUploadStatus.setText(R.string.sharevideoview_upload_cancle);
            mEtVideoName.setEnabled(false);
            mEtVideoDescription.setEnabled(false);
        } else {
            mRlVideoView.setVisibility(View.VISIBLE);
            mLlUpload.setVisibility(View.GONE);
            mEtVideoName.setEnabled(true);
            mEtVideoDescription.setEnabled(true);

        }
        // Runs after the enable flags change, because backgrounds, hints and clear buttons depend
        // on whether each field is enabled.
        setClearBtnStatus(mEtVideoName, mIbClearName, mLlVideoName, true);
        setClearBtnStatus(mEtVideoDescription, mIbClearDescription, mLlVideoDesc, false);
    }

    /**
     * Styles one input for its enabled state. When enabled, the field gets the input background
     * and its own hint, and the clear button shows only when there is text. When disabled, the
     * background is transparent, the clear button is hidden, and an empty field loses its hint so
     * a locked blank field shows nothing.
     */
    private void setClearBtnStatus(EditText editText, ImageButton btn, LinearLayout layout,
            boolean isVideoName) {
        String content = editText.getText().toString();
        if (editText.isEnabled()) {
            layout.setBackgroundResource(R.drawable.bg_edit_input);
            if (isVideoName) {
                editText.setHint(R.string.sharevideoview_video_name_hint);
            } else {
                editText.setHint(R.string.sharevideoview_video_description_hint);
            }
            if (TextUtils.isEmpty(content)) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }

        } else {
            if (TextUtils.isEmpty(content)) {
                editText.setHint("");
            }
            layout.setBackgroundColor(getResources().getColor(R.color.color_00000000));
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Starts publishing the local file when checkBeforeShare allows it. The sharer's record is
     * reloaded first, and a non-empty stored title or description wins over what is typed. A
     * stored title "Match" with the field reading "Final" still publishes "Match"; a missing
     * record is replaced by a new Video holding the trimmed field text.
     */
    private void upload() {

        if (checkBeforeShare()) {
            mShareVideo = RecPlay.Sharer.getVideoInfo(mVideoId);
            final String videoName = mEtVideoName.getText().toString().trim();
            final String videoDescripton = mEtVideoDescription.getText().toString().trim();
            if (null == mShareVideo) {
                mShareVideo = new Video();
                mShareVideo.setVideoTitle(videoName);
                mShareVideo.setVideoDesc(videoDescripton);
            } else {
                if (TextUtils.isEmpty(mShareVideo.getVideoTitle())) {
                    mShareVideo.setVideoTitle(videoName);
                }
                if (TextUtils.isEmpty(mShareVideo.getVideoDesc())) {
                    mShareVideo.setVideoDesc(videoDescripton);
                }
            }
            // publishVideo's return value becomes mVideoId, which later upload callbacks must
            // match. The fields are then locked because their text has been sent.
            mVideoId = RecPlay.Sharer.publishVideo(mFilePath, mShareVideo.getVideoTitle(),
                    mShareVideo.getVideoDesc());
            mEtVideoName.setEnabled(false);
            mEtVideoDescription.setEnabled(false);
            setClearBtnStatus(mEtVideoName, mIbClearName, mLlVideoName, true);
            setClearBtnStatus(mEtVideoDescription, mIbClearDescription, mLlVideoDesc, false);
           
        }
    }

    private AsyncImageLoader mAsyncImageLoader = null;

    /**
     * Only afterTextChanged does work: each field shows its clear button when it has text and
     * hides it when empty. Clearing through onClick sets empty text, which passes through this
     * watcher and hides the button.
     */
    private void setEditListener() {

        mEtVideoName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) {
                    mIbClearName.setVisibility(View.GONE);
                } else {
                    mIbClearName.setVisibility(View.VISIBLE);
                }
            }

        });
        mEtVideoDescription.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) {
                    mIbClearDescription.setVisibility(View.GONE);
                } else {
                    mIbClearDescription.setVisibility(View.VISIBLE);
                }

            }

        });
    }

    /**
     * Refuses an upload when the record is already FINISH or mFilePath is null; an empty path
     * passes this check, and no toast is shown either way.
     */
    private boolean checkBeforeShare() {
        boolean isCanShare = true;
        if (null != mShareVideo && mShareVideo.getShareType() == ShareType.FINISH.value()) {
            isCanShare = false;
        } else if (null == mFilePath) {
            LogUtils.e(TAG, "no file exist!");
            isCanShare = false;
        }
        return isCanShare;
    }

    /**
     * Dispatches by comparing the clicked view with each field in turn; views not listed are
     * ignored.
     */
    @Override
    public void onClick(View v) {

        if (mIbVideoPlay == v) {
            LogUtils.d(TAG, "onClick : mIbVideoPlay , filePath =" + mFilePath);
            try {
                // Asks the package manager first whether any activity handles video/mp4, so that
                // the no-player case gets its own toast.
                Intent intentQuery = new Intent(Intent.ACTION_VIEW);
                intentQuery.setType("video/mp4");
                List<ResolveInfo> resolves = getContext().getPackageManager()
                        .queryIntentActivities(intentQuery, PackageManager.GET_ACTIVITIES);
                if (null != resolves && !resolves.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A null mFilePath makes the File constructor throw, and the catch below turns
                    // that into the same unusual-playback toast as a missing file.
                    File file = new File(mFilePath);
                    if (file.exists()) {
                        intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                        getContext().startActivity(intent);
                        StatUtils.onEvent(getContext(), "RecPlay_click_Play_Share_Video", "click_Play_Share_Video");
                    } else {
                        ToastUtils.showToast(getContext(), R.string.play_video_unusual, Toast.LENGTH_SHORT);
                        LogUtils.e(TAG, "video file does not exist!");
                    }
                } else {
                    ToastUtils.showToast(getContext(), R.string.sharevideoview_no_player, Toast.LENGTH_SHORT);
                    LogUtils.e(TAG, "no any player!");
                }

            } catch (Exception e) {
                LogUtils.e(TAG, "play video unusual");
                ToastUtils.showToast(getContext(), getContext().getResources().getString(R.string.play_video_unusual),
                        Toast.LENGTH_SHORT);

            }

        } else if (mIbClearName == v) {
            if (mEtVideoName.getText() != null) {
                mEtVideoName.setText("");
            }

        } else if (mIbClearDescription == v) {
            if (mEtVideoDescription.getText() != null) {
                mEtVideoDescription.setText("");
            }
        } else if (mTvAgreement == v) {
            // Opens the terms page in whatever app handles ACTION_VIEW for that link.
            Uri uri = Uri.parse("http://www.videoshare.example/index.php/mobile/reg_agree");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        } else if (mIbVideoUploadCancle == v) {
            // The cancel dialog is built once and reused.
            if (null == mCancleUploadDialog) {
                mCancleUploadDialog = createCancleUploadDialog();
            }
            mCancleUploadDialog.show();
        } else if (mBtnUploadContinue == v) {
            // Sets isYSXShare so that onUploadPrepared will not also share to an app. The
            // statistics event below is sent whether or not the checks passed.
            if (checkBeforeUpload()) {
                isYSXShare = true;
                upload();
            }
            StatUtils.onEvent(getContext(), "RecPlay_Num_of_Upload_Continue", "Num_of_Upload_Continue");
        } else if (mLlSeeVideo == v) {
            // Hands the current share link to ForumView under the url key; it holds whatever
            // onViewResume or onUploadPrepared last stored.
            final Intent intent = new Intent();
            intent.putExtra("url", mVideoShareUrl);
            startView(ForumView.class, intent);
        }
    }

    public void socialShare(ResolveInfo info, String videoId, String url) {

        if (null != info && null != info.activityInfo) {
            if (TextUtils.isEmpty(url)) {
            	url = mIShare.getShareUrl(videoId);
            } 
            LogUtils.d("test", "url == " + url);
            String packageName = info.activityInfo.packageName;
            String activityName = info.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_SEND);
            String imgUrl = "";
            // The shared image is a thumbnail of the local file when it exists, otherwise the logo
            // copied by copyLogoToSdc. That logo path is null if no SD card was present, and then
            // no image is attached.
            if (!TextUtils.isEmpty(mFilePath)) {
                File file = new File(mFilePath);
                if (!file.exists()) {
                    imgUrl = mDefaultImgPath;
                } else {
                    imgUrl = AndroidUtils.createVideoThumbnail(mFilePath, true);
                }
            } else {
                imgUrl = mDefaultImgPath;
            }
            LogUtils.d(TAG, "imgUrl == " + imgUrl);

            // The first target is matched by package name and the others by part of the activity
            // name; each branch also records its statistics events.
            if (packageName.contains("com.sina.weibo")) {
                intent.setType("image/*");
                if (imgUrl != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
                }
                StatUtils.onEvent(getContext(), "youshixiu_share_weibo", "weibo");
                StatUtils.onEvent(getContext(), "RecPlay_Share_Video_to_WB", "weibo");
            } else if (activityName.contains("ShareToTimeLineUI")) {
                intent.setType("image/*");
                if (imgUrl != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
                }
                StatUtils.onEvent(getContext(), "youshixiu_share_fc", "fc");
                StatUtils.onEvent(getContext(), "RecPlay_Share_Video_to_FC", "FriendCircle");
            } else if (activityName.contains("com.tencent.mobileqq.activity.JumpActivity")) {
                intent.setType("text/*");
                StatUtils.onEvent(getContext(), "youshixiu_share_QQ", "QQ");
                StatUtils.onEvent(getContext(), "RecPlay_Share_Video_to_QQ", "QQ");
            } else if (activityName.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
                intent.setType("text/*");
                StatUtils.onEvent(getContext(), "youshixiu_share_wc", "weixin");
                StatUtils.onEvent(getContext(), "RecPlay_Share_Video_to_WC", "WeChat");
            } else if (activityName.contains("com.qzone.ui.operation.QZonePublishMoodActivity")
                    || activityName
                            .contains("com.qzonex.module.operation.ui.QZonePublishMoodActivity")) {
                intent.setType("text/*");
                StatUtils.onEvent(getContext(), "youshixiu_share_QZone", "QZone");
                StatUtils.onEvent(getContext(), "RecPlay_Share_Video_to_QZ", "QZone");
            }
            String title = mEtVideoName.getText().toString().trim();
            String desc = mEtVideoDescription.getText().toString().trim();

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("TITLE", title);
            params.put("DESC", desc);
            // The config's share content, built from TITLE and DESC, is used when non-empty;
            // otherwise a default string is formatted from the title, the app name and the link.
            String shareContent = mConfig.getShareContent(params);
            if (TextUtils.isEmpty(shareContent)) {
                String appName = "";
                Context context = getContext();
                // The app name is read only when the context is an LYContext, from the label of
                // its container context; for any other context it stays empty in the default text.
                if (context instanceof LYContext) {
                    LYContext rContext = (LYContext) context;
                    context = rContext.getContainerContext();
                    appName = context.getApplicationInfo().loadLabel(context.getPackageManager())
                            .toString();
                }
                shareContent = getContext().getString(R.string.default_share_str, title, appName,
                        url);
            }
            LogUtils.d(TAG, "shareContent === " + shareContent);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
            intent.putExtra("Kdescription", shareContent);
            // An explicit component sends the intent straight to the chosen activity with no
            // chooser. startActivity throws ActivityNotFoundException if that activity cannot be
            // found.
            intent.setComponent(new ComponentName(packageName, activityName));
            getContext().startActivity(intent);

        } else {
            LogUtils.d("test", "info = null ? is " + (info == null) + ", info.activityInfo = null ? = " + (info == null || info.activityInfo == null));
        }
    }

    /**
     * Nothing happens on start; the upload panel is driven by onUploadPreparing, onUploadProgress
     * and refreshUI.
     */
    @Override
    public void onUploadStarted(String videoId) {

    }

    /**
     * The update is posted so it runs on the UI thread. Events for any id other than mVideoId are
     * dropped. The float progress is truncated, so 57.8 becomes 57, and written to both the bar
     * and the text.
     */
    @Override
    public void onUploadProgress(final String videoId, final float progress) {
    	LogUtils.d("test", "ShareVideoView onUploadProgress");
        mTvVideoProgress.post(new Runnable() {

            @Override
            public void run() {

                if (videoId.equals(mVideoId)) {
                    mProgressNum = (int) progress;
                    mTvVideoProgress.setText(mProgressNum + " %");
                    mPbVideoUpload.setProgress(mProgressNum);
                    mTvVideoProgress.setVisibility(View.VISIBLE);
                    mPbVideoUpload.setVisibility(View.VISIBLE);
                    mIbVideoUploadCancle.setVisibility(View.VISIBLE);
                    mTvVideoUploadStatus.setText(R.string.uploading_video_text);
                }
            }
        });
    }

    /**
     * Switches to the success panel with the see-video row, then clears mVideoId. After that,
     * events for the finished id no longer match, the cancel dialog reports the video as uploaded,
     * and a grid click shares instead of uploading again.
     */
    @Override
    public void onUploadCompleted(final String videoId) {
    	LogUtils.d("test", "ShareVideoView onUploadCompleted");
        mRlVideoView.post(new Runnable() {

            @Override
            public void run() {

                if (videoId.equals(mVideoId)) {
                    mRlVideoView.setVisibility(View.GONE);
                    mLlUpload.setVisibility(View.VISIBLE);
                    mLlVideoUpload.setVisibility(View.GONE);
                    mLlSeeVideo.setVisibility(View.VISIBLE);
                    mLlUploadError.setVisibility(View.GONE);
                    mTvVideoUploadStatus.setText(R.string.upload_success_text);
                    mVideoId = "";

                }
            }
        });
    }

    /**
     * Shows the error row, resets the bar and text to 0 and shows the network error toast,
     * whatever errorCode and msg hold. mVideoId is kept, so later events for that id still reach
     * the view.
     */
    @Override
    public void onUploadFailed(final String videoId, int errorCode, String msg) {
    	LogUtils.d("test", "ShareVideoView onUploadFailed");
        mRlVideoView.post(new Runnable() {

            @Override
            public void run() {

                if (videoId.equals(mVideoId)) {
                    mRlVideoView.setVisibility(View.GONE);
                    mLlUpload.setVisibility(View.VISIBLE);
                    mLlVideoUpload.setVisibility(View.GONE);
                    mLlSeeVideo.setVisibility(View.GONE);
                    mLlUploadError.setVisibility(View.VISIBLE);
                    mPbVideoUpload.setProgress(0);
                    mTvVideoProgress.setText("0 %");
                    mTvVideoUploadStatus.setText(R.string.upload_error_text);
                    ToastUtils.showToast(getContext(), R.string.network_error, Toast.LENGTH_SHORT);

                }
            }
        });
    }

    /**
     * Runs once the sharer has a link for the upload. The link is saved on mShareVideo, which
     * upload() has set. If an app item started the upload, rather than position 0 or the continue
     * button, the waiting share to mResolveInfo is sent now with that link.
     */
    @Override
    public void onUploadPrepared(final String videoId, final String shareUrl) {
    	LogUtils.d("test", "ShareVideoView onUploadPrepared");
        mRlVideoView.post(new Runnable() {

            @Override
            public void run() {

                if (videoId.equals(mVideoId)) {
                    mVideoShareUrl = shareUrl;
                    mShareVideo.setVideoShareUrl(mVideoShareUrl);
                    LogUtils.d(TAG, "shareUrl == " + shareUrl + ", isYSXShare == " + isYSXShare);
                    if (!isYSXShare && null != mResolveInfo) {
                        socialShare(mResolveInfo, mVideoId, shareUrl);
                    }
                }
            }
        });
    }

    /**
     * Shows the same layout refreshUI uses for PREING: upload panel visible, progress and cancel
     * hidden, and the preparing text.
     */
    @Override
    public void onUploadPreparing(final String videoId) {
    	LogUtils.d("test", "ShareVideoView onUploadPreparing");
        mLlUpload.post(new Runnable() {

            @Override
            public void run() {

                if (videoId.equals(mVideoId)) {
                    mRlVideoView.setVisibility(View.GONE);
                    mLlUpload.setVisibility(View.VISIBLE);
                    mLlVideoUpload.setVisibility(View.VISIBLE);
                    mLlSeeVideo.setVisibility(View.GONE);
                    mLlUploadError.setVisibility(View.GONE);
                    mTvVideoProgress.setVisibility(View.INVISIBLE);
                    mPbVideoUpload.setVisibility(View.INVISIBLE);
                    mIbVideoUploadCancle.setVisibility(View.INVISIBLE);
                    mTvVideoUploadStatus.setText(R.string.prepare_upload);
                }
            }
        });
    }

    /**
     * Matches the PAUSE layout of refreshUI and also resets the bar and text to 0.
     */
    @Override
    public void onUploadPaused(final String videoId) {
    	LogUtils.d("test", "ShareVideoView onUploadPaused");
        mRlVideoView.post(new Runnable() {

            @Override
            public void run() {

                if (videoId.equals(mVideoId)) {
                    mRlVideoView.setVisibility(View.GONE);
                    mLlUpload.setVisibility(View.VISIBLE);
                    mLlVideoUpload.setVisibility(View.GONE);
                    mLlSeeVideo.setVisibility(View.GONE);
                    mLlUploadError.setVisibility(View.VISIBLE);
                    mPbVideoUpload.setProgress(0);
                    mTvVideoProgress.setText("0 %");
                    mTvVideoUploadStatus.setText(R.string.sharevideoview_upload_cancle);

                }
            }
        });
    }

    /**
     * Persists the terms box so initWidght restores it next time; checkBeforeUpload reads the box
     * itself, not this preference.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == mCbAgreement) {
            PreferencesUtils.putBoolean(getContext(), "sharepermission", isChecked);
        }

    }

    /**
     * Copies the bundled logo asset to a hidden file in the video directory, giving socialShare an
     * image to attach when no video file exists. Without an SD card nothing is copied and
     * mDefaultImgPath stays null. The path is set before the copy starts, so it stays set even
     * when copying fails.
     */
    public void copyLogoToSdc() {
        if (AndroidUtils.hasSdcard()) {
            mDefaultImgPath = RecPlay.getVideoDir() + "/" + ".logo.jpg";
            LogUtils.d(TAG, "mDefaultImgPath == " + mDefaultImgPath);
            File file;

            InputStream inputStream = null;
            FileOutputStream fos = null;
            FileNotFoundException fileNotFoundException = null;
            IOException ioException = null;

            try {

                try {
                    file = new File(mDefaultImgPath);
                    // An existing file is kept as it is, so the asset is copied only when no file
                    // is found.
                    if (!file.exists()) {
                        fos = new FileOutputStream(file);
                        inputStream = getContext().getAssets().open("youshixiu_logo.png");
                        byte[] bytes = new byte[1024];
                        int readBytes = 0;
                        // read returns -1 at the end of the asset. Each chunk is written with the
                        // count actually read, so a 2500-byte asset goes out as 1024, 1024 and 452
                        // bytes.
                        while ((readBytes = inputStream.read(bytes, 0, 1024)) != -1) {
                            fos.write(bytes, 0, readBytes);
                            fos.flush();
                        }
                    }
                } catch (FileNotFoundException e) {
                    fileNotFoundException = e;
                } catch (IOException e) {
                    ioException = e;
                }

              
                // Copy errors are logged. Because the output stream is opened first, a failed
                // open can leave an empty file that later calls will not overwrite; a failed read
                // or write removes its partial file.
                if (null != fileNotFoundException) {
                    LogUtils.e(TAG, "copyLogoToSdc  FileNotFoundException : "
                            + fileNotFoundException.toString());
                }
                if (null != ioException) {
                    LogUtils.e(TAG, "copyLogoToSdc  IOException : " + ioException.toString());
                    new File(mDefaultImgPath).delete();
                }

            } finally {
                // Both streams are closed here whatever happened above, and a failure while
                // closing is only logged.
                try {
                    if (null != fos) {
                        fos.close();
                    }
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "copyLogoToSdc  IOException : " + e.toString());
                }
            }

        }
    }
}
