/*
 * Shows the signed-in user's pushed notices as a paged list that grows as the user scrolls to its
 * end. initView builds the list with a "load more" footer and requests page 1. Each scroll stop at
 * the bottom, while canload allows it, raises pageNo after a one-second delay and calls
 * getSystemNoticeList. Its callback appends rows to the shared list, refreshes the adapter and
 * decides whether canload is set again. pageNo is stepped back when a page fails, so the same page
 * is asked for on the next try.
 */
package com.dorritix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.MessageAdapter;
import com.dorritix.entity.MessageEntity;
import com.dorritix.event.MessageRefreshEvent;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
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

/**
 * 功能描述：我的消息界面
 */
public class MessageActivity extends BaseActivity {
	private ListView messageListView;
	/**
	 * Backing list shared with MessageAdapter; pages are only appended to it, never cleared, so
	 * the adapter must be notified after each change.
	 */
	private List<MessageEntity> list = new ArrayList<MessageEntity>();// 数据list
	private MessageAdapter adapter;
	private View footView;
	private LinearLayout load_more;
	private TextView loadmore_text;
	private ProgressBar progressBar1;
	Handler handler = new Handler();
	private AQuery aQuery;
	/**
	 * One-based index of the last page requested; the scroll handler raises it before the request
	 * is made, not after the request succeeds.
	 */
	private int pageNo = 1;
	/**
	 * Cleared when a scroll load starts and set again only by the response callback, so scrolling
	 * starts at most one page request at a time.
	 */
	private boolean canload = true;
	private int pageSize = 10;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_layout);
		setTitle("我的消息");
		aQuery = new AQuery(this);
		initView();
	}

	/** 初始化 */
	private void initView() {
		footView = getLayoutInflater().inflate(R.layout.load_more, null);
		footView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		load_more = (LinearLayout) footView.findViewById(R.id.foot); // 底部“加载更多”布局
		loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1 = (ProgressBar) footView.findViewById(R.id.progressBar1);
		adapter = new MessageAdapter(this, list);
		messageListView = (ListView) findViewById(R.id.messageListView);
		messageListView.addFooterView(footView);
		messageListView.setAdapter(adapter);
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer row, so this holds once the footer itself is on
				// screen: with 10 rows plus the footer, the count is 11 and the last visible
				// position must be 10.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (canload) {
						canload = false;
						loadmore_text.setText("更多数据加载中...");
						load_more.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.VISIBLE);
						// The one-second delay keeps the loading footer on screen before the
						// request; onDestroy drops the posted task if it has not yet run.
						handler.postDelayed(new Runnable() {
							public void run() {
								pageNo++;
								getSystemNoticeList();
							}
						}, 1000);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		getSystemNoticeList();
	}

	/**
	 * 获取系统推送通知列表
	 */
	private void getSystemNoticeList() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getSystemNoticeList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The phone number of stored user record 1 picks whose notices are fetched.
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageNo)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Hidden first, so only the "no more" branch below leaves the footer showing.
				load_more.setVisibility(View.GONE);
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							JSONArray jsonArray = object.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject item = jsonArray.getJSONObject(i);
								MessageEntity entity = new MessageEntity();
								entity.setMessage(item.getString("message"));
								entity.setSendtime(item.getString("sendtime"));
								list.add(entity);
							}
							adapter.notifyDataSetChanged();
							// Tells subscribers such as the "mine" screen to recheck the
							// unread-notice dot now that notices have been fetched.
							EventBus.getDefault().post(new MessageRefreshEvent());
							// With pageSize 10: a first page of 4 rows gives 4 < 10, so loading
							// stops and the footer stays hidden. If page 2 then brings 5 more, the
							// list holds 15 and 2*10=20 > 15, so "no more" is shown. A full page 2
							// gives 20, which is not above 20, so page 3 may still be loaded.
							if (list.size() < pageSize) {
								load_more.setVisibility(View.GONE);
								canload = false;
							} else if (pageNo * pageSize > list.size() && list.size() >= pageSize) {
								canload = false;
								loadmore_text.setText("没有更多内容了");
								load_more.setVisibility(View.VISIBLE);
							} else {
								canload = true;
							}
						} else if (state.equals("2")) {

						} else {
							String msg = object.getString("msg");
							Toast.makeText(MessageActivity.this, msg, Toast.LENGTH_SHORT).show();
							// The page failed: the next scroll to the end asks for it again.
							pageNo--;
							canload = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Rows read before the bad item are shown; the next scroll moves on to the
						// next page.
						adapter.notifyDataSetChanged();
						canload = true;
					}
				} else {
					Toast.makeText(MessageActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
					pageNo--;
					canload = true;
				}
				// Reached on every path through the callback, so the spinner never stays up after
				// a response.
				progressBar1.setVisibility(View.GONE);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Removes pending delayed page loads so none of them runs after the screen is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
