/*
 * Signs a user in with phone number and password, and opens the register and find-password
 * screens. A tap on the login button runs local checks, then posts the phone, the MD5 password, a
 * fixed type value and the JPush registration ID to the base URL from the config.properties asset
 * plus a login path. On a state 0 reply it clears the stored users through UserDbService, saves
 * this one and starts MainActivity in a fresh task. One onClick serves all three buttons, each
 * guarded against rapid repeat taps.
 */
package com.dorritix.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.dao.User;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.MD5;
import com.dorritix.until.StringUtil;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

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
 * 登录页面
 * 
 */
public class LoginActivity extends SherlockActivity implements
		View.OnClickListener {
	private EditText login_phone;
	private EditText login_password;
	private TextView login_button_login;
	private TextView login_button_register;
	private TextView login_forget_password;
	private UserDbService userDbService;
	public static ActionBar actionBar;
	private AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login_layout);
		aQuery = new AQuery(LoginActivity.this);
		// Database service for the locally saved user, written only after a successful login.
		userDbService=UserDbService.getInstance(this);
		initView();
	}

	// 初始化控件
	private void initView() {
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_password = (EditText) findViewById(R.id.login_password);
		login_button_login = (TextView) findViewById(R.id.login_button_login);
		login_button_register = (TextView) findViewById(R.id.login_button_register);
		login_forget_password = (TextView) findViewById(R.id.login_forget_password);

		login_button_login.setOnClickListener(this);
		login_button_register.setOnClickListener(this);
		login_forget_password.setOnClickListener(this);
	}

	/**
	 * 点击登录
	 * */
	private void login() {
		String url;
		final String userName = login_phone.getText().toString().trim();
		final String pwd = login_password.getText().toString().trim();
		

		// Checks run in order and stop at the first failure. Password length here is plain
		// String.length, 6 to 12 inclusive, so 5 or 13 characters are rejected while 6 and 12
		// pass.
		if (userName.equals("")) {
			Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT)
					.show();
		} else if (StringUtil.hasChinese(userName)) {
			Toast.makeText(LoginActivity.this, "用户名不能输入中文", Toast.LENGTH_SHORT)
					.show();
		} else if (!StringUtil.isMobile(userName)) {
			Toast.makeText(LoginActivity.this, "请输入正确手机号",
					Toast.LENGTH_SHORT).show();
		} else if (pwd.equals("")) {
			Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT)
					.show();
		} else if (StringUtil.hasChinese(pwd)) {
			Toast.makeText(LoginActivity.this, "密码不能输入中文", Toast.LENGTH_SHORT)
					.show();
		} else if (!StringUtil.isNumbersAndLetters(pwd)) {
			Toast.makeText(LoginActivity.this, "密码为字母数字组合", Toast.LENGTH_SHORT)
					.show();
		} else if (pwd.length() < 6 || pwd.length() > 12) {
			Toast.makeText(LoginActivity.this, "请输入6~12位密码",
					Toast.LENGTH_SHORT).show();
		} else {
			url = getUrl() + getString(R.string.userLogin);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("telephone", userName));
			// The password is hashed before sending, and the same hash is what gets stored locally
			// on success.
			formparams.add(new BasicNameValuePair("password", new MD5().md5s(pwd)));
			formparams.add(new BasicNameValuePair("type", "2"));
			// The JPush registration ID of this device goes with each login as token.
			formparams.add(new BasicNameValuePair("token", JPushInterface.getRegistrationID(this)));
			UrlEncodedFormEntity entityRequest = null;
			try {
				entityRequest = new UrlEncodedFormEntity(formparams, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			aQuery.post(url, "application/x-www-form-urlencoded", entityRequest,JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url,JSONObject object,AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state=object.getString("state");
								if(state.equals("0")){
									// Stored users are deleted first, then this user is saved with
									// the phone and the hashed password.
									userDbService.deleteAllUser();
									User  user=new User();
									user.setPhone(userName);
									user.setPassWord(new MD5().md5s(pwd));
									userDbService.saveUser(user);
									Intent intent = new Intent(LoginActivity.this,MainActivity.class);
									// NEW_TASK with CLEAR_TASK removes this login screen and
									// anything under it from the back stack, so back from
									// MainActivity does not return here.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
								}else if(state.equals("2")){
									// State 2 means not activated, 3 disabled and 4 a wrong phone
									// or password; other states show the server msg, and a missing
									// field is only logged.
									Toast.makeText(LoginActivity.this, "用户尚未激活", Toast.LENGTH_SHORT).show();
								}else if(state.equals("3")){
									Toast.makeText(LoginActivity.this, "用户被禁用", Toast.LENGTH_SHORT).show();
								}else if(state.equals("4")){
									Toast.makeText(LoginActivity.this, "手机号或密码错误", Toast.LENGTH_SHORT).show();
								}else{
									String msg=object.getString("msg");
									Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							// Any status other than HTTP 200 shows the check-network string and
							// nothing is saved.
							Toast.makeText(LoginActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
						}

					}
				});
		}
	}

	/**
	 * 点击事件
	 * */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button_login:
			// TimeJudgmentUtils filters each button, so a quick second tap neither resends the
			// login nor opens a screen twice.
			if (!TimeJudgmentUtils.isFastDoubleClick())
				login();
			break;
		case R.id.login_button_register:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
			}
			break;
		case R.id.login_forget_password:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent_pwd = new Intent(LoginActivity.this,FindPwdActivity.class);
				startActivity(intent_pwd);
				overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取服务器url
	 * */
	public String getUrl() {
		// Same lookup as on the find-password screen: the url property from config.properties in
		// the assets, or the empty string after a logged IOException.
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
}
