/*
 * Activity form of the tab host, with per-tab navigation stacks: it implements
 * BaseFragment.OnController so child fragments can push, pop and trim fragments on the current
 * tab's stack. onCreate registers with BaseApp, creates a Volley queue and sets the content view.
 * It then calls initTabView before the subclass hooks initComponent, initData and setListener, in
 * that order. Pushes use push_left animations and pops use push_right ones. When a pop leaves the
 * tab's stack empty, default back handling runs. onStop cancels mQueryRequest, and onDestroy
 * unregisters the activity and stops the queue.
 */
package cn.com.dordaren.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cn.com.dordaren.base.app.BaseApp;
import cn.com.dordaren.base.util.LogUtil;
import cn.com.dordaren.base.util.MResource;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * tab选项卡基类
 * 特别说明TabFragment必须继承于BaseFragment
 *
 */
public abstract class BaseTabFragmentActivity extends FragmentActivity
		implements BaseFragment.OnController {

	public abstract int getContentViewResource();

	public abstract RadioButton[] getRadioButtons();

	public abstract void setListener();

	public abstract void initData();

	public abstract void initComponent();

	public abstract BaseFragment[] getFragments(); // 获取Fragment列表

	public abstract int getFrameLayoutResource();

	protected RequestQueue mQueue;

	private DialogFragment loadingFragment;

	/**
	 * One stack per tab index: the bottom is the root fragment from getFragments, and the top is
	 * the fragment currently visible in that tab.
	 */
	private Map<Integer, Stack<BaseFragment>> fragmentStack;

	private RadioButton[] mRadioButtons;

	private int mCurrentChecked = 0;

	/**
	 * A single request slot that subclasses assign; onStop cancels it when the activity leaves the
	 * foreground.
	 */
	public Request<?> mQueryRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseApp.getInstance().addActivity(this);
		mQueue = Volley.newRequestQueue(BaseApp.getInstance());

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentViewResource());
		initloadingFragment();
		// Tabs are wired before initComponent, so subclass setup can already rely on the buttons
		// and stacks.
		initTabView();
		initComponent();
		initData();
		setListener();
	}

	private void initloadingFragment() {
		loadingFragment = LoadingFragment.newInstance(false);
	}

	public void showLoading() {
		loadingFragment.show(getSupportFragmentManager(), "loading");
	}

	public void hideLoading() {
		loadingFragment.dismissAllowingStateLoss();
	}

	private void initTabView() {
		this.mRadioButtons = getRadioButtons();
		final BaseFragment[] fragments = getFragments();
		fragmentStack = new HashMap<Integer, Stack<BaseFragment>>();
		for (int i = 0; i < fragments.length; i++) {
			fragmentStack.put(i, new Stack<BaseFragment>());
			fragmentStack.get(i).add(fragments[i]);
		}
		for (int i = 0; i < mRadioButtons.length; i++) {
			RadioButton button = mRadioButtons[i];
			if (button.isChecked()) {
				mCurrentChecked = i;
			}
			button.setTag(i);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The tag set on each button maps it back to its stack key.
					int selectId = (Integer) buttonView.getTag();
					if (isChecked) {
						if (fragmentStack.get(selectId).peek() != null) {
							mCurrentChecked = selectId;
							// mCurrentChecked is updated first because switchFragment skips hiding
							// that index.
							switchFragment(fragmentStack.get(selectId).peek());
						}
					}
				}
			});
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(getFrameLayoutResource(), fragmentStack.get(
				mCurrentChecked).peek());
		fragmentTransaction.commitAllowingStateLoss();

	}

	public void switchFragment(BaseFragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		for (int i = 0; i < fragmentStack.size(); i++) {
			if (fragmentStack.get(i) != null && mCurrentChecked != i) {
				ft.hide(fragmentStack.get(i).peek());
			}
		}
		// A tab's root fragment is only added on the first visit; later visits just show it.
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(getFrameLayoutResource(), fragment);
			ft.show(fragment);
		}
		ft.commitAllowingStateLoss();
	}

	public void setOnCheckedChangeListener(int index,
			CompoundButton.OnCheckedChangeListener listener) {
		mRadioButtons[index].setOnCheckedChangeListener(listener);
	}

	/**
	 * 在销毁此activity时移除此对象
	 */
	@Override
	protected void onDestroy() {
		BaseApp.getInstance().removeActivity(this);
		mQueue.stop();
		super.onDestroy();
	}

	/**
	 * 在退到后台时取消对应的请求
	 */
	@Override
	public void onStop() {
		if (mQueryRequest != null) {
			mQueryRequest.cancel();
		}
		super.onStop();
	}

	public int getCurrentChecked() {
		return mCurrentChecked;
	}

	@Override
	public void onBackPressed() {
		// The root counts toward the size, so with only the root left the pop empties the stack
		// and finishFragment falls through to default back handling.
		if (fragmentStack.get(mCurrentChecked).size() > 0) {
			finishFragment(Activity.RESULT_OK, null, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void startFragmentForResult(BaseFragment fragment, int requestCode) {
		// A rapid repeat reported by Utils.quickDoubleClick drops the push.
		if (Utils.quickDoubleClick()) {
			return;
		}
		FragmentTransaction transaction = getTransaction(true);
		// For a new fragment, the current top stores requestCode so it can receive the result when
		// the pushed fragment is popped.
		if (!fragment.isAdded()) {
			if (!fragmentStack.get(mCurrentChecked).isEmpty()) {
				BaseFragment lastFragment = fragmentStack.get(mCurrentChecked)
						.peek();
				lastFragment.setRequestCode(requestCode);
				transaction.hide(lastFragment);
			}
			transaction.add(getFrameLayoutResource(), fragment);
		} else {
			// An already added fragment is moved to the top: for example, [A,B,C] with B started
			// becomes [A,C], C is hidden, B is shown, giving [A,C,B].
			fragmentStack.get(mCurrentChecked).remove(fragment);
			if (!fragmentStack.get(mCurrentChecked).isEmpty()) {
				BaseFragment lastFragment = fragmentStack.get(mCurrentChecked)
						.peek();
				lastFragment.setRequestCode(requestCode);
				transaction.hide(lastFragment);
			}
			transaction.show(fragment);
		}
		fragmentStack.get(mCurrentChecked).add(fragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * isForward picks push_left (forward) or push_right (back) animations, looked up by name
	 * through MResource.
	 */
	private FragmentTransaction getTransaction(boolean isForward) {
		FragmentTransaction transaction = null;
		if (isForward) {
			transaction = getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(
							MResource.getIdByName(this, "anim", "push_left_in"),
							MResource.getIdByName(this, "anim", "push_left_out"));
		} else {
			transaction = getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(
							MResource
									.getIdByName(this, "anim", "push_right_in"),
							MResource
									.getIdByName(this, "anim", "push_right_out"));
		}
		return transaction;
	}

	@Override
	public void finishFragment(int resultCode, Intent data,
			boolean guardDoubleClick) {
		if (guardDoubleClick && Utils.quickDoubleClick()) {
			return;
		}
		if (!fragmentStack.get(mCurrentChecked).isEmpty()) {
			FragmentTransaction transaction = getTransaction(false);
			// The popped fragment is removed, and the one beneath it becomes visible again.
			BaseFragment last = fragmentStack.get(mCurrentChecked).pop();
			transaction.remove(last);
			if (fragmentStack.get(mCurrentChecked).isEmpty()) {
				super.onBackPressed();
			} else {
				BaseFragment curFragment = fragmentStack.get(mCurrentChecked)
						.peek();
				int requestCode = curFragment.getRequestCode();
				// A negative code, such as the -1 used by startFragment, means the fragment asked
				// for no result, so no callback is made.
				if (requestCode >= 0) {
					curFragment.onFragmentResult(requestCode, resultCode, data);
				}
				transaction.show(curFragment);
				transaction.commitAllowingStateLoss();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean finish(Class<?> firstClass, Class<?> secondClass,
			boolean showAnimation) {
		int firstClassIndex = -1;
		int secondClassIndex = -1;
		// Each match overwrites the index, so both indices end up at the latest occurrence of
		// their class in the current tab's stack.
		for (int i = 0; i < fragmentStack.get(mCurrentChecked).size(); i++) {
			if (firstClass.equals(fragmentStack.get(mCurrentChecked).get(i)
					.getClass())) {
				firstClassIndex = i;
			}
			if (secondClass.equals(fragmentStack.get(mCurrentChecked).get(i)
					.getClass())) {
				secondClassIndex = i;
			}
		}
		// Both classes must be present in the current tab's stack, otherwise nothing is removed.
		if (firstClassIndex == -1 || secondClassIndex == -1) {
			LogUtil.e("finish", "fragment未启动");
			return false;
		}

		// After the swap firstClassIndex is the later (higher) position, and the loop walks
		// downward from it.
		if (firstClassIndex <= secondClassIndex) {
			int temp = firstClassIndex;
			firstClassIndex = secondClassIndex;
			secondClassIndex = temp;
		}

		FragmentTransaction ft = null;
		if (showAnimation) {
			ft = getTransaction(false);
		} else {
			ft = getSupportFragmentManager().beginTransaction();
		}

		// With distinct indices the later entry is removed and the earlier one is kept: [A,B,C,D]
		// with D and B removes D then C, leaving B shown. With equal indices only that entry goes:
		// finishing C on [A,B,C,D] leaves [A,B,D] and shows D.
		for (int i = firstClassIndex; secondClassIndex == firstClassIndex ? (i >= secondClassIndex)
				: (i > secondClassIndex); i--) {
			ft.remove(fragmentStack.get(mCurrentChecked).get(i));
			// Removing by index from the top downward keeps the lower indices still to be visited
			// valid.
			fragmentStack.get(mCurrentChecked).remove(i);
		}
		ft.show(fragmentStack.get(mCurrentChecked).peek());
		ft.commitAllowingStateLoss();
		return true;
	}
	
}
