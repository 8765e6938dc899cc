package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that shows only its first item (cinemas) and, when there are more, a footer row on the
 * ListView that expands it to all of them. Subclasses bind rows from mShowObjects in getView.
 */
public abstract class BaseFootviewAdapter<T> extends BaseAdapter {

	/** Rows shown before the footer is tapped, and what they are called in the footer. */
	private final int mShowCount;
	private final String mUnit;

	protected Context mContext;
	/** The rows on screen: the first mShowCount items, or all of them once expanded. */
	protected List<T> mShowObjects = new ArrayList<T>();
	private List<T> mAllObjects = new ArrayList<T>();
	private ListView mListView;
	private TextView mFootView;
	private boolean mFootAdded;

	public BaseFootviewAdapter(Context context, ListView listView) {
		this(context, listView, 1, "家影院");
	}

	protected BaseFootviewAdapter(Context context, ListView listView, int showCount, String unit) {
		mShowCount = showCount;
		mUnit = unit;
		mContext = context;
		mListView = listView;
		mFootView = new TextView(context);
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setPadding(0, 24, 0, 24);
		mFootView.setTextColor(0xff0db0e7);
		mFootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowObjects.clear();
				mShowObjects.addAll(mAllObjects);
				showFoot(false);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * The list is copied, so the caller may clear and refill its own list afterwards. A new set of
	 * data starts collapsed again.
	 */
	public void setAdapterData(List<T> list) {
		mAllObjects = new ArrayList<T>(list);
		mShowObjects.clear();
		if (mAllObjects.size() > mShowCount) {
			mShowObjects.addAll(mAllObjects.subList(0, mShowCount));
			mFootView.setText("查看全部" + mAllObjects.size() + mUnit);
			showFoot(true);
		} else {
			mShowObjects.addAll(mAllObjects);
			showFoot(false);
		}
		notifyDataSetChanged();
	}

	private void showFoot(boolean show) {
		if (show && !mFootAdded) {
			mListView.addFooterView(mFootView, null, false);
		} else if (!show && mFootAdded) {
			mListView.removeFooterView(mFootView);
		}
		mFootAdded = show;
	}

	@Override
	public int getCount() {
		return mShowObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mShowObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
