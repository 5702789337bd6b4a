/*
 * Loads one merchant's details by the "id" extra of the launching intent and fills the logo, name,
 * address, phone and description views. The request is a form POST carrying the stored user's
 * phone and the merchant id. The response is read only when the HTTP status is 200 and state is
 * "0". busId is read from the intent before getBusinessDetail runs, because the request uses it.
 */
package com.dorritix.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.UserDbService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家详情
 */
public class BusDetailActivity extends BaseActivity {

	private AQuery aQuery;
	/**
	 * Merchant id from the "id" extra; it becomes null if the launching intent lacks that extra.
	 */
	private String busId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_detail_layout);
		setTitle("商家详情");
		aQuery = new AQuery(this);
		busId = getIntent().getStringExtra("id");
		getBusinessDetail();
	}

	/**
	 * 获取商家详情
	 */
	private void getBusinessDetail() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getBusinessDetail);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("id", busId));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							JSONObject data = object.getJSONObject("data");
							// The logo URL is the image base from MainActivity plus the relative
							// path in "logo". It skips the memory cache, keeps the file cache, and
							// shows bus_default as the fallback.
							aQuery.id(R.id.busDetailLogo).image(MainActivity.getImg(aQuery) + data.getString("logo"), false, true,
									0, R.drawable.bus_default);
							aQuery.id(R.id.busDetailName).text(data.getString("name"));
							aQuery.id(R.id.busDetailAddress).text(data.getString("address"));
							aQuery.id(R.id.busDetailPhone).text(data.getString("phone"));
							aQuery.id(R.id.busDetailDetail).text(data.getString("detail"));
						} else {
							String msg = object.getString("msg");
							Toast.makeText(BusDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A non-200 status, including a failed connection, is reported with the
					// checkNetwork string.
					Toast.makeText(BusDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
