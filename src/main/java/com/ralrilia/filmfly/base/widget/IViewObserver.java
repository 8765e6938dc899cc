package com.ralrilia.filmfly.base.widget;

import android.view.View;

/**
 * This interface does not define the meaning of flag.
 */
public interface IViewObserver {
	/**
	 * called when a view is removed from its parent
	 * 
	 * @param view
	 *            - view being removed
	 */
	public void onViewRemovedFromParent(View view, int flag);

}
