/*
 * Abstract fragment base that adds only a no-argument constructor to BaseFragment.
 */
package com.ralrilia.filmfly.base.activity;

import cn.com.dordaren.base.activity.BaseFragment;

public abstract class BaseQFragment extends BaseFragment {

   public BaseQFragment() {
        super();
    }
}
