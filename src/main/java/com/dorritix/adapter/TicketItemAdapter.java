/*
 * Feeds a list view with one row per TicketItemEntity and recycles rows through a ViewHolder tag.
 * Each row shows the logo, name, description and address, plus two prices with a ¥ sign. getValue
 * is drawn struck through as the old price, and getPrice is shown as the current one.
 */
package com.dorritix.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.dorritix.entity.TicketItemEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

public class TicketItemAdapter extends BaseAdapter {
	private List<TicketItemEntity> list = new ArrayList<TicketItemEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;
	
	public TicketItemAdapter(Context context, List<TicketItemEntity> list) {
		// Keeps the caller's list reference, so entries added by the caller appear after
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
		// New rows inflate ticket_item_layout and look up six views once; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ticket_item_layout, null);
			holder.ticketItemImage = (ImageView) convertView
					.findViewById(R.id.ticketItemImage);
			holder.ticketItemTitle = (TextView) convertView
					.findViewById(R.id.ticketItemTitle);
			holder.ticketItemContent = (TextView) convertView
					.findViewById(R.id.ticketItemContent);
			holder.ticketItemAddress = (TextView) convertView
					.findViewById(R.id.ticketItemAddress);
			holder.ticketOldPrice = (TextView) convertView
					.findViewById(R.id.ticketOldPrice);
			holder.ticketItemPrice = (TextView) convertView
					.findViewById(R.id.ticketItemPrice);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Runs on every bind, recycled rows included. OR-ing the strike-through bit into the
		// current flags keeps the other flags, and repeating the call leaves them unchanged.
		holder.ticketOldPrice.getPaint().setFlags(holder.ticketOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		String img = MainActivity.getImg(aQuery)+list.get(position).getLogo();
		// The AQuery load uses the file cache only, with R.drawable.product as the fallback.
		aQuery.id(holder.ticketItemImage).image(img, false, true, 0, R.drawable.product);
		holder.ticketItemTitle.setText(list.get(position).getName());
		holder.ticketItemContent.setText(list.get(position).getDescription());
		holder.ticketItemAddress.setText(list.get(position).getAddress());
		// The old price comes from getValue and the selling price from getPrice. For example,
		// value 100 and price 80 render ¥100 struck through beside ¥80.
		holder.ticketOldPrice.setText("¥"+list.get(position).getValue());
        holder.ticketItemPrice.setText("¥"+list.get(position).getPrice());
		
		return convertView;
	}

	class ViewHolder {
		ImageView ticketItemImage;// 代金券图片
		TextView ticketItemTitle;// 代金券标题
		TextView ticketItemContent;// 代金券描述
		TextView ticketItemAddress;// 店铺地址
		TextView ticketOldPrice;// 原价
		TextView ticketItemPrice;// 自己价格
	}

}
