package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.widget.ListView;

/**
 * A list that shows its first three items (deals) and, when there are more, a footer row on the
 * ListView that expands it to all of them.
 */
public abstract class BaseTuanFootviewAdapter<T> extends BaseFootviewAdapter<T> {

	public BaseTuanFootviewAdapter(Context context, ListView listView) {
		super(context, listView, 3, "个团购");
	}
}
