/*
 * Shows the signed-in user's coupons in a paged list, filtered by one of three tabs whose value is
 * sent as the "method" form field. initView wires up the tabs, the list, the loading footer and
 * the scroll listener, then fetches page 1. Reaching the list end while canload is true schedules
 * the next page a second later, and each tab click clears the list and fetches page 1 again.
 * getUserCouponList posts the phone number, tab value, page index and page size as a form. Its
 * callback appends the parsed items and sets canload, pageNo and the footer from the reply, while
 * lastRequest numbers the requests so only the newest reply is applied.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.content.res.Resources;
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

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.MyCouponAdapter;
import com.dorritix.event.MyCouponEntity;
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

public class MyCouponActivity extends BaseActivity implements OnClickListener {

	private AQuery aQuery;
	private ListView myCouponListView;
	private List<MyCouponEntity> list = new ArrayList<MyCouponEntity>();
	private MyCouponAdapter adapter;
	private TextView indentArrearage, indentNotReceiving, indentCompleted;
	private Resources resources;
	/**
	 * Tab filter sent as "method": "1", "2" or "3", set by the matching tab in onClick; the screen
	 * starts on the first tab.
	 */
	private String walfareStatus = "1";
	/**
	 * Created along with the activity on the main thread, so the delayed page loads it runs can
	 * touch views directly.
	 */
	Handler handler = new Handler();
	private LinearLayout load_more;
	private ProgressBar progressBar1;
	private View footView;
	/**
	 * 1-based page index sent as pageIndex; the scroll runnable raises it just before a load, and
	 * it is lowered again when that page fails.
	 */
	private int pageNo = 1;
	/** Number of the latest list request; a reply to an earlier one is ignored. */
	private int lastRequest = 0;
	/**
	 * Keeps page requests from overlapping. It is cleared before a request is scheduled and set
	 * again when a full page arrives or a page fails.
	 */
	private boolean canload = true;
	/**
	 * Items asked for per page, and also the threshold the callback uses to decide whether more
	 * pages exist.
	 */
	private int pageSize = 10;
	private TextView loadmore_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_coupon);
		setTitle("我的优惠券");
		aQuery = new AQuery(this);
		resources = getResources();
		this.initView();
	}

	private void initView() {
		indentArrearage = (TextView) this.findViewById(R.id.indentArrearage);
		indentNotReceiving = (TextView) this.findViewById(R.id.indentNotReceiving);
		indentCompleted = (TextView) this.findViewById(R.id.indentCompleted);
		indentArrearage.setOnClickListener(this);
		indentNotReceiving.setOnClickListener(this);
		indentCompleted.setOnClickListener(this);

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
		adapter = new MyCouponAdapter(this, list);
		myCouponListView = (ListView) this.findViewById(R.id.myCouponListView);
		myCouponListView.setFooterDividersEnabled(false);
		// The footer counts in getCount, so the scroll check below compares against the footer row
		// rather than the last coupon.
		myCouponListView.addFooterView(footView);
		myCouponListView.setAdapter(adapter);
		myCouponListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight into list, since the footer is the only extra row and
				// comes after the items; the stored user with id 1 supplies the phone passed as
				// "exist".
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(MyCouponActivity.this, MyWelfareDetailActivity.class);
					intent.putExtra("type", "2");
					intent.putExtra("id", list.get(position).getCoupon_id());
					intent.putExtra("exist", UserDbService.getInstance(MyCouponActivity.this).loadUser(1L).getPhone());
					startActivity(intent);
					MyCouponActivity.this
							.overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
		});
		// 滚动事件
		myCouponListView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断 最后最后一个有内容的 元素的下标
				if (view.getLastVisiblePosition() == view.getCount() - 1) {

					if (canload) {// 可以加载
						canload = false;// 加载数据,不可
										// 再次加载，等后台返回数据时再变为true
						loadmore_text.setText("更多数据加载中...");
						load_more.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.VISIBLE);
						// The one-second delay lets the loading footer show first. pageNo is
						// raised only when the runnable runs, so a tab click that removes the
						// pending runnable leaves the reset page 1 untouched.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pageNo++;
								getUserCouponList();
							}
						}, 1000);
					}

				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		getUserCouponList();
	}

	private void getUserCouponList() {
		// A tab switch starts over, so a delayed load still pending is dropped.
		handler.removeCallbacksAndMessages(null);
		// Each call takes a new number and the callback compares it with lastRequest, so after a
		// tab click a late reply for the old tab cannot add its items.
		final int request = ++lastRequest;
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserCouponList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone",
				UserDbService.getInstance(MyCouponActivity.this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("method", walfareStatus));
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
						// A newer request now owns the footer and canload, so nothing is changed
						// here.
						if (request != lastRequest) {
							return;
						}
						// Hidden first, so only the "no more" branch below leaves the footer
						// showing.
						load_more.setVisibility(View.GONE);
						// Any other status shows the network toast and lets the page load again.
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								// Only state "0" adds items. For "2" nothing is shown and canload
								// stays false; any other state shows the server's "msg" and lets
								// the page load again.
								if (state.equals("0")) {
									JSONArray jsonArray = object.getJSONArray("data");
									// A missing key in any item throws JSONException and ends the
									// loop. Items added before it remain in list and are shown.
									for (int index = 0; index < jsonArray.length(); index++) {
										JSONObject jsonObj = jsonArray.getJSONObject(index);
										MyCouponEntity entity = new MyCouponEntity();
										entity.setBusiness_name(jsonObj.getString("business_name"));
										entity.setConsumer_code(jsonObj.getString("consumer_code"));
										entity.setCoupon_id(jsonObj.getString("coupon_id"));
										entity.setCoupon_name(jsonObj.getString("coupon_name"));
										entity.setFailure_datetime(jsonObj.getString("failure_datetime"));
										entity.setLogo(jsonObj.getString("logo"));
										entity.setState(jsonObj.getString("state"));
										list.add(entity);
									}
									adapter.notifyDataSetChanged();
									// list holds every page of the current tab, not just this
									// reply. A first page of 7 items gives 7 < 10, so loading
									// stops with the footer hidden. If page 2 brings 5 more, 2*10
									// = 20 > 15 and "no more" is shown. If page 2 brings a full
									// 10, 20 > 20 fails and canload is set again.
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
								} else if (state.equals("2")) {
								} else {
									String msg = object.getString("msg");
									Toast.makeText(MyCouponActivity.this, msg, Toast.LENGTH_SHORT).show();
									// Undoes the raise made by the scroll runnable, so the next
									// scroll asks for the same page again.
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
							Toast.makeText(MyCouponActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT)
									.show();
							// A failed page 3 drops back to 2, and the next scroll raises it to 3
							// again. A failed first load takes pageNo to 0, and the next scroll
							// brings it back to 1.
							pageNo--;
							canload = true;
						}
						// Reached on every path except the stale-reply return, so the spinner
						// stops even where the "no more" text stays visible.
						progressBar1.setVisibility(View.GONE);

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab clears the list, resets paging and fetches page 1 for its filter before
		// recolouring the tabs. Clearing first matters because the size tests in the callback
		// count the whole list.
		case R.id.indentArrearage:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				walfareStatus = "1";
				list.clear();
				canload = true;
				adapter.notifyDataSetChanged();
				pageNo = 1;
				getUserCouponList();
				indentArrearage.setTextColor(resources.getColor(R.color.mainColor));
				aQuery.id(R.id.other_line_arrearage).backgroundColor(resources.getColor(R.color.mainColor));
				indentNotReceiving.setTextColor(resources.getColor(R.color.gray_666));
				indentCompleted.setTextColor(resources.getColor(R.color.gray_666));
				aQuery.id(R.id.other_line_notReceiving).backgroundColor(resources.getColor(R.color.white));
				aQuery.id(R.id.other_line_completed).backgroundColor(resources.getColor(R.color.white));
			}
			break;
		case R.id.indentNotReceiving:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				walfareStatus = "2";
				list.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				canload = true;
				getUserCouponList();
				indentNotReceiving.setTextColor(resources.getColor(R.color.mainColor));
				aQuery.id(R.id.other_line_notReceiving).backgroundColor(resources.getColor(R.color.mainColor));
				indentArrearage.setTextColor(resources.getColor(R.color.gray_666));
				indentCompleted.setTextColor(resources.getColor(R.color.gray_666));
				aQuery.id(R.id.other_line_arrearage).backgroundColor(resources.getColor(R.color.white));
				aQuery.id(R.id.other_line_completed).backgroundColor(resources.getColor(R.color.white));
			}
			break;
		case R.id.indentCompleted:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				walfareStatus = "3";
				list.clear();
				pageNo = 1;
				canload = true;
				adapter.notifyDataSetChanged();
				getUserCouponList();
				indentCompleted.setTextColor(resources.getColor(R.color.mainColor));
				aQuery.id(R.id.other_line_completed).backgroundColor(resources.getColor(R.color.mainColor));
				indentArrearage.setTextColor(resources.getColor(R.color.gray_666));
				indentNotReceiving.setTextColor(resources.getColor(R.color.gray_666));
				aQuery.id(R.id.other_line_arrearage).backgroundColor(resources.getColor(R.color.white));
				aQuery.id(R.id.other_line_notReceiving).backgroundColor(resources.getColor(R.color.white));
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a page load still waiting out its one-second delay, so it cannot run after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
