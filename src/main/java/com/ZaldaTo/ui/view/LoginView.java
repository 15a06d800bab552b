/*
 * Shows a login form with a show-password checkbox, checks the typed account and password on the
 * UI thread, then logs in on a new thread through the authorizer. The worker thread posts its
 * result back through the username field: success shows a toast, hides the keyboard and goes back;
 * failure shows a message mapped from the error code, or a generic one. A login with the name of
 * the user already signed in is refused before any request.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaldaTo.authorizer.AuthorizerException;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.EViewBase;

public class LoginView extends EViewBase {
	private EditText mLoginUserEv;
	private EditText mLoginPassEv;
	private CheckBox mShowPasswordCb;
	private Button mLoginBtn;

	public LoginView(Context context) {
		super(context);
		initViews();
	}

	@Override
	protected void initViews() {
		inflate(R.layout.login_view);

		mLoginUserEv = (EditText) findViewById(R.id.ev_login_username_input);
		mLoginPassEv = (EditText) findViewById(R.id.ev_login_password_input);
		mShowPasswordCb = (CheckBox) findViewById(R.id.cb_login_show_password);
		mLoginBtn = (Button) findViewById(R.id.btn_login);

		mLoginBtn.setOnClickListener(mOnClickListener);
		mShowPasswordCb.setOnCheckedChangeListener(mOnCheckedChangeListener);

		// The listener is attached first, so any change of state here applies the matching
		// transformation.
		mShowPasswordCb.setChecked(false);

		// The base setup runs only after the layout is inflated and its fields are bound.
		super.initViews();
		mLoginUserEv.requestFocus();
	}

	@Override
	public void onViewResume() {
		super.onViewResume();
		getEViewFlipper().mBottomBar.setVisibility(View.GONE);
		setTitle(getResources().getString(R.string.switch_user_text));
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Checked shows the password as plain text; unchecked masks it again.
			if (buttonView == mShowPasswordCb) {
				if (isChecked) {
					mLoginPassEv
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					mLoginPassEv
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}

				// Moves the cursor to the end of the password after the transformation changes.
				CharSequence text = mLoginPassEv.getText();
				if (text instanceof Spannable) {
					Spannable spanText = (Spannable) text;
					Selection.setSelection(spanText, text.length());
				}
			}
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {
		// 登录按钮
		@Override
		public void onClick(View v) {
			if (v == mLoginBtn) {
				String username = mLoginUserEv.getText().toString();
				String password = mLoginPassEv.getText().toString();

				// Checks run in order and only the first failure is shown; e.g. "ab" gets the
				// length tip, while "abc def12" passes the length check but fails the
				// word-character format.
				if (!AndroidUtils.isConnect(getContext())) {
					showToast(R.string.login_network_not_connect_tips);
				} else if (TextUtils.isEmpty(username)) {
					showToast(R.string.login_user_is_null_tips);
				} else if (username.length() < 6 || username.length() > 24) {
					showToast(R.string.login_account_num_length_tips);
				} else if (!username.matches("[\\w]+")) {
					showToast(R.string.login_account_format_tips);
				} else if (TextUtils.isEmpty(password)) {
					showToast(R.string.login_pwd_is_null_tips);
				} else if (password.length() < 6 || password.length() > 30) {
					showToast(R.string.login_pwd_num_length_tips);
				} else if (!password.matches("^[\\u0021-\\u007e]+$")) {
					showToast(R.string.login_pwd_format_tips);
				} else {
					// Logging in again as the current user is refused with a toast and no request
					// is sent.
					User currentUser = RecPlay.getAuthorizer().getUser();
					if (currentUser != null) {
						if (username.equals(currentUser.getUsername())) {
							showToast(R.string.login_repeat_login_tips);
							return;
						} else {
							LogUtils.d("username = [" + username
									+ "], mCurrentUser name = ["
									+ currentUser.getUsername() + "]");
						}
					} else {
						LogUtils.d("username = [" + username
								+ "], mCurrentUser = null");
					}
					
					showProgressDialog("正在登陆", false);

					loginUser(username, password);
					
					// This event is sent when the request starts, whatever its outcome.
					StatUtils
							.onEvent(
									getContext(),
									"RecPlay_Confirm_of_Switch_User",
									"Confirm_of_Switch_User");
				}
			}
		}

		public void loginUser(final String username, final String password) {
			new Thread(new Runnable() {

				// Written on the worker thread and read later by the runnable it posts.
				String msg = null;
				User mUser = null;

				@Override
				public void run() {
					try {
						RecPlay.getAuthorizer();
						User user = new User();
						user.setUsername(username);
						user.setPassword(password);

						mUser = RecPlay.getAuthorizer().login(user);
					} catch (AuthorizerException e) {
						LogUtils.e("loginUser e = [" + e.getMessage() + "]");
						int code = e.getCode();
						LogUtils.e("updateUserInfo e = [" + e.getMessage() + "],code = [" + code + "]");
						// Codes above 1000 are looked up with getCodeMsg, the rest with
						// getAuthErrorMsg; e.g. 1001 goes to the first, 401 to the second.
						if (code > 1000) {
							msg = ErrorCode.getCodeMsg(getContext(),
									code);
						} else {
							msg = ErrorCode.getAuthErrorMsg(
									getContext(), code);
						}
					} catch (RecException e) {
						// Other RecExceptions leave msg null, so the generic failure toast is
						// shown.
						LogUtils.e("loginUser e = [" + e.getMessage() + "]");
					}

					if (mUser != null) {
						// Posting through the field brings the result back to the UI thread.
						mLoginUserEv.post(new Runnable() {

							@Override
							public void run() {
								showToast("登录成功");
								StatUtils
										.onEvent(
												getContext(),
												"youshixiu_switch_account",
												"switch_account");
								AndroidUtils
										.hideKeyboard(mLoginUserEv);
								// Goes back to the previous view before closing the progress
								// dialog.
								back();
								removeProgressDialog();
							}
						});
					} else {
						mLoginUserEv.post(new Runnable() {

							@Override
							public void run() {
								// With no mapped message, a fixed failure text is shown.
								if (TextUtils.isEmpty(msg)) {
									showToast("登录失败");
								} else {
									showToast(msg);
								}
								removeProgressDialog();
							}
						});
					}
				}
			}).start();
		}
	};

	private void showToast(String msg) {
		ToastUtils.showToast(getContext(), msg, Toast.LENGTH_SHORT);
	}

	private void showToast(int resId) {
		ToastUtils.showToast(getContext(), resId, Toast.LENGTH_SHORT);
	}
}
