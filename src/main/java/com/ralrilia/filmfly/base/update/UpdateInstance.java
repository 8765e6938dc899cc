/*
 * Holds one lazily created update state object, with an update type that starts as start-up
 * checking and fields for the current version code and name.
 */
package com.ralrilia.filmfly.base.update;

public class UpdateInstance {
	public enum UpdateType {
		/*** 启动的时候检查升级 ***/
		SYSTEM_START, MANUAL_UPGRADE;
	}

	private static UpdateInstance sUpdateInstance;
	private UpdateType mUpdateType = UpdateType.SYSTEM_START;

	private int mCurVersionCode = 0;
	private String mCurVersionName;
	
	private UpdateInstance() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UpdateInstance get() {
		if (sUpdateInstance == null) {
			sUpdateInstance = new UpdateInstance();
		}
		return sUpdateInstance;
	}

}
