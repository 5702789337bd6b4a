/*
 * Single-line list adapter for Province rows: NameListAdapter does the inflating and reuse, and
 * each row shows getProvinceName.
 */
package com.dorritix.adapter;

import android.content.Context;

import com.dorritix.entity.Province;

import java.util.List;

/**
 * 省份列表，每行显示省份名称。
 */
public class ProvinceListAdapter extends NameListAdapter<Province> {

	public ProvinceListAdapter(Context context, List<Province> list) {
		super(context, list);
	}

	@Override
	protected String getName(Province province) {
		return province.getProvinceName();
	}
}
