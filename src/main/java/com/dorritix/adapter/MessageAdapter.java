/*
 * Shows each MessageEntity as a message_item row with its text and send time. A row is inflated
 * only when no recycled view is offered; otherwise the ViewHolder kept in the view's tag is
 * reused.
 */
package com.dorritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorritix.entity.MessageEntity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表适配器（MessageActivity）：消息内容和发送时间。
 */
public class MessageAdapter extends BaseAdapter {

	private List<MessageEntity> list = new ArrayList<MessageEntity>();
	private LayoutInflater inflater;

	public MessageAdapter(Context context, List<MessageEntity> list) {
		// Keeps the caller's list itself and replaces the initial empty ArrayList, so adding to
		// that list and calling notifyDataSetChanged refreshes the rows.
		this.list = list;
		inflater = LayoutInflater.from(context);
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
			convertView = inflater.inflate(R.layout.message_item, null);
			holder.messageContent = (TextView) convertView.findViewById(R.id.messageContent);
			holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.messageContent.setText(list.get(position).getMessage());
		// Both texts are set on every call, so a reused row never keeps an older message.
		holder.messageTime.setText(list.get(position).getSendtime());
		return convertView;
	}

	class ViewHolder {
		TextView messageContent;// 消息内容
		TextView messageTime;// 发送时间
	}
}
