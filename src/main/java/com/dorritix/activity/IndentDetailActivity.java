/*
 * Works in two modes, decided by whether the launching intent carries "order_id". With an order id
 * it only displays an unpaid order from the intent extras and hides the quantity and submit
 * buttons. Without one it fetches the goods name and unit price and lets the user change the
 * quantity, never below 1, with the total recomputed each time. It then posts the order and, on
 * success, shows the new order id and hides the controls. singlePrice, num and orderId are shared
 * between the click handlers and the network callbacks.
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
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情：从商品详情进入时可选数量并提交订单；从我的订单进入时只显示未付款订单
 */
public class IndentDetailActivity extends BaseActivity implements View.OnClickListener {

	private AQuery aQuery;
	private String goodsId = "";
	/**
	 * Null means a new order is still being placed. It is set from the intent in display mode, or
	 * from the server after a successful submit.
	 */
	private String orderId;
	/**
	 * Unit price as a decimal string. In ordering mode it stays empty until the goods detail
	 * response arrives.
	 */
	private String singlePrice = "";
	/**
	 * Quantity to order; onClick keeps it at 1 or more.
	 */
	private int num = 1;
	private TextView indentNum;
	private Button indentMinus, indentPlus, indentSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.indent_detail_layout);
		setTitle("订单详情");
		aQuery = new AQuery(this);
		goodsId = getIntent().getStringExtra("goodsId");
		orderId = getIntent().getStringExtra("order_id");
		initView();
		getGoodsDetail();
	}

	private void initView() {
		indentNum = (TextView) findViewById(R.id.indentNum);
		indentMinus = (Button) findViewById(R.id.indentMinus);
		indentPlus = (Button) findViewById(R.id.indentPlus);
		indentSubmit = (Button) findViewById(R.id.indentSubmit);
		// The mode is set up before getGoodsDetail runs, because its callback tests orderId to
		// decide whether to overwrite the price.
		if (orderId != null) {
			// 我的订单进入：未付款订单，只显示
			singlePrice = getIntent().getStringExtra("single_price");
			aQuery.id(R.id.indentOrderId).text(orderId);
			aQuery.id(R.id.indentNum).text(getIntent().getStringExtra("num"));
			aQuery.id(R.id.indentPrice).text("¥" + singlePrice);
			aQuery.id(R.id.indentTotal).text("¥" + getIntent().getStringExtra("price"));
			aQuery.id(R.id.indentTime).text(getIntent().getStringExtra("time"));
			aQuery.id(R.id.indentOrderId_ll).visibility(View.VISIBLE);
			aQuery.id(R.id.indentTime_ll).visibility(View.VISIBLE);
			indentMinus.setVisibility(View.GONE);
			indentPlus.setVisibility(View.GONE);
			indentSubmit.setVisibility(View.GONE);
		} else {
			// 商品详情进入：下单
			indentNum.setText(String.valueOf(num));
			indentMinus.setOnClickListener(this);
			indentPlus.setOnClickListener(this);
			indentSubmit.setOnClickListener(this);
		}
	}

	/**
	 * 总价 = 单价 × 数量，保留两位小数
	 */
	private void showTotal() {
		// Returns early while the price is unknown, so no total is computed from an empty string.
		// For example, singlePrice "12.5" with num 3 shows ¥37.50, and "0.335" with num 1 rounds
		// half up to ¥0.34.
		if (singlePrice == null || singlePrice.equals("")) {
			return;
		}
		try {
			BigDecimal total = new BigDecimal(singlePrice).multiply(new BigDecimal(num))
					.setScale(2, RoundingMode.HALF_UP);
			aQuery.id(R.id.indentTotal).text("¥" + total.toPlainString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取商品名称和单价
	 */
	private void getGoodsDetail() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getGoodsDetail);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("goodid", goodsId));
		UrlEncodedFormEntity httpEntity = null;
		try {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", httpEntity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							JSONObject data = object.getJSONObject("data");
							aQuery.id(R.id.indentName).text(data.getString("name"));
							// 未付款订单显示下单时的价格
							if (orderId == null) {
								singlePrice = data.getString("price");
								aQuery.id(R.id.indentPrice).text("¥" + singlePrice);
								showTotal();
							}
						} else if (!state.equals("3")) {
							String msg = object.getString("msg");
							Toast.makeText(IndentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(IndentDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 提交订单
	 */
	private void submitOrder() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.submitOrder);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
		params.add(new BasicNameValuePair("goods_id", goodsId));
		// Sends the quantity currently on screen, as last changed by the plus and minus buttons.
		params.add(new BasicNameValuePair("num", String.valueOf(num)));
		UrlEncodedFormEntity httpEntity = null;
		try {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", httpEntity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							Toast.makeText(IndentDetailActivity.this, "下单成功", Toast.LENGTH_SHORT).show();
							JSONObject data = object.getJSONObject("data");
							// The returned id is kept in orderId and shown in the order id row,
							// which stays hidden while a new order is being placed.
							orderId = data.getString("order_id");
							aQuery.id(R.id.indentOrderId).text(orderId);
							aQuery.id(R.id.indentOrderId_ll).visibility(View.VISIBLE);
							// 已下单（未付款），不能再改数量或重复提交
							indentMinus.setVisibility(View.GONE);
							indentPlus.setVisibility(View.GONE);
							indentSubmit.setVisibility(View.GONE);
						} else {
							String msg = object.getString("msg");
							Toast.makeText(IndentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(IndentDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.indentMinus:
			// Minus stops at 1, so a tap when num is 1 changes neither the quantity nor the total.
			if (num > 1) {
				num--;
				indentNum.setText(String.valueOf(num));
				showTotal();
			}
			break;
		case R.id.indentPlus:
			// Plus has no upper limit here; each tap adds one and recomputes the total.
			num++;
			indentNum.setText(String.valueOf(num));
			showTotal();
			break;
		case R.id.indentSubmit:
			// Ignores fast double taps. After a successful submit the button is hidden, so the
			// order cannot be posted again from this screen.
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				submitOrder();
			}
			break;
		default:
			break;
		}
	}
}
