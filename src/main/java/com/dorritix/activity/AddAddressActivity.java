/*
 * Collects a new delivery address, checks the fields in a fixed order and posts them as a form to
 * the server. On success it announces the change over the EventBus and closes. Tapping the region
 * row starts a picker activity, and its result comes back through onActivityResult under
 * SELECT_PRO_CITY. That result is only shown in proCity and is not part of the posted form. Both
 * the region row and the save button ignore rapid double clicks.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.event.AddressEvent;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.StringUtil;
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
 * 新增收货地址
 */
public class AddAddressActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that ties the region picker's result back to this screen in onActivityResult.
	 */
	private static final int SELECT_PRO_CITY = 1;
	/**
	 * Last values read from the form; each save attempt reads them again.
	 */
	String shoujianren = "", phone = "", zipCode = "";
	// 省市选择结果，只用于显示
	private String region = "";
	private TextView proCity;
	private Button savaAddress;
	private AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address_layout);
		setTitle("新增地址");
		aQuery = new AQuery(this);
		initView();
	}

	private void initView() {
		proCity = (TextView) findViewById(R.id.proCity);
		savaAddress = (Button) findViewById(R.id.savaAddress);
		savaAddress.setOnClickListener(this);
		proCity.setOnClickListener(this);
	}

	/**
	 * 添加收货地址
	 */
	private void addUserAddress() {
		// Every field is trimmed, so input made only of spaces counts as empty.
		phone = aQuery.id(R.id.addAddressPhone).getText().toString().trim();
		shoujianren = aQuery.id(R.id.addAddressRecipients).getText().toString().trim();
		zipCode = aQuery.id(R.id.addAddressZipCode).getText().toString().trim();
		String detail = aQuery.id(R.id.addAddressDetail).getText().toString().trim();
		// Checks run top to bottom and stop at the first failure, showing a single toast. For
		// example, a non-empty phone that fails isMobile never reaches the zip code check.
		if (shoujianren.equals("")) {
			Toast.makeText(this, "请设置收件人", Toast.LENGTH_SHORT).show();
		} else if (phone.equals("")) {
			Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
		} else if (!StringUtil.isMobile(phone)) {
			Toast.makeText(this, "请填写正确手机号", Toast.LENGTH_SHORT).show();
		} else if (zipCode.equals("")) {
			Toast.makeText(this, "请设置邮政编码", Toast.LENGTH_SHORT).show();
		} else if (detail.equals("")) {
			Toast.makeText(this, "请填写详细地址", Toast.LENGTH_SHORT).show();
		} else {
			String url = MainActivity.getUrl(aQuery) + getString(R.string.addUserAddress);
			List<NameValuePair> paramss = new ArrayList<NameValuePair>();
			// The account phone comes from the locally stored user with id 1L. "retelephone"
			// carries the recipient's phone as typed in the form.
			paramss.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
			paramss.add(new BasicNameValuePair("address", detail));
			paramss.add(new BasicNameValuePair("recipients", shoujianren));
			paramss.add(new BasicNameValuePair("retelephone", phone));
			paramss.add(new BasicNameValuePair("zipcode", zipCode));
			UrlEncodedFormEntity httpEntity = null;
			try {
				httpEntity = new UrlEncodedFormEntity(paramss, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			aQuery.post(url, "application/x-www-form-urlencoded", httpEntity, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					// Any status other than HTTP 200 is reported as a network problem. State "0"
					// means success and "2" a failed add; any other state shows the server's msg.
					if (status.getCode() == 200) {
						try {
							String state = object.getString("state");
							if (state.equals("0")) {
								Toast.makeText(AddAddressActivity.this, "地址添加成功", Toast.LENGTH_SHORT).show();
								// 通知收货地址页刷新
								EventBus.getDefault().post(new AddressEvent());
								finish();
							} else if (state.equals("2")) {
								Toast.makeText(AddAddressActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
							} else {
								String msg = object.getString("msg");
								Toast.makeText(AddAddressActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A response missing "state" or "msg" ends here, and the user sees no
							// toast.
							e.printStackTrace();
						}
					} else {
						Toast.makeText(AddAddressActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return that carries data updates the label; cancelling the picker
		// keeps the previous region.
		if (requestCode == SELECT_PRO_CITY && resultCode == RESULT_OK && data != null) {
			region = data.getStringExtra("content");
			proCity.setText(region);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.proCity:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent = new Intent(AddAddressActivity.this, SelectProCityActivity.class);
				startActivityForResult(intent, SELECT_PRO_CITY);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.savaAddress:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				addUserAddress();
			}
			break;
		default:
			break;
		}
	}
}
