/*
 * Shows the food items handed in for a chosen screening and seats, and lets the user set
 * quantities through SaleAdapter. It then passes only the picked items and their total price on to
 * CheckOrderFragment. newInstance packs movie, cinema, schedule, seats and food list into the
 * argument Bundle under fixed keys, and initData reads them back under the same keys, so both
 * places must use matching strings. initData also relies on the views looked up in initComponent.
 * The pull-to-refresh labels are set up, but the scroll view's mode is disabled.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;

import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshScrollView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.base.widget.seatview.Seat;
import com.ralrilia.filmfly.film.adapter.SaleAdapter;
import com.ralrilia.filmfly.film.adapter.SalePriceAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Sale;
import com.ralrilia.filmfly.film.entity.Schedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Title : SaleFragment.java
 * @Description: 卖品选购Fragment
 */
public class SaleFragment extends BaseQFragment {

    /**
     * Pull-to-refresh wrapper around the list; its labels are configured, but initData sets the
     * mode to DISABLED, so no pull gesture starts a refresh or load.
     */
    private PullToRefreshScrollView mScrollView;
    private MyListView mListView;
    private SalePriceAdapter mPriceAdapter;
    private SaleAdapter mSaleAdapter;

    private Movie mMovie;
    private BaseCinema mCinema;
    private String mCinemaId;
    private Schedule mSche;
    private List<Seat> mSeat;
    private List<Sale> mSaleList;
    private Button mNextBtn;
    private LinearLayout mLlNo;

    // handler刷新的标志
    private final int SALE_SUCCESS = 0;
    private final int SALE_FAIL = 1;
    private final int SALE_ERROR = 2;

    /**
     * 初始化控件
     */
    @Override
    public void initComponent() {
        mNextBtn = (Button) getView().findViewById(R.id.bt_buy);
        mScrollView = (PullToRefreshScrollView) getView().findViewById(
                R.id.pull_refresh_scrollview);
        mListView = (MyListView) getView().findViewById(R.id.list_sell);
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
    }

    // 初始化加载页面标签
    private void setPullToRefreshLable() {
        // The (true, false) proxy addresses only the header shown when pulling down; the (false,
        // true) proxy below addresses only the footer shown when pulling up.
        ILoadingLayout startLabels = mScrollView.getLoadingLayoutProxy(true,
                false);// 刷新时
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新中...");
        startLabels.setReleaseLabel("释放即可刷新");
        ILoadingLayout endLabels = mScrollView.getLoadingLayoutProxy(false,
                true);// 加载更多时
        endLabels.setPullLabel("上拉加载更多");
        endLabels.setRefreshingLabel("拼命加载中...");
        endLabels.setReleaseLabel("释放即可加载更多");
    }


    /**
     * 初始化数据
     */
    @Override
    public void initData() {

        // 显示左边图标
        showNavBar();

        mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);

        setPullToRefreshLable();

        // Keys must match those written in newInstance. mCinema in particular must be present,
        // since getId is called on it a few lines down.
        mMovie = (Movie) getArguments().getSerializable("movieName");// 电影名
        mCinema = (BaseCinema) getArguments().getSerializable("cinema");// 影院名
        mSche = (Schedule) getArguments().getSerializable("schedule");// 场次消息
        mSeat = (List<Seat>) getArguments().getSerializable("seat");// 所选座位
        mSaleList = (List<Sale>) getArguments().getSerializable("sale");// 食品列表
        mCinemaId = mCinema.getId();

        // The click handler reads quantities back from mSaleList rather than from the adapter, and
        // takes only the total price from the adapter.
        mSaleAdapter = new SaleAdapter(getContext(), mSaleList);
        mListView.setAdapter(mSaleAdapter);
    }


    /**
     * 监听器集中放置区
     */
    @Override
    public void setListener() {
        mNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 获取食品
                mSaleAdapter.getFood();

                // 获取食品总价
                double price = mSaleAdapter.getFoodPrice();

                // Keeps the items whose count is above zero; for counts 0, 2 and 1 the last two
                // pass. With nothing picked, an empty list, not null, is passed on.
                List<Sale> salesList = new ArrayList<Sale>();
                for (Sale sale : mSaleList) {
                    if (sale.getNum() > 0) {
                        salesList.add(sale);
                    }
                }

                // The seat and schedule data go on unchanged, together with the filtered items and
                // the adapter's total.
                startFragment(CheckOrderFragment.newInstance(mMovie, mCinema, mSche, mSeat, salesList, price));
            }
        });
    }

    /**
     * 获取内容ID
     *
     * @return
     */
    @Override
    public int getContentViewResource() {
        return R.layout.sale_fragment;
    }

    /**
     * 获取导航条标题
     *
     * @return
     */
    @Override
    public String getNavTitle() {
        return "卖品选购";
    }

    /**
     * The seat and sale lists are cast to Serializable, so at runtime they must be serializable
     * list types such as ArrayList, or the cast throws ClassCastException.
     */
    public static BaseFragment newInstance(Movie movie, BaseCinema cinema, Schedule sche, List<Seat> seat, List<Sale> sale) {
        BaseFragment f = new SaleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("movieName", movie);
        bundle.putSerializable("cinema", cinema);
        bundle.putSerializable("schedule", sche);
        bundle.putSerializable("seat", (Serializable) seat);
        bundle.putSerializable("sale", (Serializable) sale);
        f.setArguments(bundle);
        return f;
    }
}
