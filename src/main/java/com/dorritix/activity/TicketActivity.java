/*
 * Shows a paged list of goods fetched from the server, pageSize rows per request, and opens
 * TicketDetailActivity for a tapped row. The first page loads from initView; later pages load when
 * a scroll-state change finds the footer row visible. pageNo, canload and the footer views are
 * shared between the scroll listener and the request callback. The scroll listener clears canload
 * before scheduling a request, so a second scroll cannot start another, and the callback sets it
 * again only when more rows may exist or when the page should be retried.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.TicketItemAdapter;
import com.dorritix.entity.TicketItemEntity;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 商品列表
public class TicketActivity extends SherlockActivity {
	private AQuery aQuery;
	private ListView ticketListView;
	/**
	 * Backed by the adapter; rows are only appended, never cleared, so each page adds to the end.
	 */
	private List<TicketItemEntity> list = new ArrayList<TicketItemEntity>();
	private TicketItemAdapter adapter;
	Handler handler = new Handler();
	/**
	 * One-based page index sent as pageIndex; it is incremented before a scroll-triggered request
	 * and decremented when that request fails.
	 */
	private int pageNo = 1;
	/**
	 * True means a scroll to the end may start a new request; false means a request is pending or
	 * no more pages exist.
	 */
	private boolean canload = true;
	private int pageSize = 10;

	private View footView;
	private TextView loadmore_text;
	private LinearLayout load_more;
	private ProgressBar progressBar1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_list_layout);
		aQuery = new AQuery(this);
		initView();
	}

	private void initView() {
		footView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The empty listener consumes taps on the footer, so the list's item click never receives
		// the footer's position, which has no row in list.
		footView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		load_more = (LinearLayout) footView.findViewById(R.id.foot);
		loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1 = (ProgressBar) footView.findViewById(R.id.progressBar1);

		adapter = new TicketItemAdapter(this, list);
		ticketListView = (ListView) findViewById(R.id.ticketListView);
		// The footer counts as the last item of the ListView, so the end-of-list test in the
		// scroll listener matches when it becomes visible.
		ticketListView.addFooterView(footView);
		ticketListView.setFooterDividersEnabled(false);
		ticketListView.setAdapter(adapter);
		ticketListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(TicketActivity.this,
							TicketDetailActivity.class);
					// Position indexes list directly; this holds because no header view is added.
					intent.putExtra("title", list.get(position).getName());
					intent.putExtra("goodsId", list.get(position).getId());
					startActivity(intent);
					// Assumes this activity is hosted inside a parent activity; the transition is
					// applied through it.
					TicketActivity.this.getParent().overridePendingTransition(
							R.anim.translate_in, R.anim.translate_out);
				}
			}
		});

		ticketListView.setOnScrollListener(new OnScrollListener() {

			// Fires only when the scroll state changes, not on every frame; the check passes when
			// the footer, at index getCount() - 1, is visible.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断滚动到底部
				if (view.getLastVisiblePosition() == (view.getCount() - 1)
						&& canload) {
					canload = false;
					loadmore_text.setText("更多数据加载中...");
					load_more.setVisibility(View.VISIBLE);
					progressBar1.setVisibility(View.VISIBLE);
					// 延时加载
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Incremented here so the request asks for the next page; the failure
							// branches step it back so the same page is asked for again.
							pageNo++;
							getGoodsList();
						}
					}, 1000);

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The first request runs with pageNo 1 and canload still true.
		getGoodsList();
	}

	/**
	 * 获取商品列表
	 */
	private void getGoodsList() {
		// Sends telephone, pageIndex and pageSize as a UTF-8 form; the reply's "data" array holds
		// one object per row.
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getGoodsList);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1).getPhone()));
		nvps.add(new BasicNameValuePair("pageIndex", String.valueOf(pageNo)));
		nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));

		UrlEncodedFormEntity ent = null;
		try {
			ent = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		aQuery.post(url, "application/x-www-form-urlencoded", ent,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						// Hidden first, so only the "no more" branch below leaves the footer
						// showing.
						load_more.setVisibility(View.GONE);
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								// 成功
								if (state.equals("0")) {
									JSONArray jsonArray = object
											.getJSONArray("data");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject json = jsonArray
												.getJSONObject(i);
										TicketItemEntity ticketItemEntity = new TicketItemEntity();
										ticketItemEntity.setAddress(json
												.getString("address"));
										ticketItemEntity.setDescription(json
												.getString("description"));
										ticketItemEntity.setId(json
												.getString("id"));
										ticketItemEntity.setLogo(json
												.getString("logo"));
										ticketItemEntity.setName(json
												.getString("name"));
										ticketItemEntity.setPrice(json
												.getString("price"));
										ticketItemEntity.setValue(json
												.getString("value"));
										list.add(ticketItemEntity);
									}
									adapter.notifyDataSetChanged();
									// A first load with fewer than 10 rows ends paging. Otherwise
									// pageNo * pageSize is compared with the total: page 3 with 27
									// rows gives 30 > 27, so "no more" is shown; page 2 with 20
									// rows gives 20 = 20, so paging continues.
									if (list.size() < pageSize) {
										load_more.setVisibility(View.GONE);
										canload = false;
									} else {
										// 当大于每页的加载数据时判断总数据量是否已经全部加载
										if (pageNo * pageSize > list.size()
												&& list.size() >= pageSize) {
											canload = false;
											loadmore_text.setText("没有更多内容了");
											load_more.setVisibility(View.VISIBLE);
										} else {
											canload = true;
										}
									}

								} else if (state.equals("2")) {

								} else {
									// Any state other than "0" or "2" shows the server's msg.
									// State "2" changes nothing, so after a scroll-triggered
									// request canload stays false and paging stops.
									String msg = object.getString("msg");
									Toast.makeText(TicketActivity.this, msg,
											Toast.LENGTH_SHORT).show();
									// The page failed: the next scroll to the end asks for it
									// again.
									pageNo--;
									canload = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Rows read before the bad item are shown; the next scroll moves
								// on to the next page.
								adapter.notifyDataSetChanged();
								canload = true;
							}
						} else {
							Toast.makeText(TicketActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
							pageNo--;
							canload = true;
						}
						// Hides the spinner on every path, including errors and state "2".
						progressBar1.setVisibility(View.GONE);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Drops a pending delayed page load so no request starts after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
