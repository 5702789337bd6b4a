/*
 * Registration screen where the user enters a phone number and a password, requests an SMS code
 * and then submits that code. sendValidateCode checks the inputs in a fixed order and posts the
 * phone, an MD5 of the password and a push registration id. On success it starts a 30-second
 * countdown and replaces every locally stored user with the new phone and hashed password, which
 * PerfectInformation later reads. register posts the phone, the code and the token, and on success
 * opens PerfectInformation. TimeCount drives the send-code label and its clickability; onResume
 * and onPause reset the label, and onDestroy cancels the timer.
 */
package com.dorritix.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.dao.User;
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
 *用户将会在这个界面注册输入手机号，接收手机验证码，设置账号密码
 */
public class RegisterActivity extends SherlockActivity implements View.OnClickListener {

	private TextView send_code,register_button_register,register_button_login;//接收验证码，注册按钮,登录
	private EditText register_phone,register_code,reigter_password;//个人手机号，验证码，密码
    private AQuery aQuery;
    private UserDbService userDbService;
    private TimeCount time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//将标题栏去掉
		this.setContentView(R.layout.register_layout);
		aQuery = new AQuery(this);
		userDbService = UserDbService.getInstance(this);
		// 30,000 ms in total with a tick every 1,000 ms, so the resend label counts down about 30
		// times.
		time = new TimeCount(30000, 1000);
		initView();
	}
	private String pwd = "";
	private void initView() {
		register_phone = (EditText) findViewById(R.id.register_phone);
		register_code = (EditText) findViewById(R.id.register_code);
		reigter_password = (EditText) findViewById(R.id.reigter_password);
		
		
		send_code = (TextView) findViewById(R.id.send_code);
		register_button_register = (TextView) findViewById(R.id.register_button_register);
		register_button_login = (TextView) findViewById(R.id.register_button_login);
		
		send_code.setOnClickListener(this);
		register_button_register.setOnClickListener(this);
		register_button_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.send_code:
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				sendValidateCode();
			}
			break;
		case R.id.register_button_register:
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				register();
			}
			break;
		case R.id.register_button_login:
			this.finish();//直接关闭Activity
			break;
		default:
			break;
		}
	}
	private void sendValidateCode() {
		// Both values are final so the async callback can save them to the local user record.
		final String telephone = register_phone.getText().toString().trim();
		final String password = reigter_password.getText().toString().trim();
		// Checks run in order and only the first failing one shows its message; the request is
		// sent only when all of them pass.
		if(telephone.equals("")){
			Toast.makeText(RegisterActivity.this, "请输入你的手机号码", Toast.LENGTH_SHORT).show();
		}else if(!StringUtil.isMobile(telephone)){//验证手机号码格式
			Toast.makeText(RegisterActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
		}else if(password.equals("")){
			Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else if(password.length()<6||password.length()>12){
			Toast.makeText(RegisterActivity.this, "请输入6~12位密码", Toast.LENGTH_SHORT).show();
		}else if(StringUtil.hasString(password)){
			Toast.makeText(RegisterActivity.this, "密码不能含有特殊字符", Toast.LENGTH_SHORT).show();
		}else if(!StringUtil.isNumbersAndLetters(password)){
			Toast.makeText(RegisterActivity.this, "密码为字母数字组合", Toast.LENGTH_SHORT).show();
		}else if(StringUtil.hasChinese(password)){
			Toast.makeText(RegisterActivity.this, "密码不能输入中文", Toast.LENGTH_SHORT).show();
		}
		else{
			String url = getUrl()+getString(R.string.getPhoneCode);		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("telephone",telephone));
			// The password leaves the device only as an MD5 digest, and the same digest is what
			// gets stored locally on success.
			params.add(new BasicNameValuePair("password",new MD5().md5s(password)));
			params.add(new BasicNameValuePair("regtype","2"));
			// The push registration id is sent as the token so the server can tie this device to
			// the account.
			params.add(new BasicNameValuePair("token",JPushInterface.getRegistrationID(this)));
			
			UrlEncodedFormEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity(params,"UTF-8");
				aQuery.post(url, "application/x-www-form-urlencoded",entity, JSONObject.class, 
						new AjaxCallback<JSONObject>(){
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {//执行了我们想要执行的函数
									// The countdown starts only after the server accepts the
									// request, so a failed request leaves the send-code button
									// usable.
									time.start();
									// Clearing all stored users first leaves exactly one record,
									// the one just saved, for PerfectInformation to read the phone
									// from.
									userDbService.deleteAllUser();
									User user = new User();
									user.setPhone(telephone);
									user.setPassWord(new MD5().md5s(password));
									userDbService.saveUser(user);
									Toast.makeText(RegisterActivity.this, getString(R.string.validateCodeSuccess),
											Toast.LENGTH_SHORT).show();
								} else if(state.equals("2")){
									Toast.makeText(RegisterActivity.this, "手机号已被注册",
											Toast.LENGTH_SHORT).show();
								} else if(state.equals("3")) {
									Toast.makeText(RegisterActivity.this,
											"注册失败" ,
										Toast.LENGTH_SHORT).show();
								}else {
									String msg = object.getString("msg");
									Toast.makeText(RegisterActivity.this, msg,
									Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(RegisterActivity.this, getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}				
					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	private void register() {
		userDbService.loadUser(1);
		final String telephone = register_phone.getText().toString().trim();
		String code = register_code.getText().toString().trim();
		if(telephone.equals("")){
			Toast.makeText(RegisterActivity.this, "请输入你的手机号码", Toast.LENGTH_SHORT).show();
		}else if(!StringUtil.isMobile(telephone)){//验证手机号码格式
			Toast.makeText(RegisterActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
		}else if(code.equals("")){
			Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
		}else if(code.length()!=6){
			Toast.makeText(RegisterActivity.this, "验证码为6位", Toast.LENGTH_SHORT).show();
		}else{
			String url = getUrl()+getString(R.string.userRegister);		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("telephone",telephone));
			params.add(new BasicNameValuePair("code",code));
			params.add(new BasicNameValuePair("token", JPushInterface.getRegistrationID(this)));
			
			UrlEncodedFormEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity(params,"UTF-8");
				aQuery.post(url, "application/x-www-form-urlencoded",entity, JSONObject.class, 
						new AjaxCallback<JSONObject>(){
					@SuppressWarnings("deprecation")
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {//执行了我们想要执行的函数
									/**
									 * 注册成功则弹出用户头像、昵称、性别界面
									 */
									Log.d("log", ""+object);
									// This screen is not finished here; PerfectInformation later
									// clears the whole task when it opens the main screen.
									Intent intent = new Intent(RegisterActivity.this, PerfectInformation.class);
									startActivity(intent);
									overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
								} else if(state.equals("2")){
									Toast.makeText(RegisterActivity.this, "验证码错误",
											Toast.LENGTH_SHORT).show();
								}else {
									String msg = object.getString("msg");
									Toast.makeText(RegisterActivity.this, msg,
									Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(RegisterActivity.this, getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}				
					}
				});	
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	   /**
		 * 获取服务器地址
		 * @return
		 */
		public  String getUrl(){
			Properties pro  = new Properties();
			InputStream is;
			String path = "";
			try {
				is = aQuery.getContext().getAssets().open("config.properties");
				pro.load(is);
				is.close();
				path = pro.getProperty("url");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return path;
		}
		//*******************计时器****************************//
		class TimeCount extends CountDownTimer {
			public TimeCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			}

			@Override
			public void onFinish() {// 计时完毕时触发
				// Restores the original label and makes the button clickable and enabled again, so
				// a new code can be requested.
				aQuery.id(R.id.send_code).text("获取验证码");
				aQuery.id(R.id.send_code).clickable(true);
				aQuery.id(R.id.send_code).enabled(true);
			}

			@Override
			public void onTick(long millisUntilFinished) {// 计时过程显示
				aQuery.id(R.id.send_code).clickable(false);
				// Integer division truncates the remaining time, so 29,500 ms left shows "重发(29)".
				aQuery.id(R.id.send_code).text("重发(" + millisUntilFinished / 1000 + ")");
			}
		}		
		@Override
		protected void onResume() {
			// Calls onFinish directly to reset the label without stopping the timer; if a
			// countdown is still running, its next tick makes the button unclickable again.
			time.onFinish();
			super.onResume();
		}	
		@Override
		protected void onPause() {
			time.onFinish();
			super.onPause();
		}
		@Override
		protected void onDestroy() {
			// Cancelling stops further ticks from updating views after the activity is destroyed.
			time.cancel();
			super.onDestroy();
		}
}
