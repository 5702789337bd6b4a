/*
 * Shows one welfare giveaway for the id passed in the intent; the "type" extra decides whether the
 * join area appears, and "exist" decides whether joining is still allowed. initView sets the join
 * button state and then fetches the details by POST; the reply fills the views and stores busId,
 * the logo URL and the name for later use. Joining posts to the draw endpoint; on success the
 * button turns grey and a LotteryRefreshEvent goes out on the default EventBus for other
 * subscribers. A share icon in the options menu opens a one-key share sheet that uses the cached
 * logo file when AQuery has it.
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
import com.dorritix.event.LotteryRefreshEvent;
import com.dorritix.onekeyshare.OnekeyShare;
import com.dorritix.onekeyshare.ShareContentCustomizeDemo;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import de.greenrobot.event.EventBus;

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

public class WelfareDetailActivity extends BaseActivity {
	private AQuery aQuery;
	private Button welfareJoin;
	private MenuItem menu_manage;
	private String busId="";
	private String id = "";
	private String type = "";
	private String exist = "";
	private String welfareName = "";
	/**
	 * A random id from 0 down to -99999 (for example, 0.12345 gives -12345), used both to add the
	 * share item and to match it when selected.
	 */
	private int shareItemId = 0 - (int) (Math.random() * 100000);
	/**
	 * The full logo URL, set by the detail reply; showShare looks it up in AQuery's file cache.
	 */
	private String share_img = "";
	private String share_filepath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welfare_detail);
		setTitle("福利详情");
		aQuery = new AQuery(this);
		// type must be present, and exist too when type is "1", because initView calls equals on
		// them.
		id = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		exist = getIntent().getStringExtra("exist");
		initView();
	}
	
	
	
	private void initView(){
		welfareJoin = (Button)findViewById(R.id.welfareJoin);
		// Type "1" shows the join area; exist "0" enables joining and any other value shows it as
		// joined. Type "2" hides the area, and other types leave the layout's visibility as it is.
		if(type.equals("1")){
			aQuery.id(R.id.welfare_ll).visibility(View.VISIBLE);
			if(exist.equals("0")){
				setStatus(true);
			}else{
				setStatus(false);
			}
		}else if(type.equals("2")){
			aQuery.id(R.id.welfare_ll).visibility(View.GONE);
		}
		aQuery.id(R.id.bus_ll).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelfareDetailActivity.this, BusDetailActivity.class);
				intent.putExtra("id", busId);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);				
			}});
		getWelfareDetail();
	}
	
	private void getWelfareDetail(){
		String url = MainActivity.getUrl(aQuery)+ getString(R.string.getWelfareDetail);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("welid",id));
		params.add(new BasicNameValuePair("telephone",UserDbService.getInstance(this).loadUser(1L).getPhone()));
		UrlEncodedFormEntity httpEntity = null;
		try {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", httpEntity, JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if(state.equals("0")){
							JSONObject data = object.getJSONObject("data");
							aQuery.id(R.id.img).image(MainActivity.getImg(aQuery)+data.getString("logo"), false, true,
									0, R.drawable.default_bg);
							// Saved so sharing uses the same logo URL the page shows.
							share_img = MainActivity.getImg(aQuery)+data.getString("logo");
							aQuery.id(R.id.busImg).image(MainActivity.getImg(aQuery)+data.getString("bus_logo"), false, true,
									0, R.drawable.bus_default);
							aQuery.id(R.id.name).text(data.getString("name"));
							aQuery.id(R.id.price).text("¥"+data.getString("value"));
							SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
							try {
								String wStart = sdf1.format(sdf1.parse(data.getString("effective_datetime")));
								String wEnd = sdf1.format(sdf1.parse(data.getString("failure_datetime")));
								aQuery.id(R.id.ticketValidity).text(wStart+"至"+wEnd);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							aQuery.id(R.id.busName).text(data.getString("bus_name"));
							aQuery.id(R.id.welfaredescription).text(data.getString("detail"));
							aQuery.id(R.id.welfareRule).text(data.getString("rules"));
							aQuery.id(R.id.getWay).text(data.getString("method"));
							aQuery.id(R.id.shengyu).text(data.getString("remaining_qty"));
							// The claimed count is qty minus remaining_qty; for example, qty 50
							// with 12 remaining shows 38 followed by the claimed label.
							aQuery.id(R.id.hasJoin).text(""+(Integer.parseInt(data.getString("qty"))-Integer.parseInt(data.getString("remaining_qty")))+"人已领取");
							aQuery.id(R.id.busJuli).text(data.getString("address"));
							busId = data.getString("bus_id");
							welfareName = data.getString("name");
							aQuery.id(R.id.welfareDetail_bg).visibility(View.VISIBLE);
						}else if(!state.equals("3")){
							String msg = object.getString("msg");
							Toast.makeText(WelfareDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(WelfareDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
	
	private void drawALottery(){
		String url = MainActivity.getUrl(aQuery)+ getString(R.string.drawALottery);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("welid",id));
		params.add(new BasicNameValuePair("telephone",UserDbService.getInstance(this).loadUser(1L).getPhone()));
		UrlEncodedFormEntity httpEntity = null;
		try {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", httpEntity, JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						// Unlike the detail request, every non-zero state here, including "3",
						// shows the server's message.
						if(state.equals("0")){
							Toast.makeText(WelfareDetailActivity.this, "参与成功", Toast.LENGTH_SHORT).show();
							// Greys the button at once so the user cannot join again before
							// anything reloads.
							WelfareDetailActivity.this.setStatus(false);
							EventBus.getDefault().post(new LotteryRefreshEvent());
						}else{
							String msg = object.getString("msg");
							Toast.makeText(WelfareDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(WelfareDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
	
	/**
	 * When canJoin is true, a click listener that calls drawALottery is attached; when false, the
	 * button turns grey and setClickable(false) stops further clicks.
	 */
	private void setStatus(boolean canJoin){
		if(canJoin){
			welfareJoin.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pink));
			welfareJoin.setText("立即参与");
			welfareJoin.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!TimeJudgmentUtils.isFastDoubleClick()){
						drawALottery();}
				}});
		}else{
			welfareJoin.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray));
			welfareJoin.setText("已参与");
			welfareJoin.setClickable(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared first so the share icon is its only item each time it is built.
		menu.clear();
		menu_manage = menu.add(Menu.NONE, shareItemId, Menu.NONE, null);
		menu_manage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_manage.setIcon(R.drawable.share);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void showShare(){
		// If the logo is not cached yet, for example because the detail reply has not arrived and
		// share_img is still "", the path falls back to MainActivity.TEST_IMAGE.
		if (aQuery.getCachedFile(share_img) == null) {
			share_filepath = MainActivity.TEST_IMAGE;
		} else {
			share_filepath = aQuery.getCachedFile(share_img).getPath();
		}
		String share_url = "http://www.share-host.example/share.aspx?id="+id+"&type=1";
		// The SDK is initialised before the share sheet is built and shown.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("我在南小惠抢免费福利，你要来试试手气吗？");
		oks.setTitleUrl(share_url);
		oks.setText("我在南小惠抢免费福利，你要来试试手气吗？"+welfareName+share_url);
		oks.setImagePath(share_filepath);
		oks.setUrl(share_url);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(share_url);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(share_url,welfareName));
		oks.show(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is matched by the same random id given to it in onCreateOptionsMenu; the
		// double-tap guard stops two share sheets from opening.
		if (item.getItemId() == shareItemId) {
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				showShare();
				}
		}
		return super.onOptionsItemSelected(item);
	}
	
}
