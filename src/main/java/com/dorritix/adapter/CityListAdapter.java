/*
 * Single-line list adapter for City rows: NameListAdapter does the inflating and reuse, and this
 * class supplies getCityName as each row's text.
 */
package com.dorritix.adapter;

import android.content.Context;

import com.dorritix.entity.City;

import java.util.List;

/**
 * 城市列表，每行显示城市名称。
 */
public class CityListAdapter extends NameListAdapter<City> {

	public CityListAdapter(Context context, List<City> list) {
		super(context, list);
	}

	@Override
	protected String getName(City city) {
		return city.getCityName();
	}
}
