/*
 * Feeds a list view with one row per MyTicketEntity. It inflates my_ticket_item only when there is
 * no recycled row and keeps the row's views in a ViewHolder tag. Each bind loads the logo through
 * AQuery from the MainActivity.getImg prefix. It then writes the name, the price with a ¥ sign,
 * the order time and the state straight from the entity without formatting.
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
import com.dorritix.entity.MyTicketEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

public class MyTicketAdapter extends BaseAdapter {

	private List<MyTicketEntity> list = new ArrayList<MyTicketEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;

	public MyTicketAdapter(Context context, List<MyTicketEntity> list) {
		// Holds the caller's list, not a copy; the empty list from the field initializer is
		// discarded.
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
		// The position doubles as the id, so ids do not stay with entries when they move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated and their views looked up once; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_ticket_item, null);
			holder.ticketItemImage = (ImageView) convertView.findViewById(R.id.ticketItemImage);
			holder.ticketItemTitle = (TextView) convertView.findViewById(R.id.ticketItemTitle);
			holder.ticketItemPrice = (TextView) convertView.findViewById(R.id.ticketItemPrice);
			holder.ticketItemTime = (TextView) convertView.findViewById(R.id.ticketItemTime);
			holder.ticketItemStatus = (TextView) convertView.findViewById(R.id.ticketItemStatus);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String img = MainActivity.getImg(aQuery)+list.get(position).getLogo();
		// Uses the file cache only, not the memory cache, and shows R.drawable.product if the load
		// fails.
		aQuery.id(holder.ticketItemImage).image(img, false, true, 0, R.drawable.product);
		
		holder.ticketItemTitle.setText(list.get(position).getName());
		holder.ticketItemPrice.setText("¥"+list.get(position).getPrice());
		holder.ticketItemTime.setText(list.get(position).getOrder_time());
		// The state string is shown as received; nothing here maps it to other display text.
		holder.ticketItemStatus.setText(list.get(position).getState());

		return convertView;
	}

	class ViewHolder {
		ImageView ticketItemImage;// 代金券图片
		TextView ticketItemTitle;// 代金券标题
		TextView ticketItemPrice;// 代金券价格
		TextView ticketItemTime;// 代金券时间
		TextView ticketItemStatus;// 代金券状态
	}
}
