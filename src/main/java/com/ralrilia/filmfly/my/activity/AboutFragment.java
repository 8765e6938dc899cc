/*
 * Shows the About screen, with a version label built from the app's version name and a share
 * button that opens an AboutShareDialog filled with a fixed title, description and link. The base
 * fragment's hooks supply the layout, nav title, view lookup, data binding and click listener.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AboutShareDialog;
import com.ralrilia.filmfly.base.widget.SethButton;

public class AboutFragment extends BaseQFragment{

	private TextView mVersion;
	private SethButton mBtn;
	/**
	 * The arguments Bundle is set but left empty; nothing in this class reads it.
	 */
	public static BaseQFragment newInstance(){
		BaseQFragment f = new AboutFragment();
		Bundle data = new Bundle();
		f.setArguments(data);
		return f;
	}
	
	@Override
	public void initComponent() {
		mVersion = (TextView) getView().findViewById(R.id.version);
		mBtn = (SethButton) getView().findViewById(R.id.share);
	}

	@Override
	public void initData() {
		showNavBar();
		String tv = Utils.getAppVersionName();
		// The version name is appended directly after the fixed label prefix.
		mVersion.setText("当前版本 V "+tv);
	}

	@Override
	public void setListener() {
		mBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutShareDialog shareDialog = new AboutShareDialog(getContext(), "影火虫，分享电影美好", "电影票团购、在线选座、影片资讯等服务的电影购票助手", "http://m.cinemaapp.example/client.html");
				shareDialog.show();
			}
		});
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.about_fragment;
	}
	
	@Override
	public String getNavTitle() {
		return "关于影火虫";
	}


}
