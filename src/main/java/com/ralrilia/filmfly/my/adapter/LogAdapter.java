/*
 * Binds account log entries, each showing a title, a signed fee, a time and the order number. The
 * rows are built with the holder pattern from the logs_item layout.
 */
package com.ralrilia.filmfly.my.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.my.entity.Logs;

import java.util.List;

public class LogAdapter extends LListAdapter<Logs> {
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Only the fragment's activity is kept, as the context; the fragment itself is not stored.
	 */
	public LogAdapter(BaseFragment fragment, List<Logs> mList) {
		super(fragment.getActivity(), mList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.logs_item,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.fee = (TextView) convertView.findViewById(R.id.fee);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.tt_ye = (TextView) convertView.findViewById(R.id.tt_y);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Logs logs = mList.get(position);
		holder.title.setText(logs.getTitle());
		// The fee must parse as a double, or parseDouble throws. A spending (0 or less) already
		// carries its minus sign; a top-up gets a plus.
		if(CommonUtil.MethodDoub(0.00, Double.parseDouble(logs.getFee()))){
			holder.fee.setText(logs.getFee());
		}else{
			holder.fee.setText("+"+logs.getFee());
		}
		
		holder.time.setText(logs.getTime());
		// The tt_y text view shows the order number.
		holder.tt_ye.setText(logs.getOrder_no());
		return convertView;
	}

	/**
	 * Holds the four text views of one row so recycled rows skip findViewById.
	 */
	public class Holder {
		TextView title;
		TextView fee;
		TextView time;
		TextView tt_ye;
	}
}
