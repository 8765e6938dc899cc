/*
 * Bottom sheet that shows one phone number and calls it when tapped, or closes on cancel.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;

public class PhoneDialog extends Dialog{
	
	private TextView mPhone;
	private TextView mCancel;
	private BaseFragment mFragment;
	private String mPhoneString;
	private Display display;
	public PhoneDialog(BaseFragment cx, String phone) {
		super(cx.getActivity(), R.style.DialogStyle);
		mFragment = cx;
		mPhoneString = phone;
		// The default display supplies the width that init forces on the content.
		display = ((WindowManager) mFragment.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		init();
	}
	
	public void init(){
		View view = View.inflate(getContext(), R.layout.phone_dialog, null);
		view.setMinimumWidth(display.getWidth());
		setContentView(view);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0;
		window.setAttributes(wl);
		initView(view);
		setListener();
	}
	
	public void initView(View view){
        mPhone = (TextView)view.findViewById(R.id.phone);
        mCancel = (TextView)view.findViewById(R.id.cancel);
        mPhone.setText(mPhoneString);
	}
	
	public void setListener(){
		mPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read back from the view and trimmed; an empty one shows a toast
				// instead of calling.
				if(Utils.isNotNull(mPhone.getText().toString().trim())){
					// ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE
					// permission; it is started from the fragment, not from the dialog's context.
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + mPhone.getText().toString().trim()));
					mFragment.startActivity(phoneIntent);
				}else{
					Utils.showToast("电话号码不能为空");
				}
				// Runs after either branch, so the sheet closes whether or not a call was started.
				dismiss();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
