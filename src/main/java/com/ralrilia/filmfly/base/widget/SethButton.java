/*
 * Button that switches itself on or off from the contents of the text views given to addEditText.
 * Each view shares one watcher whose onTextChanged calls verify. verify trims every text and
 * enables the button only when CommonUtil.StringArrayIsNotNull accepts the resulting array.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.ralrilia.filmfly.base.utils.CommonUtil;

public class SethButton extends Button {
    public SethButton(Context context) {
        super(context);
    }

    public SethButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            verify();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextView[] mEditTexts;

    /**
     * Replaces the watched array and attaches the shared watcher to each view. The enabled state
     * is not recomputed here; it changes only on the next edit or an explicit verify call.
     */
    public void addEditText(TextView... editTexts) {
        mEditTexts = editTexts;
        for (int i = 0; i < editTexts.length; i++) {
            editTexts[i].addTextChangedListener(textWatcher);
        }

    }

    public void verify() {
        String[] strings = new String[mEditTexts.length];
        for (int i = 0; i < mEditTexts.length; i++) {
            strings[i] = mEditTexts[i].getText().toString().trim();
        }
        if (CommonUtil.StringArrayIsNotNull(strings)) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }
}
