/*
 * Home screen with a picture carousel fed by the server and a dot indicator under it, plus four
 * image buttons that open the lottery, egg, shake and coupon screens. onCreate builds a Handler on
 * the main thread. It then calls initView, which wires the views, starts a 4-second Timer and
 * sends two form-encoded POST requests through AQuery. The timer thread only posts SCROLL_ACTION
 * messages, and while a finger is on the gallery no messages are posted. The slider reply refills
 * the picture list and refreshes the indicator and adapter. The lottery-time reply sets the flag
 * that gates the lottery button.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.Home_headview_adapter;
import com.dorritix.entity.Home_pic_entity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;
import com.dorritix.view.FlowIndicator;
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

/**
 * FileName: HomeActivity.java
 * 
 * 首頁
 */
public class HomeActivity extends SherlockActivity implements View.OnClickListener {

	private AQuery aQuery;
	private ImageView lottery;
	private ImageView egg;
	private ImageView shake;
	private ImageView homeCoupon;
	/** 按下手时为true则列表不会动 */
	private boolean mOnTouch = false;
	private GuideGallery mGallery;
	private FlowIndicator mMyView;
	/**
	 * Runs MyTask on its own thread every 4000 ms. It is created in initTask and cancelled in
	 * onDestroy.
	 */
	private Timer mTimer;
	private MyTask myTask;

	/**
	 * Built over home_piclist in initView and refreshed with notifyDataSetChanged after the slider
	 * reply refills that list.
	 */
	private Home_headview_adapter mGalleryAdapter;
	/** 轮播图片 */
	private ArrayList<Home_pic_entity> home_piclist = new ArrayList<Home_pic_entity>();

