/*
 * Binds each LifeEntity to a life_grid_item cell holding an icon, a name and an optional tag,
 * reusing recycled cells through a ViewHolder stored in the view tag. A recycled cell may still
 * carry an earlier item's icon, visibility and tag, so each branch of getView resets every field
 * it depends on.
 */
package com.dorritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.dorritix.entity.LifeEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 生活服务宫格适配器（LifeActivity）。LifeActivity 用只设了 url="" 的空实体把宫格补满三列，
 * 这种补位格子（name 为 null）什么都不显示。
 */
public class LifeAdapter extends BaseAdapter {

	private List<LifeEntity> list = new ArrayList<LifeEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;

	public LifeAdapter(Context context, List<LifeEntity> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		aQuery = new AQuery(context);
	}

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new cell is inflated and its three child views are looked up once; later reuses read
		// them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.life_grid_item, null);
			holder.lifeItemImage = (ImageView) convertView.findViewById(R.id.lifeItemImage);
			holder.lifeItemName = (TextView) convertView.findViewById(R.id.lifeItemName);
			holder.lifeItemTag = (TextView) convertView.findViewById(R.id.lifeItemTag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LifeEntity entity = list.get(position);
		if (entity.getName() == null) {// 补位的空格子
			// Clearing the drawable and hiding the view stops a recycled cell from showing the
			// icon of a real item drawn there before.
			holder.lifeItemImage.setImageDrawable(null);
			holder.lifeItemImage.setVisibility(View.INVISIBLE);
			holder.lifeItemName.setText("");
			holder.lifeItemTag.setVisibility(View.GONE);
			return convertView;
		}

		// Undoes the INVISIBLE state a filler cell may have left on this recycled view.
		holder.lifeItemImage.setVisibility(View.VISIBLE);
		String img = MainActivity.getImg(aQuery) + entity.getLogo();
		aQuery.id(holder.lifeItemImage).image(img, false, true, 0, R.drawable.bus_default);
		holder.lifeItemName.setText(entity.getName());
		// 热门优先于新上
		if (entity.isIshot()) {
			holder.lifeItemTag.setText("热");
			holder.lifeItemTag.setVisibility(View.VISIBLE);
		} else if (entity.isIsnew()) {
			holder.lifeItemTag.setText("新");
			holder.lifeItemTag.setVisibility(View.VISIBLE);
		} else {
			// GONE also clears a tag left over from a hot or new item drawn in this cell earlier.
			holder.lifeItemTag.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView lifeItemImage;// 服务图标
		TextView lifeItemName;// 服务名称
		TextView lifeItemTag;// 热 / 新 标记
	}
}
