/*
 * Binds at most six local videos into grid cells, each showing name, duration, thumbnail and an
 * upload state taken from the video's share type. Callers supply the list through setData and a
 * click listener through setListener. getView reuses cells through ViewHolder tags, and either
 * upload button switches the cell to its progress widgets and passes the button to that listener
 * with the Video set as its tag. updateData is the path for upload events: it rewrites the
 * matching Video's share type and progress, drops the video once it is finished, and redraws the
 * grid. Thumbnails come from AsyncImageLoader, and the image view's tag decides whether a late
 * result still belongs to that cell.
 */
package com.ZaldaTo.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.IShare;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.R;

import java.util.List;

/**
 * 本地视频九宫格适配器.
 */
public class NativeVideoGridViewAdapter extends BaseAdapter {
    private static final String TAG = NativeVideoGridViewAdapter.class
            .getSimpleName();
    private Context mContext = null;
    private List<Video> mList = null;
    /**
     * One loader per adapter, created in the constructor; getView uses a cached drawable it
     * returns at once and otherwise relies on its callback.
     */
    private AsyncImageLoader mAsyncImageLoader = null;
    /**
     * Receives clicks from both upload buttons, with the bound Video as the clicked view's tag.
     * When it is null, the buttons only change the cell's own widgets.
     */
    private View.OnClickListener mListener;
    /**
     * Upload service fetched once in the constructor; getView asks it whether a PREPARED or
     * STARTUPLOAD video is actually uploading.
     */
    private IShare mIShare;


    public NativeVideoGridViewAdapter(Context context) {
        this.mContext = context;
        mAsyncImageLoader = new AsyncImageLoader();
        mIShare = RecPlay.getIShare();
    }

    /**
     * adapter中监听Item的子视图的点击事件.
     * 
     * @param listener
     *            监听器
     * */
    public void setListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 设置数据集合.
     * 
     * @param list
     *            Item集合
     */
    public void setData(List<Video> list) {
        // The list is kept by reference, so updateData removes finished videos from the caller's
        // own list. No redraw is requested here, so notifyDataSetChanged must follow.
        this.mList = list;
    }

    @Override
    public int getCount() {
        // Caps the grid at six cells: a null list gives 0, a list of 4 gives 4, and a list of 9
        // gives 6, so only the first six videos are ever shown.
        return mList != null ? mList.size() < 6 ? mList.size() : 6 : 0;
    }

