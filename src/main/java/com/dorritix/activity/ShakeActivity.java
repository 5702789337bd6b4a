/*
 * Runs a shake-to-win screen for the welfare item whose id arrives in the intent extra "id". The
 * accelerometer listener is registered in onResume and removed in onPause, and it turns a strong
 * shake into a SENSOR_SHAKE message. The handler starts the background animation and a sound, then
 * posts the request 1.6 seconds later. The server's state code picks the result sound and which of
 * two pre-inflated layouts the one shared dialog shows. The listener is unregistered while the
 * dialog is up and registered again when the dialog is dismissed, so shakes are ignored while a
 * result is on screen.
 */
package com.dorritix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.ShakeTime;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇一摇
 */

public class ShakeActivity extends SherlockActivity implements OnClickListener {

	private AQuery aQuery;
	/**
	 * Message code that the sensor listener sends and the handler switches on; any other code
	 * falls through to default and does nothing.
	 */
	private static final int SENSOR_SHAKE = 10;
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private ImageView shake_back;
	private Button shake_btn;
	// 摇一摇背景动画
	private ImageView shake_iv;
	/**
	 * Set by the handler when a shake starts and stopped in the request callback, which runs only
	 * after the handler has assigned it.
	 */
	AnimationDrawable animationDrawable;
	private TextView getWelfare;
	private TextView moreWelfare;
	TextView failureMessage;
	/**
	 * One dialog is reused for every result: its window content is swapped between view1 and view2
	 * on each show.
	 */
	Dialog cardDLG;// dialog
	View view1;// 生成 抢到红包 布局
	View view2;// 错过了 抢未抢到 布局
	// 福利id
	private String id = "";
	/**
	 * Holds the three effects loaded in onCreate; released in onDestroy, after which play must not
	 * be called.
	 */
	private SoundPool pool;
	private int sourceid1 = 0;// 摇一摇 开始摇动音效
	private int sourceid2 = 0;// 摇到优惠券 音效
	private int sourceid3 = 0;// 未摇到优惠券 音效

