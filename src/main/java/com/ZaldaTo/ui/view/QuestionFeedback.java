/*
 * Feedback form that sends a contact string, a problem description and an agreement flag through
 * HttpUtils.sendErrorLogs on a worker thread. An input filter caps the description at 500 GB18030
 * bytes. The last non-empty contact entry is saved in preferences and refilled on each resume. The
 * returned code chooses the toast shown afterwards; on code 1 the local error-log folder is
 * removed and the description is cleared.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.EViewBase;

import java.io.UnsupportedEncodingException;

public class QuestionFeedback extends EViewBase implements View.OnClickListener {

	public static final String SCONTACT_WAY_KEY="contactWay";
	/**
	 * A byte limit under GB18030, not a character count.
	 */
	private static final int TEXT_MAX_NUMBER = 500;
	private EditText mEditQuestionContactWay = null;// 联系方式
	private CountEditText mEditDescribeInfo = null;// 问题描述
	private ImageButton mImgbutQuestionContactClear = null;// 清除联系方式的编辑框
	private ImageButton mImgbutDescribeInfoClear = null;// 清除问题描述的编辑框
	private CheckBox mCbQuestionAgreement = null;// 是否勾选同意
	private Button mBtnQuestionRegister = null;
	
	public QuestionFeedback(Context context) {
		super(context);
		initViews();
	}
	@Override
	protected void  initViews(){
		initView();
		super.initViews();
	}
	
	private void initView() {
		inflate(R.layout.question_feedback);
		mEditQuestionContactWay = (EditText) findViewById(R.id.edit_question_contact_way);
		mEditDescribeInfo = (CountEditText) findViewById(R.id.edit_describe_info);
		mImgbutQuestionContactClear = (ImageButton) findViewById(R.id.imgbut_question_contact_clear);
		mImgbutDescribeInfoClear = (ImageButton) findViewById(R.id.imgbut_describe_info_clear);
		mCbQuestionAgreement = (CheckBox) findViewById(R.id.cb_question_agreement);
		mBtnQuestionRegister = (Button) findViewById(R.id.btn_question_register);
		// The built-in counter is hidden because the limit is enforced in bytes by inputFilter.
		mEditDescribeInfo.getCountText().setVisibility(View.GONE);
		mEditDescribeInfo.getEditText().setFilters(
				new InputFilter[] { inputFilter });
		setListener();
	}
	
	@Override
	public void onViewResume() {
		setTitle(getResources().getString(R.string.str_question_feedback));
		
		// Refilled on each resume from the value saved at the last send.
		String strWay=PreferencesUtils.getString(getContext(), SCONTACT_WAY_KEY);
		mEditQuestionContactWay.setText(strWay);
		super.onViewResume();
	}
	
	/**
	 * 添加监听器
	 */
	private void setListener() {
		mImgbutQuestionContactClear.setOnClickListener(this);
		mImgbutDescribeInfoClear.setOnClickListener(this);
		mBtnQuestionRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mImgbutQuestionContactClear) {
			mEditQuestionContactWay.setText("");
		} else if (v == mImgbutDescribeInfoClear) {
			mEditDescribeInfo.setText("");
		} else if (v == mBtnQuestionRegister) {
			feedbackQuestion();
		}
	}
	
	/**
	 * 问题描述按GB18030编码的字节数不能超过500的限制
	 */
	InputFilter inputFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			try {
				
				// Measures the whole current text plus the insertion, both in GB18030 bytes (ASCII
				// 1 byte, common Chinese characters 2): with 499 bytes present, typing one Chinese
				// character gives 501 > 500, so returning the replaced span unchanged rejects the
				// edit.
				int destLength = dest.toString().getBytes("GB18030").length;
				int sourceLength = source.toString().getBytes("GB18030").length;
				if (destLength + sourceLength > TEXT_MAX_NUMBER) {
					return dest.subSequence(dstart, dend);
				}else{
					// A pure deletion (empty source over a non-empty range) returns "", letting
					// the removal go through.
					if(source.length()<1 && (dend - dstart)>=1){
						return "";
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If the charset is unavailable, every insertion is dropped.
				return "";
			}
			return source;
		}
	};

	/**
	 * 提交问题反馈，未勾选同意时问题描述不能为空
	 */
	private void feedbackQuestion() {
		final String strContactWay = mEditQuestionContactWay.getText()
				.toString();
		final String strDescribeInfo = mEditDescribeInfo.getText().toString();

		// The description may be empty only when the agreement box is checked.
		if (!mCbQuestionAgreement.isChecked()
				&& TextUtils.isEmpty(strDescribeInfo)) {
			ToastUtils.showToast(getContext(), getResources()
					.getString(R.string.str_not_describe_null), Toast.LENGTH_LONG);

		} else if (!AndroidUtils.isConnect(getContext())) {
			ToastUtils.showToast(
					getContext(),
					getResources().getString(R.string.network_error_text),
					Toast.LENGTH_LONG);
		} else {

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The checkbox state is read on the worker thread at the moment the request
					// runs.
					int reslut = HttpUtils.sendErrorLogs(getContext(),
							strContactWay, strDescribeInfo,
							mCbQuestionAgreement.isChecked());

					// file send successfully!
					if (reslut == 1) {
						// The local error logs are removed only after a successful send (code 1).
						FileUtils.removeFile("/sdcard/youshixiu/.error/");
					}
					handleSendFileReslut(reslut);
				}
			});
			// Saved before sending and only when non-empty, so clearing the field does not erase
			// the stored contact.
			String strWay=mEditQuestionContactWay.getText().toString();
			if(!TextUtils.isEmpty(strWay)){
				PreferencesUtils.putString(getContext(), SCONTACT_WAY_KEY, strWay);
			}
			
			showProgressDialog("", false);
			thread.start();
		}

	}

	/**
	 * 处理异步的返回结果消息
	 * 
	 * @param reslut
	 */
	public void handleSendFileReslut(int reslut) {
		removeProgressDialog();
		
		if (reslut == 1) {
			ToastUtils.showToast(getContext(), getResources().getString(
					R.string.str_feedback_success), Toast.LENGTH_LONG);
			// This method is called from the worker thread in feedbackQuestion, so the description
			// reset is posted to the button to run on the UI thread.
			mBtnQuestionRegister.post(new Runnable(){
				@Override
				public void run(){
					mEditDescribeInfo.setText("");
				}
			});
			
		} else if (reslut == -2) {
			
			ToastUtils.showToast(getContext(), getResources().getString(
					R.string.str_not_error_file), Toast.LENGTH_LONG);
		} else {
			// Every code other than 1 and -2 falls through to the upload-failed message.
			ToastUtils.showToast(getContext(), getResources().getString(
					R.string.upload_failed_text), Toast.LENGTH_LONG);
		}
	}

}
