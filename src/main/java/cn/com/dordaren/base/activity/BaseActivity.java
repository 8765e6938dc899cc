/*
 * Base activity that registers itself with the application, owns a Volley request queue and a
 * modal loading dialog, and drives subclass setup. onCreate sets the layout from
 * getContentViewResource and then calls initComponent, initData and setListener in that order, so
 * views exist before data loading and listeners are attached. The isLoading flag guards the
 * dialog, so repeated start or end calls show it or dismiss it only once. The single stored
 * mQueryRequest is cancelled when the activity stops.
 */
package cn.com.dordaren.base.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import cn.com.dordaren.base.app.BaseApp;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public abstract class BaseActivity extends FragmentActivity implements LoadingDialogCanCancel {
    /**
     * True between startLoading and endLoading, so the dialog is never shown twice or dismissed
     * when it is not shown.
     */
    protected boolean                           isLoading = false;//是否在load中

    public Request<?>                           mQueryRequest;

    private LoadingFragment                     loadingFragment;

    protected RequestQueue                      mQueue;

    /** 实例化控件 */
    public abstract void initComponent();

    /** 加载事件 */
    public abstract void initData();

    /** 设置事件 */
    public abstract void setListener();

    public abstract int getContentViewResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseApp.getInstance().addActivity(this);
        // Each activity gets its own queue built on the application context, and the queue is
        // stopped in onDestroy.
        mQueue = Volley.newRequestQueue(BaseApp.getInstance());
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewResource());
        initLoadingFragment();
        initComponent();
        initData();
        setListener();
    }

    @Override
    public boolean setCanCancel() {
        return false;
    }

    private void initLoadingFragment() {
        // Cancellability is read once here, so a subclass changes it by overriding setCanCancel.
        loadingFragment = LoadingFragment.newInstance(setCanCancel());
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void startLoading() {
        if (!isLoading) {
            loadingFragment.show(getSupportFragmentManager(), "loading");
            isLoading = true;
        }
    }

    public void setLoadingMessage(String msg) {
        if (!isLoading) {
            loadingFragment.setAlert(msg);
        }
    }

    public void endLoading() {
        if (isLoading) {
            // Dismissing with state loss avoids an exception when loading ends after the activity
            // has saved its state.
            loadingFragment.dismissAllowingStateLoss();
            isLoading = false;
        }
    }

    @Override
    protected void onDestroy() {
        BaseApp.getInstance().removeActivity(this);
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Only the request stored in mQueryRequest is cancelled; other requests in mQueue keep
        // running until onDestroy stops the queue.
        if (mQueryRequest != null) {
            mQueryRequest.cancel();
        }
        super.onStop();
    }
}
