/*
 * Feeds a list of Date entries into RadioButton rows, each labelled with the date's display text.
 * One OnCheckedChangeListener supplied by the caller is attached to every button, so that listener
 * handles check changes for the whole list. getCount reports 0 for a null list, while getItem and
 * getView index the list directly and expect a position within its size.
 */
package com.ralrilia.filmfly.film.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.Date;

import java.util.List;

public class DateAdapter extends BaseAdapter {
    private List<Date> dates;
    private Context mCtx;
    private CompoundButton.OnCheckedChangeListener check;
    private int item;

    public DateAdapter(Context ctx, List<Date> dates, CompoundButton.OnCheckedChangeListener check) {
        this.mCtx = ctx;
        this.dates = dates;
        this.check = check;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the view asks for no rows.
        return dates == null ? 0 : dates.size();
    }

    public void setSelectItem(int position) {
        item = position;
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup arg2) {
        Holder hold;
        if (conView == null) {
            hold = new Holder();
            conView = View.inflate(mCtx, R.layout.cinema_detail_text, null);
            hold.movie = (RadioButton) conView.findViewById(R.id.movie);
            hold.movie.setTag(position);
            conView.setTag(hold);
        } else {
            hold = (Holder) conView.getTag();
        }
        // Text and listener are set on every bind, so a recycled button shows the date at the
        // current position.
        final Date date = dates.get(position);
        hold.movie.setText(date.getDate_show());
        hold.movie.setOnCheckedChangeListener(check);
        return conView;
    }

    public class Holder {
        RadioButton movie;
    }
}
