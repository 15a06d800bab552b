/*
 * A profile screen with a header that shows whether the user is logged in, plus their counts, and
 * a two-page pager below it: page 0 is the local video list and page 1 is the cloud video list.
 * initViews builds the layout, wires the listeners and fills the pager. Each resume calls
 * refreshLoginUI, which switches the header layout and, only when the user id has changed, starts
 * GetUserInfoTask. That task fetches counts, nickname and avatar off the main thread and fills the
 * header in onPostExecute. The tab buttons and the pager callback share mCurrentPage and apply the
 * same active/inactive colours, and the two child video views can request a refetch through
 * toRefreshUserInfo.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.MultiDialogViewPagerAdapter;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.utils.JsonUtil;
import com.ZaldaTo.ui.utils.StringUtils;
import com.ZaldaTo.ui.widget.CircleImageView;
import com.ZaldaTo.ui.widget.UserInfoCallBack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the UserInfoCallBack of both child video views, so either of them can
 * trigger a new profile fetch.
 */
public class MultiNativeView extends EViewBase implements UserInfoCallBack{

	private View mView = null;												// 主视图
	private CircleImageView mBtnUserHeader = null;							// 用户头像
	private ImageButton mBtnSetting = null;									// 设置按钮
	private Button mBtnRegister = null;										// 去注册
	private Button mBtnHasAccount = null;									// 已有账号
	private Button mTvCloundPage = null;										// 云盘
	private Button mTvNativePage = null;										// 本地
	private View mViewCloundPageLine = null;								// 云盘下划线
	private View mViewNativePageLine = null;								// 本地下划线
	private TextView mTvUserName = null;									// 用户名
	private TextView mTvUserWorks = null;									// 作品
	private TextView mTvUserFuns = null;									// 粉丝
	private TextView mTvUserClicks = null;									// 点击
	private RelativeLayout mUnLoginLayout = null;							// 未登录布局
	private LinearLayout mLoginLayout = null;								// 已登录布局
	private ViewPager mViewpager = null;									// 布局
	private MyNativeVideoView nativeVideoView = null;						// 本地视频控件
	private MyCloudVideoView cloudVideoView = null;							// 云端视频控件
	private List<View> viewlists = null;									// 视频列表
	private MyOnClickListener listener = null;								// 事件监听
	private MyOnPageChangeListener pageChangeListener = null;				// 页面监听
	private MultiDialogViewPagerAdapter mMultiDialogViewPagerAdapter = null;// 页面适配器
	/**
	 * Holds 0 for the local page and 1 for the cloud page. The cloud tab click reads it to choose
	 * between refreshing in place and switching pages.
	 */
	private int mCurrentPage = 0;											// 当前页索引
	/**
	 * Holds the uid of the last profile fetch. It starts at 0, so the first resume with no user
	 * (uid 0) starts no fetch, while any nonzero uid does.
	 */
	private int mCurrentUserId;												//当前用户id
	
	public MultiNativeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public MultiNativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MultiNativeView(Context context) {
		super(context);
		initViews();
	}

	@Override
	protected void initViews() {
		// The layout is inflated without a parent and attached to this view later by addView.
		mView = LayoutInflater.from(getContext()).inflate(R.layout.multi_native_layout, null);
		mBtnUserHeader = (CircleImageView) mView.findViewById(R.id.btn_user_header_icon);
		mBtnSetting = (ImageButton) mView.findViewById(R.id.btn_user_info_setting);
		mBtnRegister = (Button) mView.findViewById(R.id.btn_register);
		mBtnHasAccount = (Button) mView.findViewById(R.id.btn_has_account);
		mTvUserName = (TextView) mView.findViewById(R.id.tv_user_name);
		mTvUserWorks = (TextView) mView.findViewById(R.id.tv_user_works);
		mTvUserFuns = (TextView) mView.findViewById(R.id.tv_user_funs);
		mTvUserClicks = (TextView) mView.findViewById(R.id.tv_user_clicks);
		mTvCloundPage = (Button) mView.findViewById(R.id.tv_clound_page);
		mTvNativePage = (Button) mView.findViewById(R.id.tv_native_page);
		mViewCloundPageLine = mView.findViewById(R.id.v_clound_page_bottom_line);
		mViewNativePageLine = mView.findViewById(R.id.v_native_page_bottom_line);
		mUnLoginLayout = (RelativeLayout) mView.findViewById(R.id.include_unlogin_layout);
		mLoginLayout = (LinearLayout) mView.findViewById(R.id.include_login_layout);
		mViewpager = (ViewPager) mView.findViewById(R.id.vp_viewpager);
		
		listener = new MyOnClickListener();
		pageChangeListener = new MyOnPageChangeListener();
		mBtnHasAccount.setOnClickListener(listener);
		mBtnUserHeader.setOnClickListener(listener);
		mBtnSetting.setOnClickListener(listener);
		mTvCloundPage.setOnClickListener(listener);
		mTvNativePage.setOnClickListener(listener);
		mBtnRegister.setOnClickListener(listener);
		
		// The initial tab styling marks the local tab as active, matching the pager's default item
		// 0.
		mTvNativePage.setBackgroundColor(getContext().getResources().getColor(R.color.color_323132));
		mTvNativePage.setTextColor(getContext().getResources().getColor(R.color.color_30c0a7));
		mTvCloundPage.setBackgroundColor(getContext().getResources().getColor(R.color.color_3d3c3d));
		viewlists = new ArrayList<View>();
		
		nativeVideoView = new MyNativeVideoView(getContext());
		nativeVideoView.setEViewFlipper(getEViewFlipper());
		nativeVideoView.setCallBack(this);
		cloudVideoView = new MyCloudVideoView(getContext());
		cloudVideoView.setEViewFlipper(getEViewFlipper());
		cloudVideoView.setCallback(this);
		// The order of additions fixes the page indexes: 0 is local and 1 is cloud, which
		// onPageSelected and the setCurrentItem calls rely on.
		viewlists.add(nativeVideoView);
		viewlists.add(cloudVideoView);
		mMultiDialogViewPagerAdapter = new MultiDialogViewPagerAdapter(viewlists);
		mViewpager.setAdapter(mMultiDialogViewPagerAdapter);
		mViewpager.setOnPageChangeListener(pageChangeListener);
		addView(mView);
		setMainView(false);
		super.initViews();
	}
	
