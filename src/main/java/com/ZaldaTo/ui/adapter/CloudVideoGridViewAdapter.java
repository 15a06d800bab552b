/*
 * Binds at most six cloud-video entries into grid cells, each with a title, play count, duration,
 * play button and thumbnail. getView reuses recycled cells through a holder kept in the view tag.
 * It asks this adapter's own image loader for thumbnails and shows a default icon until the async
 * result arrives. The play listener is read only at click time, so it may be set after cells are
 * bound.
 */
package com.ZaldaTo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.model.CloudVideoBean;
import com.ZaldaTo.ui.utils.StringUtils;

import java.util.List;

public class CloudVideoGridViewAdapter extends BaseAdapter {
	private List<CloudVideoBean> mList = null;
	private Context mContext = null;
	private AsyncImageLoader mAsyncImageLoader = null;
	private PlayVideoListener mPlayListener = null;

	public CloudVideoGridViewAdapter(Context context) {
		mContext = context;
		mAsyncImageLoader = new AsyncImageLoader();
	}

	public void setCloudVideos(List<CloudVideoBean> list) {
		mList = list;
		LogUtils.d("test", "mList.size === " + mList.size());
	}

	@Override
	public int getCount() {
		// A null list gives 0; otherwise the size is capped at six, so 10 items give 6 and 4 items
		// give 4.
		int num = mList == null ? 0 : 6;
		return num == 0 ? 0 : mList.size() >= 6 ? 6 : mList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		final Viewholder viewholder;
		// A recycled cell reuses its holder, so each field below is rebound on every call;
		// otherwise the cell would keep the previous item's data.
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_cloud_video_list, null);
			viewholder = new Viewholder();
			viewholder.btnVideoPlay = ((ImageButton) view
					.findViewById(R.id.btn_video_play));
			viewholder.ivVideoIcon = ((ImageView) view
					.findViewById(R.id.iv_video_item_icon));
			viewholder.tvVideoName = ((TextView) view
					.findViewById(R.id.tv_video_name));
			viewholder.tvPlayNum = ((TextView) view
					.findViewById(R.id.tv_play_num));
			viewholder.tvVideoDuration = ((TextView) view
					.findViewById(R.id.tv_video_during));
			view.setTag(viewholder);
		} else {
			view = convertView;
			viewholder = (Viewholder) view.getTag();
		}
		viewholder.tvVideoName.setText(getItem(position).getTitle());
		StringUtils.setData(mContext, viewholder.tvPlayNum, getItem(position)
				.getClickNum());
		viewholder.tvVideoDuration.setText(getItem(position).getDuration());
		// The listener is replaced on each bind so that a recycled cell plays its current item,
		// and the item is read only when the button is pressed.
		viewholder.btnVideoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayListener != null) {
					mPlayListener.play(getItem(position).getShareUrl(),
							getItem(position).getVid());
				}
			}
		});
		String url = getItem(position).getImageUrl();
		// The tag records which URL this view currently wants, so a late image for a recycled row
		// is dropped.
		viewholder.ivVideoIcon.setTag(url);
		// A null URL or the literal text "null" means there is no thumbnail, so no load starts.
		if (url != null && !url.equals("null")) {
			Drawable drawable = mAsyncImageLoader.loadDrawable(url,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {

							if (imageUrl.equals(viewholder.ivVideoIcon.getTag()))
								viewholder.ivVideoIcon
										.setImageDrawable(imageDrawable);
						}
					});
			// Null means a load is now running, so the default icon shows until the callback sets
			// the image; a failed load delivers null, which clears the icon.
			if (drawable != null)
				viewholder.ivVideoIcon.setImageDrawable(drawable);
			else
				viewholder.ivVideoIcon
						.setImageResource(R.drawable.default_icon);
		} else
			viewholder.ivVideoIcon.setImageResource(R.drawable.default_icon);
		return view;
	}

	static class Viewholder {
		TextView tvVideoName;
		TextView tvPlayNum;
		TextView tvVideoDuration;
		ImageButton btnVideoPlay;
		ImageView ivVideoIcon;
	}

	public interface PlayVideoListener {
		public void play(String path, String vid);
	}

	public PlayVideoListener getPlayListener() {
		return mPlayListener;
	}

	public void setPlayListener(PlayVideoListener mPlayListener) {
		this.mPlayListener = mPlayListener;
	}

}
