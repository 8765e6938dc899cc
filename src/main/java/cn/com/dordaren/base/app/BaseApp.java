/*
 * Application base that publishes itself as a static instance, asks the subclass for a log path,
 * and hooks a crash listener that finishes the activities the app has registered. Activities join
 * and leave the tracked stack through addActivity and removeActivity, and exitApp reaches only
 * those still in it.
 */
package cn.com.dordaren.base.app;

import android.app.Activity;
import android.app.Application;

import cn.com.dordaren.base.util.CrashHandler;

import java.util.Stack;

public abstract class BaseApp extends Application {

	private static BaseApp app;
	private String logFileName;
	private Stack<Activity> activityStack = new Stack<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance, which the crash listener and other static code use,
		// returns non-null from here on.
		app = this;
		//设置日志路径
		logFileName = logFileName();
		//程序未捕获的异常处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		//未捕获的异常后，退出应用
		crashHandler.setOnCrashListener(new CrashHandler.OnCrashListener() {

			@Override
			public void onCrash() {
				BaseApp.getInstance().exitApp();
			}
		});
	}

	/**
	 * 获取当前Application的实例
	 */
	public static BaseApp getInstance() {
		return app;
	}

	/**
	 * 日志存储路径
	 */
	protected abstract String logFileName();

	/**
	 * 退出应用
	 */
	public void exitApp() {
		// Walks from the newest entry down and leaves the stack itself unchanged, so entries leave
		// it only through removeActivity.
		for (int i = activityStack.size() - 1; i >= 0; --i) {
			Activity activity = activityStack.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
	}

	/**
	 * 添加Activity到stack
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 移除stack里的Activity
	 */
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public String getLogFileName() {
		return this.logFileName;
	}
}
