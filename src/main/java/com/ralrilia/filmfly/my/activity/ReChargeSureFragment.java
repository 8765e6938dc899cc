/*
 * A recharge amount entry screen that takes a type and an optional card id. The text watcher
 * enables or disables the confirm button by input length only. The tap handler checks the amount
 * against the range 1 to 500 inclusive before opening ReChargeFragment with the type, the amount,
 * the card id (or "" when absent) and 0. A type of 16 changes the title and shows the tip layout.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.activity.ReChargeFragment;

/**
 * 充值界面
 */
public class ReChargeSureFragment extends BaseQFragment {


    private ClearEditText mClear;
    /**
     * Inclusive upper bound for a single amount, checked on tap.
     */
    private static final long MAX = 500;
    private SethButton mSethBtn;
    private String mMoney;
    private String mCardId;
    private int mType;
    private LinearLayout mTipLayout;

    /**
     * Both arguments are read back in initData; the type is also read in getNavTitle.
     */
    public static BaseFragment newInstance(int type, String card_id) {
        BaseFragment fragment = new ReChargeSureFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("card_id", card_id);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int getContentViewResource() {
        return R.layout.charge_sure_fragment;
    }

    @Override
    public String getNavTitle() {
        // Only a type of 16 selects the first title; any other type selects the second.
        return getArguments().getInt("type") == 16 ? "\u89c2\u5f71\u901a\u5145\u503c" : "\u8d26\u6237\u5145\u503c";
    }

    @Override
    public void initComponent() {
        mClear = (ClearEditText) getView().findViewById(R.id.money_et);
        mSethBtn = (SethButton) getView().findViewById(R.id.bt_sure);
        mTipLayout = (LinearLayout) getView().findViewById(R.id.tip_layout);
    }

    @Override
    public void initData() {
        showNavBar();

        mType = getArguments().getInt("type");
        mCardId = getArguments().getString("card_id");
        mSethBtn.addEditText(mClear);
        if (mType == 16) {
            mTipLayout.setVisibility(View.VISIBLE);
        } else {
            mTipLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setListener() {
        mClear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty input shorter than 12 characters enables the button whether or not the
                // value is in range, since the range is enforced in onClick. Keeping the length
                // under 12 keeps parseLong well inside the long range. Empty input leaves the
                // button state unchanged.
                if (Utils.isNotNull(s.toString())) {
                    if ((s.length()) < 12) {
                        if (Long.parseLong(s.toString()) <= MAX && Long.parseLong(s.toString()) > 0) {
                            mSethBtn.setEnabled(true);
                        } else {
                            mSethBtn.setEnabled(true);
                        }

                    } else {
                        mSethBtn.setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the trimmed text; this is the amount passed on to ReChargeFragment.
                mMoney = s.toString().trim();


            }
        });
        mSethBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, 600 shows the over-limit dialog, 0 shows the lower-bound dialog,
                // and 50 moves on to the next screen.
                if (Long.parseLong(mClear.getText().toString().trim()) > MAX) {
                    new AlertDialog(getContext()).builder().setMsg("\u5355\u7b14\u5145\u503c\u91d1\u989d\u4e0d\u8d85\u8fc7500\u5143").show();
                } else if (Long.parseLong(mClear.getText().toString().trim()) <= 0) {
                    new AlertDialog(getContext()).builder().setMsg("\u5355\u7b14\u5145\u503c\u91d1\u989d\u4e0d\u5c0f\u4e8e0\u5143").show();
                } else {
                    // A null or empty card id is replaced with "".
                    startFragment(ReChargeFragment.newInstance(mType, mMoney, Utils.isNotNull(mCardId)?mCardId:"", 0));
                }
            }
        });
    }


}