	public void onViewResume(){
		super.onViewResume();
		// Shows the flipper's bottom bar again each time this screen resumes.
		getEViewFlipper().mBottomBar.setVisibility(View.VISIBLE);
		setTitle("");
		refreshLoginUI();
	}
	//刷新登录界面ui
	private void refreshLoginUI(){
		int uid = 0;
		User user = RecPlay.getAuthorizer().getUser();
		// Treats the user as not logged in when there is no user or when the uid as text equals
		// the username, for example uid 42 with username "42".
		if((user == null || (String.valueOf(user.getUid())).equals(user.getUsername()))){
			mUnLoginLayout.setVisibility(View.VISIBLE);
			mLoginLayout.setVisibility(View.GONE);
		}else{
			mUnLoginLayout.setVisibility(View.GONE);
			mLoginLayout.setVisibility(View.VISIBLE);
			mTvUserName.setText(user.getNick());
		}
		// With no user, uid stays 0.
		if(user!=null){
			uid = user.getUid();
		}
		// The local list is resumed on every call, but the cloud list only when the user id has
		// changed.
		nativeVideoView.setEViewFlipper(getEViewFlipper());
		nativeVideoView.onViewResume();
		//用户变化时重新获取用户信息
		if(mCurrentUserId!=uid){
			mCurrentUserId = uid;
			runUserInfoTask();
			cloudVideoView.setEViewFlipper(getEViewFlipper());
			cloudVideoView.onViewResume();
		}
	}
	
	/**
	 * 异步执行获取用户信息
	 */
	protected void runUserInfoTask() {
		LogUtils.d("runUserInfoTask");
		// The request arguments come from the preference keys "appId" and "uid", not from the
		// authorizer user checked above. Each call runs on a new cached pool rather than the
		// task's default serial executor.
		new GetUserInfoTask().executeOnExecutor(Executors.newCachedThreadPool(), new String[]{
				PreferencesUtils.getString(getContext(), "appId"), 
				String.valueOf(PreferencesUtils.getInt(getContext(), "uid"))});
	}
	/**
	 * Produces either null or a list of exactly five strings in this order: click count, video
	 * count, fan count, nickname, avatar path or URL. onPostExecute depends on that order and
	 * size.
	 */
	class GetUserInfoTask extends AsyncTask<String, String, ArrayList<String>> {