	/**
	 * Created in onCreate on the main thread, so its messages are handled there. This lets the
	 * timer thread move the gallery without touching views itself.
	 */
	private Handler mHandler;
	private static final int SCROLL_ACTION = 0;
	/**
	 * Starts true, so the lottery button works before the time check returns. It becomes false
	 * when the server answers state 1 or the request fails.
	 */
	private boolean isTimeForLottery = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);

		aQuery = new AQuery(this);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case SCROLL_ACTION:
					int pos = mGallery.getSelectedItemPosition();
					// At or past the last item the gallery steps back one instead of wrapping.
					// With a count of 3, position 2 moves to 1, and the next tick moves right to 2
					// again.
					if (pos >= (mGallery.getCount() - 1)) {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					} else {
						mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
					break;
				}
			}
		};

		// Runs after mHandler is assigned, because initView starts the timer whose task posts to
		// mHandler.
		initView();
	}

	private void initView() {
		lottery = (ImageView) findViewById(R.id.lottery);
		egg = (ImageView) findViewById(R.id.egg);
		shake = (ImageView) findViewById(R.id.shake);
		homeCoupon = (ImageView) findViewById(R.id.homeCoupon);
		lottery.setOnClickListener(this);
		egg.setOnClickListener(this);
		shake.setOnClickListener(this);
		homeCoupon.setOnClickListener(this);

		// 轮播控件
		mGallery = (GuideGallery) findViewById(R.id.home_headview_gallery);
		// Asks the parent view not to intercept touch events, so swipes reach the gallery.
		mGallery.getParent().requestDisallowInterceptTouchEvent(true);
		// The timer's ticks are skipped while a finger is on the gallery.
		mGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stays true from the first touch event until ACTION_UP or ACTION_CANCEL.
				// Returning false lets the gallery still handle the event itself.
				mOnTouch = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
				return false;
			}
		});
		mMyView = (FlowIndicator) findViewById(R.id.home_headview_indicator);
		mGalleryAdapter = new Home_headview_adapter(HomeActivity.this,
				home_piclist);
		// The list is still empty here, so the indicator starts with zero dots until the slider
		// request fills the list.
		mMyView.setCount(home_piclist.size());
		mGallery.setAdapter(mGalleryAdapter);
		initTask();
		mGallery.setFocusable(true);
		mGallery.setSelection(0);
		// 选中时更改指示点
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (home_piclist.size() != 0) {
					// Folds the position into the list's range: with 3 pictures, position 7
					// selects dot 1.
					int index = position % home_piclist.size();
					mMyView.setSeletion(index);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// 点击轮播图片跳转相应页面
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Linktype picks the target screen. Types 0 and 9 open HuoDongActivity with the
				// description and link. Type 1 opens WelfareDetailActivity with type 2, and type 2
				// opens it with type 1. Type 3 opens CouponDetailActivity, and any other value
				// does nothing.
				if (home_piclist.size() != 0) {
					int index = position % home_piclist.size();
					if (home_piclist.get(index).getLinktype().equals("0")) {
						Intent intent = new Intent(HomeActivity.this,
								HuoDongActivity.class);
						intent.putExtra("name", home_piclist.get(index)
								.getDescription());
						intent.putExtra("externalLink", home_piclist.get(index)
								.getLinkvalue());
						startActivity(intent);
						// The slide animation is applied through getParent(), as in every
						// navigation in this class.
						getParent().overridePendingTransition(
								R.anim.translate_in, R.anim.translate_out);
					} else if (home_piclist.get(index).getLinktype()
							.equals("1")) {
						Intent intent = new Intent(HomeActivity.this,
								WelfareDetailActivity.class);
						intent.putExtra("id", home_piclist.get(index)
								.getLinkvalue());
						intent.putExtra("type", "2");
						intent.putExtra("exist", "0");
						startActivity(intent);
						getParent().overridePendingTransition(
								R.anim.translate_in, R.anim.translate_out);
					} else if (home_piclist.get(index).getLinktype()
							.equals("2")) {
						Intent intent = new Intent(HomeActivity.this,
								WelfareDetailActivity.class);
						intent.putExtra("id", home_piclist.get(index)
								.getLinkvalue());
						intent.putExtra("type", "1");
						intent.putExtra("exist", "0");
						startActivity(intent);
						getParent().overridePendingTransition(
								R.anim.translate_in, R.anim.translate_out);
					} else if (home_piclist.get(index).getLinktype()
							.equals("3")) {
						Intent intent = new Intent(HomeActivity.this,
								CouponDetailActivity.class);
						intent.putExtra("id", home_piclist.get(index)
								.getLinkvalue());
						intent.putExtra("exist", "0");
						startActivity(intent);
						getParent().overridePendingTransition(
								R.anim.translate_in, R.anim.translate_out);
					} else if (home_piclist.get(index).getLinktype()
							.equals("9")) {
						Intent intent = new Intent(HomeActivity.this,
								HuoDongActivity.class);
						intent.putExtra("name", home_piclist.get(index)
								.getDescription());
						intent.putExtra("externalLink", home_piclist.get(index)
								.getLinkvalue());
						startActivity(intent);
						getParent().overridePendingTransition(
								R.anim.translate_in, R.anim.translate_out);
					}
				}
			}
		});

		// 获取轮播图片列表
		getHomeSlider();
		// 查询活动时间
		isTimeForLottery();
	}

	/**
	 * Posts an empty form to the lottery-time endpoint and sets isTimeForLottery from the reply.
	 * State 0 enables the lottery button and state 1 disables it. Any other state, or a JSON
	 * error, leaves the flag unchanged. A non-200 status disables the button and shows a network
	 * toast.
	 */
	private void isTimeForLottery() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.isTimeForLottery);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 编码参数
		UrlEncodedFormEntity entity = null;
		try {
			// If this throws, entity stays null and the post is still sent with it.
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// 进行请求
		aQuery.post(url, "application/x-www-form-urlencoded", entity,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									isTimeForLottery = true;
								} else if (state.equals("1")) {
									isTimeForLottery = false;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							isTimeForLottery = false;
							Toast.makeText(
									HomeActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Sends the stored user's phone number and rebuilds the carousel from the reply. State 0
	 * replaces the pictures, and state 2 is ignored without a message. Any other state shows the
	 * server's msg text as a toast.
	 */
	private void getHomeSlider() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getHomeSlider);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Reads user record 1 from the local database; its phone is the only request parameter.
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1L).getPhone()));
		// 编码参数
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// 进行请求
		aQuery.post(url, "application/x-www-form-urlencoded", entity,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									// Cleared and refilled in place rather than reassigned, so
									// this stays the same list object that initView handed to the
									// adapter.
									home_piclist.clear();
									JSONArray jsonArray = object
											.getJSONArray("data");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject itemObject = jsonArray
												.getJSONObject(i);
										Home_pic_entity home_pic_entity = new Home_pic_entity();
										home_pic_entity
												.setDescription(itemObject
														.getString("description"));
										home_pic_entity.setImage(itemObject
												.getString("image"));
										home_pic_entity.setLinktype(itemObject
												.getString("linktype"));
										home_pic_entity.setLinkvalue(itemObject
												.getString("linkvalue"));
										home_pic_entity
												.setTypeexplain(itemObject
														.getString("typeexplain"));
										home_piclist.add(home_pic_entity);
									}
									// The indicator count follows the new size. An empty result
									// puts the top_bg drawable behind the gallery instead.
									mMyView.setCount(home_piclist.size());
									if (home_piclist.size() < 1) {
										// 设置背景图片
										mGallery.setBackgroundResource(R.drawable.top_bg);
									}
									mGalleryAdapter.notifyDataSetChanged();
								} else if (!state.equals("2")) {
									String msg = object.getString("msg");
									Toast.makeText(
											HomeActivity.this,
											msg,
											Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(HomeActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/** 轮播图更换线程 */
	private class MyTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts a message, and mHandler moves the gallery
			// on the main thread. Ticks that arrive while a finger is down are dropped, not
			// queued.
			if (!mOnTouch) {
				mHandler.sendEmptyMessage(SCROLL_ACTION);
			}
		}
	}

	/** 计时器自动循环主页图片 */
	private void initTask() {
		mTimer = new Timer();
		myTask = new MyTask();
		// The first scroll comes after 4 seconds, then one every 4 seconds until onDestroy cancels
		// the timer.
		mTimer.schedule(myTask, 4000, 4000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lottery:
			// Taps that TimeJudgmentUtils reports as a fast double click are ignored, here and in
			// the other three buttons.
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				// Gated by the flag the server sets; while it is false, only the not-started toast
				// appears.
				if (isTimeForLottery) {
					Intent intent = new Intent(this, LotteryActivity.class);
					intent.putExtra("type", "1");
					startActivity(intent);
					getParent().overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				} else {
					Toast.makeText(this, "活动未开始", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.egg:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent = new Intent(this, EggActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
			break;
		case R.id.shake:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				// Shake opens the same LotteryActivity, told apart from the lottery button by type
				// 2 instead of 1.
				Intent intent = new Intent(this, LotteryActivity.class);
				intent.putExtra("type", "2");
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
			break;
		case R.id.homeCoupon:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent = new Intent(this, CouponActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
			break;
		}
	}

	/**
	 * Time of the last back press that showed the exit toast. Because it starts at 0, the first
	 * press always shows the toast.
	 */
	private long mExitTime;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms finish the activity. A press at 10000 ms shows the
			// toast, one at 11500 ms finishes, and a press at 12500 ms instead would show the
			// toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出南小惠", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, so no SCROLL_ACTION is posted for a gallery on a
		// destroyed screen.
		mTimer.cancel();
		super.onDestroy();
	}
}
