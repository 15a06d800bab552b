/*
 * Form that changes the logged-in user's account name and password. registerCommit validates input
 * locally, then a RegisterTask posts uid, new name, the stored old password and the new password
 * to the user edit endpoint in the background. On result_code 1 it updates and saves the local
 * User. onPostExecute turns the code into a message and, on success, leaves this view and opens
 * EditUserInfoView. A checkbox switches the password field between shown and hidden.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterView extends EViewBase {
	
	private View mView = null;
	private EditText mEditTextUserName = null;
	private EditText mEditTextPassword = null;
	private CheckBox mCbShowPassword = null;
	private Button mBtnCommitRegister = null;


	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == mCbShowPassword) {
				if (isChecked) {
					mEditTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEditTextPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
				// After the transformation is swapped, the cursor is put back at the end of the
				// password text.
				CharSequence charSequence = mEditTextPassword.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
			}

		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mBtnCommitRegister) {
				// When offline, the code_99999 message is shown; the stat event is logged either
				// way.
				if (AndroidUtils.isConnect(getContext())) {
					registerCommit();
				}else{
					showToast(R.string.code_99999);
				}
				StatUtils.onEvent(getContext(), "RecPlay_Confirm_of_Account", "Confirm_of_Account");
			}
		}
	};

	public RegisterView(Context context) {
		super(context);
		initViews();
	}
	
	public RegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public RegisterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	@Override
	public void onViewResume() {
		super.onViewResume();
		getEViewFlipper().mBottomBar.setVisibility(View.GONE);
		setTitle(getResources().getString(R.string.register_account_info_text));
	}
	
	@Override
	protected void initViews() {
		// Unlike the other views, base initialisation runs before this layout is inflated.
		super.initViews();
		mView = inflate(R.layout.user_register_layout);
		mEditTextUserName = (EditText) mView
				.findViewById(R.id.edittext_user_name);
		mEditTextPassword = (EditText) mView
				.findViewById(R.id.edittext_user_password);
		mCbShowPassword = (CheckBox) mView.findViewById(R.id.btn_show_password);
		mBtnCommitRegister = (Button) mView.findViewById(R.id.btn_register);
		mCbShowPassword.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mBtnCommitRegister.setOnClickListener(mOnClickListener);
		mEditTextUserName.requestFocus();

	}

	private void registerCommit() {
		User user=RecPlay.getAuthorizer().getUser();
		// Without a logged-in user nothing is validated or sent, only a warning is logged.
		if(user!=null){
			int userId = user.getUid();
			String userName = mEditTextUserName.getText().toString();
			// The nickname is taken from the same field as the user name.
			String nickName = mEditTextUserName.getText().toString();
			String oldPassword = user.getPassword();
			String userPassword = mEditTextPassword.getText().toString();
			if (!AndroidUtils.isConnect(getContext())) {
				showToast("网络未连接");
			} else if (TextUtils.isEmpty(userName)) {
				showToast("请填写用户名");
			} else if (userName.length() < 6 || userName.length() > 24) {
				showToast(R.string.login_account_num_length_tips);
			} else if (userName.matches("[0-9]+")) {
				showToast(R.string.login_account_not_all_number_tips);
			} else if (!userName.matches("[\\w]+")) {
				showToast(R.string.login_account_format_tips);
			} else if (TextUtils.isEmpty(userPassword)) {
				showToast(R.string.login_pwd_is_null_tips);
			} else if (userPassword.length() < 6 || userPassword.length() > 30) {
				showToast(R.string.login_pwd_num_length_tips);
			} else if (!userPassword.matches("^[\\u0021-\\u007e]+$")) {
				showToast(R.string.login_pwd_format_tips);
			} else {
				showProgressDialog("",false);
				// The order of the arguments fixes the indexes used in doInBackground: 0 appId, 1
				// uid, 2 name, 3 nick, 4 old password, 5 new password.
				new RegisterTask().executeOnExecutor(Executors.newCachedThreadPool(),
						PreferencesUtils.getString(getContext(), "appId"),String.valueOf(userId),userName,nickName,oldPassword,userPassword );
			}
        }else{
            LogUtils.w("user is null");
        }
	}

	private void showToast(String msg) {
		ToastUtils.showToast(getContext(), msg, Toast.LENGTH_SHORT);
	}

	private void showToast(int resId) {
		ToastUtils.showToast(getContext(), resId, Toast.LENGTH_SHORT);
	}

	class RegisterTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> listPostParameters = new ArrayList<NameValuePair>();
			// Only uid, username, old_password and password are posted; params[0] is not used and
			// the nick is only stored locally on success.
			listPostParameters.add(new BasicNameValuePair("uid", params[1]));
			String username=params[2];
			listPostParameters.add(new BasicNameValuePair("username", username));
			String nick=params[3];
			listPostParameters.add(new BasicNameValuePair("old_password", params[4]));
			String password=params[5];
			listPostParameters.add(new BasicNameValuePair("password", password));
			try {
				String json = JsonUtil.commitHttpRequest(Constants.API_HOST+"/user/edit_user_info",listPostParameters);
				LogUtils.d("json="+json);
				JSONObject object = new JSONObject(json);
				// A missing result_code makes getInt throw JSONException, which ends in -1.
				int retCode=object.getInt("result_code");
				// Only on code 1 is the local User updated with the new password, name and nick,
				// then saved.
				if(retCode==1){
					User user=RecPlay.getAuthorizer().getUser();
					user.setPassword(password);
					user.setUsername(username);
					user.setNick(nick);
					RecPlay.getAuthorizer().save(user);
				}
				return retCode;
			} catch (ParseException e) {
				LogUtils.w(e.toString());
			} catch (IOException e) {
				LogUtils.w(e.toString());
			} catch (JSONException e) {
				LogUtils.w(e.toString());
			}
			
			// A parse, I/O or JSON failure returns -1, which ErrorCode.getCodeMsg then maps to a
			// message.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The message is resolved before branching, and each branch shows it.
			String msg=ErrorCode.getCodeMsg(getContext(), result);
			removeProgressDialog();
			if(result==1){
				showToast(msg);
				// Success closes this form first and then opens EditUserInfoView.
				back();
				startView(EditUserInfoView.class);
			}else if(result==0){
				showToast(msg);
			}else{
				showToast(msg);
			}
		}

	}
}
