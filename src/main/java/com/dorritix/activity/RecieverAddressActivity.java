/*
 * Shows the signed-in user's single delivery address and lets them add or edit it. onCreate
 * registers on the default EventBus and creates an empty AddressEntity. initView then wires the
 * two click handlers and starts getUserAddress, which posts the phone number of the user stored
 * under id 1. The JSON reply fills both the entity and the address views. setVisiable switches
 * between the filled layout and the empty layout, an AddressEvent clears everything and fetches
 * again, and onDestroy unregisters from the bus.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.entity.AddressEntity;
import com.dorritix.event.AddressEvent;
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
 * 收货地址
 * 
 */
public class RecieverAddressActivity extends BaseActivity {
	/**
	 * Holds the fetched address and is handed to the edit screen, so it stays empty until a reply
	 * with state "0" has filled it.
	 */
	private AddressEntity messageEntity;
	private Button addAddress;
	private AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reciever_address_layout);
		setTitle("收货地址");
		aQuery = new AQuery(this);
		// Registration must happen before any AddressEvent is posted for onEventMainThread to
		// receive it; onDestroy undoes it.
		EventBus.getDefault().register(this);
		messageEntity = new AddressEntity();
		initView();

	}

	private void initView() {
		addAddress = (Button) findViewById(R.id.addAddress);
		addAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing when isFastDoubleClick returns true, so a quick repeat tap does not
				// open the screen twice.
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(RecieverAddressActivity.this,
							AddAddressActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			}
		});
		aQuery.id(R.id.address_ll).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(RecieverAddressActivity.this,
							EditAddressActivity.class);
					Bundle bundle = new Bundle();
					// Passes the current entity by serialization; if the fetch has not finished
					// yet, it carries an empty AddressEntity.
					bundle.putSerializable("entity", messageEntity);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}

			}
		});
		getUserAddress();
	}

	/**
	 * Posts a form-encoded telephone field and reads the JSON reply. HTTP 200 with state "0" fills
	 * messageEntity and shows the address. Any other state shows the empty layout and toasts msg,
	 * unless the state is "2". A non-200 status shows the empty layout and a network toast.
	 */
	private void getUserAddress() {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.getUserAddress);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1L).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity,
				JSONObject.class, new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject object,
							AjaxStatus status) {

						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									JSONObject data = object
											.getJSONObject("data");
									messageEntity
											.setId(data.getString("id"));
									messageEntity.setEnable(data
											.getBoolean("enable"));
									messageEntity.setAddress(data
											.getString("address"));
									messageEntity.setRecipients(data
											.getString("recipients"));
									messageEntity.setRetelephone(data
											.getString("retelephone"));
									messageEntity.setTelephone(data
											.getString("telephone"));
									messageEntity.setZipcode(data
											.getString("zipcode"));
									setVisiable(true);
									aQuery.id(R.id.addressItemName).text(
											data.getString("recipients"));
									aQuery.id(R.id.addressItemPhone)
											.text(data.getString("retelephone"));
									// The shown address gets a fixed province and city prefix,
									// while messageEntity keeps only the raw address string.
									aQuery.id(R.id.addressItemAddress).text(
											"江苏省南通市"
													+ data.getString("address"));
								} else {
									setVisiable(false);
									if (!state.equals("2")) {
										String msg = object
												.getString("msg");
										Toast.makeText(
												RecieverAddressActivity.this,
												msg, Toast.LENGTH_SHORT)
												.show();
									}
								}
							} catch (JSONException e) {
								// A missing or mistyped key only prints the trace. In the state
								// "0" branch this happens before setVisiable, so the entity is
								// left partly filled and the layout is unchanged.
								e.printStackTrace();
							}
						} else {
							setVisiable(false);
							Toast.makeText(RecieverAddressActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();

						}
					}

				});
	}

	/**
	 * After each call exactly one of address_ll2 (filled address) and address_ll1 (no address) is
	 * visible.
	 */
	private void setVisiable(boolean isShown) {
		if (isShown) {
			aQuery.id(R.id.address_ll2).visibility(View.VISIBLE);
			aQuery.id(R.id.address_ll1).visibility(View.GONE);
		} else {
			aQuery.id(R.id.address_ll2).visibility(View.GONE);
			aQuery.id(R.id.address_ll1).visibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the entity and blanks the views so nothing of the old address survives if the new
	 * fetch fails or returns a state other than "0".
	 */
	public void onEventMainThread(AddressEvent event) {
		messageEntity = new AddressEntity();
		aQuery.id(R.id.addressItemName).text("");
		aQuery.id(R.id.addressItemPhone).text("");
		aQuery.id(R.id.addressItemAddress).text("");
		getUserAddress();
	}

	/**
	 * Unregistering stops the bus from holding this activity and from calling it after it is
	 * destroyed.
	 */
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
