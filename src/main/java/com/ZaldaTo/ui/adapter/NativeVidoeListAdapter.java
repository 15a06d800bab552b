/*
 * Lists local videos row by row with name, duration, creation date and time, size in megabytes and
 * thumbnail, plus buttons to share, rename and play each one. getView recycles rows through
 * Viewholder tags. initWidget finds the widgets once, setParams fills them and rebinds the button
 * handlers, and refreshItemUI picks the share label and rename visibility from the video's share
 * type. Sharing goes out through ShareVideoListener, and renaming through a CommonDialog built
 * with the caller's Callback. setVideoRename stores a new name and updataItem applies upload
 * events; both then redraw the list.
 */
package com.ZaldaTo.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.IShare;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.view.CommonDialog;

import java.io.File;
import java.util.List;

/**
 * 列表适配器.
 */
public class NativeVidoeListAdapter extends BaseAdapter {

    /**
     * Takes the grid adapter's simple name, so both adapters log under the same tag.
     */
    private static final String TAG = NativeVideoGridViewAdapter.class
            .getSimpleName();

    /**
     * Patterns passed to DateUtil.formatDate for the row's creation time and date lines.
     */
    private static final String FORMAT_TIME = "HH:mm";

    private static final String FORMAT_DATE = "yyyy-MM-dd";
    private Context mContext = null;
    private List<Video> mList = null;
    private AsyncImageLoader mAsyncImageLoader = null;
    /**
     * Called from the share button with the row's video and position; when it is null the share
     * button does nothing.
     */
    private ShareVideoListener mShareListener = null;
    private IShare mIShare;
    /**
     * Holds the most recent rename dialog; each rename click builds a new one.
     */
    private CommonDialog mDialog;
    /**
     * Handed to each new CommonDialog, so it must be set through setCallback before a rename
     * click.
     */
    private CommonDialog.Callback mCallback;

    public NativeVidoeListAdapter(Context contxt) {
        mContext = contxt;
        mAsyncImageLoader = new AsyncImageLoader();
        mIShare = RecPlay.getIShare();
    }

    /**
     * 设置数据集合.
     * 
     * @param list
     *            数据集合
     */
    public void setData(List<Video> list) {
        // Kept by reference, so updataItem and setVideoRename act on the caller's list. getCount
        // reads its size directly, so a list must be set before the adapter is shown.
        this.mList = list;
    }

