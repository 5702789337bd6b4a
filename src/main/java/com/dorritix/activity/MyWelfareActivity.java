/*
 * Shows the welfare entries of the user loaded with id 1 for one of three statuses (1, 2 or 3,
 * picked by the tabs), fetching them page by page from a server and appending each page to the
 * list behind the adapter. initView wires up the tabs, the footer, item clicks and end-of-list
 * scrolling, then asks for page 1. Reaching the end of the list posts a load of the next page one
 * second later, while a tab click empties the list and starts again at page 1. Each request takes
 * a new number from lastRequest, and a reply counts only if its number is still the latest, so
 * replies for an old tab or page never mix into the list. canload gates scroll loads: it is false
 * while a load waits and once the last page has arrived.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.content.res.Resources;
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
import com.dorritix.adapter.WelfareAdapter;
import com.dorritix.entity.WelfareEntity;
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

public class MyWelfareActivity extends BaseActivity implements View.OnClickListener {	
	private TextView indentArrearage,indentNotReceiving,indentCompleted;//待付款，要消费，已消费
	private AQuery aQuery;
	private ListView myWelfare_lv;
	/**
	 * Sent to the server as the method parameter; each tab click sets its own value before the
	 * list is reloaded.
	 */
	private String walfareStatus="1";//订单状态，1：待付款，2：要消费，3：已消费
	private WelfareAdapter adapter;
	/**
	 * The adapter reads this list directly, so every append or clear here must be followed by
	 * notifyDataSetChanged before the screen matches it.
	 */
	private ArrayList<WelfareEntity> list = new ArrayList<WelfareEntity>();
	private TextView loadmore_text;
	private LinearLayout load_more;
	private Resources resources;
	private View footView;
	private ProgressBar progressBar1;
	/**
	 * Runs the one-second delayed page loads; anything pending on it is dropped when a new request
	 * starts and in onDestroy.
	 */
	Handler handler = new Handler();
    /**
     * Page number sent as pageIndex, starting at 1; it is raised just before a scroll load and
     * lowered again when that page fails.
     */
    private int pageNo = 1;
    /** Number of the latest list request; a reply to an earlier one is ignored. */
    private int lastRequest = 0;
	/**
	 * Cleared as soon as a scroll load is queued, so more scroll events can't queue a second one;
	 * set again only by a reply that leaves more pages to fetch.
	 */
	private boolean canload=true;
	private int pageSize=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_welfare_layout);
		setTitle("我的福利");
		resources=getResources();
		aQuery = new AQuery(this);
		this.initView();
	}
	
	private void initView(){
		indentArrearage=(TextView) findViewById(R.id.indentArrearage);
		indentNotReceiving=(TextView) findViewById(R.id.indentNotReceiving);
		indentCompleted=(TextView) findViewById(R.id.indentCompleted);
		indentArrearage.setOnClickListener(this);
		indentNotReceiving.setOnClickListener(this);
		indentCompleted.setOnClickListener(this);
		
		//加载更多
    	footView = getLayoutInflater().inflate(R.layout.load_more, null);
    	// Consumes clicks on the footer so they don't reach the item click listener
    	footView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}
    	});
    	load_more = (LinearLayout) footView.findViewById(R.id.foot);
    	loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1=(ProgressBar) footView.findViewById(R.id.progressBar1);
		//加载
    	adapter = new WelfareAdapter(this, list);
		myWelfare_lv=(ListView) this.findViewById(R.id.myWelfare_lv);
		// On older Android versions addFooterView has to come before setAdapter, or the footer
		// doesn't show.
		myWelfare_lv.addFooterView(footView);
		myWelfare_lv.setAdapter(adapter);
		
		myWelfare_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if(TimeJudgmentUtils.isFastDoubleClick()){
					return;
				}else{
					Intent intent = new Intent(MyWelfareActivity.this,MyWelfareDetailActivity.class);
					intent.putExtra("type","1");
					// position indexes list directly, and the detail screen gets this entry's
					// welid plus the stored user's phone.
					intent.putExtra("id", list.get(position).getWelid());
					intent.putExtra("exist", UserDbService.getInstance(MyWelfareActivity.this).loadUser(1L).getPhone());
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
		}); 
		
		myWelfare_lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                  // getCount includes the footer, so this matches once the footer row is on
                  // screen; with an empty list the count is 1 and position 0 already matches.
                  if (view.getLastVisiblePosition() == view.getCount() - 1 && canload) {
						canload = false;
						loadmore_text.setText("更多数据加载中...");
						load_more.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.VISIBLE);
						// pageNo is raised only when the delayed run fires, so a tab switch in the
						// meantime cancels it before the page number moves.
						handler.postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                        pageNo++;
		                        getUserWelfareList();
		                    }
		  				}, 1000);
                  }
            }
            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
		});
		
		getUserWelfareList();
	}
	private void getUserWelfareList(){
		// A status switch starts over, so a delayed load still pending is dropped.
		handler.removeCallbacksAndMessages(null);
		// Captured by the callback below; any later call raises lastRequest, so this reply then no
		// longer matches and is ignored.
		final int request = ++lastRequest;
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserWelfareList);	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("method", walfareStatus));
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageNo)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>(){
			
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(request != lastRequest){
					return;
				}
				// Hidden first, so only the "no more" branch below leaves the footer showing.
				load_more.setVisibility(View.GONE);
				if(status.getCode() == 200){
					try {
						String state=json.getString("state");
						if(state.equals("0")){
							JSONArray jsonArray = json.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								WelfareEntity welfareEntity = new WelfareEntity();
								welfareEntity.setBusiness_name(jsonObject.getString("business_name"));
								welfareEntity.setConsumer_code(jsonObject.getString("consumer_code"));
								welfareEntity.setFailure_datetime(jsonObject.getString("failure_datetime"));
								welfareEntity.setLogo(jsonObject.getString("logo"));
								welfareEntity.setState(jsonObject.getString("state"));
								welfareEntity.setUse_method(jsonObject.getString("use_method"));
								welfareEntity.setWelfare_name(jsonObject.getString("welfare_name"));
								welfareEntity.setWelid(jsonObject.getString("welid"));
								list.add(welfareEntity);
							}
							adapter.notifyDataSetChanged();
							// Fewer than 10 items means the first page was already short. The
							// footer is hidden and paging stops.
							if (list.size()<pageSize) {
								load_more.setVisibility(View.GONE);
								canload = false;
							} else if (pageNo*pageSize>list.size()&&list.size()>=pageSize) {
								canload = false;
								loadmore_text.setText("没有更多内容了");
								load_more.setVisibility(View.VISIBLE);
							} else {
								canload = true;
							}
						}else if(state.equals("2")){
							
						}else{
							String msg=json.getString("msg");
							Toast.makeText(MyWelfareActivity.this,msg,Toast.LENGTH_SHORT).show();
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
				}else{
					// Any HTTP code other than 200 is shown as a network problem, and the page
					// number is rolled back as in the error branch above.
					Toast.makeText(MyWelfareActivity.this,getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
					pageNo--;
					canload = true;
				}
				// The spinner is hidden after every reply that is still current, whichever branch
				// ran.
				progressBar1.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.indentArrearage://待付款
			if(TimeJudgmentUtils.isFastDoubleClick()){
				return;
			}else{
				// The list is emptied and pageNo reset before the request, so page 1 of the new
				// status fills an empty list; the new request number makes a late reply for the
				// old status be ignored.
				walfareStatus="1";
				list.clear();
				canload = true;
				adapter.notifyDataSetChanged();
				pageNo = 1;
				getUserWelfareList();
				// The chosen tab gets the main colour on its text and underline; the other two get
				// gray text and a white underline.
				indentArrearage.setTextColor(resources.getColor(R.color.mainColor));
				aQuery.id(R.id.other_line_arrearage).backgroundColor(resources.getColor(R.color.mainColor));
				indentNotReceiving.setTextColor(resources.getColor(R.color.gray_666));
				indentCompleted.setTextColor(resources.getColor(R.color.gray_666));
				aQuery.id(R.id.other_line_notReceiving).backgroundColor(resources.getColor(R.color.white));
				aQuery.id(R.id.other_line_completed).backgroundColor(resources.getColor(R.color.white));
			}
			break;
		case R.id.indentNotReceiving://要消费
			if(TimeJudgmentUtils.isFastDoubleClick()){
				return;
			}else{
				walfareStatus="2";
				list.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				canload = true;
				getUserWelfareList();
				indentNotReceiving.setTextColor(resources.getColor(R.color.mainColor));
				aQuery.id(R.id.other_line_notReceiving).backgroundColor(resources.getColor(R.color.mainColor));
				indentArrearage.setTextColor(resources.getColor(R.color.gray_666));
				indentCompleted.setTextColor(resources.getColor(R.color.gray_666));
				aQuery.id(R.id.other_line_arrearage).backgroundColor(resources.getColor(R.color.white));
				aQuery.id(R.id.other_line_completed).backgroundColor(resources.getColor(R.color.white));
			}
			break;
		case R.id.indentCompleted://已消费
			if(TimeJudgmentUtils.isFastDoubleClick()){
				return;
			}else{
				walfareStatus="3";
				list.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				canload = true;
				getUserWelfareList();
				indentCompleted.setTextColor(resources.getColor(R.color.mainColor));
				aQuery.id(R.id.other_line_completed).backgroundColor(resources.getColor(R.color.mainColor));
				indentArrearage.setTextColor(resources.getColor(R.color.gray_666));
				indentNotReceiving.setTextColor(resources.getColor(R.color.gray_666));
				aQuery.id(R.id.other_line_arrearage).backgroundColor(resources.getColor(R.color.white));
				aQuery.id(R.id.other_line_notReceiving).backgroundColor(resources.getColor(R.color.white));
			}
			break;

		default:
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		// Drops a queued page load so it can't fire after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
