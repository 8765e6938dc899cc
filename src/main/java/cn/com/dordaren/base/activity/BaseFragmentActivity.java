/*
 * Single-container activity that manages a back stack of BaseFragment instances and serves as
 * their OnController. onCreate adds the fragment from getFragment as the root.
 * startFragmentForResult hides the current top and adds or reshows the target, finishFragment pops
 * the top and shows the one below, and finish removes a range between two classes. fragmentStack
 * must mirror the fragments added to the container, since every transaction reads its top. When
 * only the root remains, back or finishFragment closes the activity with the given result.
 */
package cn.com.dordaren.base.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.com.dordaren.base.app.BaseApp;
import cn.com.dordaren.base.util.LogUtil;
import cn.com.dordaren.base.util.MResource;
import cn.com.dordaren.base.util.Utils;

import java.util.Stack;

@SuppressLint("NewApi")
public abstract class BaseFragmentActivity extends FragmentActivity implements BaseFragment.OnController {
    private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();

    /** 加载事件 */
    public abstract void initData();

    /** 实例化控件 */
    public abstract void initComponent();

    /** 设置监听事件 */
    public abstract void setListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseApp.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MResource.getIdByName(this, "layout", "base_sub_activity"));
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        BaseFragment frg = getFragment();
        ft.add(MResource.getIdByName(this, "id", "base_sub_activity_content"), frg);
        ft.commitAllowingStateLoss();
        // The root is the bottom entry of the stack; finishFragment never pops it and closes the
        // activity instead.
        fragmentStack.add(frg);
        initComponent();
        initData();
        setListener();
    }

    public abstract BaseFragment getFragment();

    @Override
    public void onBackPressed() {
        if (fragmentStack.size() > 1) {
            // The top fragment can consume back; otherwise it is popped with result -1.
            if (!fragmentStack.peek().onBackPressed()) {
                finishFragment(-1, null, true);
            }
        } else {
            onBackPress();
        }
    }

    public void onBackPress() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void startFragmentForResult(BaseFragment target, int requestCode) {
        // Ignored when Utils.quickDoubleClick reports a rapid repeat, so one tap does not push the
        // target twice.
        if (Utils.quickDoubleClick()) {
            return;
        }
        FragmentTransaction ft = this.getTransaction(true);
        if (!target.isAdded()) {
            if (!fragmentStack.isEmpty()) {
                BaseFragment top = fragmentStack.peek();
                // The request code is stored on the launching fragment, because that fragment
                // becomes the top again and receives the result.
                top.setRequestCode(requestCode);
                ft.hide(top);
            }
            ft.add(MResource.getIdByName(this, "id", "base_sub_activity_content"), target);

        } else {
            // A target that is already added is moved from its place in the stack to the top and
            // shown, not added again.
            fragmentStack.remove(target);
            if (!fragmentStack.isEmpty()) {
                BaseFragment top = fragmentStack.peek();
                top.setRequestCode(requestCode);
                ft.hide(top);
            }
            ft.show(target);
        }
        fragmentStack.add(target);

        ft.commitAllowingStateLoss();
    }

    /**
     * Forward transitions use the push-left animations and backward ones use push-right.
     */
    private FragmentTransaction getTransaction(boolean forward) {
        FragmentTransaction ft = forward ? this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(MResource.getIdByName(this, "anim", "push_left_in"),
                        MResource.getIdByName(this, "anim", "push_left_out"))
                : this.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(MResource.getIdByName(this, "anim", "push_right_in"),
                                MResource.getIdByName(this, "anim", "push_right_out"));
        return ft;
    }

    @Override
    public void finishFragment(int resultCode, Intent data, boolean anim) {
        // Only animated finishes are debounced; non-animated ones always go ahead.
        if (anim && Utils.quickDoubleClick()) {
            return;
        }
        if (fragmentStack.size() > 1) {

            if (fragmentStack.size() <= 1) {
                this.setResult(resultCode, data);
                onBackPress();
            } else {
                FragmentTransaction ft = getTransaction(false);
                BaseFragment f = fragmentStack.pop();
                ft.remove(f);
                BaseFragment top = fragmentStack.peek();
                // Results go only to a fragment that launched with a code of 0 or more.
                int requestCode = top.getRequestCode();
                if (requestCode >= 0) {
                    top.onFragmentResult(requestCode, resultCode, data);
                }
                ft.show(top);
                ft.commitAllowingStateLoss();
            }
        } else {
            setResult(resultCode, data);
            onBackPress();
        }
    }

    @Override
    public boolean finish(Class<?> fClss, Class<?> toClss, boolean animat) {
        int fInx = -1;
        int toInx = -1;
        // If a class appears more than once, its last and highest index is used.
        for (int i = 0; i < fragmentStack.size(); i++) {
            if (fClss.equals(fragmentStack.get(i).getClass())) {
                fInx = i;
            }
            if (toClss.equals(fragmentStack.get(i).getClass())) {
                toInx = i;
            }
        }
        if (fInx == -1 || toInx == -1) {
            LogUtil.e("finish", "fragment未启动");
            return false;
        }

        // The indexes are ordered so that fInx is the higher one, so argument order does not
        // matter.
        if (fInx <= toInx) {
            int temp = toInx;
            toInx = fInx;
            fInx = temp;
        }

        FragmentTransaction ft = animat ? getTransaction(false) : this.getSupportFragmentManager()
                .beginTransaction();

        // Removes from the higher index downward and excludes toInx unless both name the same
        // entry. Example: on stack A,B,C,D, finishing D to B removes D and then C and shows B; C
        // to C removes only C and shows D. Removing from the top down keeps the lower indexes
        // valid.
        for (int i = fInx; toInx == fInx ? i >= toInx : i > toInx; i--) {
            BaseFragment f = fragmentStack.get(i);
            ft.remove(f);
            fragmentStack.remove(i);
        }
        // Unlike finishFragment, this delivers no result.
        BaseFragment top = fragmentStack.peek();
        ft.show(top);
        ft.commitAllowingStateLoss();
        return true;
    }

    @Override
    protected void onDestroy() {
        BaseApp.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
