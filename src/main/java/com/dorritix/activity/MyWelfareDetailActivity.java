/*
 * Shows the detail of one item the user holds, picked by the "type" extra: "1" for welfare, "2"
 * for coupon, "3" for goods. onCreate reads "type", "id" and "exist", sets the heading and calls
 * the matching fetch method. Each fetch method posts the item id with the stored user's phone,
 * fills the views, keeps busId and draws a QR code from the consumer code through createImage. The
 * fields id, type, exist, busId and name are read later by the two click listeners from initView,
 * which open the full item page or the business page.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 福利详情
 *
 */
public class MyWelfareDetailActivity extends BaseActivity {

	/**
	 * One query helper for the whole activity, used both to send requests and to bind views by id.
	 */
	private AQuery aQuery;
	/**
	 * busId stays empty until a detail response succeeds, so the business click sends an empty id
	 * before that.
	 */
	private String id = "", type = "", exist = "", busId = "", name = "";
	private LinearLayout welfareDetail_ll, bus_ll;
	/**
	 * Used as the encode size, the bitmap size and the pixel array length, here 400 * 400 = 160000
	 * entries.
	 */
	int QR_WIDTH = 400, QR_HEIGHT = 400; // 二维码宽高
	/**
	 * Holds the last QR bitmap; each call to createImage replaces it.
	 */
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_welfare_detail);
		aQuery = new AQuery(this);
		type = this.getIntent().getStringExtra("type");
		id = this.getIntent().getStringExtra("id");
		exist = this.getIntent().getStringExtra("exist");
		// The listeners are attached before any data arrives, so they read whatever id, name and
		// busId hold at tap time.
		initView();
		this.setTitle("消费码");
		// A type other than "1", "2" or "3" leaves the heading unset and sends no request.
		if (type.equals("1")) {
			aQuery.id(R.id.textview).text("福利详情");
			getUserWelfareDetail();
		} else if (type.equals("2")) {
			aQuery.id(R.id.textview).text("优惠券详情");
			getUserCouponDetail();
		} else if (type.equals("3")) {
			aQuery.id(R.id.textview).text("商品详情");
			getUserGoodsDetail();
		}
	}

	/***
	 * 组件初始化
	 */
	private void initView() {
		welfareDetail_ll = (LinearLayout) findViewById(R.id.welfareDetail_ll);
		bus_ll = (LinearLayout) findViewById(R.id.bus_ll);
		welfareDetail_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = null;
					// The same type codes choose the target page. Type "1" also forwards "type" as
					// "1". Type "3" passes name and id as "goodsId", and both are taken from the
					// goods response once it has arrived.
					if (type.equals("1")) {
						// 福利
						intent = new Intent(MyWelfareDetailActivity.this, WelfareDetailActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("exist", exist);
						intent.putExtra("type", "1");

					} else if (type.equals("2")) {
						// 优惠券
						intent = new Intent(MyWelfareDetailActivity.this, CouponDetailActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("exist", exist);
					} else if (type.equals("3")) {
						// 商品
						intent = new Intent(MyWelfareDetailActivity.this, TicketDetailActivity.class);
						intent.putExtra("title", name);
						intent.putExtra("goodsId", id);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
		});

		bus_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(MyWelfareDetailActivity.this, BusDetailActivity.class);
					// busId comes from the last successful detail response.
					intent.putExtra("id", busId);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
		});
	}
	/***
	 * 用户获取福利详细信息
	 */
	private void getUserWelfareDetail() {
		// The endpoint is the base URL from MainActivity plus the welfare detail path resource.
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserWelfareDetail);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("welid", id));
		// The phone of the user stored under key 1 in the local database is sent with welid to
		// identify the requester.
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			// The body is form-encoded in UTF-8; if the encoding fails the exception is only
			// printed.
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Only HTTP 200 is parsed; any other status shows the check-network toast.
				if (status.getCode() == 200) {
					try {
						// 正确返回数据
						String state = json.getString("state");
						// State "0" means success, state "3" shows nothing, and any other state
						// shows the server's msg text.
						if (state.equals("0")) {
							// 获取详情成功
							JSONObject data = json.getJSONObject("data");
							// 设置数据
							aQuery.id(R.id.myWelfareImg2).image(MainActivity.getImg(aQuery) + data.getString("bus_logo"), false, true, 0, R.drawable.bus_default);
							aQuery.id(R.id.Title).text(data.getString("name"));
							aQuery.id(R.id.xiaofeima).text(data.getString("consumer_code"));
							aQuery.id(R.id.useTime).text(data.getString("failure_datetime"));
							aQuery.id(R.id.busName).text(data.getString("bus_name"));
							aQuery.id(R.id.busJuli).text(data.getString("address"));
							// Kept for the business click listener.
							busId = data.getString("bus_id");
							// The consumer code shown as text is also the one encoded into the QR
							// image.
							createImage(data.getString("consumer_code"));

							// The container is made visible only after every field is set; a
							// JSONException thrown earlier skips this line.
							aQuery.id(R.id.myWelfare_bg).visibility(View.VISIBLE);
						} else if (!state.equals("3")) {
							// 其他错误状态
							String msg = json.getString("msg");
							Toast.makeText(MyWelfareDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(MyWelfareDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/***
	 * 用户获取优惠券详细信息
	 */
	private void getUserCouponDetail() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserCouponDetail);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The request has the same shape as the welfare one but is keyed by couponid.
		params.add(new BasicNameValuePair("couponid", id));
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						// 正确返回数据
						String state = json.getString("state");
						if (state.equals("0")) {
							// 获取详情成功
							JSONObject data = json.getJSONObject("data");
							// 设置数据
							aQuery.id(R.id.myWelfareImg2).image(MainActivity.getImg(aQuery) + data.getString("bus_logo"), false, true, 0, R.drawable.bus_default);
							aQuery.id(R.id.Title).text(data.getString("name"));
							aQuery.id(R.id.xiaofeima).text(data.getString("consumer_code"));
							aQuery.id(R.id.useTime).text(data.getString("failure_datetime"));
							aQuery.id(R.id.busName).text(data.getString("bus_name"));
							aQuery.id(R.id.busJuli).text(data.getString("address"));
							busId = data.getString("bus_id");
							createImage(data.getString("consumer_code"));
							aQuery.id(R.id.myWelfare_bg).visibility(View.VISIBLE);
						} else if (!state.equals("3")) {
							// 其他错误状态
							String msg = json.getString("msg");
							Toast.makeText(MyWelfareDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(MyWelfareDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}
	
	/***
	 * 用户获取商品详细信息
	 */
	private void getUserGoodsDetail() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserGoodsDetail);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Keyed by orderid; on success the response's id replaces it.
		params.add(new BasicNameValuePair("orderid", id));
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				// Logs the status code and the raw JSON under the tag "log" before any parsing.
				Log.d("log", "code:"+status.getCode());
				Log.d("log", ""+json);
				
				if (status.getCode() == 200) {
					try {
						// 正确返回数据
						String state = json.getString("state");
						if (state.equals("0")) {
							// 获取详情成功
							JSONObject data = json.getJSONObject("data");
							// 设置数据
							aQuery.id(R.id.myWelfareImg2).image(MainActivity.getImg(aQuery) + data.getString("bus_logo"), false, true, 0, R.drawable.bus_default);
							// The order id in id is replaced by the id from data, which the detail
							// click then sends as goodsId. name becomes the title extra for that
							// page.
							id = data.getString("id");
							name = data.getString("name");
							aQuery.id(R.id.Title).text(data.getString("name"));
							aQuery.id(R.id.xiaofeima).text(data.getString("consumer_code"));
							aQuery.id(R.id.useTime).text(data.getString("failure_datetime"));
							aQuery.id(R.id.busName).text(data.getString("bus_name"));
							aQuery.id(R.id.busJuli).text(data.getString("address"));
							busId = data.getString("bus_id");
							createImage(data.getString("consumer_code"));
							aQuery.id(R.id.myWelfare_bg).visibility(View.VISIBLE);
						} else if (!state.equals("3")) {
							// 其他错误状态
							String msg = json.getString("msg");
							Toast.makeText(MyWelfareDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(MyWelfareDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/***
	 * 生成二维码图片
	 * 
	 * @param img
	 *            消费码
	 */
	private void createImage(String img) {

		try {
			// A null or empty code draws no QR and leaves any earlier image in place.
			if (img == null || "".equals(img) || img.length() < 1) {
				return;
			}
			// 把输入的文本转为二维码
			String url = "http://www.qrshow.example/show.aspx?type=" + type + "&code=" + img;
			Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>(); // 设置参数
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
			// Margin 0 removes the quiet zone. Level H is the highest error correction, recovering
			// about 30% damage.
			hst.put(EncodeHintType.MARGIN, 0);
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// The matrix is scaled to the requested 400 x 400 size, so each cell maps to one
			// pixel.
			BitMatrix bm = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
			int pixels[] = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					// Set cells become opaque black and the rest opaque white, stored row by row;
					// x=5, y=2 lands at index 2*400+5 = 805.
					if (bm.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			// 通过像素数组生成bitmap
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			aQuery.id(R.id.welfareQRCode).image(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 保存bitmap到本地
	 * 
	 * @param bm
	 * @param bitName
	 * @throws IOException
	 */
	public void saveMyBitmap(Bitmap bm, String bitName) throws IOException {
		// The file is bitName plus ".png" in the AQuery cache directory. createNewFile leaves an
		// existing file alone, and the stream opened next truncates it.
		File f = new File(AQUtility.getCacheDir(this), bitName + ".png");
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// PNG is lossless, so the quality value 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Closed after the flush so the written bytes reach the file before the stream is
			// released.
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
