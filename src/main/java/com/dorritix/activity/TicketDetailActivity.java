/*
 * Shows one coupon's detail page for the goodsId passed in the intent, loaded by a form-encoded
 * POST whose JSON reply fills the views and stores busId, price and value. A scroll listener
 * compares the scroll offset with the buy bar's top, which is measured when the window gains
 * focus. Once the page scrolls past that point, a copy of the bar is inflated and added as its own
 * window just below the action bar, and it is removed when the page scrolls back. The floating
 * view and its layout params are static, so every instance shares them. onPause and onDestroy
 * remove the window, and onRestart checks the current scroll again; both buy buttons open the
 * order page with the same goodsId.
 */
package com.dorritix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;
import com.dorritix.view.MyScrollView;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketDetailActivity extends BaseActivity implements MyScrollView.OnScrollListener{
	private AQuery aQuery;
	private TextView ticketPrice1,ticketValue,ticketValue1;
	private Button snapUp,snapUp1;
	private LinearLayout bus_ll;
	/**
	 * Empty until the detail reply arrives; the shop row sends it to BusDetailActivity as "id", so
	 * a tap before then sends "".
	 */
	private String busId="";
	private String title = "";
	private String goodsId = "";
	/**
	 * Set with a ¥ prefix by the detail callback and copied into the floating bar when it is
	 * inflated, so a bar shown before the reply shows empty text.
	 */
	private String price = "";
	private String value = "";
	private WindowManager mWindowManager;
	private LinearLayout mBuyLayout;
	private MyScrollView myScrollView;
	/**
	 * Pixel sizes: the width, height and top are read once for the floating window; buyLayoutTop
	 * is mBuyLayout's top within its parent and is compared with the scroll offset.
	 */
	private int screenWidth;
	private int buyLayoutHeight;
	private int buyLayoutTop;
	private int myScrollViewTop;
	/**
	 * Set by showSuspend and set back to null by removeSuspend after it leaves the window manager;
	 * onScroll uses null to tell whether the floating bar is showing.
	 */
	private static View suspendView;
	/**
	 * Built on the first showSuspend and reused afterwards, so width, height and y keep the values
	 * measured at that moment.
	 */
	private static WindowManager.LayoutParams suspendLayoutParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_detail_layout);
		title = getIntent().getStringExtra("title");
		goodsId = getIntent().getStringExtra("goodsId");
		setTitle(title);
		aQuery = new AQuery(this);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        // initView must run before getGoodsDetail because the reply callback writes into
        // ticketValue, which initView looks up.
        initView();
        getGoodsDetail();
	}
	
	private void initView(){
		myScrollView = (MyScrollView) findViewById(R.id.ticket_ll);
        mBuyLayout = (LinearLayout) findViewById(R.id.buy);
        myScrollView.setOnScrollListener(this);
		snapUp = (Button)findViewById(R.id.snapUp);
		ticketValue = (TextView)findViewById(R.id.ticketValue);
		bus_ll = (LinearLayout)findViewById(R.id.bus_ll);
		snapUp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A tap is ignored when TimeJudgmentUtils.isFastDoubleClick() returns true, so a
				// quick double tap does not open the order page twice.
				if(!TimeJudgmentUtils.isFastDoubleClick()){
				Intent intent = new Intent(TicketDetailActivity.this, IndentDetailActivity.class);
				intent.putExtra("goodsId", goodsId);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
			
		});
		bus_ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!TimeJudgmentUtils.isFastDoubleClick()){
					Intent intent = new Intent(TicketDetailActivity.this, BusDetailActivity.class);
					intent.putExtra("id", busId);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					}
			}
			
		});
	}
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) {
                    // Sizes are read here rather than in onCreate because views have no laid-out
                    // height or top until the first layout pass.
                    buyLayoutHeight = mBuyLayout.getHeight();
                    buyLayoutTop = mBuyLayout.getTop();
                    // The action bar height is added so the floating window's y lines up with the
                    // scroll view's top on screen.
                    myScrollViewTop = myScrollView.getTop()+getActionBar().getHeight();
            }
    }
 
    @Override
    public void onScroll(int scrollY) {
            // With buyLayoutTop 400, scrollY 420 shows the bar once, since the null check blocks a
            // second add; scrollY 380 fails the first test and passes the second (height is not
            // negative), so the bar is removed.
            if (scrollY >= buyLayoutTop) {
                    if (suspendView == null) {
                            showSuspend();
                    }
            } else if (scrollY <= buyLayoutTop + buyLayoutHeight) {
                    if (suspendView != null) {
                            removeSuspend();
                    }
            }
    }
 
    private void showSuspend() {
            if (suspendView == null) {
                    // Inflated with no parent because it is placed in its own window, not in the
                    // activity's view tree.
                    suspendView = LayoutInflater.from(this).inflate(R.layout.buy_layout, null);
                    ticketPrice1 = (TextView)suspendView.findViewById(R.id.ticketPrice);
                    ticketValue1 = (TextView)suspendView.findViewById(R.id.ticketValue);
                    snapUp1 = (Button)suspendView.findViewById(R.id.snapUp);
                    // The strike-through flag is ORed in so the paint's other flags stay set; it
                    // crosses out the original value next to the price.
                    ticketValue1.getPaint().setFlags(ticketValue1.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ticketPrice1.setText(price);
                    ticketValue1.setText(value);
                    snapUp1.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if(!TimeJudgmentUtils.isFastDoubleClick()){
							Intent intent = new Intent(TicketDetailActivity.this, IndentDetailActivity.class);
							intent.putExtra("goodsId", goodsId);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
							}
						}
                    	
                    });
                    if (suspendLayoutParams == null) {
                            suspendLayoutParams = new WindowManager.LayoutParams();
                            // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let key input and
                            // touches outside the bar pass to the activity underneath.
                            suspendLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                            suspendLayoutParams.format = PixelFormat.RGBA_8888;
                            suspendLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                            suspendLayoutParams.gravity = Gravity.TOP;
                            suspendLayoutParams.width = screenWidth;
                            suspendLayoutParams.height = buyLayoutHeight;
                            suspendLayoutParams.x = 0;
                            suspendLayoutParams.y = myScrollViewTop;
                    }
            }
            // addView runs on every call, so callers must only call this while suspendView is
            // null, as onScroll does.
            mWindowManager.addView(suspendView, suspendLayoutParams);
    }
 
    private void removeSuspend() {
            if (suspendView != null) {
                    mWindowManager.removeView(suspendView);
                    suspendView = null;
            }
    }
	
    private void getGoodsDetail(){
		// The endpoint is MainActivity's base URL joined to the getGoodsDetail string resource.
		String url = MainActivity.getUrl(aQuery)+ getString(R.string.getGoodsDetail);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The phone number comes from the locally stored user with id 1.
		params.add(new BasicNameValuePair("telephone",UserDbService.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("goodid",goodsId));
		UrlEncodedFormEntity httpEntity = null;
		try {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", httpEntity, JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Any status other than 200 shows the check-network toast and leaves the page as
				// it is.
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						// State "0" fills the page, "3" is ignored silently, and any other state
						// shows the server's "msg" text.
						if(state.equals("0")){
							JSONObject data = object.getJSONObject("data");
							// AQuery image arguments: no memory cache, file cache on, no target
							// width, and a fallback drawable if loading fails.
							aQuery.id(R.id.ticketImg).image(MainActivity.getImg(aQuery)+data.getString("logo"), false, true,
									0, R.drawable.default_bg);
							aQuery.id(R.id.busImg).image(MainActivity.getImg(aQuery)+data.getString("bus_logo"), false, true,
									0, R.drawable.bus_default);
							aQuery.id(R.id.ticketName).text(data.getString("name"));
							aQuery.id(R.id.ticketDescription).text(data.getString("description"));
							aQuery.id(R.id.ticketPrice).text("¥"+data.getString("price"));
							ticketValue.setText("¥"+data.getString("value"));
							ticketValue.getPaint().setFlags(ticketValue.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							// Parsing and re-formatting with yyyy-MM-dd keeps only the date,
							// because parse reads the leading date and ignores any trailing time;
							// if parsing fails, the validity text is left unchanged.
							SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
							try {
								String wStart = sdf1.format(sdf1.parse(data.getString("effective_datetime")));
								String wEnd = sdf1.format(sdf1.parse(data.getString("failure_datetime")));
								aQuery.id(R.id.ticketValidity).text(wStart+"至"+wEnd);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							aQuery.id(R.id.productDescription).text(data.getString("detail"));
							aQuery.id(R.id.useRule).text(data.getString("rules"));
							aQuery.id(R.id.purchaseNotes).text(data.getString("notice"));
							aQuery.id(R.id.busName).text(data.getString("bus_name"));
							aQuery.id(R.id.busJuli).text(data.getString("address"));
							busId = data.getString("bus_id");
							price = "¥"+data.getString("price");
							value = "¥"+data.getString("value");
							// The content container is made visible only in this success branch.
							aQuery.id(R.id.ticket_ll).visibility(View.VISIBLE);
						}else if(!state.equals("3")){
							String msg = object.getString("msg");
							Toast.makeText(TicketDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(TicketDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
    }

    @Override
	protected void onRestart() {
		// onPause took the bar away: it shows again only if the page is still scrolled past the buy bar
		onScroll(myScrollView.getScrollY());
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		// The floating bar is a separate window and does not hide with the activity, so it is
		// taken away here.
		removeSuspend();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		removeSuspend();
		super.onDestroy();
	}
}
