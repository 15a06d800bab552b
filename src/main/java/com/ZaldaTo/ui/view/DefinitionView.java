/*
 * Shows a settings screen where the user picks the recording quality with radio buttons. On
 * creation it checks the button for the stored quality and hides the top option when the recorder
 * reports no HD support. Only after that does it start listening. Each later pick is passed to
 * RecPlay.Recorder.setVideoQuality, and the view navigates back.
 */
package com.ZaldaTo.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.EViewBase;

import java.util.Arrays;
import java.util.List;

public class DefinitionView extends EViewBase implements
        RadioGroup.OnCheckedChangeListener {

    private RadioGroup mGroup;
    /**
     * Parallel to ids: data[i] is the quality code for the radio button ids[i], so both arrays
     * must keep the same order.
     */
    private String[] data = {"fd", "sd", "hd", "uhd",};
    private int[] ids = {R.id.rec_fd, R.id.rec_sd, R.id.rec_hd,
            R.id.rec_uhd,};
    private String videoQuality;

    public DefinitionView(Context context) {
        super(context);

        initViews();
    }

    @Override
    protected void initViews() {
        inflate(R.layout.definition_view);
        mGroup = (RadioGroup) findViewById(R.id.quality_group);

        setTitle(getResources().getString(R.string.setting_view_title));

        initData();
        // Set after the stored quality is checked, so only the user's choice saves and closes.
        mGroup.setOnCheckedChangeListener(this);
        super.initViews();
    }

    private void initData() {
        List<String> arr = Arrays.asList(data);
        ConfigUtils cu = new ConfigUtils(getContext());
        String storedQuality = cu.getValueFromKeyWithRecord("videoQuality");
        // The stored value must be one of the codes in data. If it is not, indexOf returns -1 and
        // indexing ids with it throws.
        int position = arr.indexOf(storedQuality);
        mGroup.check(ids[position]);

        // Only the uhd button is hidden. A stored "uhd" stays checked even when its button is
        // gone.
        if (!RecPlay.Recorder.isHDSupported()) {
            mGroup.findViewById(R.id.rec_uhd).setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewResume() {
        super.onViewResume();
        getEViewFlipper().mBottomBar.setVisibility(View.GONE);

        setTitle(getResources().getString(R.string.setting_view_title));

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Example: picking rec_hd stores "hd". An id not in the switch passes the empty string on.
        videoQuality = "";
        switch (checkedId) {
            case R.id.rec_fd:
                videoQuality = data[0];
                StatUtils.onEvent(getContext(), "RecPlay_setting_Fdrecord", "setting_Fdrecord");
                break;
            case R.id.rec_sd:
                videoQuality = data[1];
                StatUtils.onEvent(getContext(), "RecPlay_setting_Sdrecord", "setting_Sdrecord");
                break;
            case R.id.rec_hd:
                videoQuality = data[2];
                StatUtils.onEvent(getContext(), "RecPlay_setting_Hdrecord", "setting_Hdrecord");
                break;
            case R.id.rec_uhd:
                videoQuality = data[3];
                StatUtils.onEvent(getContext(), "RecPlay_setting_UHdrecord", "setting_UHdrecord");
                break;
            default:
                break;
        }
        RecPlay.Recorder.setVideoQuality(videoQuality);
        // The view closes after every change, so each visit records at most one choice.
        back();
    }

}
