/*
 * Builds the "mine" hub screen: a set of entries that each open another screen, plus a header
 * filled from the server. onCreate registers with EventBus before initView starts two independent
 * requests. getUserInfo fills the avatar, nickname, sex icon and coin count, and isOutNotice
 * drives the unread red dot. PersonRefreshEvent and MessageRefreshEvent, posted on the default
 * bus, re-run these requests on the main thread, and onDestroy unregisters so that events stop
 * reaching this instance.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.event.MessageRefreshEvent;
import com.dorritix.event.PersonRefreshEvent;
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

/**
 * 我的界面
 */
public class MineActivity extends SherlockActivity implements View.OnClickListener {
	private LinearLayout mineWelfare;// 我的福利
	private LinearLayout mineIndent;// 我的订单
	private LinearLayout mineCoupon;// 我的优惠券
	private LinearLayout mineAddress;// 收货地址
	private LinearLayout mineMessage;// 我的消息
	private LinearLayout mineAboutUs;// 关于我们
	private LinearLayout mineSetting;// 设置
	private AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_layout);
		aQuery = new AQuery(this);
		// Registered before any request, so refresh events posted while this screen exists are
		// delivered; it is paired with the unregister call in onDestroy.
		EventBus.getDefault().register(this); // 注册EventBus
		initView();
	}

	/** 初始化控件 */
	private void initView() {
		mineWelfare = (LinearLayout) findViewById(R.id.mineWelfare);
		mineIndent = (LinearLayout) findViewById(R.id.mineIndent);
		mineCoupon = (LinearLayout) findViewById(R.id.mineCoupon);
		mineAddress = (LinearLayout) findViewById(R.id.mineAddress);
		mineMessage = (LinearLayout) findViewById(R.id.mineMessage);
		mineAboutUs = (LinearLayout) findViewById(R.id.mineAboutUs);
		mineSetting = (LinearLayout) findViewById(R.id.mineSetting);
		mineWelfare.setOnClickListener(this);
		mineIndent.setOnClickListener(this);
		mineCoupon.setOnClickListener(this);
		mineAddress.setOnClickListener(this);
		mineMessage.setOnClickListener(this);
		mineAboutUs.setOnClickListener(this);
		mineSetting.setOnClickListener(this);
		getUserInfo();
		isOutNotice();
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserInfo);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Both requests identify the user by the phone number of stored user record 1.
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							JSONObject data = object.getJSONObject("data");
							// The two false flags turn off AQuery's memory and file caching, so a
							// changed avatar appears on the next refresh; R.drawable.product is
							// shown if the image fails to load.
							aQuery.id(R.id.headImg).image(MainActivity.getImg(aQuery) + data.getString("head"), false, false, 0, R.drawable.product);
							aQuery.id(R.id.NickName).text(data.getString("nickname"));
							// Only these two exact values set an icon; any other value leaves the
							// image that the layout already has.
							if (data.getString("sex").equals("男")) {
								aQuery.id(R.id.mineSex).image(R.drawable.man);
							} else if (data.getString("sex").equals("女")) {
								aQuery.id(R.id.mineSex).image(R.drawable.women);
							}
							aQuery.id(R.id.jifen).text(data.getString("coin"));
							// The header block is made visible only after a state "0" response has
							// filled it.
							aQuery.id(R.id.mine_ll).visibility(View.VISIBLE);
						} else if (state.equals("2")) {
							Toast.makeText(MineActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
						} else {
							String msg = object.getString("msg");
							Toast.makeText(MineActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed reply only logs the stack trace; the header keeps whatever
						// it showed before.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MineActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 判断是否有未读通知
	 */
	private void isOutNotice() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.isOutNotice);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						// The server reports unread notices with state "0". Any other state hides
						// the dot with INVISIBLE, which keeps its space so the layout does not
						// shift.
						if (state.equals("0")) {
							aQuery.id(R.id.redPoint).visibility(View.VISIBLE);
						} else {
							aQuery.id(R.id.redPoint).visibility(View.INVISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MineActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Each case runs the same steps. A fast-double-click check stops a quick second tap from
		// opening a second copy. The case then starts the target screen and applies the slide
		// animation through getParent(), the activity this screen is embedded in.
		switch (v.getId()) {
		case R.id.mineWelfare:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent welfareIntent = new Intent(this, MyWelfareActivity.class);
				startActivity(welfareIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.mineIndent:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent myTicketIntent = new Intent(this, MyTicketActivity.class);
				startActivity(myTicketIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.mineCoupon:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent couponIntent = new Intent(this, MyCouponActivity.class);
				startActivity(couponIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.mineAddress:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent addressIntent = new Intent(this, RecieverAddressActivity.class);
				startActivity(addressIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.mineMessage:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent messageIntent = new Intent(this, MessageActivity.class);
				startActivity(messageIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.mineAboutUs:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent aboutUsIntent = new Intent(this, AboutUsActivity.class);
				startActivity(aboutUsIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.mineSetting:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent settingIntent = new Intent(this, SettingActivity.class);
				startActivity(settingIntent);
				this.getParent().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		}
	}

	/**
	 * EventBus matches these handlers by the onEventMainThread name and the event type, and
	 * delivers them on the UI thread so views can be updated directly.
	 */
	public void onEventMainThread(PersonRefreshEvent event) {
		getUserInfo();
	}

	/**
	 * MessageActivity posts this after loading a page, so the red dot reflects the notices just
	 * fetched.
	 */
	public void onEventMainThread(MessageRefreshEvent event) {
		isOutNotice();
	}

	/** 取消EventBus */
	@Override
	protected void onDestroy() {
		// Without this, the default bus would keep a reference to the destroyed activity and go on
		// calling its handlers.
		EventBus.getDefault().unregister(this); // 取消EventBus
		super.onDestroy();
	}
}
