/*
 * Base for fragments shown inside a tab host activity. onAttach stores the activity as
 * OnController, and the start and finish calls here forward to it, so the host's current tab stack
 * is what gets pushed, popped or trimmed. The convenience overloads fill in defaults: request code
 * -1, result code -1, null data, double-click guard on and animation on.
 */
package cn.com.dordaren.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * TabFragment的子的Fragment的基类
 *
 */
public abstract class BaseTabSubFragment extends BaseFragment {

	@Override
	public abstract String getNavTitle();

	/**
	 * Null until onAttach runs, so navigation calls before attachment cannot reach the host.
	 */
	private OnController mController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that is not an OnController fails at attach time, with a message naming the
			// activity.
			mController = (OnController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implements OnController");
		}
	}

	/**
	 * 通过子fragment开启一个fragment
	 * @param fragment
	 */
	@Override
	public void startFragment(BaseFragment fragment) {
		// With -1 stored as the request code, the host will not call back this fragment when the
		// started one finishes.
		startFragmentForResult(fragment, -1);
	}

	/**
	 * 通过子fragment开启一个fragment
	 * @param fragment
	 * @param requestCode
	 */
	@Override
	public void startFragmentForResult(BaseFragment fragment, int requestCode) {
		mController.startFragmentForResult(fragment, requestCode);
	}

	/**
	 * 结束当前fragment
	 */
	@Override
	public void finishFragment() {
		finishFragment(-1);
	}

	/**
	 * 结束当前fragment
	 * @param resultCode
	 */
	@Override
	public void finishFragment(int resultCode) {
		// Passes no result data and keeps the double-click guard on.
		mController.finishFragment(resultCode, null, true);
	}
	
	/**
	 * 结束当前fragment
	 * @param resultCode
	 * @param guardDoubleClick
	 */
	@Override
	public void finishFragment(int resultCode, boolean guardDoubleClick) {
		mController.finishFragment(resultCode, null, guardDoubleClick);
	}

	/**
	 * 结束当前fragment
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void finishFragment(int resultCode, Intent data) {
		mController.finishFragment(resultCode, data, true);
	}

	/**
	 * 结束指定fragment类型的界面
	 * @param fragment
	 * @return 是否成功
	 */
	@Override
	public boolean finish(BaseFragment fragment) {
		// Passing the same class twice makes the host remove only the latest instance of that
		// class from the current tab's stack, which may not be the instance passed in.
		return finish(fragment.getClass(), fragment.getClass());
	}

	/**
	 * 结束从to到from之间的界面，包括较晚启动的那个，不包括较早启动的那个（两者相同时结束该界面）
	 * @param to,from
	 * @return 是否成功
	 */
	@Override
	public boolean finish(Class<?> to, Class<?> from) {
		// Defaults to animating the removal.
		return mController.finish(to, from, true);
	}

	/**
	 * 结束从to到from之间的界面，包括较晚启动的那个，不包括较早启动的那个（两者相同时结束该界面）
	 * @param to,from
	 * @param showAnimation
	 * @return 是否成功
	 */
	@Override
	public boolean finish(Class<?> to, Class<?> from, boolean showAnimation) {
		return mController.finish(to, from, showAnimation);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
