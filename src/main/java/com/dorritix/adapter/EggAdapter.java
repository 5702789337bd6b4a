/*
 * Feeds a list view with one row per EggEntity and recycles rows through a ViewHolder tag. Each
 * row shows the logo, the name, the price with a ¥ sign and the remaining count. It also shows a
 * participant count worked out as total quantity minus remaining quantity.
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
import com.dorritix.entity.EggEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

public class EggAdapter extends BaseAdapter {
	private List<EggEntity> list = new ArrayList<EggEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;
	
	public EggAdapter(Context context, List<EggEntity> list) {
		inflater = LayoutInflater.from(context);
		// Holds the caller's list, not a copy.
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
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// Only a new row inflates egg_list_item and looks up its views; a recycled row brings its
		// holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.egg_list_item, null);
			holder.eggImage = (ImageView) convertView.findViewById(R.id.eggImage);
			holder.eggTitle = (TextView) convertView.findViewById(R.id.eggTitle);
			holder.eggPrice = (TextView) convertView.findViewById(R.id.eggPrice);
			holder.eggIndate = (TextView) convertView.findViewById(R.id.eggIndate);
			holder.eggNum = (TextView) convertView.findViewById(R.id.eggNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String img = MainActivity.getImg(aQuery)+list.get(position).getLogo();
		// Loaded with the file cache only, with R.drawable.product as the fallback image.
		aQuery.id(holder.eggImage).image(img, false, true, 0, R.drawable.product);
		
		holder.eggTitle.setText(list.get(position).getName());
		holder.eggPrice.setText("¥"+list.get(position).getValue());
		// Parsing before concatenation turns "007" into 7. A remaining quantity that is not a
		// plain integer throws NumberFormatException, and the row fails to bind.
		holder.eggIndate.setText("剩余"+Integer.parseInt(list.get(position).getRemaining_qty())+"份");
		// The participant count is derived rather than stored: with qty "50" and remaining_qty
		// "12" the row shows 38. Both strings must parse as integers.
		int sum = Integer.parseInt(list.get(position).getQty());
		int remain = Integer.parseInt(list.get(position).getRemaining_qty());
		// Concatenating the empty string turns the int into text, so setText does not treat it as
		// a resource id.
		holder.eggNum.setText(sum-remain+"");
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView eggImage;//商品图片
		TextView eggTitle;//商品标题
		TextView eggPrice;//商品价格
		TextView eggIndate;//剩余份数
		TextView eggNum;//砸金蛋的人数
	}

}
