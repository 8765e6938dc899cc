/*
 * Hosts tab pages inside a fragment. Each tab owns a stack seeded with one fragment from
 * getFragments, and the radio buttons choose which stack's top fragment is shown in the frame
 * layout. initData builds the stacks, tags each button with its index and adds a checked listener
 * that records the tab and calls switchFragment. The initially checked tab's fragment is added
 * first. switchFragment hides the top of every other tab and shows or adds the chosen fragment,
 * and results are passed on to the current tab's top fragment.
 */
package cn.com.dordaren.base.activity;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Fragment中懒加载(Tab)的Fragment基类
 *
 */
public abstract class BaseTabFragment extends BaseFragment {

	public abstract RadioButton[] getRadioButtons();

	public abstract BaseFragment[] getFragments();

	public abstract int getFrameLayoutResource();

	private RadioButton[] mRadioButtons;

	private int mCurrentChecked = 0;

	/**
	 * Keys are tab indices 0..n-1, and a button's tag i selects stack i, so getRadioButtons and
	 * getFragments must line up by position.
	 */
	private Map<Integer, Stack<BaseFragment>> fragmentStacks;

	@Override
	public String getNavTitle() {
		// Asking for the title also hides the nav bar as a side effect; the title itself is empty.
		hideNavBar();
		return "";
	};

	@Override
	public void initData() {
		initTabView();
	}

	private void initTabView() {
		this.mRadioButtons = getRadioButtons();
		final BaseFragment[] fragments = getFragments();
		fragmentStacks = new HashMap<Integer, Stack<BaseFragment>>();
		for (int i = 0; i < fragments.length; i++) {
			fragmentStacks.put(i, new Stack<BaseFragment>());
			fragmentStacks.get(i).add(fragments[i]);
		}
		for (int i = 0; i < mRadioButtons.length; i++) {
			RadioButton button = mRadioButtons[i];
			// If several buttons start checked the last one wins; if none is checked, tab 0 stays
			// current.
			if (button.isChecked()) {
				mCurrentChecked = i;
			}
			button.setTag(i);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int selectId = (Integer) buttonView.getTag();
					// Uncheck events from the previously selected button are ignored, so only the
					// newly checked button triggers a switch.
					if (isChecked) {
						if (fragmentStacks.get(selectId).peek() != null) {
							// This must be set before switchFragment, because that method hides
							// every index except mCurrentChecked.
							mCurrentChecked = selectId;
							switchFragment(fragmentStacks.get(selectId).peek());
						}
					}
				}
			});
		}
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(getFrameLayoutResource(), fragmentStacks.get(
				mCurrentChecked).peek());
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void switchFragment(int position) {
		if (position == mCurrentChecked) {
			return;
		}
		RadioButton button = mRadioButtons[position];
		// Re-tagging keeps the listener's tag lookup pointing at this index.
		button.setTag(position);
		button.setChecked(true);
		// The checked listener may already have switched to this tab.
		if (mCurrentChecked != position) {
			mCurrentChecked = position;
			switchFragment(fragmentStacks.get(position).peek());
		}
	}

	public void switchFragment(BaseFragment fragment) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < fragmentStacks.size(); i++) {
			if (fragmentStacks.get(i) != null && mCurrentChecked != i) {
				ft.hide(fragmentStacks.get(i).peek());
			}
		}
		// A tab visited for the first time has a fragment that is not yet attached, so it is added
		// to the frame layout before being shown.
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

	public int getCurrentChecked() {
		return mCurrentChecked;
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only the top fragment of the current tab receives the result.
		fragmentStacks.get(mCurrentChecked).peek()
				.onFragmentResult(requestCode, resultCode, data);
	}
}
