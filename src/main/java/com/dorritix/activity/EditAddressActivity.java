/*
 * Lets the user edit or delete one saved delivery address, which arrives as an AddressEntity in
 * the intent extra "entity". onCreate keeps that entity and seeds the shoujianren, phone and
 * zipCode fields from it. initView then fills the four inputs and routes both buttons to onClick.
 * onClick, gated by TimeJudgmentUtils.isFastDoubleClick, calls updateUserAddress or
 * deleteUserAddress. Each posts a UTF-8 form through AQuery and reads a JSON "state". On "0" it
 * posts an AddressEvent on the default EventBus and finishes; any other outcome shows a toast and
 * leaves the screen open.
 */
package com.dorritix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.entity.AddressEntity;
import com.dorritix.event.AddressEvent;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.StringUtil;
import com.dorritix.until.TimeJudgmentUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity  implements View.OnClickListener{

	
	
	/**
	 * These start with the passed entity's values, and updateUserAddress overwrites shoujianren
	 * and zipCode from the inputs before sending them.
	 */
	String shoujianren = "", phone = "" , zipCode = "";
	private TextView proCity;
	private Button deleteAddress;
	private Button savaAddress;
	private AQuery aQuery;
	private AddressEntity entity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_address);
		setTitle("修改地址");
		aQuery = new AQuery(this);
		// Every later step reads the address id and fields from this entity, so the caller must
		// put it in the intent.
		entity = (AddressEntity)getIntent().getSerializableExtra("entity");
		shoujianren = entity.getRecipients();
		phone = entity.getRetelephone();
		zipCode = entity.getZipcode();
		initView();
		
	}

	private void initView(){
		proCity = (TextView)findViewById(R.id.proCity);
		deleteAddress = (Button)findViewById(R.id.deleteAddress);
		savaAddress = (Button)findViewById(R.id.savaAddress);
		savaAddress.setOnClickListener(this);
		deleteAddress.setOnClickListener(this);
		// Pre-filling the inputs means saving without edits resends the current values unchanged.
		aQuery.id(R.id.addAddressRecipients).text(entity.getRecipients());
		aQuery.id(R.id.addAddressPhone).text(entity.getRetelephone());
		aQuery.id(R.id.addAddressZipCode).text(entity.getZipcode());
		aQuery.id(R.id.addAddressDetail).text(entity.getAddress());
	}

	
	
	/**
	 * 修改收货地址
	 */
	private void updateUserAddress(){
		// The checks run in a fixed order, and the first one that fails shows its toast and sends
		// nothing. For example, a filled recipient with a blank phone shows only the phone toast.
		// The request goes out only when recipient, phone format, zip code and detail address all
		// pass.
		final String phone = aQuery.id(R.id.addAddressPhone).getText().toString().trim();
		shoujianren = aQuery.id(R.id.addAddressRecipients).getText().toString().trim();
		zipCode = aQuery.id(R.id.addAddressZipCode).getText().toString().trim();
		if(shoujianren.equals("")){
			Toast.makeText(this, "请设置收件人", Toast.LENGTH_SHORT).show();
		}else if(phone.equals("")){
			Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
		}else if(!StringUtil.isMobile(phone)){
			Toast.makeText(this, "请填写正确手机号", Toast.LENGTH_SHORT).show();
		}else if(zipCode.equals("")){
			Toast.makeText(this, "请设置邮政编码", Toast.LENGTH_SHORT).show();
		}else if(aQuery.id(R.id.addAddressDetail).getText().toString().trim().equals("")){
			Toast.makeText(this, "请填写详细地址", Toast.LENGTH_SHORT).show();
		}else{
			// The endpoint is the base address from MainActivity.getUrl joined with the path held
			// in the updateUserAddress string resource.
			String url = MainActivity.getUrl(aQuery)+getString(R.string.updateUserAddress);
			List<NameValuePair> paramss = new ArrayList<NameValuePair>();
			paramss.add(new BasicNameValuePair("id", this.entity.getId()));
			paramss.add(new BasicNameValuePair("address", aQuery.id(R.id.addAddressDetail).getText().toString().trim()));
			paramss.add(new BasicNameValuePair("recipients", shoujianren));
			paramss.add(new BasicNameValuePair("retelephone", phone));
			paramss.add(new BasicNameValuePair("zipcode", zipCode));
			UrlEncodedFormEntity entity = null;
			try {
				// Encoding as UTF-8 keeps non-ASCII recipient and address text intact in the form
				// body.
				entity = new UrlEncodedFormEntity(paramss, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>(){

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					// The body is parsed only on HTTP 200, and any other status code shows the
					// network-check message.
					if(status.getCode() == 200){
						try {
							// State "0" means success and "2" means a reported failure, while any
							// other state is expected to carry a "msg" to show. If a key is
							// missing, a JSONException is thrown and only printed, so no toast
							// appears.
							String state = object.getString("state");
							if(state.equals("0")){
								Toast.makeText(EditAddressActivity.this, "地址修改成功", Toast.LENGTH_SHORT).show();
								// The AddressEvent is posted before finish so that subscribers can
								// refresh their address data once this screen closes.
								EventBus.getDefault().post(new AddressEvent());
								finish();
							}else if(state.equals("2")){
								Toast.makeText(EditAddressActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
							}else{
								String msg = object.getString("msg");
								Toast.makeText(EditAddressActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						Toast.makeText(EditAddressActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
	 * 删除收货地址
	 */
	private void deleteUserAddress(){
		// Deletion sends only the entity's id and starts as soon as the button passes the
		// double-click gate.
		String url = MainActivity.getUrl(aQuery)+getString(R.string.deleteUserAddress);
		List<NameValuePair> paramss = new ArrayList<NameValuePair>();
		paramss.add(new BasicNameValuePair("id", this.entity.getId()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(paramss, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if(status.getCode() == 200){
					try {
						String state = object.getString("state");
						if(state.equals("0")){
							Toast.makeText(EditAddressActivity.this, "地址删除成功", Toast.LENGTH_SHORT).show();
							EventBus.getDefault().post(new AddressEvent());
							finish();
						}else if(state.equals("2")){
							Toast.makeText(EditAddressActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
						}else{
							String msg = object.getString("msg");
							Toast.makeText(EditAddressActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(EditAddressActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.savaAddress:
			// The fast-double-click gate drops repeated taps, so one burst of taps sends a single
			// request.
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				updateUserAddress();
			}
			break;
       case R.id.deleteAddress:
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				deleteUserAddress();
			}
		    break;
		default:
			break;
		}
		
	}
	
	
}
