/*
 * Tab container fragment that maps each radio button to a stack of child fragments, keyed by the
 * button's index. initData builds one stack per fragment from getFragments, tags every button with
 * its index, and adds the top of the checked tab's stack to the frame layout. Checking a button
 * makes its index current and calls switchFragment, which hides the other tabs' tops and then
 * shows or adds the target. Activity results are forwarded to the top fragment of the current tab.
 */
package cn.com.dordaren.base.activity;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class BaseCursorTabFragment extends BaseFragment {

    private Map<Integer, Stack<BaseFragment>> fragmentStacks;

    private RadioButton[]            mRadioButtons;

    private int                      mCurrentChecked = 0;

    public abstract int getFrameLayoutResource();

    public abstract RadioButton[] getRadioButtons();

    public abstract BaseFragment[] getFragments();

    @Override
    public String getNavTitle() {
        // The container has no navigation bar of its own. initNavBar in BaseFragment calls this
        // after it has found the bar, so hiding the bar here works.
        hideNavBar();
        return "";
    }

    @Override
    public void initData() {
        initTabView();
    }

    private void initTabView() {
        mRadioButtons = getRadioButtons();
        BaseFragment[] fragments = getFragments();
        fragmentStacks = new HashMap<Integer, Stack<BaseFragment>>();
        for (int i = 0; i < fragments.length; i++) {
            // Keys run from 0 to n-1, so switchFragment can walk them by count. Button i needs a
            // stack at key i, so getRadioButtons must not return more buttons than getFragments
            // returns fragments.
            fragmentStacks.put(i, new Stack<BaseFragment>());
            fragmentStacks.get(i).add(fragments[i]);
        }
        for (int i = 0; i < mRadioButtons.length; i++) {
            final RadioButton rl = mRadioButtons[i];
            if (rl.isChecked()) {
                mCurrentChecked = i;
            }
            // The tag ties the button to its stack key, which the listener below reads back.
            rl.setTag(i);
            rl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int tag = (Integer) buttonView.getTag();
                    if (isChecked && (fragmentStacks.get(tag).peek() != null)) {
                        // The current index is updated before switching, because switchFragment
                        // hides every tab except mCurrentChecked.
                        mCurrentChecked = tag;
                        switchFragment(fragmentStacks.get(tag).peek());
                    }
                }
            });
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // If no button is checked, mCurrentChecked stays 0 and the first fragment is shown.
        ft.add(getFrameLayoutResource(), fragmentStacks.get(mCurrentChecked).peek());
        ft.commitAllowingStateLoss();
    }

    /**
     * 切换fragment的view
     */
    public void switchFragment(BaseFragment target) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragmentStacks.size(); i++) {
            if (fragmentStacks.get(i) != null) {
                if (mCurrentChecked != i) {
                    ft.hide(fragmentStacks.get(i).peek());
                }
            }
        }
        // Fragments other than the first are added on their first selection and only shown or
        // hidden after that, so their views are kept across tab switches.
        if (target.isAdded()) {
            ft.show(target);
        } else {
            ft.add(getFrameLayoutResource(), target);
            ft.show(target);
        }
        ft.commitAllowingStateLoss();
    }

    public void setOnCheckedChangeListener(int index, CompoundButton.OnCheckedChangeListener listener) {
        // This replaces the listener installed by initTabView, so that button no longer switches
        // tabs unless the new listener does it.
        mRadioButtons[index].setOnCheckedChangeListener(listener);
    }

    public int getCurrentChecked() {
        return mCurrentChecked;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        fragmentStacks.get(mCurrentChecked).peek().onFragmentResult(requestCode, resultCode, data);
    }
}
