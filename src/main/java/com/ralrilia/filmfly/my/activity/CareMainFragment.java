/*
 * Tab container that pairs two radio buttons from its layout with two child fragments shown in the
 * care_main_tab frame, with a back button that closes the container.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.com.dordaren.base.activity.BaseFragment;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQTabFragment;

public class CareMainFragment extends BaseQTabFragment {
	private LinearLayout mBtnBack;

	public static BaseFragment newInstance() {
		BaseFragment fragment = new CareMainFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public RadioButton[] getRadioButtons() {
		// Both buttons are looked up in the inflated view, so this must run only after getView()
		// returns a view.
		return new RadioButton[] { 
				(RadioButton) getView().findViewById(R.id.want_film_radiobtn),
				(RadioButton) getView().findViewById(R.id.wanted_film_radiobtn) 
				};
	}

	@Override
	public BaseFragment[] getFragments() {
		// Each call builds new child instances directly rather than through newInstance().
		return new BaseFragment[] {
				new CareFilmFragment(), 
				new CareFilm1Fragment()
				};
	}

	@Override
	public int getFrameLayoutResource() {
		return R.id.care_main_tab;
	}

	@Override
	public int getContentViewResource() {
		return R.layout.care_film_fragment1;
	}

	@Override
	public void initComponent() {
		mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
	}

	@Override
	public void setListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes this whole container fragment, not just the visible tab.
				finishFragment();
			}
		});

	}
}
