/*
 * Builds the settings screen and keeps its controls in step with stored settings. initViews loads
 * the record config, binds the views, fills the definition label, attaches one shared click
 * listener and sets the two toggle icons from stored values. onViewResume reloads the config and
 * redraws. A click either opens another view through startView, or flips a toggle, saves the new
 * value and logs a stat event. The toggles use the ImageView selected state as their on/off flag,
 * so the shown state and the stored value are written together.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZaldaTo.authorizer.Authorizer;
import com.ZaldaTo.common.User;
import com.ZaldaTo.rec.RecordConfig;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.EViewBase;

public class SettingView extends EViewBase {
	public static final String TAG = SettingView.class.getSimpleName();

	private TextView mSwitchUserTV;
	private TextView mDefinitionText;
	private ImageView mOpenWifiUpload;
	private ImageView mOpenAudioSwitch;
	private RecordConfig mRecordConfig;
	private Authorizer authorizer;
	private User user;
	private LinearLayout setDefinitionLayout;
	private LinearLayout userLoginedLayout;
	private LinearLayout videoSettingLayout;
	private LinearLayout modifyUserInfoLayout;
	private LinearLayout questionFeedbackLayout;
	private View lineView;

	/**
	 * One handler serves every clickable control and tells them apart by reference; a view not
	 * listed here is ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mSwitchUserTV) {
				startView(LoginView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_Switch_User", "click_Switch_User");
			} else if (v == setDefinitionLayout) {
				// Disabled so a repeated tap cannot open the definition view twice; updateUI
				// enables it again when this view resumes.
				setDefinitionLayout.setEnabled(false);
				startView(DefinitionView.class);
			} else if (v == mOpenWifiUpload) {
				LogUtils.d(TAG, "no wifi up load == " + mOpenWifiUpload.isSelected());
				boolean isNoWifiCanUpload;
				// The current selected state is the old value and the new value is its inverse,
				// e.g. selected true stores false and unselects the icon.
				if (mOpenWifiUpload.isSelected()) {
					isNoWifiCanUpload = false;
					StatUtils.onEvent(getContext(), "RecPlay_Off_Upload_With_NoWifi", "Off_Upload_With_NoWifi");
				} else {
					isNoWifiCanUpload = true;
					StatUtils.onEvent(getContext(), "RecPlay_On_Upload_With_NoWifi", "RecPlay_On_Upload_With_NoWifi");
				}
				// Saved before the icon changes, so the preference and what is shown agree after
				// the click.
				PreferencesUtils.setNotWifiCanUpload(getContext(), isNoWifiCanUpload);
				mOpenWifiUpload.setSelected(isNoWifiCanUpload);
			} else if (v == mOpenAudioSwitch) {
				LogUtils.d(TAG, "audio switch == " + mOpenAudioSwitch.isSelected());
				boolean isOpenAudio;
				if (mOpenAudioSwitch.isSelected()) {
					isOpenAudio = false;
					StatUtils.onEvent(getContext(), "RecPlay_Off_Recording_Audio", "Off_Recording_Audio");
				} else {
					isOpenAudio = true;
					StatUtils.onEvent(getContext(), "RecPlay_On_Recording_Audio", "On_Recording_Audio");
				}
				// Written into the shared config object and saved at once, so the next reader of
				// the config sees the new flag.
				mRecordConfig.audioEnable = isOpenAudio;
				mRecordConfig.saveConfig(getContext());
				mOpenAudioSwitch.setSelected(isOpenAudio);
			} else if (v == modifyUserInfoLayout) {
				startView(EditUserInfoView.class);
				StatUtils.onEvent(getContext(), "RecPlay_click_Edit_User_Info", "click_Edit_User_Info");
			} else if (v == questionFeedbackLayout) {
				startView(QuestionFeedback.class);
			}
		}
	};

	public SettingView(Context context) {
		super(context);
		initViews();
	}

	@Override
	protected void initViews() {
		// Must load before setDefinition and the audio toggle below, which both read it.
		mRecordConfig = RecordConfig.getConfig(getContext());
		inflate(R.layout.setting_view);
		setDefinitionLayout = (LinearLayout) findViewById(R.id.ll_set_definition);
		userLoginedLayout = (LinearLayout) findViewById(R.id.ll_user_logined);
		videoSettingLayout = (LinearLayout) findViewById(R.id.ll_video_setting);
		modifyUserInfoLayout = (LinearLayout) findViewById(R.id.ll_modify_user_info);
		questionFeedbackLayout = (LinearLayout) findViewById(R.id.ll_question_feedback);
		lineView = findViewById(R.id.view_line);
		mDefinitionText = (TextView) findViewById(R.id.tv_definition_text);
		mSwitchUserTV = (TextView) findViewById(R.id.tv_switch_user);
		mOpenWifiUpload = (ImageView) findViewById(R.id.iv_open_wifi_upload);
		mOpenAudioSwitch = (ImageView) findViewById(R.id.iv_open_audio_switch);
		setTitle(getResources().getString(R.string.setting));
		setDefinition();
		setupListener();
		// Icons start from the stored values; clicks flip them from here on.
		if (mOpenWifiUpload != null) {
			mOpenWifiUpload.setSelected(PreferencesUtils.isNotWifiCanUpload(getContext()));
		}
		if (mOpenAudioSwitch != null) {
			mOpenAudioSwitch.setSelected(mRecordConfig.audioEnable);
		}
		updateUI();
		super.initViews();
	}

	@Override
	public void onViewResume() {
		// Reread from storage so the label and rows show any config saved since this view was
		// built.
		mRecordConfig = RecordConfig.getConfig(getContext());
		updateUI();
		setTitle(getContext().getResources().getString(R.string.setting));
		super.onViewResume();
		// The bottom bar is hidden only after super.onViewResume has run.
		getEViewFlipper().mBottomBar.setVisibility(View.GONE);
	}

	/**
	 * 更新UI
	 */
	private void updateUI() {
		// The user is fetched fresh on each call, so a login or switch made in another view shows
		// on resume.
		authorizer = RecPlay.getAuthorizer();
		user = authorizer.getUser();
		// Hidden first so that a missing user leaves no stale rows; only the branch below shows
		// them again.
		userLoginedLayout.setVisibility(View.GONE);
		lineView.setVisibility(View.GONE);
		if (user != null) {
			// A user whose name equals the text of its uid, e.g. uid 1024 with username "1024",
			// keeps the rows hidden.
			if (!String.valueOf(user.getUid()).equals(user.getUsername())) {
				userLoginedLayout.setVisibility(View.VISIBLE);
				lineView.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams videoSettingLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The top margin is in raw pixels, not dp. The rows are hidden above for a guest or
				// no user.
				videoSettingLp.setMargins(0, 15, 0, 0);
				videoSettingLayout.setLayoutParams(videoSettingLp);
			}
		}
		setDefinitionLayout.setEnabled(true);
		setDefinition();
	}

	/**
	 * 设置定义
	 */
	public void setDefinition() {
		// Only the four codes fd, sd, hd and uhd set the label; any other value, null included,
		// leaves the previous text in place.
		String videoQuality = mRecordConfig.videoQuality;
		if ("fd".equals(videoQuality)) {
			mDefinitionText.setText(R.string.FDrecord);
		} else if ("sd".equals(videoQuality)) {
			mDefinitionText.setText(R.string.SDrecord);
		} else if ("hd".equals(videoQuality)) {
			mDefinitionText.setText(R.string.HDrecord);
		} else if ("uhd".equals(videoQuality)) {
			mDefinitionText.setText(R.string.UHDrecord);
		}
	}

	/**
	 * 监听器
	 */
	private void setupListener() {
		LogUtils.d(TAG, "setupListener");
		// Every control shares mOnClickListener, which dispatches on the clicked view.
		mSwitchUserTV.setOnClickListener(mOnClickListener);
		setDefinitionLayout.setOnClickListener(mOnClickListener);
		mOpenWifiUpload.setOnClickListener(mOnClickListener);
		mOpenAudioSwitch.setOnClickListener(mOnClickListener);
		modifyUserInfoLayout.setOnClickListener(mOnClickListener);
		questionFeedbackLayout.setOnClickListener(mOnClickListener);
	}
}