	/**
	 * Runs on every accelerometer sample while registered, so one physical shake can produce
	 * several samples above the threshold.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Compared against each axis in m/s²; gravity alone is about 9.8, so a phone at rest
			// never passes. Example: values (3, 15.2, 4) pass because |15.2| > 14.
			int medumValue = 14;// 阈值

			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
					|| Math.abs(z) > medumValue) {
				// 晃动手机震动200毫秒
				vibrator.vibrate(200);
				// The vibration above fires for every sample over the threshold, but a request is
				// queued only when ShakeTime.isFastDoubleClick() returns false.
				if (!ShakeTime.isFastDoubleClick()) { // 防止多次触发按钮
					Message msg = new Message();
					msg.what = SENSOR_SHAKE;
					handler.sendMessage(msg);
				}

			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Runs on the main thread, so the view, animation and sound calls below are made on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				// 开启震动背景动画
				shake_iv.setBackgroundResource(R.anim.shake_anim);
				animationDrawable = (AnimationDrawable) shake_iv
						.getBackground();
				animationDrawable.start();
				// 播放摇一摇的开始摇动音效
				pool.play(sourceid1, 1.0f, 1.0f, 0, 0, 1.0f);
				// The 1600 ms delay lets the shake animation and sound play before the request is
				// sent; the result is shown only when the callback returns.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// 摇一摇 接口请求
						tryGetWelfare();
					}
				}, 1600);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_layout);
		aQuery = new AQuery(this);
		id = getIntent().getStringExtra("id");
		// 插入摇一摇界面所需要的音效
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid1 = pool.load(this, R.raw.shake_sound_male, 0);
		sourceid2 = pool.load(this, R.raw.shake_match, 0);
		sourceid3 = pool.load(this, R.raw.shake_nomatch, 0);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		shake_back = (ImageView) findViewById(R.id.shake_back);
		shake_iv = (ImageView) findViewById(R.id.shake_iv);
		shake_btn = (Button) findViewById(R.id.shake_btn);

		shake_back.setOnClickListener(this);
		shake_btn.setOnClickListener(this);

		// 获取传感器SensorManager
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// 获取系统震动服务
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// 生成dialog 布局
		LayoutInflater layout = LayoutInflater.from(this);
		// Both result layouts are inflated once and reused; failureMessage, getWelfare and
		// moreWelfare are looked up inside them, not in the activity's layout.
		view1 = layout.inflate(R.layout.winning_dialog, null);
		view2 = layout.inflate(R.layout.no_winning, null);

		failureMessage = (TextView) view2.findViewById(R.id.failureMessage);
		getWelfare = (TextView) view1.findViewById(R.id.getWelfare);
		moreWelfare = (TextView) view2.findViewById(R.id.moreWelfare);

		getWelfare.setOnClickListener(this);
		moreWelfare.setOnClickListener(this);

		cardDLG = new AlertDialog.Builder(this).create();
		cardDLG.setCanceledOnTouchOutside(false);
		// This is the only place besides onResume that registers the listener, so closing any
		// result dialog re-enables shaking.
		cardDLG.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (sensorManager != null) {
					// dialog关闭之后再次注册摇一摇监听
					sensorManager.registerListener(sensorEventListener,
							sensorManager
									.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		});

	}

	/**
	 * 摇一摇请求接口
	 */
	private void tryGetWelfare() {
		// Posts the user's phone and the welfare id as a UTF-8 form; the JSON reply's "state"
		// selects the outcome and "msg" is used for unknown states.
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.tryGetWelfare);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(this).loadUser(1).getPhone()));
		nvps.add(new BasicNameValuePair("welid", id));
		UrlEncodedFormEntity ent = null;
		try {
			ent = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		aQuery.post(url, "application/x-www-form-urlencoded", ent,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								// 成功
								if (state.equals("0")) {
									// 播放摇一摇 摇到优惠券的音效
									pool.play(sourceid2, 1.0f, 1.0f, 0, 0, 1.0f);
									// 摇中 取消注册Sensor
									sensorManager
											.unregisterListener(sensorEventListener);
									// show() comes first because AlertDialog installs its own
									// layout when first shown, and the custom view is set over it
									// afterwards.
									cardDLG.show();
									cardDLG.getWindow().setContentView(view1);
								} else if (state.equals("2")) {
									// 未摇中 取消Sensor
									sensorManager
											.unregisterListener(sensorEventListener);
									// 播放 摇一摇 未摇到优惠券Effect
									pool.play(sourceid3, 1.0f, 1.0f, 0, 0, 1.0f);
									// 设置错过界面提示
									failureMessage.setText("已拥有该福利");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								} else if (state.equals("3")) {
									// 播放 未摇到优惠券Effect
									pool.play(sourceid3, 1.0f, 1.0f, 0, 0, 1.0f);
									// 未摇中 取消Sensor
									sensorManager
											.unregisterListener(sensorEventListener);
									failureMessage.setText("差一点就抢到这个福利了");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								} else if (state.equals("4")) {
									// 取消Sensor
									sensorManager
									.unregisterListener(sensorEventListener);
									// 播放 未摇到优惠券Effect
									pool.play(sourceid3, 1.0f, 1.0f, 0, 0, 1.0f);
									failureMessage.setText("手慢，福利已被抢光");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								} else if (state.equals("7")) {
									// 取消Sensor
									sensorManager
									.unregisterListener(sensorEventListener);
									// 播放 未摇到优惠券Effect
									pool.play(sourceid3, 1.0f, 1.0f, 0, 0, 1.0f);
									failureMessage.setText("机会已用光，明天再来试试手气吧");
									cardDLG.show();
									cardDLG.getWindow().setContentView(view2);
								} else {
									String msg = object.getString("msg");
									Toast.makeText(ShakeActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// A non-200 status, including a failed connection, only toasts; the
							// listener stays registered.
							Toast.makeText(ShakeActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
						// Runs on every path except an uncaught exception, so the animation ends
						// whatever the outcome.
						animationDrawable.stop();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shake_back:
			onBackPressed();
			break;
		case R.id.getWelfare:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				// Dismissing triggers the OnDismissListener, which registers the sensor listener
				// again before the activity finishes.
				cardDLG.dismiss();
				Intent detailIntent = new Intent(ShakeActivity.this,
						MyWelfareDetailActivity.class);
				detailIntent.putExtra("type", "1");
				// The detail screen gets type "1", the same welfare id and the user's phone under
				// "exist".
				detailIntent.putExtra("id", id);
				detailIntent.putExtra("exist", UserDbService
						.getInstance(ShakeActivity.this).loadUser(1)
						.getPhone());
				startActivity(detailIntent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
				finish();
			}
			break;
		case R.id.moreWelfare:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				cardDLG.dismiss();
				// Closing the miss dialog and going back leaves this screen, as the back arrow
				// does.
				onBackPressed();
			}

			break;

		case R.id.shake_btn:// 我的礼品
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent = new Intent(this, WelfareDetailActivity.class);
				intent.putExtra("id", id);
				// Unlike the win dialog's button, this keeps the shake screen open underneath.
				intent.putExtra("type", "2");
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
			break;
		}

	}

	@Override
	protected void onPause() {
		// Null only if initView has not run; unregistering here stops shakes from firing while the
		// screen is not visible.
		if (sensorManager != null) {
			// 取消监听摇一摇
			sensorManager.unregisterListener(sensorEventListener);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (sensorManager != null) {
			// 取消监听摇一摇
			sensorManager.unregisterListener(sensorEventListener);
		}
		// Releases the loaded sounds; a request callback arriving after this would call play on a
		// released pool.
		pool.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Re-registers on every return to the foreground, including right after onCreate, at
		// normal sensor rate.
		if (sensorManager != null) {
			// 注册摇一摇
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		super.onResume();
	}
}
