/*
 * Runs as a single process-wide handler that takes over uncaught exceptions. init must run first:
 * it records the app, which supplies the log file name, and the handler that was installed before.
 * On a crash, uncaughtException appends a timestamp, the thread name and the stack trace to the
 * log file. It then calls the optional listener and passes the exception to the previous handler,
 * so the usual crash behavior still happens.
 */
package cn.com.dordaren.base.util;

import cn.com.dordaren.base.app.BaseApp;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把异常堆栈追加到应用的日志文件，通知监听器，再交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler mInstance;

	private BaseApp mApp;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private OnCrashListener mListener;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	/**
	 * 设置为程序的默认处理器，原来的处理器保留下来，处理完后再交给它
	 */
	public void init(BaseApp app) {
		mApp = app;
		// Must be read before setDefaultUncaughtExceptionHandler, otherwise it would return this
		// handler.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void setOnCrashListener(OnCrashListener listener) {
		mListener = listener;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveLog(thread, ex);
		if (mListener != null) {
			mListener.onCrash();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 写入日志文件（BaseApp.getLogFileName），写失败只打印
	 */
	private void saveLog(Thread thread, Throwable ex) {
		// Without init, or without a log file name, nothing is written, but the listener and the
		// previous handler still run.
		String fileName = mApp == null ? null : mApp.getLogFileName();
		if (fileName == null) {
			return;
		}
		PrintWriter writer = null;
		try {
			File file = new File(fileName);
			file.getParentFile().mkdirs();
			// Opening in append mode keeps the traces of earlier crashes in the same file.
			writer = new PrintWriter(new FileWriter(file, true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
					+ " " + thread.getName());
			ex.printStackTrace(writer);
			writer.println();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * 发生未捕获异常时回调
	 */
	public interface OnCrashListener {
		void onCrash();
	}
}
