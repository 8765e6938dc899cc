/*
 * Loads the now-playing movies for the current city into a pull-to-refresh, load-more list, one
 * page per request. Refresh resets to page 1, and load-more requests the next page and appends it
 * to the same list the adapter holds. A city event restarts from page 1 for the new city. A failed
 * page is rolled back so the next load-more asks for it again.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.dordaren.base.event.EventMsg;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.xlistview.XListView;
import com.ralrilia.filmfly.film.adapter.HotCinemaAdapter;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.main.entity.City;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotCinemaFragment extends BaseQFragmentEventBus {

    /**
     * When the event carries a "city", this switches mCityId, resets to page 1, empties the
     * visible list at once and requeries. Events without a city are ignored.
     */
    @Override
    public void onEventMainThread(EventMsg msg) {
        City city = (City) msg.data.get("city");
        if (city != null) {
            mCityId = city.getId();
            mPage = 1;
            if(mHotList!= null){
                mHotList.clear();
            }
            query(mCityId);
        }
    }

    private XListView mXListView;
    private List<Movie> mHotList;
    private HotCinemaAdapter mHotAdapter;
    /**
     * One-based page number sent with each request; only the request paths change it.
     */
    private int mPage = 1;
    private String mCityId;
    private AppConfig mConfig;

    @Override
    public void initComponent() {
        mXListView = (XListView) getView().findViewById(R.id.hot_cinema_listview);

    }

    @Override
    public void initData() {

        // The adapter keeps this same list instance, so responses change it in place and then call
        // notifyDataSetChanged instead of replacing it.
        mHotList = new ArrayList<Movie>();
        mHotAdapter = new HotCinemaAdapter(this, mHotList);
        mXListView.setAdapter(mHotAdapter);

        SharedPreferences mCityPreference = getActivity().getSharedPreferences("city", 0);
        String cityId = mCityPreference.getString("id", "0");
        String cityName = mCityPreference.getString("cityName", "");
        String letter = mCityPreference.getString("letter", "");

        mConfig = AppConfig.getAppConfig(getContext());
      // Loads only when a city name has been saved. Otherwise mCityId stays null until a city
      // event arrives.
      if(!TextUtils.isEmpty(cityName)){
          mCityId = cityId;
          query(mCityId);
      }

    }

    @Override
    public void setListener() {

        mXListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                mPage = 1;
                query(mCityId);
            }

            @Override
            public void onLoadMore() {
                mPage++;
                query(mCityId);

            }
        });
    }

    /**
     * The query argument is sent as city_id, and the page comes from mPage. startLoading is
     * matched by endLoading in both the response path and the error path.
     */
    public void query(String query) {
        startLoading();

        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("city_id", query);
        params.put("page", "" + mPage);

        mQueryRequest = SethVolleyUtils.post(
                AppInterface.moviePlaying(),
                params,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {

                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // A page-1 success replaces the whole list; later pages are appended.
                            if (mPage == 1) {
                                mHotList.clear();
                            }
                            ArrayList<Movie> arrayList = new ArrayList<Movie>(
                                    response.getData().getList());
                            mHotList.addAll(arrayList);
                            mXListView.setPullLoadEnable(true);
                            mHotAdapter.notifyDataSetChanged();
                        } else if (mPage > 1) {
                            mPage--;
                        }

                        // Both list indicators are stopped whatever the outcome, since a refresh
                        // or a load-more may have started either one.
                        mXListView.stopLoadMore();
                        mXListView.stopRefresh();
                        endLoading();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        if (mPage > 1) {
                            mPage--;
                        }
                        endLoading();
                        mXListView.stopLoadMore();
                        mXListView.stopRefresh();
                    }
                });
    }

    @Override
    public int getContentViewResource() {
        return R.layout.hot_cinema;
    }

    @Override
    public String getNavTitle() {
        return "";
    }

}
