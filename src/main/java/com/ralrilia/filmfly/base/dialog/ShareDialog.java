/*
 * A bottom share sheet with two modes, chosen by constructor. The fragment constructor inflates a
 * grid stretched to screen width, fills it from parallel icon and name arrays, and hands item taps
 * to the caller's listener. The context constructors store title, text, an optional image and a
 * url, and register WeChat, WeChat Moments, QQ and QZone handlers with the static social service.
 * They then route icon taps to onClick, which builds platform-specific content, posts it and
 * cancels the dialog. Both modes close from their close view or the outside area.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.adapter.ShareGridviewAdapter;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareDialog extends Dialog implements View.OnClickListener{

	private GridView mShareGridView;
	private ImageView mFinish;
	
	private int[] mPic;
	private String[] mName;
	private Display display;
	private ShareGridviewAdapter mAdapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private BaseFragment mFragment;

	private ImageView tvcancle,iv_wx,iv_qq,iv_qqkj,iv_wx_q,iv_qqwb,iv_sina;
	private Context mCtx;
	private String title,image,content,url;
	/**
	 * Grid mode; the display is read before init because init sizes the inflated view to the
	 * display's width.
	 */
	public ShareDialog(BaseFragment fragment, AdapterView.OnItemClickListener itemClickListener) {
		super(fragment.getActivity(), R.style.DialogStyle);
		mFragment=fragment;
		WindowManager windowManager = (WindowManager)mFragment.getActivity().getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		this.itemClickListener=itemClickListener;
		init();
	}
	
	/**
	 * Icon mode without an image; image stays null here and is still passed to each UMImage in
	 * onClick.
	 */
	public ShareDialog(Context context, String title,String text, String url) {
		super(context, R.style.setting_dialog_style);
		mCtx=context;
		this.title=title;
		this.content=text;  
		this.url=url;
		setContentView(R.layout.share_dialog);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		initViewShare();
		setListenerShare();
	}
	public ShareDialog(Context context, String title,String text,String image, String url) {
		super(context, R.style.setting_dialog_style);
		mCtx=context;
		this.title=title;
		this.image=image;
		this.content=text;  
		this.url=url;
		setContentView(R.layout.share_dialog);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		initViewShare();
		setListenerShare();
	}
	
	
	/**
	 * Registers the platform handlers before any share can run. The QQ and QZone handlers cast the
	 * context to Activity, so a context that is not an Activity throws ClassCastException here.
	 */
	public void initViewShare(){
		UMWXHandler wxHandler = new UMWXHandler(mCtx, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET"); 
		wxHandler.addToSocialSDK();
		
		UMWXHandler wxCircleHandler = new UMWXHandler(mCtx, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity)mCtx, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity)mCtx, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		tvcancle=(ImageView) findViewById(R.id.tvcancle);
		iv_wx=(ImageView) findViewById(R.id.iv_wx);
		iv_qq=(ImageView) findViewById(R.id.iv_qq);
		iv_wx_q=(ImageView) findViewById(R.id.iv_wx_q);
		iv_qqkj=(ImageView) findViewById(R.id.iv_qqkj);
		iv_sina=(ImageView) findViewById(R.id.iv_sina);
	}
	
	/**
	 * The close icon and the outer area dismiss the dialog; the five platform icons share this
	 * dialog's onClick, which tells them apart by view id.
	 */
	public void setListenerShare(){
		 tvcancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					
				}
			});
		 findViewById(R.id.ll_outside).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		 iv_qqkj.setOnClickListener(this);
		 iv_wx.setOnClickListener(this);
		 iv_qq.setOnClickListener(this);
		 iv_wx_q.setOnClickListener(this);
		 iv_sina.setOnClickListener(this);
		
	}
	
	
	
	
	
	/**
	 * Grid mode setup: sets the inflated view as content and anchors the window to the bottom with
	 * zero offsets. It then runs initView, initData and setListener in that order, because the
	 * later two use the views initView finds.
	 */
	public void init() {
		View view=View.inflate(getContext(), R.layout.share_item, null);
		view.setMinimumWidth(display.getWidth());
		
		setContentView(view);
		
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.x = 0;
		attributes.y = 0;
		window.setAttributes(attributes);
		
		initView(view);
		initData();
		setListener();
	}
	
	public void initView(View view) {
		mShareGridView=(GridView) view.findViewById(R.id.share_dialog);
		mFinish=(ImageView) view.findViewById(R.id.dialog_finish);
	}
	
	/**
	 * Icons and names go to the adapter as parallel arrays, so the icon at index 0 pairs with the
	 * first share_name entry, and so on through all five.
	 */
	public void initData() {
		mPic = new int[] { R.drawable.icon_weixin,R.drawable.icon_qq,
				R.drawable.icon_qqkj, R.drawable.icon_qqwb,R.drawable.icon_sina};
		mName = mFragment.getActivity().getResources().getStringArray(R.array.share_name);
		mAdapter=new ShareGridviewAdapter(getContext(), mPic, mName);
		mShareGridView.setAdapter(mAdapter);
	}
	
	public void setListener() {
		//退出
		mFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Grid taps go straight to the caller's listener; the dialog itself neither shares nor
		// dismisses on an item tap.
		mShareGridView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public void onClick(View v) {
		// Each case builds the content type for one platform from the same stored fields, sets it
		// on the shared controller and posts it with callbacks that do nothing.
		switch (v.getId()){
		case R.id.iv_qq:
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setShareContent(content);
			qqShareContent.setTitle(title);
			qqShareContent.setShareImage(new UMImage(getContext(), image));
			qqShareContent.setTargetUrl(url);
			mController.setShareMedia(qqShareContent);
			mController.postShare(mCtx, SHARE_MEDIA.QQ,new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				}
			});
			break;
		case R.id.iv_qqkj:
			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setShareContent(content);
			// QZone alone gets a fixed suffix appended to the title.
			qzone.setTitle(title+"  影火虫");
			qzone.setShareImage(new UMImage(getContext(), image));
			qzone.setTargetUrl(url);
			mController.setShareMedia(qzone);
			mController.postShare(mCtx, SHARE_MEDIA.QZONE,new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				}
			});
			break;
			
		case R.id.iv_sina:
			SinaShareContent sinaContent = new SinaShareContent();
			// Sina content gets no target url here, so the url is appended to the text after a
			// fixed mention.
			sinaContent.setShareContent(content+"@影火虫电影网"+url);
			sinaContent.setTitle(title);
			sinaContent.setShareImage(new UMImage(getContext(), image));
			mController.setShareMedia(sinaContent);
			mController.postShare(mCtx, SHARE_MEDIA.SINA,new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				}
			});
			break;
		case R.id.iv_wx:
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent(content);
			weixinContent.setTitle(title);
			weixinContent.setTargetUrl(url);
			weixinContent.setShareImage(new UMImage(getContext(), image));
			mController.setShareMedia(weixinContent);
			mController.postShare(mCtx, SHARE_MEDIA.WEIXIN,new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				}
			});
			break;
			
		case R.id.iv_wx_q:
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(content);
			circleMedia.setTitle(title);
			circleMedia.setTargetUrl(url);
			circleMedia.setShareImage(new UMImage(getContext(), image));
			mController.setShareMedia(circleMedia);
			mController.postShare(mCtx, SHARE_MEDIA.WEIXIN_CIRCLE,new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				}
			});
			break;
			
		default:
			break;
		}
		// Runs for every id, unmatched ones included, so the dialog closes right after postShare
		// returns, without waiting for the callbacks.
		this.cancel();
	}

	/**
	 * One social service shared by all instances, created once when the class loads. Each share
	 * calls setShareMedia on it before postShare, replacing the content set by the previous share.
	 */
	public static UMSocialService mController;
	static{
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}
}
