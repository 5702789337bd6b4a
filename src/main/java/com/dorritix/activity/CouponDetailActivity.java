/*
 * Shows one coupon's details and lets the user claim it and share it. onCreate reads the coupon id
 * and claimed flag passed by CouponActivity, sets up the claim button from that flag and asks for
 * the details. The detail reply fills the views, stores the bus id and share fields, and sets
 * isLoaded so the rebuilt options menu gains a share item. A successful claim grays the button and
 * posts CouponRefreshEvent so a registered CouponActivity reloads its list, and the share item
 * opens a share sheet built from the fields the detail reply stored.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.event.CouponRefreshEvent;
import com.dorritix.onekeyshare.OnekeyShare;
import com.dorritix.onekeyshare.ShareContentCustomizeDemo;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CouponDetailActivity extends BaseActivity {
	/**
	 * Coupon id from the "id" extra; it is sent as couponid for the details and as coupon_id when
	 * claiming, and it goes into the share link.
	 */
	private String id = "";
	private String exist = "";
	private AQuery aQuery;
	private Button couponDetailGet;
	/**
	 * Filled from bus_id by a successful detail reply; until then the bus row opens
	 * BusDetailActivity with an empty id.
	 */
	private String busId = "";
	private String shareTile = "";
	private String busName = "";
	private String share_img = "";
	private String share_filepath = "";

	/**
	 * Set by a successful detail reply; onCreateOptionsMenu adds the share item only while this is
	 * true.
	 */
	private boolean isLoaded = false;
	private MenuItem menu_manage;
	/**
	 * (int)(Math.random() * 100000) is 0 to 99999, so this id falls between -99999 and 0.
	 * onOptionsItemSelected matches the share item by this id.
	 */
	private int shareItemId = 0 - (int) (Math.random() * 100000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_detail_layout);
		setTitle("优惠券详情");
		id = getIntent().getStringExtra("id");
		exist = getIntent().getStringExtra("exist");
		aQuery = new AQuery(this);
		couponDetailGet = (Button) findViewById(R.id.couponDetailGet);
		// The "exist" extra must be present, since equals is called on it directly. "0" gives a
		// colored button that calls getCoupon; any other value shows the claimed look and turns
		// clicks off.
		if (exist.equals("0")) {
			couponDetailGet.setBackgroundColor(getResources().getColor(
					R.color.mainColor));
			couponDetailGet.setText("免费领取");
			couponDetailGet.setClickable(true);
			couponDetailGet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TimeJudgmentUtils.isFastDoubleClick()) {
						getCoupon();
					}
				}
			});
		} else {
			couponDetailGet
					.setBackgroundColor(getResources().getColor(R.color.gray_c3c3c3));
			couponDetailGet.setText("已领取");
			couponDetailGet.setClickable(false);
		}
		aQuery.id(R.id.bus_ll).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(CouponDetailActivity.this,
							BusDetailActivity.class);
					intent.putExtra("id", busId);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			}
		});
		getCouponDetail();
	}

	private void getCouponDetail() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getCouponDetail);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("couponid", id));
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1L).getPhone()));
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
						if (status.getCode() == 200) {
							try {
								// Only "0" fills the screen. "2" is dropped without a message, and
								// any other state shows the reply's msg.
								String state = object.getString("state");
								if (state.equals("0")) {
									// onCreateOptionsMenu adds the share item only once this is
									// true, so the menu is rebuilt here.
									isLoaded = true;
									supportInvalidateOptionsMenu();
									JSONObject data = object
											.getJSONObject("data");
									// The full logo URL is kept so that showShare can look up the
									// file AQuery cached for this image.
									share_img = MainActivity
											.getImg(aQuery)
											+ data.getString("bus_logo");
									aQuery.id(R.id.busImg)
											.image(MainActivity.getImg(aQuery)
															+ data.getString("bus_logo"),
													false, true, 0,
													R.drawable.bus_default);
									aQuery.id(R.id.couponDetailTitle).text(
											data.getString("name"));
									aQuery.id(R.id.busName).text(
											data.getString("bus_name"));
									aQuery.id(R.id.couponDetailContent).text(
											data.getString("bus_name"));
									aQuery.id(R.id.couponDetailIndate).text(
											data.getString("failure_datetime"));
									aQuery.id(R.id.couponDetailParcel).text(
											data.getString("qty"));
									aQuery.id(R.id.couponDetailUsage).text(
											data.getString("detail"));
									aQuery.id(R.id.busJuli).text(
											data.getString("address"));
									busId = data.getString("bus_id");
									shareTile = data.getString("name");
									busName = data.getString("bus_name");
									aQuery.id(R.id.couponDetail_ll).visibility(
											View.VISIBLE);
									aQuery.id(R.id.coupon_no).visibility(
											View.INVISIBLE);
								} else if (!state.equals("2")) {
									String msg = object.getString("msg");
									Toast.makeText(CouponDetailActivity.this,
											msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// If parsing fails after isLoaded was set, the share item still
								// appears, using whatever share fields were stored before the
								// failure.
								e.printStackTrace();
							}
						} else {
							// On a failed request the detail block is hidden and the
							// couponDetail_no view is shown instead.
							aQuery.id(R.id.couponDetail_ll).visibility(
									View.INVISIBLE);
							aQuery.id(R.id.couponDetail_no).visibility(
									View.VISIBLE);
							Toast.makeText(CouponDetailActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	private void getCoupon() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getCoupon);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("coupon_id", id));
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
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									// This gives the button the same claimed look as onCreate's
									// else branch. The event makes CouponActivity reload, so that
									// row's exist value is fetched again.
									couponDetailGet
											.setBackgroundColor(getResources().getColor(R.color.gray_c3c3c3));
									couponDetailGet.setText("已领取");
									couponDetailGet.setClickable(false);
									EventBus.getDefault().post(
											new CouponRefreshEvent());
								} else if (state.equals("2")) {
									// State "2" and state "3" get fixed messages; any other
									// non-zero state shows the reply's msg.
									Toast.makeText(CouponDetailActivity.this,
											"该优惠券已领取", Toast.LENGTH_SHORT)
											.show();
								} else if (state.equals("3")) {
									Toast.makeText(CouponDetailActivity.this,
											"领取失败", Toast.LENGTH_SHORT).show();
								} else {
									String msg = object.getString("msg");
									Toast.makeText(CouponDetailActivity.this,
											msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(CouponDetailActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	private void showShare() {
		// The file AQuery cached for the coupon's logo is used when there is one; otherwise
		// MainActivity.TEST_IMAGE is used, so an image path is set in both cases.
		if (aQuery.getCachedFile(share_img) == null) {
			share_filepath = MainActivity.TEST_IMAGE;
		} else {
			share_filepath = aQuery.getCachedFile(share_img).getPath();
		}
		// The link carries the coupon id and type 2. It is used in the share text and as the link
		// and site link.
		String url = "http://www.share-host.example/share.aspx?id=" + id + "&type=2";
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle("我在南小惠领免费的优惠券，这么多优惠领到手软~");
		oks.setText("我在南小惠领免费的优惠券，这么多优惠领到手软~" + shareTile + url);
		oks.setImagePath(share_filepath);

		oks.setUrl(url);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(url,
				shareTile));

		// 启动分享GUI
		oks.show(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every call. As a result, the share item appears only
		// after supportInvalidateOptionsMenu runs with isLoaded true, and it is never added twice.
		menu.clear();
		if (isLoaded) {
			menu_manage = menu.add(Menu.NONE, shareItemId, Menu.NONE, null);
			menu_manage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu_manage.setIcon(R.drawable.share);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including the share item, is still passed to the base class after this
		// check.
		if (item.getItemId() == shareItemId) {
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				showShare();
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
