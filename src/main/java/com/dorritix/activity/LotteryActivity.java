/*
 * Lists lottery or welfare items page by page, chosen by the "type" extra. Type "1" uses the
 * lottery endpoint and reads count; type "2" uses the welfare endpoint and reads remaining_qty and
 * empty_time. getLotteryList posts the page request, and its callback appends rows to list, which
 * LotteryAdapter shows. The callback also sets canload, which says whether scrolling to the footer
 * may fetch the next page. The scroll listener bumps pageNo and calls getLotteryList after a
 * one-second delay, a LotteryRefreshEvent from EventBus resets to page one, and a tap opens
 * WelfareDetailActivity for that row.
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
import com.dorritix.adapter.LotteryAdapter;
import com.dorritix.entity.LotteryEntity;
import com.dorritix.event.LotteryRefreshEvent;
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

public class LotteryActivity extends BaseActivity {
	private ListView lotteryListView;
	private AQuery aQuery;
	private List<LotteryEntity> list = new ArrayList<LotteryEntity>();
	private LotteryAdapter adapter;
	private String type="";//1  为幸运大抽奖    2为福利
	
	private View footView;// 加载更多布局
	private LinearLayout load_more;// 布局
	private TextView loadmore_text;// 加载更多
	private ProgressBar progressBar1;// 加载更多显示


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lottery_layout);
		aQuery = new AQuery(this);
		// type decides the title here, the endpoint in getLotteryList and the fields read from
		// each item; values other than "1" and "2" set no title.
		type = getIntent().getStringExtra("type");
		if(type.equals("1")){
			setTitle("幸运大抽奖");
		}else if(type.equals("2")){
			setTitle("抢福利");
		}
		// Registered so onEventMainThread receives refresh events; onDestroy unregisters.
		EventBus.getDefault().register(this);
		initView();

	}

	private void initView() {
		// 设置显示
		footView = getLayoutInflater().inflate(R.layout.load_more, null);
		footView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		load_more = (LinearLayout) footView.findViewById(R.id.foot);
		loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1 = (ProgressBar) footView.findViewById(R.id.progressBar1);
		// The adapter keeps the same list object, so rows are added and cleared in place and
		// followed by notifyDataSetChanged.
		adapter = new LotteryAdapter(this, list,type);
		lotteryListView = (ListView) findViewById(R.id.lotteryListView);
		lotteryListView.setFooterDividersEnabled(false);
		// The footer is added before setAdapter, as older Android versions require, and it counts
		// in the ListView's item count, which the scroll listener relies on.
		lotteryListView.addFooterView(footView);

		lotteryListView.setAdapter(adapter);
		
		lotteryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A tap flagged by isFastDoubleClick is ignored.
				if (TimeJudgmentUtils.isFastDoubleClick()) {
					
				}
				else{
					Intent intent = new Intent(LotteryActivity.this,WelfareDetailActivity.class);
					// With no header view, position indexes the list directly.
					intent.putExtra("id", list.get(position).getWelid());
					intent.putExtra("type", type);
					intent.putExtra("exist",list.get(position).getExist());
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
				}
			}
		});
		lotteryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// getCount includes the footer, so the test holds when the footer row is on
				// screen; e.g. 10 rows give count 11 and fire at last position 10. canload is
				// cleared at once so further scroll changes do not queue a second load.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)&&canload) {
					//加载更多
					canload=false;
					loadmore_text.setText("更多数据加载中...");
					load_more.setVisibility(View.VISIBLE);
					progressBar1.setVisibility(View.VISIBLE);
					// The page number is bumped only when the delayed load runs, one second later.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pageNo++;
							getLotteryList();
						}
					}, 1000);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
			getLotteryList();
			
	}
	Handler handler = new Handler();
	private int pageNo=1;
	private boolean canload=true;
	private int pageSize=10;
	/** Number of the latest list request; a reply to an earlier one is ignored. */
	private int lastRequest=0;
	private void getLotteryList() {
		// A refresh starts over, so a delayed load still pending is dropped.
		handler.removeCallbacksAndMessages(null);
		// Captured by the callback to compare with lastRequest when the reply arrives.
		final int request=++lastRequest;
		// The base URL gets the lottery or welfare path by type.
		String url = MainActivity.getUrl(aQuery) ;
		if(type.equals("1")){
			url+=getString(R.string.getLotteryList);
		}else if(type.equals("2")){
			url+=getString(R.string.getWelfareList);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageNo)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded",entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,AjaxStatus status) {
				if(request!=lastRequest){
					return;
				}
				// Hidden first, so only the "no more" branch below leaves the footer showing.
				load_more.setVisibility(View.GONE);
				if (status.getCode() == 200) {
					try {
						String state=object.getString("state");
						if (state.equals("0")) {
							JSONArray jsonArray=object.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								LotteryEntity lotteryentity=new LotteryEntity();
								lotteryentity.setExist(jsonObject.getString("exist"));
								lotteryentity.setLogo(jsonObject.getString("logo"));
								lotteryentity.setName(jsonObject.getString("name"));
								lotteryentity.setPublish_time(jsonObject.getString("publish_time"));
								lotteryentity.setQty(jsonObject.getString("qty"));
								lotteryentity.setValue(jsonObject.getString("value"));
								lotteryentity.setWelid(jsonObject.getString("welid"));
								if(type.equals("1")){
									lotteryentity.setCount(jsonObject.getString("count"));
								}else if(type.equals("2")){
									lotteryentity.setRemaining_qty(jsonObject.getString("remaining_qty"));
									lotteryentity.setEmpty_time(jsonObject.getString("empty_time"));
								}
								list.add(lotteryentity);
							}
							adapter.notifyDataSetChanged();
							// With pageSize 10, a first page of 7 rows stops loading. A second
							// page of 4 (14 rows) gives 2*10 > 14, so loading stops and "no more"
							// shows. A full second page (20 rows) keeps canload true.
							if(list.size()<pageSize){
								load_more.setVisibility(View.GONE);
								canload=false;
							}else if((pageNo*pageSize)>list.size()&&list.size()>=pageSize){
								canload=false;
								loadmore_text.setText("没有更多内容了");
								load_more.setVisibility(View.VISIBLE);
							}else{
								canload=true;
							}
						}
						else if(state.equals("2")){
						}else {
							String msg = object.getString("msg");
							Toast.makeText(LotteryActivity.this, msg, Toast.LENGTH_SHORT).show();
							// The page failed: the next scroll to the end asks for it again.
							pageNo--;
							canload=true;
						}
									
					} catch (JSONException e) {
						e.printStackTrace();
						// Rows read before the bad item are shown; the next scroll moves on to the
						// next page.
						adapter.notifyDataSetChanged();
						canload=true;
					}
				}else {
					Toast.makeText(LotteryActivity.this, getString(R.string.checkNetwork),Toast.LENGTH_SHORT).show();
					// Same retry rule as a failed state: the page number steps back so the next
					// scroll asks for it again; after a failed first page pageNo is 0 and the next
					// load brings it back to 1.
					pageNo--;
					canload=true;
				}
				// The spinner is hidden after every current reply, while the footer keeps what the
				// branches above set.
				progressBar1.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Runs on the main thread and resets paging, empties the rows and reloads page one.
	 * getLotteryList then drops any pending delayed load and, by bumping lastRequest, any reply
	 * still in flight.
	 */
	public void onEventMainThread(LotteryRefreshEvent event) {
		pageNo=1;
		canload=true;
		list.clear();
		adapter.notifyDataSetChanged();
		getLotteryList();
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Drops a pending delayed load so it cannot start a request after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
