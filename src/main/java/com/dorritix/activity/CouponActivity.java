/*
 * Shows the user's coupons as a paged list that grows as the user scrolls to its end. initView
 * sets up a footer row, the adapter over the shared list and the listeners, then asks for page 1.
 * Reaching the bottom waits one second, advances pageNo and calls getCouponList, whose reply
 * appends rows and uses the running list size to decide whether more pages may load. canload lets
 * only one scroll-started load run at a time, and lastRequest lets a newer request, such as the
 * reset done on a CouponRefreshEvent, make replies to older ones be dropped.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.CouponAdapter;
import com.dorritix.entity.CouponEntity;
import com.dorritix.event.CouponRefreshEvent;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends BaseActivity {
	private ListView couponListView;
	private AQuery aQuery;
	/**
	 * Rows are appended to this list and the adapter is then told to redraw with
	 * notifyDataSetChanged, so changes must happen on the main thread and be followed by that
	 * call.
	 */
	private List<CouponEntity> list = new ArrayList<CouponEntity>();
	private CouponAdapter adapter;

	private View footView;
	private LinearLayout load_more;
	private TextView loadmore_text;
	private ProgressBar progressBar1;
	Handler handler = new Handler();
	/**
	 * 1-based page index sent as pageIndex; it is raised before each scroll load and lowered again
	 * when that page fails, so the same page is asked for next time.
	 */
	private int pageNo = 1;
	/** Number of the latest list request; a reply to an earlier one is ignored. */
	private int lastRequest = 0;
	/**
	 * True while a scroll to the end may start another page; it is set false as soon as one starts
	 * and by the two branches that find no further pages.
	 */
	private boolean canload = true;
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_layout);
		setTitle("优惠券");
		aQuery = new AQuery(this);
		EventBus.getDefault().register(this);
		initView();
	}

	private void initView() {
		footView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The empty listener makes the footer view clickable, so a tap on it is taken here rather
		// than reaching onItemClick, where list.get(position) would be past the end for the footer
		// row.
		footView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		load_more = (LinearLayout) footView.findViewById(R.id.foot);
		loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1 = (ProgressBar) footView.findViewById(R.id.progressBar1);

		adapter = new CouponAdapter(this, list);
		couponListView = (ListView) findViewById(R.id.couponListView);
		couponListView.setFooterDividersEnabled(false);
		couponListView.addFooterView(footView);
		couponListView.setAdapter(adapter);
		couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(CouponActivity.this,
							CouponDetailActivity.class);
					// position indexes list directly, which holds only for the coupon rows above
					// the footer.
					intent.putExtra("id", list.get(position).getCoupon_id());
					intent.putExtra("exist", list.get(position).getExist());
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			}
		});
		couponListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so this is true when the footer row is the last
				// one visible. It is checked on every scroll-state change.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (canload) {
						canload = false;
						loadmore_text.setText("更多数据加载中...");
						load_more.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.VISIBLE);
						// The one-second delay shows the loading footer before the request goes
						// out; getCouponList cancels this runnable if a refresh starts first.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pageNo++;
								getCouponList();
							}
						}, 1000);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		getCouponList();
	}

	private void getCouponList() {
		// A refresh starts over, so a delayed load still pending is dropped.
		handler.removeCallbacksAndMessages(null);
		// Each call takes a new number, and the callback keeps it; only the reply whose number is
		// still the latest is applied.
		final int request = ++lastRequest;
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getCouponList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The user is identified by the phone number of the stored user with id 1.
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageNo)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity,
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (request != lastRequest) {
							return;
						}
						// Hidden first, so only the "no more" branch below leaves the footer
						// showing.
						load_more.setVisibility(View.GONE);
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									JSONArray jsonArray = object
											.getJSONArray("data");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject item = jsonArray
												.getJSONObject(i);
										CouponEntity coupon = new CouponEntity();
										coupon.setBusname(item
												.getString("busname"));
										coupon.setCoupon_id(item
												.getString("coupon_id"));
										coupon.setExist(item.getString("exist"));
										coupon.setLogo(item.getString("logo"));
										coupon.setName(item.getString("name"));
										coupon.setPublish_time(item
												.getString("publish_time"));
										coupon.setQty(item.getString("qty"));
										coupon.setTag(item.getString("tag"));
										coupon.setFailure_datetime(item
												.getString("failure_datetime"));
										coupon.setEffective_datetime(item
												.getString("effective_datetime"));
										list.add(coupon);
									}
									adapter.notifyDataSetChanged();
									// list.size() counts every page loaded so far, not just this
									// reply. With pageSize 10, page 1 giving 7 rows takes the
									// second branch and stops loading. Page 1 giving 10 rows makes
									// 1*10 > 10 false, so the last branch allows another load.
									// Page 2 then giving 4 rows makes 20 > 14 true and shows the
									// no-more footer.
									if (list.size() == 0) {
										couponListView.setVisibility(View.GONE);
										aQuery.id(R.id.coupon_no).visibility(
												View.VISIBLE);
									} else if (list.size() > 0
											&& list.size() < pageSize) {
										load_more.setVisibility(View.GONE);
										couponListView.setVisibility(View.VISIBLE);
										aQuery.id(R.id.coupon_no).visibility(
												View.INVISIBLE);
										canload = false;
									} else if (pageNo * pageSize > list.size()
											&& list.size() >= pageSize) {
										canload = false;
										loadmore_text.setText("没有更多内容了");
										load_more.setVisibility(View.VISIBLE);
										couponListView.setVisibility(View.VISIBLE);
										aQuery.id(R.id.coupon_no).visibility(
												View.INVISIBLE);
									} else {
										canload = true;
										couponListView.setVisibility(View.VISIBLE);
										aQuery.id(R.id.coupon_no).visibility(
												View.INVISIBLE);
									}
								} else if (!state.equals("2")) {
									String msg = object.getString("msg");
									Toast.makeText(CouponActivity.this, msg,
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
							// A failed request empties the screen only when no rows are loaded
							// yet; rows already shown stay.
							if (list.size() == 0) {
								couponListView.setVisibility(View.GONE);
								aQuery.id(R.id.coupon_no).visibility(
										View.VISIBLE);
							}
							Toast.makeText(CouponActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
							pageNo--;
							canload = true;
						}
						// The spinner is hidden for every reply that is applied; stale replies
						// return before reaching this line.
						progressBar1.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * CouponDetailActivity posts this after a coupon is claimed, and it is received on the main
	 * thread. The list is emptied and reloaded from page 1, and the new request number makes any
	 * reply still in flight be ignored.
	 */
	public void onEventMainThread(CouponRefreshEvent event) {
		pageNo = 1;
		canload = true;
		list.clear();
		adapter.notifyDataSetChanged();
		getCouponList();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// A pending delayed page load is dropped so that it cannot start a request after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
