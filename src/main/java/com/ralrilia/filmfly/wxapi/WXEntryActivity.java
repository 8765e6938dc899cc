package com.ralrilia.filmfly.wxapi;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 *  微信回调类
 */
public class WXEntryActivity extends WXCallbackActivity{
	@Override
	public void onResp(BaseResp resp) {
		// The base class handles the response first, then the activity closes whatever errCode is.
		super.onResp(resp);
		
		Bundle bundle = new Bundle();
		bundle.putString("code",resp.errCode+"");
		finish();
	
	}
}
