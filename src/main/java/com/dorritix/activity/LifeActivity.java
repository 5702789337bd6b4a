/*
 * Shows a life-services screen: an auto-scrolling picture gallery on top and a grid of services
 * below. Each part is filled by a form-encoded POST whose JSON reply is parsed in the callback.
 * onCreate builds mHandler first, then initView wires the views, starts a Timer and fires both
 * requests. Every four seconds the timer asks mHandler to step the gallery unless a finger is
 * down. getHomeSlider refills home_piclist, which the gallery adapter reads, and
 * getLifeServiceList appends to list, which the grid adapter reads. Taps on a picture or a grid
 * cell open HuoDongActivity with a name and link, and onDestroy cancels the timer.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.Home_headview_adapter;
import com.dorritix.adapter.LifeAdapter;
import com.dorritix.entity.Home_pic_entity;
import com.dorritix.entity.LifeEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;
import com.dorritix.view.GuideGallery;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeActivity extends SherlockActivity {
	private LifeAdapter adapter;
	/**
	 * Services shown by the grid; the same list object is handed to LifeAdapter, so it is changed
	 * in place and followed by notifyDataSetChanged.
	 */
	private List<LifeEntity> list = new ArrayList<LifeEntity>();
	private GridView jobType_gridview;
	String lineBreak = "/n";
	private AQuery aQuery;
	private View footView;// 加载更多布局
	private LinearLayout load_more;// 布局
	private TextView loadmore_text;// 加载更多
	private ProgressBar progressBar1;// 加载更多显示
	/**
	 * Tapping chadiao hides life_rl for the rest of the screen's life; nothing here shows it
	 * again.
	 */
	private ImageView chadiao;
	private RelativeLayout life_rl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_layout);
		
		aQuery = new AQuery(this);
		// Created on the main thread, so its messages are handled there. It is set before initView
		// because initTask, called from there, starts the timer that posts to it.
		mHandler = new android.os.Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case SCROLL_ACTION:
					// The timer only asks for a step, and the step is made here with a key press:
					// at the last item a left press is sent instead of a right one.
					int current = mGallery.getSelectedItemPosition();
					if (current >= mGallery.getCount() - 1) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					} else {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
					break;
				}
			}
		};
		initView();

	}
	private void initView(){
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
		life_rl=(RelativeLayout) findViewById(R.id.life_rl);
		chadiao=(ImageView) findViewById(R.id.chadiao);
		
		chadiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				life_rl.setVisibility(View.GONE);
				
			}
		});
		mGallery = (GuideGallery) findViewById(R.id.home_headview_gallery);
		// Asks the gallery's parent not to intercept touch events, leaving swipes to the gallery.
		mGallery.getParent().requestDisallowInterceptTouchEvent(true);
		// The timer's ticks are skipped while a finger is on the gallery.
		mGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// mOnTouch stays true from the press until the finger lifts or the gesture is
				// cancelled; returning false lets the gallery handle the event as usual.
				mOnTouch = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
				return false;
			}
		});

		// The adapter holds home_piclist itself, so getHomeSlider refreshes the gallery by
		// refilling that list rather than making a new adapter.
		mGalleryAdapter = new Home_headview_adapter(this,
				home_piclist);
		mGallery.setAdapter(mGalleryAdapter);
		// Starts the auto-scroll timer; its first tick comes four seconds later.
		initTask();
		
		mGallery.setFocusable(true);
		mGallery.setSelection(0);// 设置第一屏显示
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The size check avoids a division by zero while no pictures have loaded.
				if(home_piclist.size()!=0){
				position = position % home_piclist.size();
				
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// 监听索引值
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(home_piclist.size()!=0){
				// Folds the position back into the list size, e.g. position 7 with 3 pictures
				// gives index 1; only link type "9" opens a page, other types do nothing here.
				position = position % home_piclist.size();
				if(home_piclist.get(position).getLinktype().equals("9")){//9  外链接
					Intent intent = new Intent(LifeActivity.this,HuoDongActivity.class);
					intent.putExtra("name", home_piclist.get(position).getDescription());
					intent.putExtra("externalLink", home_piclist.get(position).getLinkvalue());
					startActivity(intent);
					getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			  }
			}
		});
		adapter = new LifeAdapter(LifeActivity.this, list);
		jobType_gridview = (GridView) findViewById(R.id.jobType_gridview);
		jobType_gridview.setAdapter(adapter);
		jobType_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap that isFastDoubleClick flags is ignored.
				if (TimeJudgmentUtils.isFastDoubleClick()) {
				
				}
				else{
					// Padding cells added by getLifeServiceList have an empty URL, so taps on them
					// open nothing.
					if(!list.get(position).getUrl().equals("")){
						Intent intent = new Intent(LifeActivity.this,HuoDongActivity.class);
						intent.putExtra("name", list.get(position).getName());
						intent.putExtra("externalLink", list.get(position).getUrl());
						startActivity(intent);
						getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					}
				}
			}
		});
		getHomeSlider();
		
		getLifeServiceList();
	}
	
	
	Handler handler = new Handler();
	/**
	 * Paging values sent by getLifeServiceList: the request carries pageIndex 1 and pageSize 100.
	 */
	private int pageNo=1;
	private boolean canload=true;
	private int pageSize=100;
	private void getHomeSlider() {
		// The endpoint path comes from a string resource appended to the base URL from
		// MainActivity.getUrl.
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getLifeSlider);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The phone number of the user stored under id 1 identifies the caller.
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(LifeActivity.this).loadUser(1L).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded",entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// Only HTTP 200 is parsed; any other status code shows the check-network toast.
				if (status.getCode() == 200) {
					try {
						String state=object.getString("state");
						// State "0" means data follows, "2" is dropped silently, and anything else
						// carries a msg shown as a toast.
						if (state.equals("0")) {
							// Cleared before refilling so a repeated call replaces the pictures
							// rather than adding to them.
							home_piclist.clear();
							JSONArray jsonArray=object.getJSONArray("data");
							// Each item must hold all five string keys; a missing one throws
							// JSONException and stops the loop.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								Home_pic_entity home_pic_entity=new Home_pic_entity();
								home_pic_entity.setDescription(jsonObject.getString("description"));
								home_pic_entity.setImage(jsonObject.getString("image"));
								home_pic_entity.setLinktype(jsonObject.getString("linktype"));
								home_pic_entity.setLinkvalue(jsonObject.getString("linkvalue"));
								home_pic_entity.setTypeexplain(jsonObject.getString("typeexplain"));
								home_piclist.add(home_pic_entity);
							}
							
							// With no pictures the gallery gets a default background.
							if(home_piclist.size()<1){
								mGallery.setBackgroundResource(R.drawable.default_bg);
							}
							mGalleryAdapter.notifyDataSetChanged();
						}
						else if(state.equals("2")){
						}else {
							String msg = object.getString("msg");
							Toast.makeText(LifeActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
									
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					Toast.makeText(LifeActivity.this, getString(R.string.checkNetwork),Toast.LENGTH_SHORT).show();
				}
				// The reply is logged after every callback, whatever its status.
				Log.d("log", ""+object);
			}
		});
	}
	
	
	private void getLifeServiceList() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getLifeServiceList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(LifeActivity.this).loadUser(1L).getPhone()));
		// Sends pageIndex and pageSize alongside the phone number.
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
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state=object.getString("state");
						if (state.equals("0")) {
							JSONArray jsonArray=object.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								LifeEntity lifeentity=new LifeEntity();
								lifeentity.setAddtime(jsonObject.getString("addtime"));
								lifeentity.setDes(jsonObject.getString("des"));
								lifeentity.setId(jsonObject.getString("id"));
								// ishot and isnew are read as booleans, the other fields as
								// strings.
								lifeentity.setIshot(jsonObject.getBoolean("ishot"));
								lifeentity.setIsnew(jsonObject.getBoolean("isnew"));
								lifeentity.setLogo(jsonObject.getString("logo"));
								lifeentity.setName(jsonObject.getString("name"));
								lifeentity.setUrl(jsonObject.getString("url"));
								list.add(lifeentity);
							}
							// pad the grid with empty cells up to a multiple of three
							for(int i=0;i<list.size()%3;i++){
								LifeEntity lifeentity=new LifeEntity();
									lifeentity.setUrl("");
									list.add(lifeentity);
								}
							
							adapter.notifyDataSetChanged();
							// Counts here include padding cells. Fewer than 10 hides the footer
							// and sets canload false; e.g. 45 services fail both tests, since 45
							// is below pageSize 100, and leave canload true.
							if(list.size()<10){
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
							Toast.makeText(LifeActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
									
					} catch (JSONException e) {
						e.printStackTrace();
						// Services read before the bad item are shown.
						adapter.notifyDataSetChanged();
					}
				}else {
					Toast.makeText(LifeActivity.this, getString(R.string.checkNetwork),Toast.LENGTH_SHORT).show();
				}
				// After any reply the footer and its spinner are hidden.
				load_more.setVisibility(View.GONE);
				progressBar1.setVisibility(View.GONE);

			}
		});
	}

	

	
	
	private GuideGallery mGallery;//自定义的对图片浏览Gallery
	private ArrayList<Home_pic_entity> home_piclist=new ArrayList<Home_pic_entity>();//头部滚动图片数据
	private Timer mTimer;
	private MyTask myTask;
	private static final int SCROLL_ACTION = 0;
	private Handler mHandler;
	private Home_headview_adapter mGalleryAdapter;//滚动图适配器
	private boolean mOnTouch = false;
	/**
	 * The timer fires MyTask every 4000 ms after a 4000 ms delay on its own thread, which is why
	 * MyTask only posts a message and leaves the gallery to mHandler on the main thread.
	 */
	private void initTask() {
		mTimer = new Timer();
		myTask = new MyTask();
		mTimer.schedule(myTask, 4000, 4000);
	}
	private class MyTask extends TimerTask {
		public void run() {
			if (!mOnTouch) {
				mHandler.sendEmptyMessage(SCROLL_ACTION);
			}
			
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the timer thread, so no scroll messages are posted after the activity
		// is gone.
		mTimer.cancel();
		super.onDestroy();
	}
}
