/*
 * Subscribes the fragment to the default EventBus in onCreate, after the base setup, and
 * unsubscribes it in onDestroy, before the base teardown. Subclasses implement onEventMainThread,
 * which EventBus calls on the main thread for each posted EventMsg.
 */
package com.ralrilia.filmfly.base.activity;

import android.os.Bundle;

import cn.com.dordaren.base.event.EventMsg;

import de.greenrobot.event.EventBus;

/**
 * 接收 EventBus 消息的 Fragment 基类：从 onCreate 到 onDestroy 一直注册，
 * 被别的页面盖住时也能收到消息。
 */
public abstract class BaseQFragmentEventBus extends BaseQFragment {

	public BaseQFragmentEventBus() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 在主线程收到 EventMsg
	 */
	public abstract void onEventMainThread(EventMsg msg);
}
