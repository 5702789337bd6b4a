/*
 * Shows the signed-in user's orders in a paged list. initView sets up the list with a loading
 * footer and a scroll listener, then fetches page 1. Reaching the list end while canload is true
 * schedules the next page a second later. getUserGoodsList posts the phone number, page index and
 * page size as a form, and its callback appends the parsed orders and sets canload, pageNo and the
 * footer from the reply. Tapping an order opens one of two detail screens, chosen by its
 * state_num.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.MyTicketAdapter;
import com.dorritix.entity.MyTicketEntity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTicketActivity extends BaseActivity {

	private AQuery aQuery;
	private ListView myTicketLv;
	private List<MyTicketEntity> list = new ArrayList<MyTicketEntity>();
	private MyTicketAdapter adapter;
	private LinearLayout load_more;
	private ProgressBar progressBar1;
	private View footView;
	/**
	 * Created with the activity on the main thread; it runs the delayed page loads scheduled by
	 * the scroll listener.
	 */
	Handler handler = new Handler();
	/**
	 * 1-based page index sent as pageIndex; it is raised when a scroll load runs and lowered when
	 * that page fails.
	 */
	private int pageNo = 1;
	/**
	 * Keeps page requests from overlapping. It is cleared before a page is scheduled and set again
	 * when a full page arrives or a page fails.
	 */
	private boolean canload = true;
	/**
	 * Items asked for per page, and also the threshold for deciding whether more pages exist.
	 */
	private int pageSize = 10;
	private TextView loadmore_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ticket_layout);
		setTitle("优购订单");
		aQuery = new AQuery(this);
		initView();
	}

	private void initView() {
		footView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The empty listener makes the footer itself clickable, so a tap on it does nothing.
		footView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		load_more = (LinearLayout) footView.findViewById(R.id.foot);
		loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1 = (ProgressBar) footView.findViewById(R.id.progressBar1);
		adapter = new MyTicketAdapter(this, list);
		myTicketLv = (ListView) this.findViewById(R.id.myTicketLv);
		myTicketLv.setFooterDividersEnabled(false);
		myTicketLv.addFooterView(footView);
		myTicketLv.setAdapter(adapter);
		myTicketLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					// state_num "0" opens the order detail with the goods id, order id, quantity,
					// prices and time. Any other value opens the welfare detail with type "3", the
					// order id and the stored user's phone. Positions index list directly because
					// the footer comes after all items.
					if (list.get(position).getState_num().equals("0")) {
						Intent intent = new Intent(MyTicketActivity.this, IndentDetailActivity.class);
						intent.putExtra("goodsId", list.get(position).getGoodid());
						intent.putExtra("order_id", list.get(position).getOrder_id());
						intent.putExtra("num", list.get(position).getNumber());
						intent.putExtra("price", list.get(position).getPrice());
						intent.putExtra("single_price", list.get(position).getSingle_price());
						intent.putExtra("time", list.get(position).getOrder_time());
						startActivity(intent);
						overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					} else {
						Intent intent = new Intent(MyTicketActivity.this, MyWelfareDetailActivity.class);
						intent.putExtra("type", "3");
						intent.putExtra("id", list.get(position).getOrder_id());
						intent.putExtra("exist", UserDbService.getInstance(MyTicketActivity.this).loadUser(1L).getPhone());
						startActivity(intent);
						overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					}
				}
			}
		});
		// 滚动事件
		myTicketLv.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断 最后最后一个有内容的 元素的下标
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (canload) {// 可以加载
						canload = false;// 加载数据,不可
										// 再次加载，等后台返回数据时再变为true
						loadmore_text.setText("更多数据加载中...");
						load_more.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.VISIBLE);
						// The one-second delay lets the loading footer show before the request.
						// pageNo is raised only when the runnable runs, so the page asked for is
						// the one after the last one applied.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pageNo++;
								getUserGoodsList();
							}
						}, 1000);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		getUserGoodsList();
	}

	/**
	 * No request number is kept here, so every reply that arrives is applied to list.
	 */
	private void getUserGoodsList() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserGoodsList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone",
				UserDbService.getInstance(MyTicketActivity.this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageNo)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		// UTF-8 is required on every Java platform, so the catch is not expected to run.
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						// Logs the raw reply; string concatenation prints "null" when no JSON was
						// parsed.
						Log.d("log", "" + object);
						// Hidden first, so only the "no more" branch below leaves the footer
						// showing.
						load_more.setVisibility(View.GONE);
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								// Only state "0" adds items. "2" shows nothing and leaves canload
								// false; any other state shows "msg" and lets the page load again.
								if (state.equals("0")) {
									JSONArray jsonArray = object.getJSONArray("data");
									// A missing key in any item throws JSONException and ends the
									// loop. Items already added stay in list and are shown.
									for (int index = 0; index < jsonArray.length(); index++) {
										JSONObject jsonObj = jsonArray.getJSONObject(index);
										MyTicketEntity entity = new MyTicketEntity();
										entity.setLogo(jsonObj.getString("logo"));
										entity.setName(jsonObj.getString("name"));
										entity.setOrder_id(jsonObj.getString("order_id"));
										entity.setOrder_time(jsonObj.getString("order_time"));
										entity.setPrice(jsonObj.getString("price"));
										entity.setState(jsonObj.getString("state"));
										entity.setGoodid(jsonObj.getString("goodid"));
										entity.setNumber(jsonObj.getString("number"));
										entity.setState_num(jsonObj.getString("state_num"));
										entity.setSingle_price(jsonObj.getString("single_price"));
										list.add(entity);
									}
									adapter.notifyDataSetChanged();
									// list counts all pages so far. A first page of 4 orders gives
									// 4 < 10 and loading stops. If page 3 brings 6 more after two
									// full pages, 3*10 = 30 > 26 and "no more" is shown. If page 3
									// is full, 30 > 30 fails and canload is set again.
									if (list.size() < pageSize) {// 服务端未正常获取10条数据或服务端无数据
										load_more.setVisibility(View.GONE);
										canload = false;
									} else if (pageNo * pageSize > list.size() && list.size() >= pageSize) {
										canload = false;
										loadmore_text.setText("没有更多内容了");
										load_more.setVisibility(View.VISIBLE);
									} else {// 继续添加数据
										canload = true;
									}
								}  else if (state.equals("2")) {
								} else {
									String msg = object.getString("msg");
									Toast.makeText(MyTicketActivity.this, msg, Toast.LENGTH_SHORT).show();
									// The page failed: the next scroll to the end asks for it again.
									pageNo--;
									canload = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// The next scroll moves on to the next page.
								adapter.notifyDataSetChanged();
								canload = true;
							}
						} else {
							Toast.makeText(MyTicketActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT)
									.show();
							// Same rollback: a failed page 2 drops back to 1 and the next scroll
							// asks for 2 again. A failed first load leaves 0, which the next
							// scroll raises back to 1.
							pageNo--;
							canload = true;
						}
						// Runs on every path, so the spinner stops even when the "no more" text
						// stays visible.
						progressBar1.setVisibility(View.GONE);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Drops a page load still waiting out its delay, so it cannot run after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
