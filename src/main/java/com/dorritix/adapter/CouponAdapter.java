/*
 * Feeds a list view with one row per CouponEntity. The constructor keeps the caller's list and
 * creates an inflater and an AQuery. For each row, getView inflates coupon_item_layout only when
 * no recycled row is passed in, and caches its five views in a ViewHolder stored as the row's tag.
 * It then fills those views from the entity at that position. The row image is loaded through
 * AQuery from the prefix returned by MainActivity.getImg plus the entity's logo.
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
import com.dorritix.entity.CouponEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends BaseAdapter {

	private List<CouponEntity> list = new ArrayList<CouponEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;

	public CouponAdapter(Context context, List<CouponEntity> list) {
		inflater = LayoutInflater.from(context);
		// Keeps the caller's list itself and discards the empty list from the field initializer,
		// so the caller's later changes show after notifyDataSetChanged. A null list makes
		// getCount throw.
		this.list = list;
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
		// The id is just the position, so it does not follow an entity when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// A null convertView means there is no recycled row. Otherwise the holder stored in its
		// tag at first inflation is reused, which skips the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.coupon_item_layout, null);
			holder.couponImage = (ImageView) convertView.findViewById(R.id.couponImage);
			holder.couponTitle = (TextView) convertView.findViewById(R.id.couponTitle);
			holder.couponContent = (TextView) convertView.findViewById(R.id.couponContent);
			holder.couponIndate = (TextView) convertView.findViewById(R.id.couponIndate);
			holder.couponParcel = (TextView) convertView.findViewById(R.id.couponParcel);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        String img = MainActivity.getImg(aQuery)+list.get(position).getLogo();
        // The arguments turn off the memory cache, turn on the file cache and set no target width.
        // R.drawable.product is shown if the load fails.
        aQuery.id(holder.couponImage).image(img, false, true, 0, R.drawable.product);
        holder.couponTitle.setText(list.get(position).getBusname());
        holder.couponContent.setText(list.get(position).getName());
        // The entity's tag text goes into the view named for the valid date, and the quantity goes
        // into the parcel view.
        holder.couponIndate.setText(list.get(position).getTag());
        holder.couponParcel.setText(list.get(position).getQty());
        
		return convertView;
	}

	class ViewHolder {
		ImageView couponImage;
		TextView couponTitle;
		TextView couponContent;
		TextView couponIndate;
		TextView couponParcel;
	}
}
