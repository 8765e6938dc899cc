/*
 * Base for list adapters that keeps a caller-supplied list and a layout inflater built from the
 * context; subclasses supply the row views, while count, item and ID lookups come from the list.
 */
package cn.com.dordaren.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Vector;

/**
 * listview adapter基类
 */
public abstract class LListAdapter<T> extends BaseAdapter {

	protected Context mContext = null;
	protected LayoutInflater mInflater = null;
	protected List<T> mList = null;

	/**
	 * 构造器
	 */
	public LListAdapter(Context context, List<T> list) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mList = list;
	}

	public List<T> getList() {
		return mList;
	}

	public void setList(Vector<T> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// With no list this returns the position itself, boxed, instead of an element.
		return mList != null ? mList.get(position) : position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
