/*
 * Lets the user change the password. The submit listener checks the three fields in order. Only
 * when every check passes does userChangePassword post the old and new passwords as MD5 hashes.
 * State "0" closes the screen, state "2" means the old password did not match, and other states
 * show the server message. Rapid repeated taps on submit are dropped.
 */
package com.dorritix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.MD5;
import com.dorritix.until.StringUtil;
import com.dorritix.until.TimeJudgmentUtils;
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
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity {

	private AQuery aQuery;
	private EditText changePwdOld, changePwdNew, changePwdConfirm;
	private Button changePwdSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_layout);
		setTitle("修改密码");
		aQuery = new AQuery(this);
		initView();
	}

	private void initView() {
		changePwdOld = (EditText) findViewById(R.id.changePwdOld);
		changePwdNew = (EditText) findViewById(R.id.changePwdNew);
		changePwdConfirm = (EditText) findViewById(R.id.changePwdConfirm);
		changePwdSubmit = (Button) findViewById(R.id.changePwdSubmit);
		changePwdSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					String oldPwd = changePwdOld.getText().toString().trim();
					// The new and confirm values pass through StringFilter before any check. The
					// old password is only trimmed, so it is hashed as typed.
					String newPwd = StringUtil.StringFilter(changePwdNew.getText().toString().trim());
					String confirmPwd = StringUtil.StringFilter(changePwdConfirm.getText().toString().trim());
					if (oldPwd.equals("")) {
						Toast.makeText(ChangePwdActivity.this, "请输入原密码", Toast.LENGTH_SHORT).show();
					} else if (newPwd.equals("")) {
						Toast.makeText(ChangePwdActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
					} else if (StringUtil.getStringLengthIncludeChinese(newPwd) < 6) {
						Toast.makeText(ChangePwdActivity.this, "新密码必须大于六位", Toast.LENGTH_SHORT).show();
					} else if (StringUtil.getStringLengthIncludeChinese(newPwd) > 12) {
						Toast.makeText(ChangePwdActivity.this, "新密码必须小于十二位", Toast.LENGTH_SHORT).show();
					} else if (StringUtil.hasString(newPwd)) {
						Toast.makeText(ChangePwdActivity.this, "密码不能含有特殊字符", Toast.LENGTH_SHORT).show();
					} else if (!StringUtil.isNumbersAndLetters(newPwd)) {
						Toast.makeText(ChangePwdActivity.this, "密码为字母数字组合", Toast.LENGTH_SHORT).show();
					} else if (confirmPwd.equals("")) {
						Toast.makeText(ChangePwdActivity.this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
					} else if (!confirmPwd.equals(newPwd)) {
						Toast.makeText(ChangePwdActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
					} else {
						userChangePassword(oldPwd, newPwd);
					}
				}
			}
		});
	}

	/**
	 * 提交原密码和新密码（均为MD5）
	 */
	private void userChangePassword(String oldPwd, String newPwd) {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.userChangePassword);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1L).getPhone()));
		// Both passwords are hashed with md5s before they go into the form, so the form does not
		// hold them as plain text.
		params.add(new BasicNameValuePair("oldPassword", new MD5().md5s(oldPwd)));
		params.add(new BasicNameValuePair("newPassword", new MD5().md5s(newPwd)));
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
							Toast.makeText(ChangePwdActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							// Closes the screen only once the server accepts the change. A wrong
							// old password keeps it open so the user can retry.
							finish();
						} else if (state.equals("2")) {
							Toast.makeText(ChangePwdActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
						} else {
							String msg = object.getString("msg");
							Toast.makeText(ChangePwdActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ChangePwdActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
