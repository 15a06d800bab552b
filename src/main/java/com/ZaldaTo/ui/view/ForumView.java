/*
 * Shows web pages in an embedded WebView whose address arrives as the "url" extra of an intent,
 * with a thin progress bar drawn inside the web view. loadUrl skips a URL equal to the last one
 * recorded, and adds a Base64 Authorization header built from the signed-in user only when the
 * URL's authority matches that of Constants.WAP_HOST. Pages reach a JavaScript bridge that opens a
 * ShareDialog; when a share target is picked, shareSocial calls a page function back with its
 * code. Back presses and progress updates walk the web history before the base view takes over. On
 * each resume, a logo image is copied from assets into the video directory if missing, and its
 * path is handed to the share dialog.
 */
package com.ZaldaTo.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ForumView extends EViewBase implements ShareDialog.WebViewShareCallBack {
	private static final String TAG = ForumView.class.getSimpleName();
	private static final String URL_PARAM = "url";
	private WebView mWebView = null;
	/**
	 * Last URL loaded by loadUrl or followed through a link; loadUrl compares against it to drop
	 * repeat loads.
	 */
	private String mCurrentUrl;
	private ProgressBar mProgressbar;
	private MyChromeClient mChromeClient = null;
	private WebChromeClient.CustomViewCallback mCallback = null;
	private View mView = null;
	private ShareDialog mShareDialog;
	/**
	 * Logo path passed to every ShareDialog; it stays null until the first onViewResume sets it.
	 */
	private String mDefaultImgPath;

	public ForumView(Context context) {
		super(context);
		initViews();
	}

	public ForumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ForumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	@Override
	protected void initViews() {
		Log.d("TAG", "initViews");
		super.initViews();
		
		Context context = getContext();
		// A missing network only raises a toast; the web view is still built and configured.
		boolean connected = AndroidUtils.isConnect(context);
		if (!connected) {
			Toast.makeText(context, R.string.network_error,
					Toast.LENGTH_LONG).show();
		}

		mWebView = new WebView(context);
		// The bar is a child of the web view, so it sits over the top of the page, 3 dp tall
		// converted to pixels.
		mProgressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgressbar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_style));
		mProgressbar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dip2px(
						getContext(), 3)));
		mWebView.addView(mProgressbar);
		addView(mWebView);
		setWebViewFeature(mWebView);
	}
	
	private void loadUrl(String url) {
		LogUtils.d("Forum [url = " + url + "]");
		// A URL equal to the current one returns early, so two intents carrying the same address
		// load the page only once.
		if (mCurrentUrl != null && mCurrentUrl.equals(url)) {
			return;
		}

		mCurrentUrl = url;

		// For user "alice1" with password "secret", the string "alice1&secret" is Base64-encoded
		// as the header value; other hosts get no header.
		User user = RecPlay.getAuthorizer().getUser();
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// The account goes only to the community server, never to another host an intent names.
		if (user != null && TextUtils.equals(Uri.parse(url).getAuthority(),
				Uri.parse(Constants.WAP_HOST).getAuthority())) {
			extraHeaders.put(
					"Authorization",
					Base64.encodeToString(
							(user.getUsername() + "&" + user.getPassword())
									.getBytes(), Base64.DEFAULT));
		}

		// With no header, the single-argument overload is used.
		if (extraHeaders.isEmpty()) {
			mWebView.loadUrl(url);
		} else {
			mWebView.loadUrl(url, extraHeaders);
		}
	}

	@Override
	protected void onViewIntent(Intent intent) {
		Log.d("TAG", "onViewIntent");
		super.onViewIntent(intent);
		if(intent != null) {
			// Each intent with a non-null extra goes through loadUrl's duplicate check.
			loadUrl(intent.getStringExtra(URL_PARAM));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewFeature(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// LOAD_NO_CACHE makes every load go to the network instead of the cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		// Orientation is read once, at setup, so the user agent keeps that value after a later
		// rotation.
		boolean landscape = Configuration.ORIENTATION_LANDSCAPE == getResources()
				.getConfiguration().orientation;

		// Example result: the default agent followed by " Rong/2.0 portrait".
		String userAgent = webView.getSettings().getUserAgentString()
				+ " Rong/2.0 "
				+ (landscape ? "landscape" : "portrait");
		webView.getSettings().setUserAgentString(userAgent);

		// enable smart fit
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebViewClient(new MyWebViewClient());

		mChromeClient = new MyChromeClient();
		webView.setWebChromeClient(mChromeClient);
		// Page script reaches ShareWebView through the name "android_share_v2".
		webView.addJavascriptInterface(new ShareWebView(),
				"android_share_v2");
	}

	public class ShareWebView {
		@JavascriptInterface
		public void showShareDialog(final String videoShareDescription) {
			// JavascriptInterface methods run off the UI thread, so building and showing the
			// dialog is posted to the view's thread.
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					// A new dialog is built on each call; it calls shareSocial on this view when a
					// target is chosen.
					mShareDialog = new ShareDialog(getContext(),
							mDefaultImgPath, videoShareDescription,
							ForumView.this);
					mShareDialog.show();
					LogUtils.d(TAG, "ShareWebView : webview to share h5 ! and sharedialog is show! and video_share_description :" + videoShareDescription);
				}
			});
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onViewPause() {
		Log.d("TAG", "onViewPause");
		super.onViewPause();

		// WebView.onPause exists only from HONEYCOMB on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mWebView != null) {
				mWebView.onPause();
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onViewResume() {
		Log.d("TAG", "onViewResume");
		super.onViewResume();
		getEViewFlipper().mBottomBar.setVisibility(View.VISIBLE);
		setTitle("");

		// The logo is copied again when no path is stored yet or the stored file has been deleted.
		if (!TextUtils.isEmpty(mDefaultImgPath)) {
			File logoImgFile = new File(mDefaultImgPath);
			if (!logoImgFile.exists()) {
				mDefaultImgPath = copyLogoToSdc();
			}
		} else {
			mDefaultImgPath = copyLogoToSdc();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mWebView != null) {
				mWebView.onResume();
			}
		}
		// A page with history shows the back button as soon as the view returns.
		if (mWebView.canGoBack()) {
			getEViewFlipper().showBackBtn();
		}
		mWebView.requestFocus();
	}

	@Override
	protected void onViewStop() {
		Log.d("TAG", "onViewStop");
		if (mWebView != null) {
			// The web view is destroyed before the base class stops the view.
			mWebView.destroy();
		}
		super.onViewStop();
	}

	@Override
	protected void back() {
		// Back first steps through web history; only with none left does the base view handle it.
		if (mWebView.canGoBack()) {
			webviewGoBack();
		} else {
			super.back();
		}
	}

	private void webviewGoBack() {
		mWebView.goBack();
	}

	private String copyLogoToSdc() {
		String defaultLogoPath;
		String logoName = "youshixiu_logo.png";
		File logoFile;
		// The target path is returned even when there is no SD card or the copy fails, so callers
		// may get a path to no file.
		defaultLogoPath = RecPlay.getVideoDir() + "/.logo.jpg";

		if (!AndroidUtils.hasSdcard()) {
			return defaultLogoPath;
		}

		FileOutputStream fos = null;
		InputStream is = null;
		try {
			logoFile = new File(defaultLogoPath);
			// An existing file is reused as is, without copying.
			if (logoFile.exists()) {
				return defaultLogoPath;
			}
			fos = new FileOutputStream(logoFile);
			is = this.getContext().getAssets().open(logoName);
			byte[] buffer = new byte[1024];

			int count = 0;
			// Copies the asset in 1 KB chunks until read returns -1.
			while ((count = is.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, count);
				fos.flush();
			}
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "copyLogoToSdc : copyLogoToSdc");
		} catch (IOException e) {
			LogUtils.e(TAG, "copyLogoToSdc : IOException");
			// A partial copy is removed, so the next resume copies the logo again.
			new File(defaultLogoPath).delete();
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				LogUtils.e(TAG, "copyLogoToSdc , close stream : IOException");
			}
		}
		return defaultLogoPath;
	}

	public class MyChromeClient extends WebChromeClient {
		/**
		 * Left empty, so requests to show a page element full screen do nothing and the callback
		 * is never called.
		 */
		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback customViewCallback) {
		}

		@Override
		public void onHideCustomView() {
			Log.d("TAG", "onHideCustomView");
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d("TAG", "onConsoleMessage");
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public void onCloseWindow(WebView window) {
			Log.d("TAG", "onCloseWindow");
			super.onCloseWindow(window);
			// A page closing its window steps the web view back one entry.
			webviewGoBack();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Each progress tick also resets the back button and main-view flag: history present
			// gives back button and setMainView(false), none gives the reverse.
			mProgressbar.setProgress(newProgress);
			if (mWebView.canGoBack()) {
				getEViewFlipper().showBackBtn();
				setMainView(false);
			} else {
				getEViewFlipper().hideBackBtn();
				setMainView(true);
			}
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("TAG", "forword url = " + url);
			// Every link loads in this same web view without extra headers; returning true stops
			// the system from handling it as well.
			view.loadUrl(url);
			// Recording the link here means a later intent with this URL is skipped by loadUrl.
			mCurrentUrl = url;
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bar is hidden when a page finishes and shown again when the next one starts.
			mProgressbar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressbar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void shareSocial(final int social) {
		mWebView.post(new Runnable() {

			@Override
			public void run() {
				// Runs the page function add_share_num with the chosen target code on the UI
				// thread, e.g. "javascript:add_share_num (2)".
				mWebView.loadUrl("javascript:add_share_num ("
						+ social + ")");
			}
		});

	}
}
