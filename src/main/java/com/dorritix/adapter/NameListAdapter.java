/*
 * Shared single-line list adapter. Subclasses supply only getName, and getView writes that text
 * into the pro_city_name view of a recycled or freshly inflated pro_city_item row.
 */
package com.dorritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorritix.southcoupon.R;

import java.util.List;

/**
 * 省份/城市列表共用：每行显示名称。列表按引用持有，调用方修改后 notifyDataSetChanged 即可。
 */
public abstract class NameListAdapter<T> extends BaseAdapter {
	private List<T> list;
	private LayoutInflater inflater;

	public NameListAdapter(Context context, List<T> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	/** 行上显示的名称 */
	protected abstract String getName(T item);

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing parent with attachToRoot false lets the row take its layout params from the
			// list without adding the row to it yet.
			convertView = inflater.inflate(R.layout.pro_city_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.pro_city_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(getName(list.get(position)));
		return convertView;
	}

	class ViewHolder {
		TextView name;// 名称
	}
}
