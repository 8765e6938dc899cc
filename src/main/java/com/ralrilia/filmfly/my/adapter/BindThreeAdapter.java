/*
 * Adapter for the third-party binding list. It reports zero items and returns rows without binding
 * data, so a list using it draws no rows.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilia.filmfly.R;

public class BindThreeAdapter extends BaseAdapter {
	
	private Context mCtx;
	
	
	public BindThreeAdapter(Context context) {
		mCtx = context;
	}

	@Override
	public int getCount() {
		// A count of 0 tells the AdapterView there are no rows, so getView is never called by it.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View rowView = convertView;
		if(rowView == null){
			holder = new Holder();
			// Rows inflate bind_set_item and keep their child views in a Holder tag for reuse.
			rowView = View.inflate(mCtx, R.layout.bind_set_item, null);
			holder.mLl = (LinearLayout) rowView.findViewById(R.id.ll);//背景
			holder.iv_view = (ImageView) rowView.findViewById(R.id.imageview);//第三方图片
			holder.name = (TextView) rowView.findViewById(R.id.name);//姓名
			holder.bind = (TextView) rowView.findViewById(R.id.bind);//是否绑定（绑定 / 未绑定）
			rowView.setTag(holder);
		}else{
			holder = (Holder) rowView.getTag();
		}
		// No data is bound, so the row shows whatever the layout holds by default.
		return rowView;
	}
	

	public class Holder{
		private LinearLayout mLl;
		private ImageView iv_view;
		private TextView name;
		private TextView bind;
	}
}
