/*
 * Base fragment that wraps a subclass layout in a shared frame holding a navigation bar, two
 * loading overlays and a content area, all looked up by resource name through MResource.
 * onCreateView builds the frame and pads the content for the navigation bar. onViewCreated then
 * binds the overlays and the nav bar before calling initComponent, initData and setListener, so
 * subclass code can use the nav bar helpers. Navigation is delegated to the host activity, which
 * must implement OnController; startFragment and the finishFragment and finish overloads only pick
 * defaults and forward. A pending mQueryRequest is cancelled when the fragment stops.
 */
package cn.com.dordaren.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.util.AppException;
import cn.com.dordaren.base.util.MResource;
import cn.com.dordaren.base.util.SystemBarTintManager;
import cn.com.dordaren.base.util.Utils;
import cn.com.dordaren.baselib.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class BaseFragment extends Fragment implements LoadingDialogCanCancel {

    protected FrameLayout          contentLayout;
    /**
     * The host activity, cast in onAttach; every navigation call goes through it.
     */
    protected OnController         mComtroller;
    private View                   mNavBar;
    public LinearLayout            mBtnBack;
    private TextView               mNavTitle;
    private TextView               mBtnRight;
    private CheckBox               mCheckBox;
    private View                   loadingView;
    private View                   specia_loadingView;
    private TextView               loadingTxt;
    private AlphaAnimation         mNavDismissAnim;

    /**
     * Request code the host stores on this fragment when it launches another one. -1 means no
     * result is expected, and the host calls onFragmentResult only when the value is 0 or more.
     */
    protected int                  requestCode         = -1;

    protected boolean              isLoading           = false;

    // 特殊加载层的加载标记 加载进度条
    protected boolean              specia_isLoading    = false;

    /** 所有请求的请求对象 */
    public Request<?>              mQueryRequest;

    /** 错误监听器 */
    public Response.ErrorListener  errorListener       = new Response.ErrorListener() {

                                                           // Shared Volley error handler that hides the main
                                                           // overlay and shows the message AppException
                                                           // produces for the error.
                                                           @Override
                                                           public void onErrorResponse(
                                                                   VolleyError error) {
                                                               endLoading();
                                                               Utils.showToast(AppException.getInstance()
                                                                       .dealException(error));
                                                           }
                                                       };

    protected View                 layoutView;

    /** 设置实现监听事件方法 */
    public abstract void setListener();

    public abstract void initComponent();

    public abstract void initData();

    public abstract int getContentViewResource();

    public abstract String getNavTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(MResource.getIdByName(getActivity(), "layout", "base_fragment"), container,
                false);
        contentLayout = (FrameLayout) view.findViewById(MResource.getIdByName(getActivity(), "id",
                "base_fragment_content"));
        // Inflated without a parent, so it takes no layout params from a root, and then added to
        // contentLayout.
        View contentView = inflater.inflate(getContentViewResource(),
                null);
        SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.topbar));
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Right and bottom padding equal the navigation bar insets reported by
        // SystemBarTintManager, so content stays clear of the system navigation bar area.
        contentLayout.setPadding(0, 0, config.getPixelInsetRight(), config.getPixelInsetBottom());
        contentLayout.addView(contentView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutView = getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_fragment_view"));
        // Views must be bound before the subclass hooks run, since initComponent or initData may
        // call startLoading or the nav bar helpers.
        initLoadingFragment();
        initNavBar();
        initComponent();
        initData();
        setListener();
    }

    private void initLoadingFragment() {
        loadingView = getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_fragment_loadingView"));
        specia_loadingView = getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_fragment_loadingView_specia"));
        loadingTxt = (TextView) getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "loading_txt"));
    }

    private void initNavBar() {
        mNavBar = getView()
                .findViewById(MResource.getIdByName(getActivity(), "id", "base_nav_view"));
        mNavTitle = (TextView) getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_nav_title"));
        // getNavTitle runs after mNavBar is found, so an override may call hideNavBar.
        mNavTitle.setText(getNavTitle());
        mBtnBack = (LinearLayout) getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_nav_btn_back"));

        // The bar starts hidden, and subclasses call showNavBar to display it.
        hideNavBar();

        mBtnBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Utils.hideKeyboard(clickedView);
                finishFragment();
            }
        });
        mBtnRight = (TextView) getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_nav_btn_right1"));
        mCheckBox = (CheckBox) getView().findViewById(
                MResource.getIdByName(getActivity(), "id", "base_nav_btn_right2"));

        // Fades from full to zero opacity over 500 ms. The listener sets the bar GONE when the
        // fade ends, so it stays hidden afterwards.
        mNavDismissAnim = new AlphaAnimation(1.0f, 0.0f);
        mNavDismissAnim.setDuration(500);
        mNavDismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNavBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 状态栏适配
     * 
     * @param view
     *            需要适配状态栏高度的视图
     * @param setPadding
     *            true 增加状态栏高度的内边距，false 移除
     */
    protected void fitsSystemWindows(View view, boolean setPadding) {
        // 状态栏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Status bar height in pixels, used both as the top padding and as the change to the
            // layout height.
            int stateHeight = Utils.getStatusBarHeight(getActivity());

            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // A true call grows the height by the status bar height and a false call shrinks it,
            // so calls must alternate and the view needs a fixed pixel height. The padding is
            // replaced, not added to. Example: a 48 px view with a 24 px status bar becomes 72 px
            // with 24 px of top padding.
            if (setPadding) {
                view.setPadding(0, stateHeight, 0, 0);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height += stateHeight;
                view.setLayoutParams(lp);
            } else {
                view.setPadding(0, 0, 0, 0);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height -= stateHeight;
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * 隐藏导航
     */
    protected void hideNavBar() {
        mNavBar.setVisibility(View.GONE);
    }

    /**
     * 隐藏导航栏（带动画）
     * 
     * @param animated
     */
    protected void hideNavBar(boolean animated) {
        if (!animated) {
            hideNavBar();
        } else if (mNavBar.getVisibility() != View.GONE) {
            // A fade that is already running is left to finish instead of being restarted.
            if (mNavDismissAnim.hasStarted() && !mNavDismissAnim.hasEnded())
                return;
            mNavBar.startAnimation(mNavDismissAnim);
        }
    }

    /**
     * 设置全屏状态
     * 
     * @param isFullScreen
     */
    protected void setFullScreen(boolean isFullScreen) {
        // Clears the BELOW rule, so the content is no longer placed under another view in the
        // parent RelativeLayout. Passing false changes nothing and does not restore the rule.
        if (isFullScreen) {
            ((RelativeLayout.LayoutParams) contentLayout.getLayoutParams()).addRule(
                    RelativeLayout.BELOW, 0);
        }
    }

    /**
     * 显示导航
     */
    protected void showNavBar() {
        mNavBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏后退按钮
     */
    protected void hideBackBtn() {
        mBtnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示后退按钮
     */
    protected void showBackBtn() {
        mBtnBack.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏右侧按钮
     */
    protected void hideRightBtn() {

        mBtnRight.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏右侧按钮1
     */
    protected void hideRight1Btn() {

        mCheckBox.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化右侧按钮
     * 
     * @param resId
     * @param btnStr
     * @param clickListener
     */
    protected void initRightBtn(int resId, String btnStr, View.OnClickListener clickListener) {
        mBtnRight.setBackgroundResource(resId);
        // With text, the button wraps its content and the back button gets the same width setting.
        // Without text, the existing widths stay.
        if (Utils.isNotNull(btnStr)) {
            mBtnRight.setText(btnStr);
            ViewGroup.LayoutParams lp = mBtnRight.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mBtnRight.setLayoutParams(lp);
            ViewGroup.LayoutParams lp1 = mBtnBack.getLayoutParams();
            lp1.width = lp.width;
            mBtnBack.setLayoutParams(lp1);
        }
        mBtnRight.setOnClickListener(clickListener);
        mBtnRight.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化右侧CheckBox
     * 
     * @param btnStr
     *            "0" 为未选中，其他为选中
     * @param changeListener
     */
    protected void initRight1Btn(String btnStr, CompoundButton.OnCheckedChangeListener changeListener) {
        // btnStr must not be null, and any value other than "0" checks the box.
        mCheckBox.setChecked(!btnStr.equals("0"));
        ViewGroup.LayoutParams lp = mCheckBox.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mCheckBox.setLayoutParams(lp);
        // The back button width is matched to the check box's WRAP_CONTENT setting, as in
        // initRightBtn.
        ViewGroup.LayoutParams lp1 = mBtnBack.getLayoutParams();
        lp1.width = lp.width;
        mBtnBack.setLayoutParams(lp1);
        mCheckBox.setOnCheckedChangeListener(changeListener);
        mCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host cannot handle navigation.
            mComtroller = (OnController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implements OnController");
        }
    }

    /**
     * Load开始动画
     */
    public void startLoading() {
        // Guarded by isLoading, so repeated calls do nothing.
        if (!isLoading) {
            loadingView.setVisibility(View.VISIBLE);
            isLoading = true;
        }
    }

    public void startLoadingSpecia() {
        if (!specia_isLoading) {
            specia_loadingView.setVisibility(View.VISIBLE);
            specia_isLoading = true;
        }
    }

    public void setLoadingMessage(String msg) {
        // When Utils.isNull accepts the message, the text line is hidden instead of showing a
        // blank label.
        if (Utils.isNull(msg)) {
            loadingTxt.setVisibility(View.GONE);
            return;
        }
        // Text is set only while the fragment is attached to an activity.
        if (getActivity() != null) {
            loadingTxt.setText(msg);
            loadingTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load结束动画
     */
    public void endLoading() {
        // When the fragment is detached, nothing changes and isLoading stays true.
        if (getActivity() != null && isLoading) {
            loadingView.setVisibility(View.GONE);
            isLoading = false;
        }
    }

    public void speciaEndLoading() {
        if (getActivity() != null && specia_isLoading) {
            specia_loadingView.setVisibility(View.GONE);
            specia_isLoading = false;
        }
    }

    public void startFragment(final BaseFragment fragment) {
        // -1 marks a launch that expects no result.
        this.startFragmentForResult(fragment, -1);
    }

    public void startFragmentForResult(final BaseFragment fragment, int requestCode) {
        Utils.hideKeyboard(getView());
        mComtroller.startFragmentForResult(fragment, requestCode);
    }

    public void finishFragment() {
        // Defaults are result -1, no data and an animated transition.
        finishFragment(true);
    }

    public void finishFragment(boolean anim) {
        mComtroller.finishFragment(-1, null, anim);
    }

    public void finishFragment(int resultCode, boolean anim) {
        mComtroller.finishFragment(resultCode, null, anim);
    }

    public void finishFragment(int resultCode) {
        mComtroller.finishFragment(resultCode, null, true);
    }

    public void finishFragment(int resultCode, Intent data, boolean anim) {
        mComtroller.finishFragment(resultCode, data, anim);
    }

    public void finishFragment(int resultCode, Intent data) {
        mComtroller.finishFragment(resultCode, data, true);
    }

    public boolean finish(BaseFragment fragment) {
        // Passing the same class as both ends removes only the last instance of that class, with
        // no animation.
        return this.finish(fragment.getClass(), fragment.getClass(), false);
    }

    public boolean finish(Class<?> fClss, Class<?> toClss) {
        return this.finish(fClss, toClss, true);
    }

    public boolean finish(Class<?> fClss, Class<?> toClss, boolean animat) {
        // Returns false when the host cannot find either class on its stack.
        return mComtroller.finish(fClss, toClss, animat);
    }

    /**
     * Implemented by the host activity that owns the fragment stack; BaseFragmentActivity keeps
     * that stack.
     */
    public interface OnController {
        void startFragmentForResult(BaseFragment fragment, int requestCode);

        void finishFragment(int resultCode, Intent data, boolean anim);

        boolean finish(Class<?> fragmentClass, Class<?> toClss, boolean animat);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Called by the host on this fragment when a fragment it launched with a request code of 0 or
     * more finishes. It does nothing by default.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Return true to consume back; false lets the host pop this fragment.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean setCanCancel() {
        return false;
    }

    @Override
    public void onStop() {
        // Only the request stored in mQueryRequest is cancelled when the fragment stops.
        if (mQueryRequest != null) {
            mQueryRequest.cancel();
        }
        super.onStop();
    }

    public void setNavTitle(String title) {
        mNavTitle.setText(title);
    }
}
