/*
 * Password check screen: the confirm button is tied to the password field, and pressing it runs
 * CommonUtil.checkPassword on the trimmed text. A toast appears only when the check fails.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.widget.SethButton;

/**
 *验证密码
 */
public class YZPwdFragment extends BaseQFragment{

	private EditText mEdit;
	private SethButton mSetBtn;
	
	public static BaseFragment newInstance(){
		BaseFragment fragment = new YZPwdFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void initComponent() {
		mEdit = (EditText)getView().findViewById(R.id.psd);
		mSetBtn = (SethButton)getView().findViewById(R.id.sure);
	}

	@Override
	public void initData() {
		showNavBar();
		// The button is linked to the field through SethButton.addEditText, which may drive its
		// state from that field.
		mSetBtn.addEditText(mEdit);
	}

	@Override
	public void setListener() {
		mSetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimming means leading and trailing spaces are ignored, so " abc " is checked as
				// "abc".
				if(!CommonUtil.checkPassword(mEdit.getText().toString().trim())){
					Utils.showToast("密码格式出错！！");
				}
			}
		});
	}

	@Override
	public int getContentViewResource() {
		return R.layout.get_pwd_fragment;
	}

	@Override
	public String getNavTitle() {
		return "验证密码";
	}

}
