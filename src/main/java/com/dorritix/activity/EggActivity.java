/*
 * Runs a smash-the-golden-egg screen. A list header holds an egg that shakes when the screen
 * opens. Tapping it swings a hammer, and when that animation ends the broken-egg images appear and
 * the hit is posted to the server. The reply's state picks a sound from the SoundPool and one of
 * two views for the shared dialog cardDLG; a win keeps the server's msg in welId for the claim
 * handler in onClick. Below the header, getEggsList fills list one page at a time: the scroll
 * listener asks for the next page, and the request callback sets pageNo and canload to decide
 * whether another may be asked for.
 */
package com.dorritix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.adapter.EggAdapter;
import com.dorritix.entity.EggEntity;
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

/**
 * @描述 : 砸金蛋活动界面
 */
public class EggActivity extends BaseActivity implements OnClickListener {

	private AQuery aQuery;
	private EggAdapter adapter;
	private ListView eggListView;
	private View headview;
	private ImageView eggIV, suiEgg;
	private ImageView eggFaguang, eggPoint, eggMoney, hammer, eggCaiDai;
	private TextView getWelfare, moreWelfare;
	private TextView loadmore_text;
	private ProgressBar progressBar1;
	private SoundPool pool;
	/**
	 * One dialog serves both outcomes; hitEgg swaps its content between view1 for a win and view2
	 * for a loss.
	 */
	Dialog cardDLG;
	View view1 ,view2;
	/**
	 * Set from the server's msg on a win and sent as the id extra when the claim button is tapped;
	 * it stays empty until a win.
	 */
	String welId = "";
	private List<EggEntity> list = new ArrayList<EggEntity>();
	private View footView;
	private LinearLayout load_more;
	/**
	 * Sound ids returned by SoundPool.load: sourceid2 plays on a win, sourceid3 on each loss that
	 * shows the dialog.
	 */
	private int sourceid2 = 0;
	private int sourceid3 = 0;
	private Animation shake = null;
	Handler handler = new Handler();
	/**
	 * 1-based page index sent as pageIndex; it is raised before each further request and lowered
	 * again when that request fails, so the same page is asked for next time.
	 */
	private int pageNo = 1;
	/**
	 * Paging gate: cleared when a load starts so repeated scroll events don't stack requests, and
	 * set again by the callback only when another page may exist or a retry is allowed.
	 */
	private boolean canload = true;
	private int pageSize = 10;
	TextView failureMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.egg_layout);
		setTitle("砸金蛋");
		aQuery = new AQuery(this);
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// 第一个参数：同时播放数据流的最大个数，第二数据流类型，第三个参数：声音的质量
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid2 = pool.load(this, R.raw.shake_match, 0);
		sourceid3 = pool.load(this, R.raw.shake_nomatch, 0);
		initView();
	}

	private void initHeadView() {
		headview = getLayoutInflater()
				.inflate(R.layout.egg_headview, null);
		suiEgg = (ImageView) headview.findViewById(R.id.suiEgg);
		eggCaiDai = (ImageView) headview.findViewById(R.id.eggCaiDai);
		eggFaguang = (ImageView) headview.findViewById(R.id.eggFaguang);
		eggPoint = (ImageView) headview.findViewById(R.id.eggPoint);
		eggMoney = (ImageView) headview.findViewById(R.id.eggMoney);
		eggIV = (ImageView) headview.findViewById(R.id.eggIV);
		// Taps during the opening shake are ignored because the shake listener clears clickable; a
		// quick second tap is dropped by isFastDoubleClick.
		eggIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TimeJudgmentUtils.isFastDoubleClick()) {
				} else {
					Animation operatingAnim = AnimationUtils.loadAnimation(
							EggActivity.this, R.anim.chuizi_anim);
					LinearInterpolator lin = new LinearInterpolator();
					operatingAnim.setInterpolator(lin);
					hammer = (ImageView) headview.findViewById(R.id.hammer);
					hammer.startAnimation(operatingAnim);

					// Attached just after startAnimation; this is still in time, since the end
					// callback arrives later on the UI thread.
					operatingAnim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							
							// Replaces the whole egg with the broken egg and its effect images,
							// then asks the server for the result; the dialog appears only when
							// that reply arrives.
							eggIV.setVisibility(View.GONE);
							suiEgg.setVisibility(View.VISIBLE);
							eggCaiDai.setVisibility(View.VISIBLE);
							eggFaguang.setVisibility(View.VISIBLE);
							eggPoint.setVisibility(View.VISIBLE);
							eggMoney.setVisibility(View.VISIBLE);
							hitEgg();
						}
					});
				}
			}
		});
		LayoutInflater layout = LayoutInflater.from(this);
		// Both result views are inflated once here and reused for every hit.
		view1 = layout.inflate(R.layout.winning_dialog, null);
		view2 = layout.inflate(R.layout.no_winning, null);
		failureMessage = (TextView) view2.findViewById(R.id.failureMessage);
		getWelfare = (TextView) view1.findViewById(R.id.getWelfare);
		moreWelfare = (TextView) view2.findViewById(R.id.moreWelfare);
		getWelfare.setOnClickListener(this);
		moreWelfare.setOnClickListener(this);
		// Built with no content; hitEgg supplies the layout each time it shows the dialog.
		cardDLG = new AlertDialog.Builder(this)
		.create();
		cardDLG.setCanceledOnTouchOutside(false);
	}

	private void initView() {
		initHeadView();
		footView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The no-op listener makes the footer consume its own taps, so they never reach
		// onItemClick, where position - 1 would run past the end of list.
		footView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		load_more = (LinearLayout) footView.findViewById(R.id.foot);
		loadmore_text = (TextView) footView.findViewById(R.id.add);
		progressBar1 = (ProgressBar) footView
				.findViewById(R.id.progressBar1);
		adapter = new EggAdapter(this, list);
		eggListView = (ListView) findViewById(R.id.eggListView);
		eggListView.addHeaderView(headview);
		eggListView.addFooterView(footView);
		eggListView.setHeaderDividersEnabled(false);
		eggListView.setFooterDividersEnabled(false);
		eggListView.setAdapter(adapter);
		eggListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (TimeJudgmentUtils.isFastDoubleClick()) {
				} else if (position == 0) {
				} else {
					Intent intent = new Intent(EggActivity.this,
							WelfareDetailActivity.class);
					intent.putExtra("id", list.get(position - 1).getWelid());
					intent.putExtra("type", "2");
					intent.putExtra(
							"exist",
							UserDbService.getInstance(EggActivity.this)
									.loadUser(1).getPhone());
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}

			}
		});
		eggListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int arg1) {
				// getCount includes the header and the footer, so the last position is the footer,
				// and a load starts when it is visible as the scroll state changes.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					if (canload) {
						canload = false;
						loadmore_text.setText("更多数据加载中...");
						load_more.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.VISIBLE);
						// pageNo is raised inside the delayed Runnable, so it changes only when
						// the request for that page is sent; onDestroy removes a Runnable that is
						// still pending.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								pageNo += 1;
								getEggsList();
							}
						}, 1000);
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		// The first shake runs with the egg unclickable; the listener below restores clicks when
		// it ends.
		eggIV.startAnimation(shake);
		shake.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				eggIV.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				eggIV.setClickable(true);
			}
		});
		// Requests page 1; later pages come only from the scroll listener.
		getEggsList();
	}

	/**
	 * @描述 : 敲击金蛋接口
	 */
	private void hitEgg() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.hitEgg);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(EggActivity.this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The state field picks the outcome: "0" is a win, "", "3", "4" and "7" are losses with
		// their own text in view2, and any other state only toasts msg without showing the dialog.
		aQuery.post(url, "application/x-www-form-urlencoded", entity,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									// Arguments are left and right volume 1, priority 0, loop 0 so
									// the sound plays once, and rate 1 for normal speed.
									pool.play(sourceid2, 1, 1, 0, 0, 1);
									// show() comes first so that the dialog's own layout,
									// installed when it is first shown, does not replace view1.
									cardDLG.show();
									cardDLG.getWindow().setContentView(view1);
									// Stored in the same callback that shows the dialog, so it is
									// set before getWelfare can be tapped.
									welId = object.getString("msg");
								} else if (state.equals("")) {
									pool.play(sourceid3, 1, 1, 0, 0, 1);
									failureMessage.setText("已砸过金蛋");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								} else if (state.equals("3")) {
									pool.play(sourceid3, 1, 1, 0, 0, 1);
									failureMessage.setText("差一点就抢到这个福利了");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								} else if (state.equals("4")) {
									pool.play(sourceid3, 1, 1, 0, 0, 1);
									failureMessage.setText("手慢，福利已被抢光");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								}else if (state.equals("7")) {
									pool.play(sourceid3, 1, 1, 0, 0, 1);
									failureMessage.setText("机会已用光，明天再来试试手气吧");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								}  else {
									String msg = object.getString("msg");
									Toast.makeText(EggActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(EggActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * @描述 : 砸金蛋福利列表
	 */
	private void getEggsList() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getEggsList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(EggActivity.this).loadUser(1).getPhone()));
		// pageIndex and pageSize together select rows (pageNo-1)*10 onward; with pageNo 3 that is
		// the third block of 10.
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
						// Hidden first, so only the "no more" branch below leaves the footer
						// showing.
						load_more.setVisibility(View.GONE);
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									JSONArray jsonArray = object
											.getJSONArray("data");
									// Each item becomes an EggEntity appended to list, so rows
									// from earlier pages stay in place.
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject job = jsonArray
												.getJSONObject(i);
										EggEntity entity = new EggEntity();
										entity.setLogo(job.getString("logo"));
										entity.setName(job.getString("name"));
										entity.setQty(job.getString("qty"));
										entity.setRemaining_qty(job
												.getString("remaining_qty"));
										entity.setValue(job.getString("value"));
										entity.setWelid(job.getString("welid"));
										list.add(entity);
									}
									adapter.notifyDataSetChanged();
									// Fewer rows in total than one page means the first page came
									// back short: paging stops and the footer stays hidden, e.g. 7
									// rows after page 1.
									if (list.size() < pageSize) {
										load_more.setVisibility(View.GONE);
										canload = false;
									} else {
										// With pageSize 10: page 2 bringing 5 rows gives 2*10 = 20
										// > 15, so paging stops and the footer reads "no more";
										// page 2 bringing 10 rows gives 20 = 20, so loading stays
										// allowed and page 3 decides.
										if (pageNo * pageSize > list.size()
												&& list.size() >= pageSize) {
											canload = false;
											loadmore_text.setText("没有更多内容了");
											load_more
													.setVisibility(View.VISIBLE);
										} else {
											canload = true;
										}
									}
								} else if (state.equals("2")) {
								} else {
									String msg = object.getString("msg");
									Toast.makeText(EggActivity.this, msg,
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
							Toast.makeText(EggActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
							pageNo--;
							canload = true;
						}
						// The spinner is hidden on every path, including a JSON error.
						progressBar1.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the loss dialog and leaves the screen through the normal back handling.
		case R.id.moreWelfare:
			if (TimeJudgmentUtils.isFastDoubleClick()) {
			} else {
				cardDLG.dismiss();
				onBackPressed();
			}
			break;
		case R.id.getWelfare:
			if (TimeJudgmentUtils.isFastDoubleClick()) {
			} else {
				// Opens the won welfare by welId with type "1"; finish() removes this screen, so
				// Back from the detail screen does not return to the broken egg.
				Intent intent = new Intent(EggActivity.this, MyWelfareDetailActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("id", welId);
				intent.putExtra("exist", UserDbService.getInstance(EggActivity.this).loadUser(1).getPhone());
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a page-load Runnable still waiting out its one-second delay, so getEggsList cannot
		// run after the screen is gone; release() frees the loaded sounds.
		handler.removeCallbacksAndMessages(null);
		pool.release();
		super.onDestroy();
	}
}
