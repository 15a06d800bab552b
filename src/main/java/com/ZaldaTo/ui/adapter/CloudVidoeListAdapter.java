/*
 * Binds every cloud-video entry into a list row showing a title, duration, upload time, four
 * counters, a share button, a play button and a thumbnail. getView inflates or recycles a row, and
 * setParams rebinds all of the row's views for the current position. Thumbnails come from this
 * adapter's own AsyncImageLoader, which shows a default icon until the result arrives. The image
 * view's tag is used to drop stale results. Share and play callbacks are read at click time, so
 * they may be set after rows are bound.
 */
package com.ZaldaTo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.model.CloudVideoBean;
import com.ZaldaTo.ui.utils.StringUtils;

import java.util.List;

public class CloudVidoeListAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<CloudVideoBean> mList = null;
	private AsyncImageLoader mAsyncImageLoader = null;
	private ShareVideoListener mShareListener = null;
	private PlayCloudVideoListener mPlayCloudVideoListener = null;

	/**
	 * Keeps the caller's list reference, not a copy; getCount and getItem read it on each call,
	 * and a null list shows zero rows.
	 */
	public CloudVidoeListAdapter(Context contxt, List<CloudVideoBean> list) {
		mContext = contxt;
		mList = list;
		mAsyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public CloudVideoBean getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder = null;
		View view = null;
		// initWidget also sets the tag that the recycled branch reads back, so each row's views
		// are looked up only once.
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_cloud_video_layout, null);
			viewholder = new Viewholder();
			initWidget(view, viewholder);
		} else {
			view = convertView;
			viewholder = (Viewholder) view.getTag();
		}
		setParams(position, viewholder);
		return view;
	}

	static class Viewholder {
		ImageView ivVideoIcon;
		Button btnVideoShare;
		ImageButton btnPlayVideo;
		TextView tvDuration;
		TextView videoName;
		TextView videoUploadDate;
		TextView clickNum;
		TextView rCount;
		TextView upCount;
		TextView commentCount;

	}

	private void setParams(int position, final Viewholder viewholder) {
		CloudVideoBean bean = getItem(position);
		viewholder.videoName.setText(bean.getTitle());
		String timestr = bean.getDuration();
		// A null, "null" or empty duration blanks the text rather than leaving a recycled row's
		// old value.
		if (timestr != null && !timestr.equals("null") && !timestr.equals(""))
			viewholder.tvDuration.setText(timestr);
		else
			viewholder.tvDuration.setText("");
		String addTime = bean.getAddTime();
		if (addTime != null && !addTime.equals("null") && !addTime.equals("")) {
			// addTime must be a decimal number of seconds; any other text throws
			// NumberFormatException from parseLong.
			String str = DateUtil.formatDate(Long.parseLong(addTime),
					"yyyyMMdd HH:mm");
			viewholder.videoUploadDate.setText(str);
		} else
			viewholder.videoUploadDate.setText("");
		String clickNum = bean.getClickNum();
		StringUtils.setData(mContext, viewholder.clickNum, clickNum);
		String commentcount = bean.getCommentCount();
		StringUtils.setData(mContext, viewholder.commentCount, commentcount);
		String rCount = bean.getrCount();
		StringUtils.setData(mContext, viewholder.rCount, rCount);
		String upCount = bean.getUpCount();
		StringUtils.setData(mContext, viewholder.upCount, upCount);
		// The click handlers capture this position and read the item and listener only when
		// pressed. They are set on every bind, so a recycled row never acts on the item it showed
		// before.
		final int pos = position;
		viewholder.btnVideoShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShareListener != null) {
					mShareListener.share(mList.get(pos));
				}
			}
		});

		viewholder.btnPlayVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayCloudVideoListener != null)
					mPlayCloudVideoListener.play(getItem(pos).getShareUrl());
			}
		});

		// The tag marks which URL the row wants now, and it is set before the load starts so that
		// a later callback can compare against it.
		String imgUrl = bean.getImageUrl();
		viewholder.ivVideoIcon.setTag(imgUrl);
		// A null URL or the text "null" skips loading and shows the default icon.
		if (imgUrl != null && !bean.getImageUrl().equals("null")) {
			Drawable drawable = mAsyncImageLoader.loadDrawable(
					bean.getImageUrl(), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							String url = (String) viewholder.ivVideoIcon.getTag();
							// A stale result is dropped, leaving the image of the row's current item.
							if (url != null && url.equals(imageUrl))
								viewholder.ivVideoIcon.setImageDrawable(imageDrawable);
						}
					});
			// Null means the image was not cached and is still loading; the default icon shows
			// until the callback fills it in.
			if (drawable != null)
				viewholder.ivVideoIcon.setImageDrawable(drawable);
			else
				viewholder.ivVideoIcon
						.setImageResource(R.drawable.default_icon);
		} else
			viewholder.ivVideoIcon.setImageResource(R.drawable.default_icon);
	}

	/**
	 * Looks up every child view once and stores the holder as the row's tag, which getView reads
	 * back when the row is recycled.
	 */
	private void initWidget(View convertView, Viewholder viewholder) {
		viewholder.ivVideoIcon = (ImageView) convertView
				.findViewById(R.id.media_icon);
		viewholder.btnVideoShare = (Button) convertView
				.findViewById(R.id.video_share_btn);
		viewholder.btnPlayVideo = (ImageButton) convertView
				.findViewById(R.id.btn_video_play);
		viewholder.tvDuration = (TextView) convertView
				.findViewById(R.id.duration);
		viewholder.videoName = (TextView) convertView
				.findViewById(R.id.video_name);
		viewholder.videoUploadDate = (TextView) convertView
				.findViewById(R.id.upload_date);
		viewholder.clickNum = (TextView) convertView
				.findViewById(R.id.click_num);
		viewholder.rCount = (TextView) convertView.findViewById(R.id.r_count);
		viewholder.upCount = (TextView) convertView.findViewById(R.id.up_count);
		viewholder.commentCount = (TextView) convertView
				.findViewById(R.id.comment_count);
		convertView.setTag(viewholder);

	}

	/**
	 * Called with the row's whole bean when its share button is pressed; with no listener set, the
	 * button does nothing.
	 */
	public interface ShareVideoListener {
		public void share(CloudVideoBean bean);
	}

	public ShareVideoListener getShareListener() {
		return mShareListener;
	}

	public void setShareListener(ShareVideoListener mShareListener) {
		this.mShareListener = mShareListener;
	}

	/**
	 * Called with the item's share URL when its play button is pressed; with no listener set, the
	 * press is ignored.
	 */
	public interface PlayCloudVideoListener {
		public void play(String path);
	}

	public PlayCloudVideoListener getPlayCloudVideoListener() {
		return mPlayCloudVideoListener;
	}

	public void setPlayCloudVideoListener(
			PlayCloudVideoListener mPlayCloudVideoListener) {
		this.mPlayCloudVideoListener = mPlayCloudVideoListener;
	}
}
