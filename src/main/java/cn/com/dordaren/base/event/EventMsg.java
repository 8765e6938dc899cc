package cn.com.dordaren.base.event;

import android.os.Bundle;

/**
 * EventBus 消息：msg 为消息编号，data 为附带的数据
 */
public class EventMsg {

	public int msg;
	public Bundle data;

	/**
	 * data is an empty Bundle, never null, so handlers may read it for any code.
	 */
	public EventMsg(int msg) {
		this(msg, new Bundle());
	}

	public EventMsg(int msg, Bundle data) {
		this.msg = msg;
		this.data = data;
	}
}
