/*
 * Shows one Message, passed in the fragment arguments under the key "msg", as its title, time and
 * content. newInstance puts the message there, and initData reads it back. The button passes the
 * same message to AppInterface.jumpFragment.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.my.entity.Message;

public class MessageInfoFragment extends BaseQFragment {
	
	private TextView mTitle,mDate,mConent;
	private Message mMsg;
	private Button mBtn;
	
	public static BaseFragment newInstance(Message msg){
		BaseFragment fragment = new MessageInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("msg", msg);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void initComponent() {
		mTitle = (TextView) getView().findViewById(R.id.tv_title);
		mDate = (TextView) getView().findViewById(R.id.tv_time);
		mConent = (TextView) getView().findViewById(R.id.tv_content);
		mBtn = (Button) getView().findViewById(R.id.bt_go);
	}

	@Override
	public void initData() {
		showNavBar();
		// getArguments() holds a Bundle only when the fragment was made through newInstance.
		mMsg = (Message) getArguments().getSerializable("msg");
		// Without a message, the text views keep their values from the layout.
		if (mMsg!=null) {
			mTitle.setText(mMsg.getTitle());
			mDate.setText(mMsg.getTime());
			mConent.setText(mMsg.getContent());
		}
	}

	@Override
	public int getContentViewResource() {
		return R.layout.message_info_fragment;
	}

	@Override
	public String getNavTitle() {
		return "信息详情";
	}

	@Override
	public void setListener() {
		mBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click does nothing when no message was passed in.
				if (mMsg!=null) {
					AppInterface.jumpFragment(MessageInfoFragment.this, mMsg);
				}				
			}
		});
	}
}
