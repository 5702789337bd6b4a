/*
 * Feeds a list view with one row per WelfareEntity and recycles rows through a ViewHolder tag.
 * Each row shows the business name as the title and the failure_datetime text in the status view.
 * It also shows the logo, loaded through AQuery from the MainActivity.getImg prefix.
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
import com.dorritix.entity.WelfareEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

public class WelfareAdapter extends BaseAdapter {

	private List<WelfareEntity> mList = new ArrayList<WelfareEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;

	public WelfareAdapter(Context context, List<WelfareEntity> mList) {
		// Stores the caller's list, not a copy; a null list makes getCount throw.
		this.mList = mList;
		inflater = LayoutInflater.from(context);
		aQuery = new AQuery(context);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row inflates welfare_item_layout and looks up its three views; a recycled row
		// takes its holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.welfare_item_layout, null);
			holder.actImg = (ImageView) convertView.findViewById(R.id.actImg);
			holder.actTitle = (TextView) convertView.findViewById(R.id.actTitle);
			holder.actStatus = (TextView) convertView.findViewById(R.id.actStatus);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.actTitle.setText(mList.get(position).getBusiness_name());
		// The status view receives the failure datetime string unchanged.
		holder.actStatus.setText(mList.get(position).getFailure_datetime());

		String img = MainActivity.getImg(aQuery)+mList.get(position).getLogo();
		// The fallback is R.drawable.default_bg rather than the product image used for coupon
		// rows; the image uses the file cache only.
		aQuery.id(holder.actImg).image(img, false, true, 0, R.drawable.default_bg);
		
		return convertView;
	}

	class ViewHolder {
		ImageView actImg;// 活动图片
		TextView actTitle;// 活动标题
		TextView actStatus;// 活动状态
	}

}
