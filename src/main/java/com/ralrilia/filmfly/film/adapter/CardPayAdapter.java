/*
 * Binds payment cards into rows whose look depends on a type code given at construction. Type 7
 * shows a checkbox and the balance, and type 8 shows either swap-card values or the balance.
 * Per-row state lives in three static maps keyed by list position and shared by every instance;
 * initBoolean must fill them before getView reads them. An edit mode set through setEditVisity
 * decides whether the operation panel shows and which colors a row uses. Clicks on the merge
 * button and the pay checkbox go to the caller's listener, which finds the row from the position
 * stored in each view's tag.
 */
package com.ralrilia.filmfly.film.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Card;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.utils.Utils;

public class CardPayAdapter extends LListAdapter<Card> {
	/**
	 * Checked state of the type-7 checkbox for each position; read only when type is 7.
	 */
	public static HashMap<Integer,Boolean> isSelected;
	/**
	 * For each position, true hides the merge button and checks the pay checkbox.
	 */
	public static HashMap<Integer,Boolean> mChoiceSelected;
	/**
	 * Static, so replacing it through setIsMergeSelected or initBoolean affects every instance and
	 * every row bound afterwards.
	 */
	public static  HashMap<Integer, Integer> mMergeSelected;//合并选择状态 0 未合并  1 点退选 2 只进行展示
	/**
	 * Edit-mode flag; it stays false until setEditVisity is called.
	 */
	private boolean visitity;
	private int type;
	private View.OnClickListener mListener;

	
	/**
	 * The fragment is used only for its activity context.
	 */
	public CardPayAdapter(BaseFragment fragment, List<Card> mList,int type, View.OnClickListener mListener) {
		super(fragment.getActivity(), mList);
		this.type =type;
		this.mListener=mListener;
	}

	/**
	 * 初始化isSelected的数据
	 */
	public void initBoolean(){
		// Builds new maps instead of clearing the old ones, so maps obtained earlier from the
		// getters no longer match what getView reads.
		isSelected=new HashMap<Integer,Boolean>();
		mChoiceSelected=new HashMap<Integer,Boolean>();
		mMergeSelected=new HashMap<Integer, Integer>();
		// Fills each position from 0 to size minus 1 with unchecked, not chosen and merge state 0.
		// This must run again if the list grows, because getView needs an entry for every shown
		// position.
		for(int i=0;i<mList.size();i++){
			isSelected.put(i, false);
			mChoiceSelected.put(i, false);
			mMergeSelected.put(i,0);
		}
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		final View view;
		if (convertView == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.card_pay_item, null);

			holder.tv_name=(TextView)view.findViewById(R.id.tv_name);
			holder.tv_time=(TextView)view.findViewById(R.id.tv_time);
			holder.tv_passwd=(TextView)view.findViewById(R.id.tv_password);
			holder.tv_money=(TextView)view.findViewById(R.id.tv_money);
			holder.tv_info=(TextView)view.findViewById(R.id.tv_info);
			holder.cb_hb=(CheckBox)view.findViewById(R.id.cb_hb);
			holder.rl_main=(RelativeLayout)view.findViewById(R.id.rl_main);
			holder.iv_icon=(ImageView)view.findViewById(R.id.iv_icon);
			holder.layout=(LinearLayout)view.findViewById(R.id.edit_layout);
			holder.check_pay=(CheckBox) view.findViewById(R.id.check_pay);
			holder.edit_btn=(TextView) view.findViewById(R.id.edit_btn);
			holder.mAddLayout=(LinearLayout) view.findViewById(R.id.add_layout);
			holder.second_card = (TextView) view.findViewById(R.id.second_card);
			holder.tv_num=(TextView)view.findViewById(R.id.tv_num);
			holder.mLayout=(LinearLayout)view.findViewById(R.id.layout);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();

		}
		
		Card card=mList.get(position);
		holder.tv_name.setText(card.getCard_name());
		holder.tv_time.setText(card.getExpired_txt());
		holder.tv_info.setText("卡号:"+card.getCard_no());
		
		// Type 7 shows the selection checkbox and hides the icon and second-card text. A type
		// other than 7 or 8 leaves these views as inflated or as a recycled row left them.
		if (type==7) { //红包
			holder.cb_hb.setVisibility(View.VISIBLE);
			holder.tv_num.setText(card.getUnit());
			holder.iv_icon.setVisibility(View.GONE);
			holder.second_card.setVisibility(View.GONE);
			holder.tv_money.setText(card.getBalance());
			holder.tv_num.setText(card.getUnit());
			holder.cb_hb.setChecked(isSelected.get(position));
		}else if(type==8){//卡券
			holder.cb_hb.setVisibility(View.GONE);
			holder.iv_icon.setVisibility(View.GONE);
			// A card_type of "1" puts the coupon value and unit into the second-card text, and the
			// coupon and unit counts in place of the balance.
			if(Utils.isNotNull(card.getCard_type())&&card.getCard_type().equals("1")){
				//置换卡
				holder.second_card.setVisibility(View.VISIBLE);
				holder.second_card.setText(card.getCoupon_val()+card.getUnit_val());
				holder.tv_money.setText(card.getCoupon_num());
				holder.tv_num.setText(card.getUnit_num());

			}else{
				holder.second_card.setVisibility(View.GONE);
				holder.tv_money.setText(card.getBalance());
				holder.tv_num.setText(card.getUnit());
			}
		}
		
