/*
 * Lists cinemas showing a movie, binding each BaseCinema's name, address, minimum price, distance
 * and badges into a recycled row. Rows split on the has_fav flag. A value of "0" shows the
 * cinema's plans as one pipe-joined line of times. Any other value shows them as a horizontal
 * RecyclerView fed by the inner SubRecyleAdapter. Tapping a plan cell uses the fragment and movie
 * captured at construction to open BuyTicketsFragment for that plan's id. SubCinemaAdapter binds
 * the same plan cells for a plain list view and opens the same screen.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.adapter.SpaceItemDecoration;
import com.ralrilia.filmfly.film.activity.BuyTicketsFragment;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Plan;

import java.util.List;

public class BuyCinemaFilmAdapter extends LListAdapter<BaseCinema> {

	/**
	 * Host fragment, used both for the activity context and to start the ticket screen from plan
	 * cells.
	 */
	private BaseFragment fragment;
	/**
	 * Passed along with each plan id when a plan cell opens the ticket screen.
	 */
	private Movie movie;

	public BuyCinemaFilmAdapter(BaseFragment fragment,
			List<BaseCinema> mList, Movie movie) {
		super(fragment.getActivity(), mList);
		this.fragment = fragment;
		this.movie=movie;
	}

	/**
	 * Stores the caller's list reference and redraws, so later changes to that list show at the
	 * next redraw.
	 */
	public void updateList(List<BaseCinema> mList) {
		this.mList = mList;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final Holder holder;
		// Views are inflated and looked up only for a new row; a recycled row reuses the Holder
		// stored in its tag.
		if (convertView == null) {
			holder = new Holder();
			view = View.inflate(mContext, R.layout.cinema_film_item, null);
			holder.cinema_name = (TextView) view
					.findViewById(R.id.cinema_name);
			holder.address = (TextView) view
					.findViewById(R.id.cinema_address);
			holder.price = (TextView) view
					.findViewById(R.id.cinema_price);
			holder.distance = (TextView) view
					.findViewById(R.id.cinema_distance);
			holder.layout = (FrameLayout) view
					.findViewById(R.id.film_layout);
			holder.iv_like = (ImageView) view
					.findViewById(R.id.iv_like);
			holder.zuo = (ImageView) view
					.findViewById(R.id.zuo);
			holder.tuan = (ImageView) view
					.findViewById(R.id.tuan);
			holder.tuipiao = (ImageView) view
					.findViewById(R.id.tuipiao);
			holder.clayout = (LinearLayout) view
					.findViewById(R.id.layout);
			holder.futureTxt = (TextView) view
					.findViewById(R.id.future_txt);
			holder.faved_layout=(LinearLayout)view.findViewById(R.id.faved_layout);
			holder.hor=(RecyclerView)view.findViewById(R.id.horizontal_listview);
			// The spacing decoration is added once, when the row is created, so recycled rows do
			// not stack another decoration on every bind.
			int space = mContext.getResources().getDimensionPixelSize(R.dimen.space);
			holder.hor.addItemDecoration(new SpaceItemDecoration(space));
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}
		
		BaseCinema bcinema=mList.get(position);
		holder.cinema_name.setText(bcinema.getName());
		holder.address.setText(bcinema.getAddr());
		holder.price.setText(bcinema.getMin_price());
		holder.distance.setText(bcinema.getDistance());

		// Each visibility is set in both branches because a recycled row may still carry the state
		// of the cinema it showed before.
		if (bcinema.getHas_fav().equals("1")) {
			holder.iv_like.setVisibility(View.VISIBLE);
		}else{
			holder.iv_like.setVisibility(View.GONE);
		}
		if (bcinema.getHas_tuan().equals("1")) {
			holder.tuan.setVisibility(View.VISIBLE);
		}else{
			holder.tuan.setVisibility(View.GONE);
		}
		// "1".equals accepts a null refund flag, which then hides the badge.
		if ("1".equals(bcinema.getCan_refund())) {
			holder.tuipiao.setVisibility(View.VISIBLE);
		}else{
			holder.tuipiao.setVisibility(View.GONE);
		}
		// A has_fav of "0" gets the compact text summary, and any other value takes the else
		// branch with the horizontal plan strip.
		if(bcinema.getHas_fav().equals("0")){
			holder.faved_layout.setVisibility(View.GONE);
			if (bcinema.getPlan() != null && bcinema.getPlan().size() > 0) {
				holder.clayout.setVisibility(View.VISIBLE);
				// With more than three plans only the first three times are joined, e.g. plans at
				// 10:00, 12:00, 14:00, 16:00 give "10:00|12:00|14:00...".
				if(bcinema.getPlan().size() > 3){
					holder.futureTxt.setText(bcinema.getPlan().get(0).getTime()+"|"+bcinema.getPlan().get(1).getTime()+"|"+bcinema.getPlan().get(2).getTime()+"...");
				}else{
                    // For one to three plans each time is followed by a pipe and the last pipe is
                    // then dropped, so 10:00 and 12:00 give "10:00|12:00".
                    StringBuffer buffer = new StringBuffer();
					for (Plan plan: bcinema.getPlan()) {
						buffer.append(plan.getTime());
						buffer.append("|");
					}
					// Since this branch has at least one plan, the removed character is the
					// trailing separator.
					if (buffer.length()>0) {
						buffer.deleteCharAt(buffer.length() - 1);
					}
					holder.futureTxt.setText(buffer.toString());
				}
				
			} else {
				holder.clayout.setVisibility(View.GONE);
			}
		}else{
			holder.clayout.setVisibility(View.GONE);
			if(bcinema.getPlan()!=null&&bcinema.getPlan().size()>0){
				// A new horizontal layout manager and a new SubRecyleAdapter are set on every
				// bind, so a recycled row's strip shows the current cinema's plans.
				LinearLayoutManager manager = new LinearLayoutManager(mContext);
				manager.setOrientation(LinearLayoutManager.HORIZONTAL);
				holder.hor.setLayoutManager(manager);
				holder.faved_layout.setVisibility(View.VISIBLE);
				holder.hor.setAdapter(new SubRecyleAdapter(bcinema.getPlan()));
			}else{
				holder.faved_layout.setVisibility(View.GONE);
			}
		}
		return view;
	}
	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	public class Holder {
		TextView cinema_name;
		TextView price;
		TextView address;
		TextView distance;
		FrameLayout layout;
		ImageView iv_like;
		ImageView zuo;
		ImageView tuan;
		ImageView tuipiao;
		LinearLayout clayout;
		LinearLayout faved_layout;
		TextView futureTxt;
		RecyclerView hor;
	}
	public class ChildHolder{
		LinearLayout layout;
		TextView time;
		TextView price;
		TextView version;
	}
	/**
	 * Supplies one cell per Plan to a cinema row's horizontal strip.
	 */
	public class SubRecyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<Plan> plan;
		
		public SubRecyleAdapter(List<Plan> plan){
			this.plan=plan;
		}
		@Override
		public int getItemCount() {

			// A null plan list yields zero cells instead of failing.
			return plan == null ? 0 :plan.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			// The cast holds because onCreateViewHolder creates only HolderView instances.
			HolderView holderView = (HolderView)holder;
		
			holderView.position=position;
			final Plan pl = plan.get(position);
			holderView.time.setText(pl.getTime());
			holderView.version.setText(pl.getCopytype());
			// The price gets the yuan suffix, e.g. a price of 35 becomes "35元".
			holderView.price.setText(pl.getPrice() + "元");
			// The listener is replaced on every bind and captures this cell's Plan, so a recycled
			// cell opens the plan it currently shows.
			holderView.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.startFragment(BuyTicketsFragment.newInstance(pl.getPlan_id(),movie));
				}
			});
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Uses the outer adapter's context; with a null parent the inflated layout gets no
			// parent layout params.
			View view=View.inflate(mContext, R.layout.buy_cinema_item_item, null);
			return new HolderView(view);
		}

		public  class HolderView extends RecyclerView.ViewHolder {
			TextView time;
			TextView version;
			TextView price;
			LinearLayout layout;
			/**
			 * Set on each bind to the cell's adapter position.
			 */
			int position;
			
			public HolderView(View view) {
				super(view);
				time = (TextView) view.findViewById(R.id.time);
				version = (TextView) view.findViewById(R.id.version);
				price = (TextView) view.findViewById(R.id.price);
				layout = (LinearLayout) view.findViewById(R.id.layout);
			}
		}
	}
	/**
	 * List-view counterpart of SubRecyleAdapter that binds the same plan cell layout, with a
	 * ChildHolder cached in the view tag.
	 */
	public class SubCinemaAdapter extends BaseAdapter {
		private List<Plan> plan;
		private Context ctx;

		public SubCinemaAdapter(Context context, List<Plan> plan) {
			this.ctx = context;
			this.plan = plan;
		}

		@Override
		public int getCount() {

			return plan == null ? 0 :plan.size();
		}

		@Override
		public Object getItem(int position) {
			// Requires a non-null plan list and a position below getCount.
			return plan.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				view = View.inflate(mContext, R.layout.buy_cinema_item_item, null);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.version = (TextView) view.findViewById(R.id.version);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.layout = (LinearLayout) view.findViewById(R.id.layout);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ChildHolder) view.getTag();
			}
			final Plan pl = plan.get(position);
			holder.time.setText(pl.getTime());
			holder.version.setText(pl.getCopytype());
			holder.price.setText(pl.getPrice() + "元");
			// As in SubRecyleAdapter, the click opens BuyTicketsFragment with this plan's id and
			// the adapter's movie.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.startFragment(BuyTicketsFragment.newInstance(pl.getPlan_id(),movie));
				}
			});
			return view;
		}

	}
}