		/**
		 * 把头像保存到本地
		 * @param file 保存目录
		 * @param name 文件名
		 * @param url 图片地址
		 * @return 本地文件路径，失败返回null
		 */
		public String saveFileFromUrl(File file,String name,String url){
		    Bitmap bitmap = null;
		    HttpURLConnection conn = null;
		    InputStream is = null;
		    try {
		        URL imageUrl = new URL(url);
		        conn = (HttpURLConnection) imageUrl.openConnection();
		        conn.setRequestMethod("GET");
		        conn.setConnectTimeout(10000);
		        int responseCode = conn.getResponseCode();
		        if (responseCode == HttpURLConnection.HTTP_OK) {
		            is = conn.getInputStream(); //获得图片的数据流
		            // decodeStream returns null for data it cannot decode, and saveBitmap then
		            // returns null.
		            bitmap = BitmapFactory.decodeStream(is);
		            return saveBitmap(file, name, bitmap);
		        }else{
		        	LogUtils.e("saveBitmap ["+url+"] failed, responseCode:" + responseCode);
		        }
		    } catch (MalformedURLException e) {
		        LogUtils.e("saveBitmap ["+url+"] failed:"+e.getMessage());
		    } catch (ProtocolException e) {
		    	LogUtils.e("saveBitmap ["+url+"] failed:"+e.getMessage());
		    } catch (IOException e) {
		    	LogUtils.e("saveBitmap ["+url+"] failed:"+e.getMessage());
		    } finally{
		        if(is!=null){
		            try {
		                is.close();
		            } catch (IOException e) {}
		        }
		        if(conn!=null){
		            conn.disconnect();
		        }
		        if(bitmap!=null){
		            bitmap.recycle();
		        }
		    }
		    return null;
		}
		
		/**
		 * 保存bitmap图片到本地
		 * @param file 保存目录
		 * @param name 文件名
		 * @param bitmap 图片
		 * @return 本地文件路径
		 */
		private String saveBitmap(File file,String name,Bitmap bitmap){
			String absolutePath = null;
			if(bitmap!=null){
				File f = new File(file, name);
				try {
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();
				} catch (IOException e) {
					LogUtils.e("在保存图片时出错："+e.toString());
				}
				FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(f);
						// PNG is lossless, so the quality value of 100 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
						absolutePath = f.getAbsolutePath();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if(fOut != null){
							try {
								fOut.close();
							} catch (IOException e) {
							}
						}
				}
			}
			return absolutePath;
		}
		
