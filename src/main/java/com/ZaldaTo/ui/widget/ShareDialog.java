/*
 * Dialog that shows a ShareView grid of share targets and sends the chosen one an explicit
 * ACTION_SEND intent. A tap on a grid item looks up its ResolveInfo and calls socialShare.
 * socialShare picks the MIME type and any attachment from the target's package and activity names,
 * adds the description as text, and starts the activity. It then reports a numeric target code to
 * the callback and closes.
 */
package com.ZaldaTo.ui.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.ui.R;

import java.io.File;

public class ShareDialog extends Dialog {

	/**
	 * Local file path attached as an image stream by the two image branches of socialShare.
	 */
	private String mDefaultImgPath;
	private ResolveInfo mResolveInfo;
	private WebViewShareCallBack mCallBack;

	public ShareDialog(Context context, String defaultIconPath, final String videoShareDescription,
			WebViewShareCallBack callBack) {
		super(context, R.style.dialog_theme);
		this.mDefaultImgPath = defaultIconPath;
		this.mCallBack = callBack;
		View view = LayoutInflater.from(context).inflate(R.layout.share_dialog_layout, null);
		final ShareView shareview = (ShareView) view.findViewById(R.id.gv_share_view);
		shareview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the ResolveInfo the grid shows at that position, kept in
				// mResolveInfo as the last chosen target.
				mResolveInfo = (ResolveInfo) shareview.getAdapter().getItem(position);
				socialShare(mResolveInfo, videoShareDescription);
			}
		});
		// False keeps the placeholder entry out of the list, so every position holds a real
		// ResolveInfo with activityInfo set.
		shareview.setAddYSXLogo(false);
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Window window = getWindow();
		window.setLayout(AndroidUtils.dip2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER_VERTICAL);
		setCanceledOnTouchOutside(true);
	}

	public void socialShare(ResolveInfo resolveInfo, String videoShareDescription) {
		String packagename = resolveInfo.activityInfo.packageName;
		String name = resolveInfo.activityInfo.name;
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Branches are tried in order and the first match wins; the first checks the package name,
		// the rest the activity name. With no match the code stays 0 and no MIME type is set.
		int social = 0; // 默认何都不是，在分享回调那里会判断
		if (packagename.contains("com.sina.weibo")) {
			intent.setType("image/*");// 分享图片
			// The image goes out as a file Uri built from mDefaultImgPath.
			Uri uri = Uri.fromFile(new File(mDefaultImgPath));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			StatUtils.onEvent(getContext(), "youshixiu_share_weibo", "weibo");
			StatUtils.onEvent(getContext(), "RecPlay_Share_Cloud_to_WB", "Share_Cloud_to_WB");
			social = 3;
		} else if (name.contains("ShareToTimeLineUI")) {
			// 微信朋友圈
			intent.setType("image/*");// 分享图片
			Uri uri = Uri.fromFile(new File(mDefaultImgPath));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			StatUtils.onEvent(getContext(), "youshixiu_share_fc", "fc");
			StatUtils.onEvent(getContext(), "RecPlay_Share_Cloud_to_FC", "Share_Cloud_to_FC");
			social = 4;
		} else if (name.contains("com.tencent.mobileqq.activity.JumpActivity")) {
			// 设置分享文本的类型
			intent.setType("text/*");
			StatUtils.onEvent(getContext(), "youshixiu_share_QQ", "QQ");
			StatUtils.onEvent(getContext(), "RecPlay_Share_Cloud_to_QQ", "Share_Cloud_to_QQ");
			social = 1;
		} else if (name.contains("com.tencent.mm.ui.tools.ShareImgUI")) {
			// 微信好友
			intent.setType("text/*");
			StatUtils.onEvent(getContext(), "youshixiu_share_wc", "weixin");
			StatUtils.onEvent(getContext(), "RecPlay_Share_Cloud_to_WC", "Share_Cloud_to_WC");
			social = 5;
		} else if (name.contains("com.qzone.ui.operation.QZonePublishMoodActivity")
				|| name.contains("com.qzonex.module.operation.ui.QZonePublishMoodActivity")) {
			// 设置分享文本的类型
			intent.setType("text/*");
			StatUtils.onEvent(getContext(), "youshixiu_share_QZone", "QZone");
			StatUtils.onEvent(getContext(), "RecPlay_Share_Cloud_to_QZ", "Share_Cloud_to_QZ");
			social = 2;
		}

		// The description is put under three keys whichever branch ran, so a target reading any
		// one of them gets the text.
		intent.putExtra("Kdescription", videoShareDescription);
		intent.putExtra(Intent.EXTRA_TEXT, videoShareDescription);
		intent.putExtra(Intent.EXTRA_SUBJECT, videoShareDescription);
		// An explicit component opens exactly the activity that was tapped, with no chooser.
		intent.setComponent(new ComponentName(packagename, name));
		getContext().startActivity(intent);
		LogUtils.d("test", "social == " + social);
		// The callback gets the code chosen above: 3, 4, 1, 5 or 2 by branch order, or 0 when no
		// branch matched.
		if (mCallBack != null) {
			mCallBack.shareSocial(social);
		}
		dismiss();
	}

	/**
	 * Receives that code after the target activity has been started.
	 */
	public interface WebViewShareCallBack {
		void shareSocial(int social);
	}
}
