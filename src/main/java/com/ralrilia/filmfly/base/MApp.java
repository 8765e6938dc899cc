/*
 * Application class that runs the startup sequence and holds process-wide session state in static
 * fields. onCreate registers a connectivity receiver and sets up crash reporting and the Baidu
 * location client. It then builds Setting (folders, database, preferences), loads the saved token
 * from AppConfig into the static Token, creates empty City and Member objects if none exist, and
 * starts the map, analytics and push SDKs. Other code reads and replaces token, city, member and
 * ccbParam through static setters and getters. setPushId reads mConfig, so it only works after
 * onCreate has run.
 */
package com.ralrilia.filmfly.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import cn.com.dordaren.base.app.BaseApp;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.ralrilia.filmfly.base.entity.Token;
import com.ralrilia.filmfly.base.receive.ConnectionChangeReceiver;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.CrashInternalHandler;
import com.ralrilia.filmfly.base.utils.SharedUtil;
import com.ralrilia.filmfly.film.entity.CcbParam;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.my.entity.Member;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Application
 */
public class MApp extends BaseApp {

    /**
     * Folder for crash dumps under CommonUtil.EXT_PATH. onCreate hands it to CrashInternalHandler.
     */
    public static final String CRASH_PATH = new File(CommonUtil.EXT_PATH, "CrashInfos").getPath();

    private SharedPreferences mShare;
    /**
     * Assigned in onCreate, so it is null for any code that runs before the application is
     * created.
     */
    public static Setting setting;
    private LocationClient mLocationClient = null;
    /**
     * Shared by every caller of setToken. onCreate reuses an existing instance and overwrites its
     * values with the ones saved in AppConfig.
     */
    private static Token token;
    private AppConfig mConfig;
    public static CcbParam ccbParam;
    ConnectionChangeReceiver myReceiver;
    private static String mPassPort;
    /**
     * Message codes for handler. A XG_SUCCESS message carries the parsed server JSONObject in obj,
     * and a XG_FAIL message carries nothing.
     */
    private final  int XG_SUCCESS=0;
    private final  int XG_FAIL=1;

    /**
     * Registers myReceiver for connectivity change broadcasts. onTerminate unregisters the same
     * instance, so this should run once per application start, as onCreate does.
     */
    public void init()
    {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        registerReceiver(myReceiver, filter);
    }

    /**
     * The Handler is built with no explicit Looper, so it binds to the thread that creates the
     * application object. Returning false lets the Handler's own handleMessage run as well.
     */
    Handler handler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case XG_SUCCESS:
                    break;
                case XG_FAIL:
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Set to the application itself in onCreate and used as the context for the SDK calls made
     * there.
     */
    private static Context mCtx;
    public static void setToken(Token token){
        MApp.token=token;
    }
    private static City  city;
    public static City getCity() {
        return city;
    }
    public static void setCity(City city) {
        MApp.city = city;
    }
    private static Member member;
    public  static Member getMember() {
        return member;
    }
    public static void setMember(Member member) {
        MApp.member = member;
    }

    private static int Page;
    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(myReceiver);
    }
    @Override
    protected String logFileName() {
        return Setting.LOG_FILE_NAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        // mCtx must be set before the crash reporting and config calls below, because they receive
        // mCtx rather than this.
        mCtx=this;

        CrashReport.initCrashReport(mCtx, "YOUR_BUGLY_APP_ID", false);
        CrashInternalHandler.getInstance().init(mCtx, CRASH_PATH);
        // Built eagerly with the options from getLocationClientOption. getLocationClient rebuilds
        // it only if it is null.
        mLocationClient = new LocationClient(this, getLocationClientOption());

        // Setting's constructor creates the storage folders and the database, so this step does
        // disk I/O during startup.
        setting = new Setting(getApplicationContext());

//      设置默认配置
        mConfig = AppConfig.getAppConfig(mCtx);
        // The token is created only when none exists yet, and its fields are always refreshed from
        // the saved config.
        if(null==token){
            token=new Token();
        }
        token.setToken(mConfig.getToken());
        token.setToken_id(mConfig.getToken_id());

        // Empty placeholders ensure getCity and getMember return objects after onCreate, unless a
        // caller later sets them to null.
        if (null == city) {
            city = new City();
        }

        if (null == member) {
            member = new Member();
        }

        initShare();

        SDKInitializer.initialize(this);
        MobclickAgent.setScenarioType(mCtx, MobclickAgent.EScenarioType.E_UM_NORMAL);
        UMConfigure.init(this, 1, null);

		/*注册信鸽推送*/
        XGPushManager.registerPush(this);
        /*设置推送默认开启*/
        SharedUtil.putBoolean(mCtx,"isOpenPush",true);



        // Runs last. Any failure inside is caught and printed, so startup continues.
        closeAndroidPDialog();

    }

    public  void initShare() {
    }

    /**
     * Returns true only when some running-process entry has this process's pid and a name equal to
     * the package name. A separately named process of the app gets false.
     */
    public boolean isMainProcess() {
        ActivityManager am =
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 百度 地图  定位 client
     *
     * @return
     */
    public LocationClient getLocationClient() {
        // Lazy fallback: a client is recreated with the same options only if the field was
        // cleared.
        if (null == mLocationClient)
            mLocationClient = new LocationClient(this, getLocationClientOption());
        return mLocationClient;
    }
    /**
     * 百度 地图 定位 属性
     *
     * @return
     */
    private LocationClientOption getLocationClientOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);     // 打开gps
        option.setCoorType("gcj02");  //返回的定位结果使用gcj02坐标系
        option.setAddrType("all");   //返回的定位结果包含地址信息
        option.setServiceName(getPackageName());  // 设置定位器定位的定位服务名
        option.setScanSpan(1000);   //设置发起定位请求的间隔时间为1000ms
        option.disableCache(true);  // 禁止启用缓存定位
        return option;
    }

    /**
     * 将信鸽推送 token 提交给服务端
     *
     * @param xgToken
     */
    public  void setPushId( String xgToken) {
        // Posts the push token together with the saved login token to the server. The result
        // reaches handler asynchronously as XG_SUCCESS or XG_FAIL.
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("xg_token", xgToken);
        params.put("noncestr", CommonUtil.getRandomString());
        // The signature covers only the parameters added so far, including the random noncestr.
        // Any parameter added after this line would be sent unsigned.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(AppInterface.pubXg(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object response, Object... more) {
                super.onSuccess(response, more);
                // A null or empty body sends no message. A body that fails JSON parsing is
                // swallowed, so no message is sent either.
                if (response != null && !"".equals(response.toString())) {
                    String staffCategory = new String(response.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(staffCategory);
                        Message msg = new Message();
                        msg.obj = jsonObject;
                        msg.what = XG_SUCCESS;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Exception t, Object... more) {
                super.onFailure(t, more);
                handler.sendEmptyMessage(XG_FAIL);
            }
        });
    }

    /*
     通过反射关闭 Android P 上的隐藏 API 警告弹窗
     */
    private void closeAndroidPDialog(){
        try {

            // Only looks up that constructor and makes it accessible. Its failure is printed and
            // does not stop the second block.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Fetches the current ActivityThread through its static accessor, then sets
            // mHiddenApiWarningShown to true so the warning counts as already shown. If the class,
            // method or field is absent, the exception is caught and printed.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ccbParam is also public, so callers may bypass this getter and setter.
     */
    public static CcbParam getCcbParam() {
        return ccbParam;
    }
    public static void setCcbParam(CcbParam ccbParam) {
        MApp.ccbParam = ccbParam;
    }
}
