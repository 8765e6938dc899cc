/*
 * Receives callbacks from the XGPush library. Text messages and notification events are logged
 * together with any custom "key" value, and a successful registration stores the device token on
 * MApp. When a clicked notification carries custom content, that JSON goes through mHandler, which
 * reads its "page" field and starts MainActivity. The page constant goes in "arg0" and, for detail
 * pages, an id taken from "params" goes in "arg1". The click callback stores its context in mCtx
 * before posting, because the handler later starts activities with it.
 */
package com.ralrilia.filmfly.base.receive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.main.MainActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信鸽推送广播接收器，处理通知点击参数
 * */
public class MessageReceiver extends XGPushBaseReceiver {

    public static final String LogTag = "TPushReceiver";
    private Intent intent = new Intent("com.ralrilia.filmfly.UPDATE_LISTVIEW");
    /**
     * Context from the most recent click or shown callback; mHandler starts activities with it.
     */
    public Context mCtx;

    private void show(Context context, String text) {
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();
        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // Empty or missing custom content is skipped. Malformed JSON is printed and otherwise
        // ignored, and the "key" value is only logged.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(LogTag, text);
        show(context, text);
    }

    @Override
    public void onNotifactionClickedResult(Context mCtx, XGPushClickedResult message) {
        // Both arguments are checked before mCtx is stored, so the click path never stores a null
        // context.
        if (mCtx == null || message == null) {
            return;
        }
        this.mCtx = mCtx;
        String text = "";
        // 0: 通知被点击
        if (message.getActionType() == 0L) {
            text = "通知被打开 :" + message;
            final String content = message.getCustomContent();
            if (content != null && content.length() != 0) {

                // The message has what 0 and carries the raw JSON string. Although it is sent from
                // a new thread, handleMessage runs on the thread whose Looper mHandler was bound
                // to when the receiver was created.
                final Message msg = new Message();
                msg.obj = content;
                new Thread() {
                    @Override
                    public void run() {
                        mHandler.sendMessage(msg);
                    }

                }.start();
            }
        // 2: 通知被清除
        } else if (message.getActionType() == 2L) {
            text = "通知被清除 :" + message;
        }
        // Only clicked notifications are recorded here, and only in the log.
        if (message.getActionType() == 0L) {
            Log.d(LogTag, "广播接收到通知被点击:" + message.toString());
        }
        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // The same custom content is parsed again here only to log its "key" value, separately
        // from the navigation above.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(LogTag, text);
        show(mCtx, text);
    }

    /**
     * Maps a notification payload to a screen. Example: a payload whose page equals
     * AppInterface.MOVIE_DETAIL, with params {"movie_id":"12"}, starts MainActivity with arg0 set
     * to that constant and arg1 set to "12". A page that matches no branch starts nothing.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                JSONObject obj = new JSONObject((String) msg.obj);
                // getString throws JSONException when page is absent. The catch below logs it, so
                // no screen opens.
                String page = obj.getString("page");
                if (!obj.isNull("page")) {
                    // True when params is missing or JSON null; in that case the detail branches
                    // start nothing.
                    boolean param = obj.isNull("params");
                    if (page.equals(AppInterface.INDEX)) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.INDEX);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.MOVIE_UPCOMING)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.MOVIE_UPCOMING);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.MOVIE_PLAYING)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.MOVIE_PLAYING);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.MOVIE_DETAIL)) {
                        if (!param) {
                            // getJSONObject and getString throw JSONException if params is not an
                            // object or lacks the id key. That ends handling without starting
                            // anything, and the same holds for each detail branch.
                            JSONObject params = obj.getJSONObject("params");
                            String id = params.getString("movie_id");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(mCtx, MainActivity.class);
                            bundle.putString("arg0", AppInterface.MOVIE_DETAIL);
                            bundle.putString("arg1", id);
                            intent.putExtras(bundle);
                            mCtx.startActivity(intent);
                        }

                    } else if (page.equals(AppInterface.CINEMA_LIST)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.CINEMA_LIST);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.CINEMA_DETAIL)) {
                        if (!param) {
                            JSONObject params = obj.getJSONObject("params");
                            String id = params.getString("cinema_id");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(mCtx, MainActivity.class);
                            bundle.putString("arg0", AppInterface.CINEMA_DETAIL);
                            bundle.putString("arg1", id);
                            intent.putExtras(bundle);
                            mCtx.startActivity(intent);
                        }

                    } else if (page.equals(AppInterface.REVIEW_DETAIL)) {
                        if (!param) {
                            JSONObject params = obj.getJSONObject("params");
                            String id = params.getString("review_id");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(mCtx, MainActivity.class);
                            bundle.putString("arg0", AppInterface.REVIEW_DETAIL);
                            bundle.putString("arg1", id);
                            intent.putExtras(bundle);
                            mCtx.startActivity(intent);
                        }

                    } else if (page.equals(AppInterface.COUPON)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.COUPON);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.POINT)) {

                    } else if (page.equals(AppInterface.EVENT_INDEX)) {

                    } else if (page.equals(AppInterface.EVENT_DETAIL)) {

                    } else if (page.equals(AppInterface.PROFILE)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.PROFILE);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.DISCOVER_INDEX)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.DISCOVER_INDEX);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);

                    } else if (page.equals(AppInterface.DISCOVER_DETAIL)) {
                        if (!param) {
                            JSONObject params = obj.getJSONObject("params");
                            String id = params.getString("discover_id");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(mCtx, MainActivity.class);
                            bundle.putString("arg0", AppInterface.DISCOVER_DETAIL);
                            bundle.putString("arg1", id);
                            intent.putExtras(bundle);
                            mCtx.startActivity(intent);
                        }

                    } else if (page.equals(AppInterface.ORDER)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(mCtx, MainActivity.class);
                        bundle.putString("arg0", AppInterface.ORDER);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);
                    }
                } else {
                    // Reached when page holds JSON null; the whole payload is shown as a toast
                    // instead of opening a screen.
                    Utils.showToast(obj.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning false lets the Handler also call its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    public void onNotifactionShowedResult(Context mCtx, XGPushShowedResult message) {
        this.mCtx = mCtx;
        if (mCtx == null || message == null) {
            return;
        }
        String text = "您有1条新消息, 通知被展示 ， " + message.toString();
        show(mCtx, text);
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = "";
        // An errorCode of 0 means success; any other value is appended to the logged text.
        if (errorCode == 0) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);

    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);

    }

    // 通知的注册结果回调
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // Only a successful registration changes state. The token is stored through
        // MApp.setPushId, which requires the application context to be an MApp.
        if (errorCode == 0) {
            text = message + "注册成功";
            MApp mApp = (MApp) context.getApplicationContext();
            String token = message.getToken();
            mApp.setPushId(token);
        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        System.out.println("onRegisterResult");
        Log.d(LogTag, text);
        show(context, text);
    }

}
