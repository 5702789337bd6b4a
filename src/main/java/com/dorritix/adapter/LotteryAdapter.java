/*
 * Feeds a list view with LotteryEntity rows whose button depends on the type string given to the
 * constructor. With "1" a row shows total quantity and participant count, and while exist is "0"
 * it offers a button that joins through a form POST. With "2" it shows the remaining quantity, and
 * while exist is "0" and stock is left it offers a button that opens ShakeActivity for the item's
 * welid. A successful POST reply updates the same list entry and refreshes the adapter, so the
 * next getView draws that row as joined. Any other type fills only the image, price and name.
 */
package com.dorritix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.activity.LotteryActivity;
import com.dorritix.activity.ShakeActivity;
import com.dorritix.entity.LotteryEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryAdapter extends BaseAdapter {

	private List<LotteryEntity> list = new ArrayList<LotteryEntity>();
	private LayoutInflater inflater;
	private AQuery aQuery;
	/**
	 * Used for resources, toasts, string lookups and starting ShakeActivity. The shake button
	 * casts it to LotteryActivity, so with type "2" the adapter must be built with that activity.
	 */
	private Context context;
	/**
	 * Compared with equals in getView, so a null type throws there.
	 */
	private String type;

	public LotteryAdapter(Context context, List<LotteryEntity> list, String type) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		aQuery = new AQuery(context);
		this.context = context;
		this.type = type;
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

	/**
	 * position is final because the click listeners below capture it to find the entity when
	 * tapped.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.lottery_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.busName = (TextView) convertView.findViewById(R.id.busName);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.content1 = (TextView) convertView.findViewById(R.id.content1);
			holder.join = (TextView) convertView.findViewById(R.id.join);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String url = MainActivity.getImg(aQuery);
		// The fallback here is R.drawable.default_bg; as in the other adapters the image skips the
		// memory cache and uses the file cache.
		aQuery.id(holder.img).image(url + list.get(position).getLogo(), false, true, 0, R.drawable.default_bg);

		holder.price.setText("¥" + list.get(position).getValue());
		holder.busName.setText(list.get(position).getName());
		if (type.equals("1")) {
			// Type "1" rows show the total quantity and the participant count; content1 is filled
			// only in this branch.
			holder.content.setText("共" + list.get(position).getQty() + "份 ");
			holder.content1.setText(list.get(position).getCount() + "人已参与");
			// An exist value of "0" is the only state that gets a pink, clickable button. Any
			// other value, including the phone stored after a successful join, draws the gray
			// joined state.
			if (list.get(position).getExist().equals("0")) {// 没有参与
				holder.join.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_pink));
				holder.join.setText("马上参与");
				holder.join.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The join request is sent only when TimeJudgmentUtils.isFastDoubleClick
						// returns false.
						if (!TimeJudgmentUtils.isFastDoubleClick()) {
							drawALottery(list.get(position).getWelid(), position);
						}
					}
				});
			} else {// 已经参与
				holder.join.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_gray));
				holder.join.setText("已参与");
				holder.join.setClickable(false);
			}
		} else if (type.equals("2")) {
			holder.content.setText("还剩" + list.get(position).getRemaining_qty() + "件");
			if (list.get(position).getExist().equals("0")) {// 没有领取
				// Only the exact string "0" counts as sold out. remaining_qty must not be null
				// here, because equals is called on it.
				if (list.get(position).getRemaining_qty().equals("0")) {
					holder.join.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_gray));
					holder.join.setText("已抢光");
					holder.join.setClickable(false);
				} else {
					holder.join.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_pink));
					holder.join.setText("摇一摇");
					holder.join.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TimeJudgmentUtils.isFastDoubleClick()) {
								Intent intent = new Intent(context, ShakeActivity.class);
								// The welid reaches ShakeActivity under the extra key "id".
								intent.putExtra("id", list.get(position).getWelid());
								context.startActivity(intent);
								((LotteryActivity)context).overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
							}
						}
					});

				}
			} else {// 已经领取
				holder.join.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_gray));
				holder.join.setText("已抢到");
				holder.join.setClickable(false);
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView price;
		TextView busName;
		TextView content;
		TextView content1;
		TextView join;
	}

	/**
	 * Sends the join request for one entry. It posts welid and the phone of the locally stored
	 * user with id 1 as a UTF-8 form body, then shows a toast chosen by the reply's state field.
	 * Only state "0" changes the list.
	 */
	private void drawALottery(String id, final int position) {
		String url = MainActivity.getUrl(aQuery) + context.getString(R.string.drawALottery);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("welid", id));
		// loadUser(1L) must return a user, otherwise getPhone throws before any request is made.
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(context).loadUser(1L).getPhone()));

		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Any status code other than 200 shows the checkNetwork text and leaves the row
				// unchanged.
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							Toast.makeText(context, "参与成功", Toast.LENGTH_SHORT).show();
							// Replacing exist with the phone makes it differ from "0", so after
							// notifyDataSetChanged the row is redrawn in the joined state.
							list.get(position).setExist(UserDbService.getInstance(context).loadUser(1L).getPhone());
							notifyDataSetChanged();
						} else if (state.equals("2")) {
							Toast.makeText(context, "已参与该抽奖", Toast.LENGTH_SHORT).show();
						} else if (state.equals("3")) {
							Toast.makeText(context, "参与失败", Toast.LENGTH_SHORT).show();
						} else {
							// States not listed above fall back to the server's msg field. If msg
							// is missing, getString throws a JSONException, which is only printed.
							String msg = object.getString("msg");
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(context, context.getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
