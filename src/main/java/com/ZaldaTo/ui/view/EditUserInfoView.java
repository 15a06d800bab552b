/*
 * Lets the signed-in user view and edit their profile: nickname, signature, birthday, sex, level
 * and head image. Each time the view resumes, GetUserInfoTask fetches the user's data and level
 * list from the server, and on success setData fills the form. The date picker, the level dialog
 * and the sex buttons write into the shared fields mBirth, mNatureId and mSex. The save button
 * checks the input, then SaveUserInfoTask posts every field as a multipart form and moves on to
 * the next view if the save succeeds. Static helpers also decode a bitmap from a file and write a
 * bitmap out as PNG.
 */
package com.ZaldaTo.ui.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.adapter.AsyncImageLoader;
import com.ZaldaTo.ui.adapter.LevelAdapter;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.model.DefaultUser;
import com.ZaldaTo.ui.model.Level;
import com.ZaldaTo.ui.utils.JsonUtil;
import com.ZaldaTo.ui.utils.StringUtils;
import com.ZaldaTo.ui.widget.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 名称：EditUserInfoView.java
 *  描述: 编辑个人信息视图 
 */
public class EditUserInfoView extends EViewBase implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * 编码
	 */
	private static final String UTF_8 = "UTF-8";
	
	/**
	 * 时间格式化
	 */
	private static final String DATE_FORMAT_YMD ="yyyy-MM-dd";
	
	/**
	 * 省市县 区域  暂时是传0
	 */
	private static final String PROVINCE = "0";
	/**
	 * These region values go out as the province, city and area form parts, at positions 6 to 8 of
	 * the save task's parameters.
	 */
	private static final String CITY = "0";
	private static final String AREA = "0";
	
	/**
	 * 上传图片头像路径名
	 */
	private static final String HEADER_IMAGE_PATH = "imagePath";
	
	/**
	 *  是否注册 
	 */
	public static final int IS_REG = 3;
	
    /**
     * 头像按钮
     */
    private CircleImageView mCircleImageView;
    
    
    /**
     * 性别
     */
    private int mSex;
    
    /**
     * 当前路径
     */
    private String mHeadImagePath = null;
    
    /**
     * 头像下载类 
     */
    private AsyncImageLoader mAsyncImageLoader = null;
    
    /**
     * 是否注册
     */
    private int isReg;
    
    /**
     * 首选项
     */
    private SharedPreferences mSharedPreferences = null;
    
    /**
     * 用户默认数据类
     */
    private DefaultUser mDefaultUser = null;
    
    /**
     * 用户类
     */
    private User mUser;
    
    /**
     * 备注
     */
    private CountEditText mCetSignature;
    
    /**
     * 昵称
     */
    private EditText mEditNick;
    
    /**
     * 生日
     */
    private EditText mEditBirth;
    
    /**
     * 下拉框
     */
    private ImageButton mIbtnPull;
    
    /**
     * 生日按钮
     */
    private ImageButton mIbtnBirth;
    
    /**
     * 保存按钮
     */
    private Button mBtnSave;
    
    /**
     * 性别选择按钮
     */
    private RadioButton mRbtnBoy;
    private RadioButton mRbtnGrils;
    
    /**
     * 层次
     */
    private EditText mSpinner;
    
    /**
     * Filled by setData from the server's level_group. setData uses it to pick the default level
     * and the shown name, and showLevelDialog uses it as the dialog's data.
     */
    private List<Level> mLevelList;
    
    /**
     * 生日
     */
    private long mBirth;
    
    /**
     * List 适配器
     */
    private LevelAdapter mAdapter;
    
    /**
     * 层次选择对话框
     */
    private Dialog mDialog;
    
    /**
     * 编辑用户信息视图
     * @param context 上下文
     */
    public EditUserInfoView(Context context) {
        super(context);
        // All three constructors end with initViews, so the layout is inflated and the fields are
        // bound however the view is created.
        initViews();
    }

    /**
     * 编辑用户信息视图
     * @param context 上下文
     * @param attrs 属性
     */
    public EditUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     *  编辑用户信息视图
     * @param context 上下文
     * @param attrs 属性
     * @param defStyle 风格
     */
    public EditUserInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    protected void initViews() {
        // initView looks up child views by id, so the layout has to be inflated before it runs.
        inflate(R.layout.perfect_info_view);
        initView();
        super.initViews();
    }

    private void setSharePreferences() {
    	mSharedPreferences = getContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }
    
    private void initView() {
        setSharePreferences();
        mAsyncImageLoader = new AsyncImageLoader();
        // 昵称
        mEditNick = (EditText)findViewById(R.id.nickEt);
        // 备注
        mCetSignature = (CountEditText)findViewById(R.id.signatureEt);
        // 生日
        mEditBirth = (EditText)findViewById(R.id.birthEt);
        // TYPE_NULL keeps the soft keyboard away, so the birthday can only be set through the date
        // picker opened by the click listener.
        mEditBirth.setInputType(InputType.TYPE_NULL);
        mEditBirth.setOnClickListener(this);
        // 游戏层次
        mSpinner = (EditText)findViewById(R.id.spinner);
        // Same as the birthday field: the level text is only set by setData or by picking an item
        // in the level dialog.
        mSpinner.setInputType(InputType.TYPE_NULL);
        mSpinner.setOnClickListener(this);
        
        mRbtnGrils = (RadioButton)findViewById(R.id.rb_grils);
        mRbtnBoy = (RadioButton)findViewById(R.id.rb_boy);
        mIbtnPull = (ImageButton)findViewById(R.id.pullBtn);
        mIbtnBirth = (ImageButton)findViewById(R.id.birthBtn);
        // 头像
        mCircleImageView = (CircleImageView)findViewById(R.id.head_img);
        // 自定义控件方法
        mCircleImageView.setBorderWidth(AndroidUtils.dip2px(getContext(), 2.0F)); // 指定边框的宽带
        mCircleImageView.setBorderColor(Color.WHITE);	// 边框颜色
        mCircleImageView.setHaveBorder(true);	// 是否有边框
        mCircleImageView.setOnClickListener(this);
        
        mRbtnBoy = (RadioButton)findViewById(R.id.rb_boy);
        mRbtnGrils = (RadioButton)findViewById(R.id.rb_grils);
        mRbtnBoy.setOnClickListener(this);
        mRbtnGrils.setOnClickListener(this);
        
        mIbtnPull.setOnClickListener(this);
        mIbtnBirth.setOnClickListener(this);
        
        mBtnSave = (Button)findViewById(R.id.saveBt);
        mBtnSave.setOnClickListener(this);
        
        // Created empty so that setData and showLevelDialog can use it before any server data has
        // arrived.
        mLevelList = new ArrayList<Level>();
    }
   
    
    /**
     * Needs a non-null defaultUser with a user_info. Fields are filled only when the user's ext
     * properties exist; otherwise the form is left as it is.
     */
    public void setData(DefaultUser defaultUser) {
        mUser = defaultUser.getUser_info();
        Properties p = mUser.getExtProp();
        if(p != null) {
        	String sign = p.getProperty("Signature");
	        if (!TextUtils.isEmpty(sign) && !sign.equals("null")) {
	        	mCetSignature.setText(sign);
	        }
	        mEditBirth.setText(DateUtil.formatDate(mBirth, "yyyy-MM-dd"));
            
	        // Long.valueOf throws NumberFormatException if Birthday is missing or not numeric. The
	        // value uses the same unit that onDateSet stores: milliseconds divided by 1000.
	        mBirth = Long.valueOf(p.getProperty("Birthday"));
            if( mBirth == 0) {          // 用户没有设置生日，默认给一个1990-01-01 的生日
        	   mBirth = 631123200;
            }
            mEditBirth.setText(DateUtil.formatDate(mBirth, "yyyy-MM-dd"));
    	
	        if(defaultUser.getLevel_group() != null) {
	        	// Clearing first stops repeated calls, one per resume, from adding the same levels
	        	// again.
	        	mLevelList.clear();
	        	mLevelList.addAll(defaultUser.getLevel_group());
	        }
	        
	        // Same rule as Birthday: "Nature" must be a numeric string. A stored 0 means no level
	        // is chosen yet, so the first level becomes the default. Without levels the level
	        // field is left as it is.
	        mNatureId = Integer.valueOf(p.getProperty("Nature"));
	        if(mNatureId == 0 && !mLevelList.isEmpty()) {
	        	mNatureId = mLevelList.get(0).getId();
	        }
	        // 根据id 寻找文本
	        int indext = 0;
        	// Linear search by id. If no level matches, indext stays 0 and the first name is shown
        	// while mNatureId keeps the unmatched id. Example: ids [5,7,9] with Nature 7 give
        	// index 1; Nature 3 shows the first name but 3 is still sent on save.
        	for (int i = 0; i < mLevelList.size(); i++) {
				int nature =  mLevelList.get(i).getId();
				if(nature == mNatureId) {
					indext = i;
					break;  // 找到 跳出，退出循环
				}
			}
            // Guards get(indext), which would throw on an empty list.
            if (!mLevelList.isEmpty()) {
                mSpinner.setText(mLevelList.get(indext).getName());
            }
            
            mHeadImagePath = p.getProperty("Head_image_url");
            if (!TextUtils.isEmpty(mHeadImagePath)) {
            	// The tag records which URL this view is waiting for. The callback compares
            	// against it, so a late image for an older URL is dropped instead of being shown.
            	mCircleImageView.setTag(mHeadImagePath);
	          // A non-null return is shown at once. On null the default head icon is shown until
	          // the callback, if it fires with the matching URL, replaces it.
	          Drawable draw = mAsyncImageLoader.loadDrawable(mHeadImagePath, new AsyncImageLoader.ImageCallback() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					String requestedUrl = (String)mCircleImageView.getTag();
					if(requestedUrl != null && requestedUrl.equals(imageUrl)){
						mCircleImageView.setImageDrawable(imageDrawable);
					}
				}
			});
	          
	          if(draw != null) {
	        	  // The cast assumes the loader returns a BitmapDrawable.
	        	  Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();
	        	  mCircleImageView.setImageBitmap(bitmap);        
	          }else {
	        	  mCircleImageView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.drawable.user_default_head_icon));            
	          }
            }
            
            mEditNick.setText(mUser.getNick());
            // In registration mode male is preselected. Otherwise sex 0 selects female and any
            // other value selects male, so a stored 2 shows as male with mSex 1.
            if(isReg == EditUserInfoView.IS_REG) {
            	mEditNick.setText(defaultUser.getUser_info().getNick());
            	mRbtnBoy.setChecked(true);
            	mSex = 1;
            }else {
            	if (mUser.getSex() == 0) {      // 女
            		mRbtnGrils.setChecked(true);
            		mSex = 0;
            	}else {                         // 男
            		mRbtnBoy.setChecked(true);
            		mSex = 1;
            	}
            }
        } 
    }
    
    /**
     * Id of the chosen level. setData and onItemClick set it, and saveUserInfo sends it as the
     * "nature" part.
     */
    private int mNatureId;
	
	/**
	 * 从Drawable对象中获取Bitmap对象
	 * @param drawable 抽象图片类
	 * @return Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// For drawables with no intrinsic size these are -1, and Bitmap.createBitmap throws
		// IllegalArgumentException for sizes of 0 or less.
		int width = drawable.getIntrinsicWidth();   //获取drawable的宽
		int height = drawable.getIntrinsicHeight();	//获取drawable的高
		// Non-opaque drawables get ARGB_8888 so alpha is kept. Opaque ones get RGB_565, which uses
		// 2 bytes per pixel instead of 4.
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565); // 是否有透明  
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would not know to fill the whole bitmap when drawn.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);		// 绘制
        return bitmap;
	}
   
    /**
	 * 实现事物点击监听接口
	 */
	@Override
    public void onClick(View v) {
		// The arrow button and the level field share one handler, and so do the birthday button
		// and field.
		switch (v.getId()) {
		case R.id.head_img:
			showToast(R.string.header_clicked_tips);
			break;
		case R.id.pullBtn:
		case R.id.spinner:
			showLevelDialog();
			
			break;
		case R.id.rb_boy:
			// Same encoding as setData and the "sex" form part: 1 is male, 0 is female.
			mSex = 1;
			break;
		case R.id.rb_grils:
			mSex = 0;
			break;
		case R.id.birthBtn:
		case R.id.birthEt:
			showDatePickerDialog();
			break;
		case R.id.saveBt:
			saveUserInfo();
			// The event is logged on every save click, even when saveUserInfo returns early
			// because a check failed.
			StatUtils.onEvent(getContext(), "RecPlay_click_Save_User_info", "saveUserInfo");
			break;
		default:
			break;
		}
    }
	
	/**
	 * 显示生日日期对话框
	 */
	public void showDatePickerDialog() {
		// The picker always opens at 1990-01-01, not at the stored birthday. Calendar months are
		// 0-based, so 0 is January.
		Calendar d = Calendar.getInstance(Locale.CHINA);
		d.set(1990, 0, 1);
		int year = d.get(Calendar.YEAR);
		int month = d.get(Calendar.MONTH);
		int day = d.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datepick = new DatePickerDialog(getContext(), 
				new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker pick, int year, int month, int day) {
						StringBuffer sb = new StringBuffer();
						// DatePicker months are 0-based, so month + 1 is printed. Example: 1995,
						// 4, 7 becomes "1995-05-07".
						sb.append(String.format("%d-%02d-%02d",year,month + 1,day));
						
						Calendar calendar = Calendar.getInstance();
						// set() leaves the current time of day in the calendar, so mBirth includes
						// it. Dividing by 1000 turns milliseconds into seconds.
						calendar.set(year, month, day);
						mBirth = calendar.getTimeInMillis()/1000;
						LogUtils.w("long",mBirth+"");
						mEditBirth.setText(sb.toString());
					}
				}, year, month, day);
		datepick.show();
	}
	
	/**
	 * 显示层次选择对话框
	 */
	public void showLevelDialog() {
		// Each call builds a new dialog, list and adapter, and mDialog points to the newest one,
		// which onItemClick cancels.
		mDialog = new Dialog(getContext(), R.style.nor_dialog);
		mListView = new ListView(getContext());
		mAdapter =  new LevelAdapter(getContext());
		mListView.setAdapter(mAdapter);
		// With an empty mLevelList the dialog opens with no items.
		mAdapter.chageData(mLevelList);
		mListView.setOnItemClickListener(this);
    	mDialog.setContentView(mListView);
    	mDialog.setCanceledOnTouchOutside(true);
    	mDialog.show();
	}
	
	/**
	 * 层次下拉列表Level
	 */
	private ListView mListView;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes the item from the adapter backing the latest dialog, stores its id for saving,
		// shows its name and closes the dialog.
		Level level =  mAdapter.getItem(position);
		mNatureId = level.getId();
        mSpinner.setText(level.getName());
        mDialog.cancel();
	}
	
	/**
	 * 保存用户信息
	 */
	@SuppressLint("SimpleDateFormat") private void saveUserInfo() {
		// The network check comes first, so no progress dialog is shown when offline.
		if(!AndroidUtils.isConnect(getContext()))
        {
			showToast((R.string.network_error));
			return;
        }
        // mUser is null until setData has run after a successful fetch, and until then save does
        // nothing.
        if(mUser != null) {
        	int uid = mUser.getUid();
        	String nick = mEditNick.getText().toString().trim();
        	mEditBirth.getText().toString().trim();
        	String signtext = mCetSignature.getText().toString().trim();
        	long birth = mBirth;
        	/**校验用户昵称长度不小于4，不超过16个字符。*/
        	if(TextUtils.isEmpty(nick)) {
        		showToast( R.string.nick_not_empty);
        		return;
        	}else if(AndroidUtils.calcTextSize(nick) < 4 || AndroidUtils.calcTextSize(nick) > 16){
        		showToast(R.string.nick_length_check_err);
        		return;
        	}else if(!nick.matches("[\u4e00-\u9fa5\\w-]+")){
        		showToast(R.string.nick_wrongful);
        		return;
        	}else if(StringUtils.calcTextSize(signtext) > 92) {
        		showToast(R.string.character_not_more_than_92);
        	    return;	
        	}else {
            // The progress dialog stays up until SaveUserInfoTask.onPostExecute removes it.
            showProgressDialog("" , false);
            SaveUserInfoTask task = new SaveUserInfoTask();
            // A new cached pool is made per save. The array order must match the indexes read in
            // SaveUserInfoTask: uid, nick, nature, sex, birthday, signature, province, city, area,
            // head path.
            task.executeOnExecutor(
        				   Executors.newCachedThreadPool(),
        				   new String[]{String.valueOf(uid),nick,
        						   String.valueOf(mNatureId), 
        						   String.valueOf(mSex),
        						   String.valueOf(birth),
        						   signtext,
        						   PROVINCE , CITY , 
        						   AREA , 
        						   HEADER_ICON_PATH});
        	}
        } 
	}
	
	private static final String HEADER_ICON_PATH = "/storage/sdcard0/MUCH/ScreenCapture/MUCH_20150223_154012.jpg";
	
    /**
     * Returns null for an empty path or a missing file, and also when BitmapFactory.decodeFile
     * cannot decode the file.
     */
    public static Bitmap getBitmap(String filepath, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(filepath)) {
            File file = new File(filepath);
            if (file != null && file.exists()) {
                bitmap = BitmapFactory.decodeFile(filepath, options);
            }
        }
        return bitmap;
    }
    
    /**
     * Replaces any existing file of that name. A failed createNewFile is only logged, and the
     * stream opened afterwards decides the result. Returns the absolute path on success, otherwise
     * null.
     */
    public static String saveBitmap(File path, String name, Bitmap bm) {
    	File file = new File(path, name);
    	if (file != null) {
    		if (file.exists()) {
    			file.delete();
    		}
    		
    		try {
				file.createNewFile();
			} catch (IOException e) {
			    LogUtils.e("在保存图片时出错："+e.toString());
			}
    		
    		FileOutputStream fOut = null;;
    		try {
    			fOut = new FileOutputStream(file);
    			
    			// PNG is lossless, so the quality value of 100 is ignored.
    			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
    			fOut.flush();
    			
    			return file.getAbsolutePath();
    		} catch (FileNotFoundException e) {
    			LogUtils.w(e.toString());
    		} catch (IOException e) {
    			LogUtils.w(e.toString());
    		}finally {
				// Runs on every path, including the successful return, so the stream is always
				// closed once opened.
				if (fOut != null) {
					try {
						fOut.close();
					} catch (IOException e) {
						LogUtils.w(e.toString());
					}
				}
			}
    	}
    	return null;
	}
    
    /**
     * Same as the File-based overload, but takes a full path. An empty name returns null without
     * touching the file system.
     */
    public static String saveBitmap(String filename, Bitmap bm) {
    	if (!TextUtils.isEmpty(filename)) {
    		File file = new File(filename);
	    	if (file != null) {
	    		if (file.exists()) {
	    			file.delete();
	    		}
	    		
	    		try {
					file.createNewFile();
				} catch (IOException e) {
				    LogUtils.w("在保存图片时出错："+e.toString());
				}
	    		
	    		FileOutputStream fOut = null;;
	    		try {
	    			fOut = new FileOutputStream(file);
	    			
	    			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	    			fOut.flush();
	    			
	    			return file.getAbsolutePath();
	    		} catch (FileNotFoundException e) {
	    			LogUtils.w(e.toString());
	    		} catch (IOException e) {
	    			LogUtils.w(e.toString());
	    		}finally {
					if (fOut != null) {
						try {
							fOut.close();
						} catch (IOException e) {
							LogUtils.w(e.toString());
						}
					}
				}
	    	}
    	}
    	return null;
	}
    
    /*
     * 注册用户 获取用户信息
     * 
     * */
    class GetUserInfoTask extends AsyncTask<String, String, DefaultUser> {
    	
    	/**
    	 * Posts the uid to get_user_default_info and builds a DefaultUser from the reply. It
    	 * returns null for any result other than code 1 with a non-empty result_data.
    	 */
    	@Override
    	protected DefaultUser doInBackground(String... params) {
            List<NameValuePair> listPostParameters = new ArrayList<NameValuePair>();
			listPostParameters.add(new BasicNameValuePair("uid", params[0]));
            
            try {
                // Every user_info key is read with getString, so a missing key throws
                // JSONException, which is logged and ends in a null result.
                String json = JsonUtil.commitHttpRequest(Constants.API_HOST + "/user/get_user_default_info", listPostParameters);
                LogUtils.d("json=" + json);
                JSONObject rootObject = new JSONObject(json);
                int retCode = rootObject.getInt("result_code");
                if (retCode == 1) {
                    String resultDataStr = rootObject.getString("result_data");
                    if (!TextUtils.isEmpty(resultDataStr) && !resultDataStr.equals("null")) {
                    	// The result is also kept in the mDefaultUser field, written from the
                    	// background thread.
                    	mDefaultUser = new DefaultUser();
                    	User user = new User();
                    	
                        JSONObject resultDataObject = rootObject.getJSONObject("result_data");
                        
                        JSONObject userInfoObject = resultDataObject.getJSONObject("user_info");
                        String uid = userInfoObject.getString("uid");
                        String nick = userInfoObject.getString("nick");
                        String nature = userInfoObject.getString("nature");
                        String sex = userInfoObject.getString("sex");
                        String headImageUrl = userInfoObject.getString("head_image_url");
                        String birthday = userInfoObject.getString("birthday");
                        LogUtils.w("birthday",birthday);
                        String signature = userInfoObject.getString("signature");
                        
                        // uid, sex and each level id are parsed with Integer.valueOf and must be
                        // numeric strings.
                        user.setUid(Integer.valueOf(uid));
                        // Birthday and Nature are stored as raw strings and parsed later by
                        // setData.
                        user.setExtProp("Birthday", birthday);
                        user.setExtProp("Head_image_url", headImageUrl);
                        user.setExtProp("Signature", signature);
                        user.setExtProp("Nature",nature);
                        user.setNick(nick);
                        user.setSex(Integer.valueOf(sex));
                        mDefaultUser.setUser_info(user);
                        
                        JSONArray levelGroupInfoArray = resultDataObject.getJSONArray("level_group");
                        List<Level> levelList = new ArrayList<Level>();
                        for (int i = 0; i < levelGroupInfoArray.length(); i++) {
                            JSONObject object = (JSONObject) levelGroupInfoArray.get(i);
                            String id = object.getString("id");
                            String name = object.getString("name");
                            Level level = new Level();
                            level.setId(Integer.valueOf(id));
                            level.setName(name);
                            levelList.add(level);
                        }
                        mDefaultUser.setLevel_group(levelList);
                        
                        return mDefaultUser;
                    }
                } else if (retCode == 0) {
                }
            } catch (ParseException e) {
                LogUtils.w(e.toString());
            } catch (IOException e) {
                LogUtils.w(e.toString());
            } catch (JSONException e) {
                LogUtils.w(e.toString());
            }
            
    		// Reached for result_code 0, other codes, an empty or "null" result_data, and the
    		// caught exceptions.
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(DefaultUser result) {
    		// On a null result the form keeps its current contents. The progress dialog is removed
    		// either way.
    		if (result != null) {
    		    setData(result);
    		}
            EditUserInfoView.removeProgressDialog();
    	}
    }
    
    /**
     * Sends the edited profile in the background and returns the server's result_code, or -1 on
     * failure. onPostExecute turns that code into a message and a navigation step.
     */
    class SaveUserInfoTask extends AsyncTask<String, Integer, Integer> {
    	
    	SaveUserInfoTask() {
    		
    	}

		@Override
		protected Integer doInBackground(String... params) {
	        try {
	            String url = Constants.API_HOST + "/user/save_user_info";
	            
	            HttpPost httpPost = new HttpPost(url);
	            MultipartEntity reqEntity = new MultipartEntity();
				String headImage = params[9];
	            
	            // Every part is a UTF-8 StringBody, so Chinese nicknames and signatures keep their
	            // encoding.
	            Charset charSet = Charset.forName(UTF_8);
	            StringBody uid = new StringBody(params[0],charSet);
	            StringBody nick = new StringBody(params[1],charSet);
	            StringBody nature = new StringBody(params[2],charSet);
	            StringBody sex = new StringBody(params[3],charSet);
	            StringBody birthday = new StringBody(params[4],charSet);
	            StringBody signature = new StringBody(params[5],charSet);
	            StringBody province = new StringBody(params[6],charSet);
	            StringBody city = new StringBody(params[7],charSet);
	            StringBody area = new StringBody(params[8],charSet);
	            
	            LogUtils.w("bir",params[4]);
	            
	            reqEntity.addPart("uid", uid);
                reqEntity.addPart("nick", nick);
                reqEntity.addPart("nature",nature);
                reqEntity.addPart("sex", sex);
                reqEntity.addPart("birthday", birthday);
                reqEntity.addPart("signature", signature);
                reqEntity.addPart("province", province);
                reqEntity.addPart("city", city);
                reqEntity.addPart("area", area);
                
	            HttpClient client = HttpUtils.getHttpClient();
	            httpPost.setEntity(reqEntity);
	            HttpResponse response = client.execute(httpPost);
                
                // Anything other than HTTP 200, an empty body, or an exception yields -1. In that
                // case onPostExecute shows the save failure message.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    
                    if (entity != null) {
                        String out = EntityUtils.toString(entity);
                        LogUtils.d("out=" + out);
                        
                        if (!TextUtils.isEmpty(out)) {
                            JSONObject rootObject = new JSONObject(out);                        
                            int retCode = rootObject.getInt("result_code");
                            if (retCode == 1) {
                                // On success only the nickname is updated in the authorizer's
                                // saved user; the other fields are not stored locally.
                                User user = RecPlay.getAuthorizer().getUser();
                                if(user != null) {
                                    user.setNick(params[1]);			//修改上传昵称
                                    RecPlay.getAuthorizer().save(user);
                                }
                            } else {
                                LogUtils.d("retCode="+retCode);
                            }
                            // The server code is returned as it is, so 0 and other error codes
                            // reach onPostExecute unchanged.
                            return retCode;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
              LogUtils.e(e.toString());
            } catch (IOException e) {
              LogUtils.e(e.toString());
            } catch (JSONException e) {
              LogUtils.e(e.toString());
            }
		    return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A result of 1 means success and moves to the next view, and 0 or -1 means failure.
			// Any other server code is turned into a message by ErrorCode.
			if (result != -1) {
			    if (result == 1) {
	                showToast(R.string.save_user_info_success);
		            startView(MultiNativeView.class);
	            } else if (result == 0) {
	                showToast(R.string.save_user_info_failure);
	            } else {
	                String err = ErrorCode.getCodeMsg(getContext(), result);
	    		    showToast(err);
	            }
	        
			  super.onPostExecute(result);
			} else {
				showToast(R.string.save_user_info_failure);
			}
			// Runs for every result, so the dialog shown in saveUserInfo is always removed.
			EditUserInfoView.removeProgressDialog();
		}
    }
    
    @Override
    public void onViewResume() {
        super.onViewResume();
        
        // The bottom bar is hidden while this view is shown.
        getEViewFlipper().mBottomBar.setVisibility(View.GONE);
        // Data is fetched only for a signed-in user; otherwise no progress dialog is shown and the
        // form stays as it is.
        User usr = RecPlay.getAuthorizer().getUser();
        if (usr != null) {
            int userId = usr.getUid();
            showProgressDialog("",false);
            // This runs on every resume, so setData reloads the form and replaces any unsaved
            // edits.
            new GetUserInfoTask().executeOnExecutor(
                Executors.newCachedThreadPool(), 
                new String[]{String.valueOf(userId)});
        } else {
        	LogUtils.w("User is NULL");
        }
        setTitle(getResources().getString(R.string.edituserinfo_user_info_text));
    }
    
	/**
	 * Short toast from a string resource, used for fixed messages.
	 */
	private void showToast(int resId) {
		ToastUtils.showToast(getContext(), resId, Toast.LENGTH_SHORT);
	}
	    
	/**
	 * Short toast for text built at run time, such as ErrorCode messages.
	 */
	private void showToast(String msg) {
		ToastUtils.showToast(getContext(), msg, Toast.LENGTH_SHORT);
	}
	
}
