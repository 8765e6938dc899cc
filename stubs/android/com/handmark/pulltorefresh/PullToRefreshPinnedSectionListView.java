/*
 * Replacement for the pull-to-refresh fork's PullToRefreshPinnedSectionListView: the 2.1.1
 * PullToRefreshListView under the fork's name, for the section list the app shows in it. Section
 * headers scroll with the rows here; pinning them to the top was only the fork's look.
 */
package com.handmark.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshPinnedSectionListView extends PullToRefreshListView {

    public PullToRefreshPinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