		// In edit mode, card-type "1" rows hide the operation panel and use the bg_rb1 background
		// with 0xff999999 text, while other rows show the panel with 0xffff9900 text. Outside edit
		// mode every row hides the panel and uses the latter styling.
		if (visitity) {
			if(Utils.isNotNull(card.getCard_type())&&card.getCard_type().equals("1")){
				//隐藏操作布局
				holder.layout.setVisibility(View.GONE);
				holder.mLayout.setBackgroundResource(R.drawable.bg_rb1);
				holder.tv_name.setTextColor(0xff999999);
				holder.tv_time.setTextColor(0xff999999);
				holder.tv_num.setTextColor(0xff999999);
				holder.tv_money.setTextColor(0xff999999);
			}else{
				holder.layout.setVisibility(View.VISIBLE);
				holder.mLayout.setBackgroundResource(R.drawable.bg_rb);
				holder.tv_name.setTextColor(0xffff9900);
				holder.tv_time.setTextColor(0xffff9900);
				holder.tv_num.setTextColor(0xffff9900);
				holder.tv_money.setTextColor(0xffff9900);
			}
		}else{
			holder.layout.setVisibility(View.GONE);
			holder.mLayout.setBackgroundResource(R.drawable.bg_rb);
			holder.tv_name.setTextColor(0xffff9900);
			holder.tv_time.setTextColor(0xffff9900);
			holder.tv_num.setTextColor(0xffff9900);
			holder.tv_money.setTextColor(0xffff9900);
		}
		// Merge state 1 labels the button "取消合并" (cancel merge). States 0 and 2 both label it
		// "添加合并" (add merge), with different backgrounds and colors. Any other value keeps the
		// button's previous styling.
		int isMerge = mMergeSelected.get(position);
		if (isMerge==1){
			holder.edit_btn.setBackgroundResource(R.drawable.bk_round_oranges_all);
			holder.edit_btn.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.edit_btn.setText("取消合并");
			
		}else if(isMerge==0){
			holder.edit_btn.setBackgroundResource(R.drawable.bk_round_orange);
			holder.edit_btn.setTextColor(mContext.getResources().getColor(R.color.orange_main));
			holder.edit_btn.setText("添加合并");

		}else if(isMerge==2){
			holder.edit_btn.setBackgroundResource(R.drawable.bk_round_gray_write);
			holder.edit_btn.setTextColor(mContext.getResources().getColor(R.color.main_bg_color));
			holder.edit_btn.setText("添加合并");

		}
		// This map is read for every row, so it needs an entry for every position. A chosen row
		// hides its merge button and shows its pay checkbox checked.
		if (mChoiceSelected.get(position)) {// 已经消除掉的
			holder.edit_btn.setVisibility(View.GONE);
			holder.check_pay.setChecked(true);

		} else {
			holder.edit_btn.setVisibility(View.VISIBLE);
			holder.check_pay.setChecked(false);
		}

		// The tags carry the position so the shared listener can tell which row was clicked. They
		// are reset on every bind because views are recycled.
		holder.edit_btn.setTag(position);
		holder.edit_btn.setOnClickListener(mListener);
		holder.check_pay.setTag(position);
		holder.check_pay.setOnClickListener(mListener);
		return view;
	}
	public class Holder {
		TextView tv_name;
		TextView tv_time;
		TextView tv_passwd;
		TextView tv_money;
		TextView tv_num;
		TextView tv_info;
		CheckBox cb_hb;
		RelativeLayout rl_main;
		ImageView iv_icon;
		LinearLayout layout;
		TextView edit_btn;
		CheckBox check_pay;
		LinearLayout mAddLayout;
		TextView second_card;
		LinearLayout mLayout;
	}

	/**
	 * Switches edit mode and redraws all visible rows.
	 */
	public void setEditVisity(Boolean visity) {
		this.visitity = visity;
		notifyDataSetChanged();
	}

	public static HashMap<Integer, Boolean> getIsChoiceSelected() {
		return mChoiceSelected;
	}

	/**
	 * Installs the caller's map, which getView then reads directly; it needs an entry for every
	 * shown position.
	 */
	public static void setIsChoiceSelected(
			HashMap<Integer, Boolean> isChoiceSelected) {
		mChoiceSelected = isChoiceSelected;
	}

	public static HashMap<Integer, Integer> getIsMergeSelected() {
		return mMergeSelected;
	}

	public static void setIsMergeSelected(
			HashMap<Integer, Integer> isMergeSelected) {
		mMergeSelected = isMergeSelected;
	}

}