    @Override
    public Video getItem(int position) {
        // Indexes the full list with no bound check; positions come from getCount, so they stay
        // under six.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 上传数据更新视频状态.
     * 
     * @param videoId
     *            视频ID
     * @param progress
     *            上传进度
     * @param status
     *            视频上传后状态
     */
    public void updateData(String videoId, int progress, ShareType status) {

        // Expects setData to have supplied a list. Scans for the first video whose id equals
        // videoId; an empty or null videoId matches nothing, so the call only redraws.
        for (Video bean : mList) {
            String id = bean.getVideoId();
            if (!TextUtils.isEmpty(videoId) && videoId.equals(id)) {
                // The share type is stored for ERROR too, so getView then shows the exception
                // layout.
                bean.setShareType(status.value());
                if (ShareType.ERROR == status) {
                    // For ERROR the progress argument carries an error code, so it is logged and
                    // not written as upload progress.
                    LogUtils.i(TAG, "videoId == " + videoId
                            + " status is error! and errorCode == " + progress);
                } else {
                    bean.setUploadProgress(progress);
                    if (status == ShareType.FINISH){
                        // The break below follows the removal at once, so the iterator never
                        // advances after the list changes. The next video moves into the freed
                        // cell: with eight videos, removing the second lets the seventh enter the
                        // six-cell grid.
                        mList.remove(bean);

                    }
                }
                break;
            }
        }
        // Runs even when no id matched, so every call redraws the grid.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams") 

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fetched before the cell is built so the click handlers and image callback below can
        // capture it.
        final Video item = getItem(position);
        ViewHolder holder;
        final ViewHolder itemHolder;
        // A cell is inflated only when there is no view to reuse; the holder stored as its tag
        // spares the findViewById lookups on later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_native_video_list, null);
            holder = new ViewHolder();
            holder.btnClickToUploadContinue = (Button) convertView
                    .findViewById(R.id.btn_upload_continue);
            holder.btnClickToUploadStart = (Button) convertView
                    .findViewById(R.id.btn_click_to_upload);
            holder.llExceptionlayout = (LinearLayout) convertView
                    .findViewById(R.id.exception_layout);
            holder.tvVideoDuration = (TextView) convertView
                    .findViewById(R.id.tv_video_during);
            holder.tvVideoName = (TextView) convertView
                    .findViewById(R.id.tv_video_name);
            holder.ivVideoIcon = (ImageView) convertView
                    .findViewById(R.id.iv_video_item_icon);
            holder.tvVideoUploadError = (TextView) convertView
                    .findViewById(R.id.tv_upload_error);
            holder.pbVideoUploadProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.pb_upload_status);
            holder.tvPbPercent = (TextView) convertView
                    .findViewById(R.id.tv_progress_percent);
            holder.tvUploadingTips = (TextView) convertView
                    .findViewById(R.id.tv_progress_text);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        itemHolder = holder;
        
        // Listeners are set on every bind and replace those of the earlier item a reused cell
        // showed, so a click always acts on the current item.
        itemHolder.btnClickToUploadStart
        .setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
			@Override
            public void onClick(View v) {

                // Switches the cell to its uploading look at once, before the listener reacts.
                itemHolder.pbVideoUploadProgressBar
                .setVisibility(View.VISIBLE);
                itemHolder.tvPbPercent.setVisibility(View.VISIBLE);
                itemHolder.btnClickToUploadStart.setVisibility(View.GONE);
                
                if (mListener != null) {
                    // The tag is how the listener learns which Video was clicked.
                    v.setTag(item);
                    mListener.onClick(v);
                }
            }
        });

        itemHolder.btnClickToUploadContinue
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoId = item.getVideoId();

                // Reads the upload service's own record of the video, so the bar resumes from the
                // stored progress rather than from the list item's.
                Video video = RecPlay.Sharer.getVideoInfo(videoId);

                if (video != null) {

                    int progress = video.getUploadProgress();
                    LogUtils.d(TAG, " progress == " + progress);
                    LogUtils.d("progress",
                            "btnClickToUploadContinue : progress == "
                                    + progress);
                    itemHolder.pbVideoUploadProgressBar
                    .setVisibility(View.VISIBLE);
                    itemHolder.pbVideoUploadProgressBar
                    .setProgress(progress);
                    itemHolder.tvPbPercent.setVisibility(View.VISIBLE);
                    // A stored progress of 45 shows as "45%".
                    itemHolder.tvPbPercent.setText(new StringBuilder()
                    .append(progress).append("%").toString());
                    itemHolder.btnClickToUploadStart.setVisibility(View.GONE);
                    itemHolder.tvUploadingTips.setVisibility(View.VISIBLE);
                    itemHolder.llExceptionlayout.setVisibility(View.GONE);

                    if (mListener != null) {
                        v.setTag(item);
                        mListener.onClick(v);
                    }
                } else {
                    // With no record the click only logs, and the listener is not called.
                    LogUtils.d("test", "video is null and videoId == "
                            + videoId);
                }
            }
        });

        LogUtils.d(TAG,
                "item status === " + item.getShareType() + ", item name == "
                        + item.getVideoName());
        // Each branch sets visibility on every widget it touches, so a reused cell does not keep
        // the previous item's state; only ERROR and PAUSE show the exception layout. A share type
        // matching none of the branches leaves the widgets as the reused cell had them.
        if (item.getShareType() == ShareType.UNKNOW.value()) {
            itemHolder.btnClickToUploadStart.setVisibility(View.VISIBLE);
            itemHolder.btnClickToUploadStart.setText(mContext
                    .getString(R.string.click_upload));
            itemHolder.tvUploadingTips.setVisibility(View.GONE);
            itemHolder.pbVideoUploadProgressBar.setVisibility(View.GONE);
            itemHolder.tvPbPercent.setVisibility(View.GONE);
            itemHolder.llExceptionlayout.setVisibility(View.GONE);

        } else if (item.getShareType() == ShareType.PREING.value()) {
            itemHolder.btnClickToUploadStart.setVisibility(View.VISIBLE);
            itemHolder.btnClickToUploadStart.setText(mContext
                    .getString(R.string.prepare_upload));
            itemHolder.tvUploadingTips.setVisibility(View.GONE);
            itemHolder.pbVideoUploadProgressBar.setVisibility(View.GONE);
            itemHolder.tvPbPercent.setVisibility(View.GONE);
            itemHolder.llExceptionlayout.setVisibility(View.GONE);
        
        } else if ((item.getShareType() == ShareType.PREPARED.value())
                || (item.getShareType() == ShareType.STARTUPLOAD.value())) {
            LogUtils.d(TAG, "is video uploading == "
                    + mIShare.isUploading(item.getVideoId())
                    + ",video id = " + item.getVideoName());
            // PREPARED and STARTUPLOAD count as uploading only when the service confirms it;
            // otherwise the start button shows and the progress widgets are hidden.
            if (mIShare.isUploading(item.getVideoId())) {
                itemHolder.tvUploadingTips.setVisibility(View.VISIBLE);
                itemHolder.btnClickToUploadStart.setVisibility(View.VISIBLE);
                itemHolder.btnClickToUploadStart.setText("");
                itemHolder.pbVideoUploadProgressBar
                .setVisibility(View.VISIBLE);
                itemHolder.tvPbPercent.setVisibility(View.VISIBLE);
                itemHolder.llExceptionlayout.setVisibility(View.GONE);
                itemHolder.pbVideoUploadProgressBar.setProgress(item
                        .getUploadProgress());
                LogUtils.d("progress",
                        "STARTUPLOAD : progress == "
                                + item.getUploadProgress());

            } else {
                itemHolder.btnClickToUploadStart.setVisibility(View.VISIBLE);
                itemHolder.pbVideoUploadProgressBar.setVisibility(View.GONE);
                itemHolder.tvPbPercent.setVisibility(View.GONE);
                itemHolder.llExceptionlayout.setVisibility(View.GONE);
                itemHolder.tvUploadingTips.setVisibility(View.GONE);

            }

        } else if (item.getShareType() == ShareType.PROGRESS.value()) {
            itemHolder.btnClickToUploadStart.setVisibility(View.VISIBLE);
            itemHolder.btnClickToUploadStart.setText("");
            itemHolder.pbVideoUploadProgressBar.setVisibility(View.VISIBLE);
            itemHolder.tvUploadingTips.setVisibility(View.VISIBLE);
            itemHolder.tvPbPercent.setVisibility(View.VISIBLE);
            itemHolder.llExceptionlayout.setVisibility(View.GONE);
            itemHolder.pbVideoUploadProgressBar.setProgress(item
                    .getUploadProgress());
            LogUtils.d("progress",
                    "PROGRESS : progress == " + item.getUploadProgress());

        } else if (item.getShareType() == ShareType.ERROR.value()) {
            itemHolder.btnClickToUploadStart.setVisibility(View.GONE);
            itemHolder.pbVideoUploadProgressBar.setVisibility(View.GONE);
            itemHolder.tvUploadingTips.setVisibility(View.GONE);
            itemHolder.tvPbPercent.setVisibility(View.GONE);
            itemHolder.llExceptionlayout.setVisibility(View.VISIBLE);
            itemHolder.tvVideoUploadError.setVisibility(View.VISIBLE);

        } else if (item.getShareType() == ShareType.FINISH.value()) {
            itemHolder.btnClickToUploadStart.setVisibility(View.GONE);
            // updateData drops a video once its status becomes FINISH, so this branch applies to
            // items that already carry FINISH when passed to setData.
            itemHolder.pbVideoUploadProgressBar.setVisibility(View.VISIBLE);
            itemHolder.tvUploadingTips.setVisibility(View.GONE);
            itemHolder.tvPbPercent.setVisibility(View.VISIBLE);
            itemHolder.llExceptionlayout.setVisibility(View.GONE);

        } else if (item.getShareType() == ShareType.PAUSE.value()) {
            itemHolder.btnClickToUploadStart.setVisibility(View.GONE);
            itemHolder.pbVideoUploadProgressBar.setVisibility(View.GONE);
            itemHolder.tvUploadingTips.setVisibility(View.GONE);
            itemHolder.tvPbPercent.setVisibility(View.GONE);
            itemHolder.llExceptionlayout.setVisibility(View.VISIBLE);
            itemHolder.tvVideoUploadError.setVisibility(View.VISIBLE);
        }

        // Prefers the new name when one is set and differs from the original: name "a" with new
        // name "b" shows "b". An empty name, an equal new name or an empty new name shows the
        // original name.
        if (TextUtils.isEmpty(item.getVideoName())
                || item.getVideoName().equals(item.getVideoNewName())) {
            itemHolder.tvVideoName.setText(item.getVideoName());
        } else if (!TextUtils.isEmpty(item.getVideoNewName())) {
            itemHolder.tvVideoName.setText(item.getVideoNewName());
        } else {
            itemHolder.tvVideoName.setText(item.getVideoName());
        }

        itemHolder.tvVideoDuration.setText(DateUtil.formatTime(item
                .getVideoDuration()));
        // The percent text is written in every state, even while hidden, so the value is current
        // whenever a state makes it visible.
        itemHolder.tvPbPercent.setText(new StringBuilder().append(
                item.getUploadProgress()).append("%").toString());

        String imageUrl = item.getVideoIconUrl();
        
        // Tagging the image view with this cell's URL lets the callback tell whether the cell
        // still shows the same item when the load finishes.
        itemHolder.ivVideoIcon.setTag(imageUrl);
        if (imageUrl != null) {
            Drawable cacheImage = mAsyncImageLoader.loadDrawable(imageUrl,
                    new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                String imageUrl) {

                            String url = (String) itemHolder.ivVideoIcon
                                    .getTag();
                            // When the URL no longer matches, this view has been rebound to
                            // another item, which keeps its own image.
                            if (url != null && url.equals(imageUrl)) {

                                itemHolder.ivVideoIcon
                                .setImageDrawable(imageDrawable);

                            }
                        }
                    });
            // A cached image shows at once; otherwise the default icon stays until the callback
            // replaces it.
            if (cacheImage != null) {
                holder.ivVideoIcon.setImageDrawable(cacheImage);
            } else {
                holder.ivVideoIcon.setImageResource(R.drawable.default_icon);
            }
        } else {

            // With no URL nothing is loaded, and the default icon clears any image left from the
            // reused cell's earlier item.
            holder.ivVideoIcon.setImageResource(R.drawable.default_icon);
        }
        return convertView;
    }

    /**
     * 缓存GridView中的Item对象.
     * */
    static class ViewHolder {

        TextView tvVideoName;
        TextView tvVideoDuration;
        TextView tvVideoUploadError;
        TextView tvUploadingTips;
        TextView tvPbPercent;
        ImageView ivVideoIcon;
        ProgressBar pbVideoUploadProgressBar;
        Button btnClickToUploadStart;
        LinearLayout llExceptionlayout;
        Button btnClickToUploadContinue;
    }
}
