/*
 * Offers walking directions from a stored origin to a given destination by handing a built URI to
 * one of two installed map apps, or closes on the finish label. The origin comes from the private
 * "city" preferences as float keys "lat" and "lng", read at click time. The destination strings
 * come only from the three-argument constructor. Each constructor sets the layout and preferences
 * before init, because init looks up views and its click handlers read mShared.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;

import java.net.URISyntaxException;

public class DaoHangDialog extends Dialog {
	
	private Context context;
	private TextView tv_baidu;
	private TextView tv_gaode;
	private TextView tv_finish;
	/**
	 * Destination latitude and longitude, appended to both URIs exactly as given; the first two
	 * constructors leave both null.
	 */
	private String lat;
	private String lng;
	private SharedPreferences mShared;

	public DaoHangDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setContentView(R.layout.daohang_dialog);
		this.context = context;
		mShared = this.context.getSharedPreferences("city", Context.MODE_PRIVATE);
		init();
	}

	public DaoHangDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.daohang_dialog);

		this.context = context;
		mShared = context.getSharedPreferences("city", Context.MODE_PRIVATE);
	
		init();
	}

	public DaoHangDialog(Context context,String lat,String lng) {
		super(context, R.style.DialogStyle);
		setContentView(R.layout.daohang_dialog);
		this.context = context;
		mShared = context.getSharedPreferences("city", Context.MODE_PRIVATE);
		this.lat = lat;
		this.lng = lng;
		init();
	}
	/**
	 * Binds the three text views of the layout set by the constructor, so it must run after
	 * setContentView or findViewById finds nothing.
	 */
	public void init(){
		
		tv_finish = (TextView)findViewById(R.id.tv_finish);
		tv_baidu = (TextView)findViewById(R.id.tv_baidu);
		tv_gaode = (TextView)findViewById(R.id.tv_gaode);
		tv_baidu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					StringBuffer stringBuffer  = new StringBuffer("intent://map/direction?");  
					// A missing preference yields 0, so the origin becomes "0.0,0.0";
					// String.valueOf formats the float, e.g. 31.5f gives "31.5".
					stringBuffer.append("origin="+String.valueOf(mShared.getFloat("lat", 0)) + "," + String.valueOf(mShared.getFloat("lng", 0)));  
					stringBuffer.append("&destination="+lat + "," + lng);  
					stringBuffer.append("&mode=walking");   
					stringBuffer.append("&coord_type=gcj02");  
					// The "#Intent;" marker turns the string into an intent URI that
					// Intent.getIntent parses, with the scheme and package fields below becoming
					// the intent's data scheme and target package.
					stringBuffer.append("&src=影火虫|影火虫#Intent;");  
					stringBuffer.append("scheme=bdapp;");  
					stringBuffer.append("package=com.baidu.BaiduMap;");  
					stringBuffer.append("end");  
					Intent intent = Intent.getIntent(stringBuffer.toString());  
					// The intent starts only when the package manager reports the package as
					// installed; otherwise a toast is shown.
					if (isInstallByread("com.baidu.BaiduMap")) {
						context.startActivity(intent); //启动Intent  
					}else{
						Utils.showToast("您没有安装百度地图客户端");
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				
			}

			
		});
		tv_gaode.setOnClickListener(new View.OnClickListener() {
			
		
			@Override
			public void onClick(View v) {
				try {
					// Builds a route URI for the second app from start and end coordinates; the
					// start and end names are fixed placeholders.
					StringBuffer stringBuffer = new StringBuffer("androidamap://route?");
					stringBuffer.append("sourceApplication=softname");
					stringBuffer.append("&slat="+String.valueOf(mShared.getFloat("lat", 0)));//起点纬度
					stringBuffer.append("&slon="+String.valueOf(mShared.getFloat("lng", 0)));//起点经度
					stringBuffer.append("&sname=abc");//起点描述
					stringBuffer.append("&dlat="+lat);//终点的纬度
					stringBuffer.append("&dlon="+lng);//终点的经度
					stringBuffer.append("&dname=def");//终点描述
					stringBuffer.append("&dev=0");
					stringBuffer.append("&m=0");
					stringBuffer.append("&t=4");
					Intent intent = Intent.getIntent(stringBuffer.toString());
					if(isInstallByread("com.autonavi.minimap")){
						context.startActivity(intent);		
					}else{
						Utils.showToast("您没有安装高德地图客户端");
					}
			
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			
		
		});
		
		tv_finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	/**
	 * Counts a package as installed when the package manager can return its package info.
	 */
	private boolean isInstallByread(String packageName) {  
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		}  

}
