/*
 * Lets a user reset a forgotten password by phone number in two server calls. A tap on the code
 * link checks the phone and posts it to request a verification code. The submit button then checks
 * the phone, a six-character code and the new password, and posts them with the password
 * MD5-hashed. Both requests go through one AQuery instance to the base URL from the
 * config.properties asset plus a string-resource path, and both branch on the state field of a
 * JSON reply. A shared 30-second TimeCount locks the code link; it starts when a code is requested
 * and is cancelled on success, on the home button and in onDestroy.
 */
package com.dorritix.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.R;
import com.dorritix.until.MD5;
import com.dorritix.until.StringUtil;
import com.dorritix.until.TimeJudgmentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 * 
 */
public class FindPwdActivity extends SherlockActivity {
	private ActionBar actionBar;
	private EditText findPwdPhone,findPwdVerificationCode, findPwdNewPwd;
	private TextView getVerificationCode;
	private Button modifyPwd;
	private AQuery aQuery;
	private String title = "密码找回";
	/**
	 * Countdown that keeps the code link disabled between requests; it is created once in onCreate
	 * and reused for every request.
	 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.findpwd_layout);
		this.setTitle(title);
		// 设置后退
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back);
		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.BackBar));// 设置背景

		aQuery = new AQuery(this);
		// 30000 ms in total with a tick every 1000 ms, so the code link stays locked for about
		// thirty seconds after each request.
		time = new TimeCount(30000, 1000);// 构造CountDownTimer对象
		initView();
	}

	// 初始化控件
	private void initView() {
		findPwdPhone = (EditText) findViewById(R.id.findPwdPhone);
		findPwdVerificationCode = (EditText) findViewById(R.id.findPwdVerificationCode);
		findPwdNewPwd = (EditText) findViewById(R.id.findPwdNewPwd);

		getVerificationCode = (TextView) findViewById(R.id.getVerificationCode);
		modifyPwd = (Button) findViewById(R.id.modifyPwd);

		getVerificationCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TimeJudgmentUtils drops rapid repeat taps, so they do not each send a code
				// request.
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					sendValidateCode();
				}
			}
		});
		modifyPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = findPwdPhone.getText().toString().trim();
				String verificationCode = findPwdVerificationCode.getText()
						.toString().trim();
				// Only the new password goes through StringFilter before checking; the phone and
				// the code are just trimmed.
				String pwd = StringUtil.StringFilter(findPwdNewPwd.getText()
						.toString().trim());

				if (phone.equals(""))
					Toast.makeText(FindPwdActivity.this, "请输入您的手机号",
							Toast.LENGTH_SHORT).show();
				else if (!StringUtil.isMobile(phone)) {
					Toast.makeText(FindPwdActivity.this, "请输入正确手机号",
							Toast.LENGTH_SHORT).show();
				} else if (verificationCode.equals("")
						|| StringUtil.getStringLengthIncludeChinese(verificationCode) != 6) {
					Toast.makeText(FindPwdActivity.this, "请输入验证码",
							Toast.LENGTH_SHORT).show();
				} else {
					// Password checks run in order and stop at the first failure: empty, length
					// under 6, length over 12, special characters, then the letters-and-digits
					// rule. By that length measure 5 and 13 are rejected while 6 and 12 pass, and
					// only a password passing every check reaches forgetPasswoed.
					if (pwd.equals(""))
						Toast.makeText(FindPwdActivity.this, "请输入新密码",
								Toast.LENGTH_SHORT).show();
					else if (StringUtil.getStringLengthIncludeChinese(pwd) < 6) {
						Toast.makeText(FindPwdActivity.this, "新密码必须大于六位",
								Toast.LENGTH_SHORT).show();
					}else if (StringUtil.getStringLengthIncludeChinese(pwd) > 12) {
						Toast.makeText(FindPwdActivity.this, "新密码必须小于十二位",
								Toast.LENGTH_SHORT).show();
					}else if (StringUtil.hasString(pwd)) {
						Toast.makeText(FindPwdActivity.this, "密码不能含有特殊字符",
								Toast.LENGTH_SHORT).show();
					} else if (!StringUtil.isNumbersAndLetters(pwd)) {
						Toast.makeText(FindPwdActivity.this, "密码为字母数字组合",
								Toast.LENGTH_SHORT).show();
					} else
						forgetPasswoed(phone, verificationCode, pwd);

				}

			}
		});
	}

	/**
	 * 发送验证码
	 * */
	private void sendValidateCode() {
		String url;
		// Repeats the phone checks of the submit path, so no request is sent for an empty or
		// malformed number.
		String phoneNumber = findPwdPhone.getText().toString().trim();
		if (phoneNumber.equals(""))
			Toast.makeText(FindPwdActivity.this, "请输入你的手机号码",
					Toast.LENGTH_SHORT).show();
		else if (!StringUtil.isMobile(phoneNumber))
			Toast.makeText(FindPwdActivity.this, "请输入正确手机号",
					Toast.LENGTH_SHORT).show();
		else {
			url = getUrl() + getString(R.string.userFindPassword);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("telephone", phoneNumber));
			UrlEncodedFormEntity entityRequest = null;
			try {
				// UTF-8 is a charset every Java platform must support, so the catch below is not
				// expected to run.
				entityRequest = new UrlEncodedFormEntity(formparams, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// The countdown starts before any reply arrives, so the link stays locked for 30
			// seconds whether the request succeeds, is refused or fails.
			time.start();
			aQuery.post(url, "application/x-www-form-urlencoded",
					entityRequest, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							// Only HTTP 200 is parsed; any other status code shows the
							// check-network string.
							if (status.getCode() == 200) {
								try {
									// State 0 means the code was sent, 2 that requests are too
									// frequent and 4 a wrong phone; any other value shows the
									// server's own msg. A reply without state or msg throws
									// JSONException, which is only logged, so no toast appears.
									String state = object.getString("state");
									if (state.equals("0")) {
										Toast.makeText(FindPwdActivity.this,
												"验证码已发送至您的手机",
												Toast.LENGTH_SHORT).show();
									} else if (state.equals("2")) {
										Toast.makeText(FindPwdActivity.this,
												"请求过于频繁", Toast.LENGTH_SHORT)
												.show();
									} else if (state.equals("4")) {
										Toast.makeText(FindPwdActivity.this,
												"手机号错误", Toast.LENGTH_SHORT)
												.show();
									}else{
										String msg = object.getString("msg");
										Toast.makeText(FindPwdActivity.this, msg,
												Toast.LENGTH_SHORT).show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(
										FindPwdActivity.this,
										getString(R.string.checkNetwork),
										Toast.LENGTH_SHORT).show();

							}

						}
					});
		}
	}

	/**
	 * 找回密码，提交手机号、验证码和新密码
	 * 
	 * */
	private void forgetPasswoed(String phone, String verificationCode,
			String pwd) {
		String url;
		url = getUrl() + getString(R.string.userSetPassword);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("telephone", phone));
		// Only the MD5 of the new password goes into the form, next to the phone and the code.
		formparams.add(new BasicNameValuePair("password", new MD5().md5s(pwd)));
		formparams.add(new BasicNameValuePair("code", verificationCode));
		UrlEncodedFormEntity entityRequest = null;
		try {
			entityRequest = new UrlEncodedFormEntity(formparams, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entityRequest,
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								// On success the countdown is cancelled before finish, so its
								// ticks stop updating the link of a closing screen.
								if (state.equals("0")) {
									Log.d("log", object + "");
									time.cancel();
									Toast.makeText(FindPwdActivity.this, "密码找回成功，请登录",
											Toast.LENGTH_SHORT).show();
									finish();
								} else if (state.equals("2")) {
									// State 2 is a wrong code and 3 a failed update; other states
									// show the server msg.
									Toast.makeText(FindPwdActivity.this, "验证码错误",
											Toast.LENGTH_SHORT).show();
								} else if (state.equals("3")) {
									Toast.makeText(FindPwdActivity.this, "修改失败",
											Toast.LENGTH_SHORT).show();
								} else{
									String msg = object.getString("msg");
									Toast.makeText(FindPwdActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(FindPwdActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

	/**
	 * 获取服务器url
	 * */
	public String getUrl() {
		// Loads config.properties from the assets on every call and returns its url property. An
		// IOException is logged and leaves the empty string as the result. Callers append a
		// string-resource path to it.
		Properties pro = new Properties();
		InputStream is;
		String pass = "";
		try {
			is = aQuery.getContext().getAssets().open("config.properties");
			pro.load(is);
			is.close();
			pass = pro.getProperty("url");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pass;
	}

	/**
	 * Drives the code link through AQuery lookups by id, so it relies on aQuery having been set in
	 * onCreate before start is called.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends, the original text comes back and the link is made clickable
			// and enabled again.
			aQuery.id(R.id.getVerificationCode).text("获取验证码");
			aQuery.id(R.id.getVerificationCode).clickable(true);
			aQuery.id(R.id.getVerificationCode).enabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the link disabled and shows whole seconds left by integer division:
			// 17400 ms left shows 重发(17).
			aQuery.id(R.id.getVerificationCode).clickable(false);
			aQuery.id(R.id.getVerificationCode).enabled(false);
			aQuery.id(R.id.getVerificationCode).text("重发(" + millisUntilFinished / 1000 + ")");
		}

	}
	// 返回按钮
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The action bar home arrow cancels the countdown and closes the screen; every item
			// still goes on to the superclass.
			if (item.getItemId() == android.R.id.home) {
				time.cancel();
				finish();
			}
			return super.onOptionsItemSelected(item);
		}
		@Override
		protected void onDestroy() {
			// Cancelling here also covers closing by the back key, so no tick runs against a
			// destroyed activity.
			time.cancel();
			super.onDestroy();
		}
}
