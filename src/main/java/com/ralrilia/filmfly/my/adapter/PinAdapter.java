/*
 * Binds the group-buy code rows of one order from Pins items, reusing cached child views through a
 * Holder tag. Each row shows the code or a placeholder while it is generated, a status coloured by
 * its text, an optional password line, and a refund row that opens BackTicketingFragment for this
 * order and pin.
 */
package com.ralrilia.filmfly.my.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.my.activity.BackTicketingFragment;
import com.ralrilia.filmfly.my.entity.Pins;

import java.util.List;

// 团购券码列表
public class PinAdapter extends LListAdapter<Pins> {

	private String mOrderId;
	private BaseFragment fragment;

	/**
	 * orderId is kept for the refund screen, which needs both the order id and the tapped pin's
	 * id.
	 */
	public PinAdapter(BaseFragment fragment, List<Pins> list, String orderId) {
		super(fragment.getActivity(), list);
		this.fragment = fragment;
		mOrderId = orderId;
	}

	public class Holder {
		private TextView tv_code;
		private TextView tv_status;
		private TextView tv_pwd_code;
		private LinearLayout ll_backinfo,mPwdLayout;
		private ImageView imageView1;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.tuan_pin_item, null);

			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.ll_backinfo = (LinearLayout) convertView
					.findViewById(R.id.ll_backinfo);
			holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.mPwdLayout = (LinearLayout) convertView.findViewById(R.id.pwd_layout);
			holder.tv_pwd_code = (TextView) convertView.findViewById(R.id.tv_pwd_code);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Pins pin = mList.get(position);// 获得数据

		// An empty pin shows the placeholder "系统生成中..." and blanks the status text.
		if (Utils.isNotNull(pin.getPin())) {
			holder.tv_code.setText(pin.getPin());
		} else {
			holder.tv_code.setText("系统生成中...");
		}
		if (Utils.isNotNull(pin.getPin())) {
			holder.tv_status.setText(pin.getStatus_txt());
		} else {
			holder.tv_status.setText("");
		}

		// The colour depends on the status text even when the pin is empty. An empty status hides
		// the refund row and uses the default colour.
		if (Utils.isNotNull(pin.getStatus_txt())) {
			// The two refund statuses are coloured orange and reveal the refund row; "未消费" is
			// blue; any other non-empty status uses main_bg_color.
			if (pin.getStatus_txt().equals("退款成功") || pin.getStatus_txt().equals("退款中")) {
				holder.tv_status.setTextColor(mContext.getResources().getColor(
						R.color.orange_main));// 字体颜色
				holder.ll_backinfo.setVisibility(View.VISIBLE);
			} else {
				holder.ll_backinfo.setVisibility(View.GONE);
				if (pin.getStatus_txt().equals("未消费")) {
					holder.tv_status.setTextColor(mContext.getResources().getColor(
							R.color.blue_normal));
				} else {
					holder.tv_status.setTextColor(mContext.getResources().getColor(
							R.color.main_bg_color));
				}

			}
		} else {
			holder.ll_backinfo.setVisibility(View.GONE);
			holder.tv_status.setTextColor(mContext.getResources().getColor(
					R.color.main_bg_color));
		}
		// getT fills the password line only when it is non-empty; otherwise the whole line is
		// hidden, so a recycled row shows no old value.
		if (Utils.isNotNull(pin.getT())) {
			holder.mPwdLayout.setVisibility(View.VISIBLE);
			holder.tv_pwd_code.setText(pin.getT());
		} else {
			holder.mPwdLayout.setVisibility(View.GONE);
		}

		// A new listener is bound on every bind so that it captures this position's pin rather
		// than the pin a recycled row showed before.
		holder.ll_backinfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.startFragment(BackTicketingFragment.newInstance(mOrderId, pin.getId(),
						1));
			}
		});

		return convertView;
	}

}
