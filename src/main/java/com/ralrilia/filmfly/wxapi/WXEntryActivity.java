package com.ralrilia.filmfly.wxapi;

import android.os.Bundle;

import cn.com.dordaren.base.event.EventMsg;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import de.greenrobot.event.EventBus;

/**
 *  微信回调类
 */
public class WXEntryActivity extends WXCallbackActivity{
	@Override
	public void onResp(BaseResp resp) {
		// The base class handles the response first; the code goes to the pay screens (which read
		// "code" from an EventMsg), then the activity closes whatever errCode is.
		super.onResp(resp);
		
		Bundle bundle = new Bundle();
		bundle.putString("code",resp.errCode+"");
		EventBus.getDefault().post(new EventMsg(3, bundle));
		finish();
	
	}
}
