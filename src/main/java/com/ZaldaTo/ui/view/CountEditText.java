/*
 * A LinearLayout that inflates an EditText and a counter TextView, tracks how many units of a
 * length limit are left, and passes text-change events on to one outside listener. init inflates
 * the layout, reads the styled attributes and attaches an internal TextWatcher. Each edit
 * recomputes the remaining count through calcTextSize and shows it only when ten or fewer remain.
 * setMaxTextSize recomputes the same value for the current text, and isExceedMaxTextSize reads
 * that shared value.
 */
package com.ZaldaTo.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZaldaTo.ui.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CountEditText extends LinearLayout {
    private EditText mEditText;
    private TextView mCountText;
    private int maxLength = 0;
    /**
     * Remaining units, which is maxLength minus calcTextSize of the text. It goes negative once
     * the text is over the limit.
     */
    private int mCurrentEnableSize;
    /**
     * Only one outside watcher is held, so a later addTextChangedListener call replaces the
     * earlier one.
     */
    private TextWatcher mListener;

    public CountEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CountEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        init(null);
    }

    private void init(AttributeSet attrs) {
        // The layout is inflated into this view first so that the findViewById lookups below can
        // find the two child views.
        LayoutInflater.from(getContext()).inflate(R.layout.count_edittext, this);
        mEditText = (EditText) findViewById(R.id.count_edit);
        mCountText = (TextView) findViewById(R.id.count_text);
        // set attribute
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CountEditText);
        if (ta != null) {
            mEditText.setHint(ta.getString(R.styleable.CountEditText_editText_hints));
            mEditText.setTextColor(ta.getColor(R.styleable.CountEditText_editTextColor, 0));
            mCountText.setTextColor(ta.getColor(R.styleable.CountEditText_countTextColor, 0));
            // The limit defaults to 140. The remaining count starts at the full limit before any
            // text is entered.
            mCurrentEnableSize = maxLength = ta.getInt(R.styleable.CountEditText_maxTextSize, 140);
            ta.recycle();
        }
        // count listener
        mEditText.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    /**
     * set max text size, equals 140 defaultly
     */
    public void setMaxTextSize(int size) {
        // The remaining count and the counter are recomputed for the text already entered.
        maxLength = size;
        mCurrentEnableSize = maxLength - calcTextSize(mEditText.getText());
        // This uses the same visibility rule as the watcher. For example, a size of 20 with 15
        // units entered leaves 5, so the counter shows 5.
        mCountText.setText(mCurrentEnableSize <= 10 ? String.valueOf(mCurrentEnableSize) : "");
    }

    /**
     *
     * @return true if text size > max size
     */
    public boolean isExceedMaxTextSize() {
        return mCurrentEnableSize < 0;
    }

    public void setSelection(int index) {
        mEditText.setSelection(index);
    }

    public void addTextChangedListener(TextWatcher listener) {
        // Passing null stops forwarding.
        mListener = listener;
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setHint(int resId) {
        mEditText.setHint(resId);
    }

    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int size = calcTextSize(s);
            mCurrentEnableSize = maxLength - size;
            // With a limit of 140, 135 units leave 5 and the counter shows 5. With 129 units, 11
            // are left and the counter is cleared.
            if (mCurrentEnableSize <= 10) {
                mCountText.setText(String.valueOf(mCurrentEnableSize));
            } else {
                mCountText.setText("");
            }

            // The outside listener is called after the counter has already been updated.
            if (mListener != null) {
                mListener.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mListener != null) {
                mListener.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mListener != null) {
                mListener.afterTextChanged(s);
            }
        }
    };

    public static int calcTextSize(CharSequence s) {
        // Each char counts once, and every match of a char outside \x00-\xff adds one more. For
        // example, two ASCII letters plus two such chars give 4 + 2 = 6.
        int size = s.length();
        Pattern pattern = Pattern.compile("[^\\x00-\\xff]");
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            size++;
        }
        return size;
    }

    /**
     * The inner views are exposed so that callers can style or wire them directly.
     */
    public TextView getCountText() {
        return mCountText;
    }

    public EditText getEditText() {
        return mEditText;
    }
}
