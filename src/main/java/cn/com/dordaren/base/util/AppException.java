/*
 * Maps exceptions to short user-facing Chinese messages and can install itself as the process-wide
 * default handler for uncaught exceptions. A single lazily created instance comes from
 * getInstance, and init registers it; after that, uncaughtException only prints the stack trace.
 * dealException checks the exception's type first, then its message text, then its cause, and
 * falls back to the unknown-error text. The numeric codes sit beside the texts as paired
 * constants.
 */
package cn.com.dordaren.base.util;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.google.gson.JsonSyntaxException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 异常处理
 * 对未捕获异常信息、异常信息进行捕获和显示
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {

	private static final long serialVersionUID = -3016130710112071202L;

	/**
	 * 未捕获的异常code
	 */
	public static final int ERR_CODE_UNKNOWN = 0x2711;
	/**
	 * 文件没找到异常code
	 */
	public static final int ERR_CODE_FILE_NOT_FOUND = 0x2713;
	/**
	 * 空指针异常code
	 */
	public static final int ERR_CODE_NULL_POINT = 0x2712;
	/**
	 * 网络连接异常
	 */
	public static final int ERR_CODE_CONNECT = 0x2717;
	/**
	 * 非法状态异常code
	 */
	public static final int ERR_CODE_ILLEGAL_STATE = 0x2716;
	/**
	 * IO流异常code
	 */
	public static final int ERR_CODE_IO = 0x271a;
	/**
	 * 请求超时异常（socket）
	 */
	public static final int ERR_CODE_SOCKET_TIMEOUT = 0x2715;
	/**
	 * 数组越界异常
	 */
	public static final int ERR_CODE_INDEX_OUT_OF_BOUNDS = 0x271b;
	/**
	 * socket 连接中断
	 */
	public static final int ERR_CODE_SOCKET_ECONNRESET = 0x271c;
	/**
	 * IO流断异常code
	 */
	public static final int ERR_CODE_IO_EOF = 0x271d;
	/**
	 * database disk info
	 */
	public static final int ERR_CODE_SQLITE_DISK_IO = 0x271e;
	/**
	 * 数据表中没有这个列
	 */
	public static final int ERR_CODE_SQLITE_NO_SUCH_COLUMN = 0x271f;
	/**
	 * 数据库没有这个表
	 */
	public static final int ERR_CODE_SQLITE_NO_SUCH_TABLE = 0x2720;
	/**
	 * json 解析出错
	 */
	public static final int ERR_CODE_JSON_SYNTAX_ERROR = 0x2721;

	/**
	 * 未捕获的异常
	 */
	public static final String ERR_TYPE_UNKNOWN = "未捕获异常";
	/**
	 * 空指针异常
	 */
	public static final String ERR_TYPE_NULL_POINT = "空指针异常";
	/**
	 * 文件没找到
	 */
	public static final String ERR_TYPE_FILT_NOT_FOUND = "文件不存在";
	/**
	 * 网络没连接异常
	 */
	public static final String ERR_TYPE_CONNECT = "网络连接没有打开，请检查网络设置";
	/**
	 * 非法状态异常
	 */
	public static final String ERR_TYPE_ILLEGAL_STATE = "非法状态异常";
	/**
	 * IO流异常
	 */
	public static final String ERR_TYPE_IO = "文件操作异常";
	/**
	 * IO流结束异常
	 */
	public static final String ERR_TYPE_IO_EOF = "数据流已关闭";
	/**
	 * socket搜索异常 请求超时
	 */
	public static final String ERR_TYPE_SOCKET_TIMEOUT = "网络繁忙，请稍候再试";
	/**
	 * 数组越界异常
	 */
	public static final String ERR_TYPE_INDEX_OUT_OF_BOUNDS = "数组越界异常";
	/**
	 * socket 连接中断
	 */
	public static final String ERR_TYPE_SOCKET_ECONNRESET = "与服务器连接中断";
	/**
	 * database disk info
	 */
	public static final String ERR_TYPE_SQLITE_DISK_IO = "数据库读取失败";
	/**
	 * 数据表中没有这个列
	 */
	public static final String ERR_TYPE_SQLITE_NO_SUCH_COLUMN = "数据库列名错误";
	/**
	 * 数据库没有这个表
	 */
	public static final String ERR_TYPE_SQLITE_NO_SUCH_TABLE = "数据库表名错误";
	/**
	 * json 解析出错
	 */
	public static final String ERR_TYPE_JSON_SYNTAX_ERROR = "json解析失败";

	/**
	 * 单例
	 */
	private static AppException mException;

	/**
	 * 构造器 使用单例 不允许外界构建
	 */
	private AppException() {}

	/**
	 * 提供外界使用的创建实例的方法
	 */
	public static synchronized AppException getInstance() {
		// Synchronized, so two threads racing on the first call still share one instance.
		if (mException == null) {
			mException = new AppException();
		}
		return mException;
	}

	/**
	 * 初始化 设置该AppException为程序的默认处理器
	 */
	public void init(Context context) {
		// Replaces any previously set default handler for all threads in the process.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only the trace is printed; nothing here ends the process or notifies anything else.
		ex.printStackTrace();
	}

	/**
	 * 根据不同的异常进行不同的处理
	 */
	public String dealException(Exception e) {
		// Every exception is printed before it is classified, including those that end in the
		// unknown text.
		e.printStackTrace();
		// Checks run top to bottom and the first match wins, so a subclass must be tested before
		// its parent. For example, FileNotFoundException, SocketException and EOFException are
		// IOExceptions and must come before the IOException branch.
		if (e instanceof NullPointerException) {
			return ERR_TYPE_NULL_POINT;
		} else if (e instanceof FileNotFoundException) {
			return ERR_TYPE_FILT_NOT_FOUND;
		} else if ((e instanceof SocketTimeoutException)
				|| (e instanceof ConnectTimeoutException) || (e instanceof TimeoutError)) {
			// Covers Java socket timeouts, Apache connect timeouts and Volley's TimeoutError, and
			// shows all of them as the network-busy text.
			return ERR_TYPE_SOCKET_TIMEOUT;
		} else if (e instanceof IllegalStateException) {
			return ERR_TYPE_ILLEGAL_STATE;
		} else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof ServerError
				|| e instanceof NetworkError || e instanceof NoConnectionError) {
			// ConnectException is itself a SocketException, so a refused connection stops here and
			// reads as no network, never as a dropped connection.
			return ERR_TYPE_CONNECT;
		} else if (e instanceof SocketException){
			// Remaining socket errors, such as a reset connection, land here.
			return ERR_TYPE_SOCKET_ECONNRESET;
		} else if (e instanceof EOFException) {
			return ERR_TYPE_IO_EOF;
		} else if (e instanceof IOException) {
			return ERR_TYPE_IO;
		} else if (e instanceof IndexOutOfBoundsException) {
			return ERR_TYPE_INDEX_OUT_OF_BOUNDS;
		} else if (e instanceof SQLiteDiskIOException) {
			// SQLiteDiskIOException is tested before the message checks, so a disk error whose
			// text mentions a missing table still reads as a disk failure.
			return ERR_TYPE_SQLITE_DISK_IO;
		} else if (null != e.getMessage() && e.getMessage().contains("no such column")) {
			// This branch matches on message text, so any exception type whose message contains
			// this phrase gets the column text, not just SQLite ones; a null message skips both
			// text checks.
			return ERR_TYPE_SQLITE_NO_SUCH_COLUMN;
		} else if (null != e.getMessage() && e.getMessage().contains("no such table")) {
			return ERR_TYPE_SQLITE_NO_SUCH_TABLE;
		} else if (e.getCause() instanceof JsonSyntaxException) {
			// Only the direct cause is inspected, so a JsonSyntaxException thrown directly, or
			// nested two levels deep, falls through to the unknown text.
			return ERR_TYPE_JSON_SYNTAX_ERROR;
		} else {
			return ERR_TYPE_UNKNOWN;
		}
	}
}
