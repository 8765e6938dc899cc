/*
 * Binds message rows, showing the title, the time and a "new" marker that depends on the read
 * flag. Tapping a row opens MessageInfoFragment for that message through the hosting fragment.
 * Rows reuse views through the holder kept in each view's tag.
 */
package com.ralrilia.filmfly.my.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.activity.MessageInfoFragment;
import com.ralrilia.filmfly.my.entity.Message;

import java.util.List;

/**
 * 消息列表
 * 
 */
public class MessageAdapter extends LListAdapter<Message> {
	private BaseFragment fragment;

	public MessageAdapter(BaseFragment fragment, List<Message> mList) {
		super(fragment.getActivity(), mList);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.msg_item, null);
			holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
			holder.tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
			holder.tvnew = (TextView) convertView.findViewById(R.id.tvnew);
			holder.tvtime = (TextView) convertView.findViewById(R.id.tvtime);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final Message msg = mList.get(position);
		holder.tvtitle.setText(msg.getTitle());
		holder.tvtime.setText(msg.getTime());
		// The read flag must be non-null. Exactly "0" hides the marker, and any other value, such
		// as "1", shows it. Both branches set visibility, so recycled rows never keep a stale
		// marker.
		if(msg.getRead().equals("0")){
			holder.tvnew.setVisibility(View.GONE);
		}else{
			holder.tvnew.setVisibility(View.VISIBLE);
		}
		// The listener is set on every bind so the closure holds this row's message, not the one a
		// recycled view showed before.
		holder.ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 消息详情
				fragment.startFragment(MessageInfoFragment.newInstance(msg));
			}
		});

		return convertView;
	}

	public class Holder {
		LinearLayout ll;
		TextView tvtitle;
		TextView tvnew;
		TextView tvtime;
	}
}