    /**
     * 更新上传视频状态.
     * 
     * @param videoId
     *            视频ID
     * @param progress
     *            上传进度
     * @param status
     *            上传后视频状态
     */
    public void updataItem(String videoId, int progress, ShareType status) {
        // Walks every position; an empty or null videoId matches nothing, so only the redraw
        // happens.
        for (int i = 0; i < mList.size(); i++) {
            Video bean = mList.get(i);
            String id = bean.getVideoId();
            if (!TextUtils.isEmpty(videoId) && videoId.equals(id)) {
                // The status is stored first, so the FINISH check below reads it back from the
                // video.
                bean.setShareType(status.value());
                // For ERROR the progress argument is an error code and is only logged.
                if (ShareType.ERROR == status) {
                    LogUtils.i(TAG, "videoId == " + videoId
                            + " status is error! and errorCode == " + progress);
                } else {
                    bean.setUploadProgress(progress);

                    if (bean.getShareType() == ShareType.FINISH.value()) {
                        // Removing by index and breaking at once keeps the loop from reading
                        // shifted positions: removing index 2 of 5 moves the old index 3 to 2.
                        // Without FINISH the loop goes on, so every entry with that id gets the
                        // update.
                        mList.remove(i);
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Unlike the grid, every video gets a row.
        return mList.size();
    }

    @Override
    public Video getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams") 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_native_video_layout, null);
            holder = new Viewholder();
            // initWidget also stores the holder as the row's tag, which the reuse branch reads
            // back.
            initWidget(convertView, holder);

        } else {
            holder = (Viewholder) convertView.getTag();
        }
        // Runs for both new and reused rows, rebinding every field and handler for this position.
        setParams(position, holder);
        return convertView;
    }

    private void setParams(final int position, final Viewholder holder) {

        Video item = getItem(position);
        if (TextUtils.isEmpty(item.getVideoName())
                || item.getVideoName().equals(item.getVideoNewName())) {
            holder.videoName.setText(item.getVideoName());
        } else if (!TextUtils.isEmpty(item.getVideoNewName())) {
            holder.videoName.setText(item.getVideoNewName());
        } else {
            holder.videoName.setText(item.getVideoName());
        }

        holder.tvDuration.setText(DateUtil.formatTime(item.getVideoDuration()));
        holder.videoCreateDate.setText(DateUtil.formatDate(item
                .getVideoCreateTime(), NativeVidoeListAdapter.FORMAT_DATE));
        holder.videoCreateTime.setText(DateUtil.formatDate(item
                .getVideoCreateTime(), NativeVidoeListAdapter.FORMAT_TIME));
        // Bytes to megabytes with two decimals: 5,242,880 bytes gives "5.00 MB".
        float size = item.getVideoSize() / 1024f / 1024f;
        holder.videoSize.setText(new StringBuilder().append(
                String.format("%.2f", size)).append(" MB").toString());

        // Handlers are reset on every bind so a reused row acts on its current position; they read
        // mList at click time, so they use whatever video sits at that position then.
        holder.btnVideoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareListener != null) {
                    mShareListener.share(mList.get(position), position);
                }
            }
        });

        holder.btnEditVideoName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Video video = mList.get(position);
                String videoId = video.getVideoId();
                // Renaming is refused while the video is uploading, with a long toast instead.
                if (!mIShare.isUploading(videoId)) {
                    // A fresh dialog per click, given the video and the callback set through
                    // setCallback.
                    mDialog = new CommonDialog(mContext, true, video,
                            mCallback);
                    mDialog.show();
                } else {

                    ToastUtils.showToast(mContext, R.string.dont_rename_tips,
                            Toast.LENGTH_LONG);
                }

            }
        });

        // 添加按钮点击事件，实现点击按钮播放本地视频的功能
        holder.btnPlayVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // This intent only asks whether any activity handles video/mp4; it carries no
                    // data.
                    Intent quaryIntent = new Intent(Intent.ACTION_VIEW);
                    quaryIntent.setType("video/mp4");
                    PackageManager pm = mContext.getPackageManager();
                    List<ResolveInfo> list = pm.queryIntentActivities(
                            quaryIntent, PackageManager.GET_ACTIVITIES);
                    // With no handler the user sees a toast and nothing is started.
                    if (null == list || list.isEmpty()) {
                        ToastUtils.showToast(mContext,
                                R.string.sharevideoview_no_player,
                                Toast.LENGTH_SHORT);

                        LogUtils.e("no any player!");
                    } else {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        // The video URL is read as a local file path; a missing file gives a toast
                        // instead of an intent.
                        File file = new File(getItem(position).getVideoUrl());
                        if (file.exists()) {
                            it.setDataAndType(Uri.fromFile(file), "video/mp4");
                            mContext.startActivity(it);
                        } else {

                            ToastUtils.showToast(mContext,
                                    R.string.play_video_unusual,
                                    Toast.LENGTH_SHORT);
                            LogUtils.e("video file does not exist!");
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the lookup or the launch, such as a null path, ends here with
                    // a toast instead of propagating.
                    LogUtils.e("play video unusual");
                    ToastUtils.showToast(mContext, mContext.getResources()
                            .getString(R.string.play_video_unusual),
                            Toast.LENGTH_SHORT);
                }
            }

        });

        // Share label and rename visibility depend on the upload state and are set before the
        // thumbnail.
        refreshItemUI(item, holder, position);

        String imageUrl = item.getVideoIconUrl();
        // The URL tag lets the callback skip images that arrive after the row has been rebound to
        // another video.
        holder.ivVideoIcon.setTag(imageUrl);
        if (imageUrl != null) {
            Drawable cacheImage = mAsyncImageLoader.loadDrawable(imageUrl,
                    new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                String imageUrl) {
                            String url = (String) holder.ivVideoIcon.getTag();
                            // A row rebound to another video keeps that video's image.
                            if (url != null && url.equals(imageUrl)) {
                                holder.ivVideoIcon
                                        .setImageDrawable(imageDrawable);
                            }
                        }
                    });
            if (cacheImage != null) {
                holder.ivVideoIcon.setImageDrawable(cacheImage);
            } else {
                holder.ivVideoIcon.setImageResource(R.drawable.default_icon);
            }
        } else {
            // With no URL the default icon replaces any image left on a reused row.
            holder.ivVideoIcon.setImageResource(R.drawable.default_icon);
        }
    }

    /**
     * Only the share button's label and the rename button's visibility change here; the share
     * button's listener stays set in every state.
     */
    private void refreshItemUI(Video item, Viewholder holder, int position) {
        LogUtils.d("test",
                "video.getShareType() == " + item.getShareType() + ",s == "
                        + position);
        // UNKNOW, FINISH and the not-uploading PREPARED case make the rename button visible again.
        // Every state sets the label, so a recycled row keeps nothing of the previous item.
        if (item.getShareType() == ShareType.UNKNOW.value()) {
            holder.btnEditVideoName.setVisibility(View.VISIBLE);
            holder.btnVideoShare.setText(R.string.btn_share_text);
        } else if (item.getShareType() == ShareType.PREING.value()) {
            holder.btnVideoShare.setText(R.string.prepare_upload);
            holder.btnEditVideoName.setVisibility(View.GONE);

        } else if ((item.getShareType() == ShareType.PREPARED.value())
                || (item.getShareType() == ShareType.STARTUPLOAD.value())) {
            LogUtils.d(TAG, "is video uploading == "
                    + mIShare.isUploading(item.getVideoId()) + ",video id = "
                    + item.getVideoId());
            // PREPARED or STARTUPLOAD counts as uploading only when the service confirms it;
            // otherwise renaming is offered again.
            if (mIShare.isUploading(item.getVideoId())) {
                holder.btnVideoShare.setText(R.string.uploading_text);
                holder.btnEditVideoName.setVisibility(View.GONE);

            } else {
                holder.btnVideoShare.setText(R.string.prepare_upload);
                holder.btnEditVideoName.setVisibility(View.VISIBLE);

            }
        } else if (item.getShareType() == ShareType.PROGRESS.value()) {

            holder.btnEditVideoName.setVisibility(View.GONE);
            holder.btnVideoShare.setText(R.string.uploading_text);

        } else if (item.getShareType() == ShareType.ERROR.value()) {
            holder.btnEditVideoName.setVisibility(View.GONE);
            holder.btnVideoShare.setText(R.string.continue_uploading_text);

        } else if (item.getShareType() == ShareType.FINISH.value()) {
            holder.btnEditVideoName.setVisibility(View.VISIBLE);
            holder.btnVideoShare.setText(R.string.btn_share_text);
        } else if (item.getShareType() == ShareType.PAUSE.value()) {

            holder.btnVideoShare.setText(R.string.continue_uploading_text);
            holder.btnEditVideoName.setVisibility(View.GONE);

        }

    }

    /**
     * Runs once per inflated row; the holder stored as the row's tag is what lets getView reuse
     * it.
     */
    private void initWidget(View convertView, final Viewholder holder) {
        holder.ivVideoIcon = (ImageView) convertView
                .findViewById(R.id.media_icon);
        holder.btnEditVideoName = (ImageButton) convertView
                .findViewById(R.id.btn_edit_video_name);
        holder.btnVideoShare = (Button) convertView
                .findViewById(R.id.video_share_btn);

        holder.btnPlayVideo = (ImageButton) convertView
                .findViewById(R.id.btn_video_play);

        holder.tvDuration = (TextView) convertView.findViewById(R.id.duration);

        holder.videoName = (TextView) convertView.findViewById(R.id.video_name);
        holder.videoCreateDate = (TextView) convertView
                .findViewById(R.id.video_create_date);
        holder.videoCreateTime = (TextView) convertView
                .findViewById(R.id.video_create_time);
        holder.videoSize = (TextView) convertView.findViewById(R.id.video_size);

        convertView.setTag(holder);
    }

    static class Viewholder {
        TextView tvDuration;
        ImageView ivVideoIcon;
        TextView videoName;
        TextView videoCreateDate;
        TextView videoCreateTime;
        TextView videoSize;
        Button btnVideoShare;
        ImageButton btnEditVideoName;
        ImageButton btnPlayVideo;
    }

    /**
     * 分享视频回调.
     */
    public interface ShareVideoListener {
        /**
         * 调用分享视频.
         */
        void share(Video video, int position);
    }

    /**
     * 获取分享视频回调.
     */
    public ShareVideoListener getShareListener() {

        return mShareListener;
    }

    /**
     * 设置分享视频回调.
     * 
     * @param shareListener
     *            视频分享回调
     */
    public void setShareListener(ShareVideoListener shareListener) {
        this.mShareListener = shareListener;
    }

    /**
     * 获取Dialog回调.
     */
    public CommonDialog.Callback getCallback() {
        return mCallback;
    }

    /**
     * 设置Dialog回调.
     * 
     * @param mCallback
     *            回调
     */
    public void setCallback(CommonDialog.Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * 更新列表项视频名称.
     * 
     * @param video
     *            视频信息实体
     * @param name
     *            修改后的名称
     */
    public void setVideoRename(Video video, String name) {
        // Renames only a video the current list holds by equals; otherwise nothing changes and no
        // redraw happens. The original name is kept, and setParams shows the new one when it
        // differs.
        if (mList.contains(video)) {
            video.setVideoNewName(name);
            notifyDataSetChanged();
        }
    }

}