	@Override
	protected ArrayList<String> doInBackground(String... params) {
		ArrayList<String> data = null;
		String json = "";
		try {
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new BasicNameValuePair("appid", params[0] ));
			requestParams.add(new BasicNameValuePair("uid", params[1]));
			json = JsonUtil.commitHttpRequest(Constants.API_HOST + "/user/sdk_get_user_info", requestParams);
			LogUtils.d("json="+json);
			if (json == null) {
				return data;
			}
			if (json.equals("")) {
				return data;
			}
			try {
				JSONObject jsonObject = new JSONObject(json);
				// A missing result_code or result_data throws JSONException, which is logged, and
				// data stays null.
				int result_code = jsonObject.getInt("result_code");
				if (result_code == 1) {
					JSONObject result_data = jsonObject.getJSONObject("result_data");
					if (result_data != null) {
						data = new ArrayList<String>();
						data.add(JsonUtil.getString(result_data, "click_count"));
						data.add(JsonUtil.getString(result_data, "video_count"));
						data.add(JsonUtil.getString(result_data, "f_count"));
						data.add(JsonUtil.getString(result_data, "nick"));
						String image_url = JsonUtil.getString(result_data, "head_image_url");//头像路径
						Context context = getContext();
						// A non-empty URL is downloaded into the app's files directory under the
						// fixed name "head_image_url", so each fetch overwrites the previous
						// avatar. The resulting path, or null if the download failed, is stored in
						// preferences and added as the fifth element. Otherwise the raw value is
						// added, so the list still has five entries.
						if (!TextUtils.isEmpty(image_url)) {
							String headImageUrl = saveFileFromUrl(context.getFilesDir(), "head_image_url", image_url);
							PreferencesUtils.putString(context, "head_image_url", headImageUrl);
							data.add(headImageUrl);//把头像路径添加进去
						} else {
							data.add(JsonUtil.getString(result_data, "head_image_url"));
						}
					}
				}
			} catch (JSONException e) {
				LogUtils.e(e.toString());
			}
		} catch (ParseException e) {
			LogUtils.e(e.toString());
		} catch (IOException e) {
			LogUtils.e(e.toString());
		}
		return data;
	}

	@Override
		protected void onProgressUpdate(String... values) {
		}

	@Override
		protected void onPostExecute(ArrayList<String> data) {
			// The size check guarantees that indexes 0 to 4 exist.
			if (data != null && data.size() == 5) {
				String clickCount = data.get(0);
				String videoCount = data.get(1);
				String fCount = data.get(2);
				String nick = data.get(3);
				User user = RecPlay.getAuthorizer().getUser();
				// Applies the same login rule as refreshLoginUI again, because the user may have
				// changed while the task was running.
				if((user == null || (String.valueOf(user.getUid())).equals(user.getUsername()))){
					mUnLoginLayout.setVisibility(View.VISIBLE);
					mLoginLayout.setVisibility(View.GONE);
				}else{
					mUnLoginLayout.setVisibility(View.GONE);
					mLoginLayout.setVisibility(View.VISIBLE);
					mTvUserName.setText(nick);
				}
				StringUtils.setData(getContext(), mTvUserWorks, videoCount);
				StringUtils.setData(getContext(), mTvUserFuns,fCount);
				StringUtils.setData(getContext(), mTvUserClicks, clickCount);
				mTvUserName.setText(nick);
				mBtnUserHeader.setImageBitmap(data.get(4));
			}
		}
	}

	//用户信息回调刷新用户信息接口
	@Override
	public void toRefreshUserInfo() {
		runUserInfoTask();
	}

	/**
	 * 页面跳转监听
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {

		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		/**
		 * Fires for swipes and for setCurrentItem changes. Page 1 also refreshes the cloud list
		 * and the login header, while page 0 only changes the styling.
		 */
		@Override
		public void onPageSelected(int position) {
			if(position == 0){//进入本地页
				mCurrentPage = 0;
				mTvNativePage.setBackgroundColor(getContext().getResources().getColor(R.color.color_323132));
				mTvCloundPage.setBackgroundColor(getContext().getResources().getColor(R.color.color_3d3c3d));
				mTvNativePage.setTextColor(getContext().getResources().getColor(R.color.color_30c0a7));
				mTvCloundPage.setTextColor(getContext().getResources().getColor(R.color.color_aeaeae));
				mViewNativePageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_blue));
				mViewCloundPageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_gray));
			}else if(position == 1){//进入云盘页
				mCurrentPage = 1;
				mTvCloundPage.setBackgroundColor(getContext().getResources().getColor(R.color.color_323132));
				mTvNativePage.setBackgroundColor(getContext().getResources().getColor(R.color.color_3d3c3d));
				mTvNativePage.setTextColor(getContext().getResources().getColor(R.color.color_aeaeae));
				mTvCloundPage.setTextColor(getContext().getResources().getColor(R.color.color_30c0a7));
				mViewCloundPageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_blue));
				mViewNativePageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_gray));
				if (cloudVideoView != null) {
					cloudVideoView.refreshMyCloud();
				}
				// This also resumes the local list again, and resumes the cloud list too if the
				// uid changed.
				refreshLoginUI();
			}
		}
		
	}
	
	/**
	 * 自定义事件监听
	 */
	class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Each branch also records a statistics event after acting.
			switch (v.getId()) {
			case R.id.btn_has_account:
				startView(LoginView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_HasAccount", "click_hasAccount_btn");
				break;
			case R.id.btn_register:
				startView(RegisterView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_Register", "click_register_btn");
				break;
			case R.id.btn_user_info_setting:
				startView(SettingView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_Setting", "click_setting_btn");
				break;
			case R.id.tv_clound_page:
				// Asking ViewPager for the page that is already current does not call
				// onPageSelected, so the cloud refresh is done directly here.
				if (mCurrentPage == 1) {//如果是云盘页，重新刷新
					if (cloudVideoView != null) {
						cloudVideoView.refreshMyCloud();
						refreshLoginUI();
					}
				} else {
					// Switching to page 1 calls onPageSelected, which refreshes the cloud list and
					// the login header.
					mViewpager.setCurrentItem(1);;
				}
				// Applies the cloud-active colours immediately, the same ones onPageSelected
				// applies for page 1.
				mTvCloundPage.setBackgroundColor(getContext().getResources().getColor(R.color.color_323132));
				mTvNativePage.setBackgroundColor(getContext().getResources().getColor(R.color.color_3d3c3d));
				mTvNativePage.setTextColor(getContext().getResources().getColor(R.color.color_aeaeae));
				mTvCloundPage.setTextColor(getContext().getResources().getColor(R.color.color_30c0a7));
				mViewCloundPageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_blue));
				mViewNativePageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_gray));
				StatUtils.onEvent(getContext(), "RecPlay_click_Page_of_Cloud", "click_Page_of_Cloud");
				break;
			case R.id.tv_native_page:
				// Set right away as well, so mCurrentPage is correct even before onPageSelected
				// runs.
				mCurrentPage = 0;
				mViewpager.setCurrentItem(0);
				mTvNativePage.setBackgroundColor(getContext().getResources().getColor(R.color.color_323132));
				mTvCloundPage.setBackgroundColor(getContext().getResources().getColor(R.color.color_3d3c3d));
				mTvNativePage.setTextColor(getContext().getResources().getColor(R.color.color_30c0a7));
				mTvCloundPage.setTextColor(getContext().getResources().getColor(R.color.color_aeaeae));
				mViewNativePageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_blue));
				mViewCloundPageLine.setBackgroundColor(getContext().getResources().getColor(R.color.color_line_gray));
				StatUtils.onEvent(getContext(), "RecPlay_click_Page_of_Native","click_Page_of_Native");
				break;
			}
		}
	}
}
