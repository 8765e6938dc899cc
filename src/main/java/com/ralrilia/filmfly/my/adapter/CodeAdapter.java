/*
 * Adapter over Pins items whose getView inflates and binds nothing: it returns the offered
 * recycled view unchanged, or null when none is offered.
 */
package com.ralrilia.filmfly.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dordaren.base.adapter.LListAdapter;

import com.ralrilia.filmfly.my.entity.Pins;

import java.util.List;

public class CodeAdapter extends LListAdapter<Pins>{

	public CodeAdapter(Context mContext, List<Pins> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		return convertView;
	}

}
