/*
 * Abstract tab-fragment base that adds only a no-argument constructor to BaseTabFragment.
 */
package com.ralrilia.filmfly.base.activity;

import cn.com.dordaren.base.activity.BaseTabFragment;

public abstract class BaseQTabFragment extends BaseTabFragment {

    public BaseQTabFragment() {
        super();
    }
}
