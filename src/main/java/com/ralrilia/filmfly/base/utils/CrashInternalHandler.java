package com.ralrilia.filmfly.base.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃信息：每次未捕获的异常在 crashPath 下写一个文件（设备、版本和堆栈），
 * 然后交给原来的默认处理器（BaseApp 设置的 CrashHandler）
 */
public class CrashInternalHandler implements Thread.UncaughtExceptionHandler {

	private static CrashInternalHandler mInstance;

	private Context mContext;
	private String mCrashPath;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashInternalHandler() {
	}

	public static synchronized CrashInternalHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashInternalHandler();
		}
		return mInstance;
	}

	public void init(Context context, String crashPath) {
		mContext = context;
		mCrashPath = crashPath;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
		PrintWriter writer = null;
		try {
			File dir = new File(mCrashPath);
			dir.mkdirs();
			writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			writer.println("time=" + time);
			writer.println("thread=" + thread.getName());
			writer.println("model=" + Build.MODEL);
			writer.println("android=" + Build.VERSION.RELEASE);
			writer.println("version=" + DeviceUtils.getVersionName(mContext));
			ex.printStackTrace(writer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
