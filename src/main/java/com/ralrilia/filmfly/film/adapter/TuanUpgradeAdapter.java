package com.ralrilia.filmfly.film.adapter;

import android.content.Context;

import com.ralrilia.filmfly.film.entity.Upgrade;

import java.util.List;

/**
 * The upgrades a group-buy deal offers: one row per option with its count and price.
 */
public class TuanUpgradeAdapter extends TuanSaleAdapter<Upgrade> {

	public TuanUpgradeAdapter(Context context, List<Upgrade> list) {
		super(context, list);
	}
}
