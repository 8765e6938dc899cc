/*
 * List adapter that shows cities in one list with a letter header on the first row of each letter
 * group, and maps letters to rows as a SectionIndexer. getView fills rows from the inherited
 * mList. As rows render, it records in buffer and firstList which letters have been seen and which
 * city first carried each one. updateListView swaps in a new list and clears that record so
 * headers are worked out again.
 */
package com.ralrilia.filmfly.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.main.entity.City;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends LListAdapter<City> implements SectionIndexer {

    /**
     * Upper-cased first letters already seen while rendering, searched as a string with indexOf.
     */
    private StringBuffer buffer;
    /**
     * Names of the city that first showed each letter; a row gets a header only if its name is
     * here, so another city with the same name also gets one.
     */
    private List<String> firstList;
    private BaseFragment fragment;

    public CityAdapter(BaseFragment fragment, List<City> mList) {

        super(fragment.getActivity(), mList);
        buffer = new StringBuffer();
        firstList = new ArrayList<String>();
        this.fragment = fragment;
    }

    /**
     * 传入新的数据 刷新ui的方 法
     */
    public void updateListView(List<City> mList) {
        this.mList = mList;
        // Without clearing, letters seen in the old list would suppress headers in the new one.
        buffer.setLength(0);
        firstList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_city_list_item, null);
            holder.sortKey = (TextView) convertView.findViewById(R.id.city_list_item_tv_sortKey);
            holder.cityName = (TextView) convertView.findViewById(R.id.city_list_item_tv_cityName);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        City city = mList.get(position);

        String ch = city.getFletter().toUpperCase();
        String cityName = city.getName();

        // The first row rendered for a letter claims its header, so on a list sorted by letter the
        // header lands on the first row of each group.
        if (buffer.indexOf(ch) == -1) {
            buffer.append(ch);
            firstList.add(cityName);
        }
        if (firstList.contains(cityName)) {
            holder.sortKey.setText(ch);
            holder.sortKey.setVisibility(View.VISIBLE);
        } else {
            holder.sortKey.setVisibility(View.GONE);
        }

        // 对TextView设置内容
        holder.cityName.setText(cityName);
        return convertView;
    }

    public class Holder {
        private TextView sortKey;
        private TextView cityName;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the first row whose upper-cased first letter has the char code section, e.g.
        // section 66 ('B') finds the first B city, or -1 if none matches.
        for (int i = 0; i < getCount(); i++) {
            City city = mList.get(i);
            char firstChar = city.getFletter().toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return mList.get(position).getFletter().charAt(0);
    }
}
