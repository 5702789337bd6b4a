/*
 * Shows each MyCouponEntity as a my_coupon_item row: a logo fetched from the image server, the
 * coupon name, the business name and the expiry date after a fixed label. Rows are recycled
 * through a ViewHolder kept in the view tag, and every field is rewritten on each bind.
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
import com.dorritix.event.MyCouponEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券列表适配器（MyCouponActivity）。
 */
public class MyCouponAdapter extends BaseAdapter {

	private List<MyCouponEntity> list = new ArrayList<MyCouponEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;

	public MyCouponAdapter(Context context, List<MyCouponEntity> list) {
		// The list is held by reference, so the caller changes it and then calls
		// notifyDataSetChanged.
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_coupon_item, null);
			holder.myCouponImage = (ImageView) convertView.findViewById(R.id.myCouponImage);
			holder.myCouponTitle = (TextView) convertView.findViewById(R.id.myCouponTitle);
			holder.myCouponBusName = (TextView) convertView.findViewById(R.id.myCouponBusName);
			holder.myCouponIndate = (TextView) convertView.findViewById(R.id.myCouponIndate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The logo URL is the configured image base plus the entity's logo path. AQuery loads it
		// with memory cache off and file cache on, and shows the product drawable if loading
		// fails.
		String img = MainActivity.getImg(aQuery) + list.get(position).getLogo();
		aQuery.id(holder.myCouponImage).image(img, false, true, 0, R.drawable.product);
		holder.myCouponTitle.setText(list.get(position).getCoupon_name());
		holder.myCouponBusName.setText(list.get(position).getBusiness_name());
		// Expiry text is the label followed by failure_datetime exactly as stored, with no date
		// parsing.
		holder.myCouponIndate.setText("有效期至：" + list.get(position).getFailure_datetime());
		return convertView;
	}

	class ViewHolder {
		ImageView myCouponImage;// 优惠券图片
		TextView myCouponTitle;// 优惠券名称
		TextView myCouponBusName;// 商家名称
		TextView myCouponIndate;// 有效期
	}
}
