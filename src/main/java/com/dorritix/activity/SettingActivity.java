/*
 * Settings screen whose four rows are handled by one onClick switch on the view id. Two rows open
 * the change-password and personal-detail screens. The cache row and the logout button each build
 * a confirm dialog from the same my_tishi_dialog layout, with only the title changed. Confirming
 * the cache dialog calls clearCache. Confirming logout deletes every stored user and starts
 * LoginActivity in a fresh task.
 */
package com.dorritix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritix.register.LoginActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

/**
 * 设置
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout personalInfo;
	private LinearLayout changePwd;
	private LinearLayout wipeCache;
	private Button login_off;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		setTitle("设置中心");
		initView();
	}

	private void initView() {
		personalInfo = (LinearLayout) findViewById(R.id.personalInfo);
		changePwd = (LinearLayout) findViewById(R.id.changePwd);
		wipeCache = (LinearLayout) findViewById(R.id.wipeCache);
		login_off = (Button) findViewById(R.id.login_off);
		personalInfo.setOnClickListener(this);
		changePwd.setOnClickListener(this);
		wipeCache.setOnClickListener(this);
		login_off.setOnClickListener(this);
	}

	/**
	 * Ids not in the switch get no action. Each case is skipped when isFastDoubleClick returns
	 * true, so a quick repeat tap is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changePwd:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent changePwdIntent = new Intent(SettingActivity.this,
						ChangePwdActivity.class);
				startActivity(changePwdIntent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
			break;
		case R.id.personalInfo:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent personalIntent = new Intent(SettingActivity.this,
						PersonDetailActivity.class);
				startActivity(personalIntent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
			break;
		case R.id.wipeCache:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				// A new Dialog is built on every tap. Its title, confirm and cancel views are
				// looked up inside the dialog's own content, not the activity's layout.
				final Dialog dialog_huancun = new Dialog(SettingActivity.this,
						R.style.add_dialog);
				dialog_huancun.setContentView(R.layout.my_tishi_dialog);
				TextView tishi_title = (TextView) dialog_huancun
						.findViewById(R.id.my_tishi_dialog_title);
				tishi_title.setText("确定是否清除缓存");

				TextView mydialog_queding_qianming = (TextView) dialog_huancun
						.findViewById(R.id.my_tishi_dialog_queding);
				mydialog_queding_qianming
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								clearCache(SettingActivity.this);
								dialog_huancun.dismiss();
							}
						});
				TextView mydialog_quxiao_qianming = (TextView) dialog_huancun
						.findViewById(R.id.my_tishi_dialog_quxiao);
				mydialog_quxiao_qianming
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog_huancun.dismiss();
							}
						});
				dialog_huancun.show();
			}
			break;
		case R.id.login_off:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				final Dialog dialog_huancun = new Dialog(SettingActivity.this,
						R.style.add_dialog);
				dialog_huancun.setContentView(R.layout.my_tishi_dialog);
				TextView tishi_title = (TextView) dialog_huancun
						.findViewById(R.id.my_tishi_dialog_title);
				tishi_title.setText("退出登录");

				TextView mydialog_queding_qianming = (TextView) dialog_huancun
						.findViewById(R.id.my_tishi_dialog_queding);
				mydialog_queding_qianming
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Users are deleted from the local database before navigating, so
								// the login screen starts with no stored user.
								dialog_huancun.dismiss();
								UserDbService.getInstance(SettingActivity.this)
										.deleteAllUser();
								Intent intent = new Intent();
								intent.setClass(SettingActivity.this,
										LoginActivity.class);
								// CLEAR_TASK together with NEW_TASK removes every activity in the
								// task, so pressing back on the login screen cannot return to the
								// signed-in screens.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								overridePendingTransition(R.anim.translate_in,
										R.anim.translate_out);
								finish();
							}
						});
				TextView mydialog_quxiao_qianming = (TextView) dialog_huancun
						.findViewById(R.id.my_tishi_dialog_quxiao);
				mydialog_quxiao_qianming
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog_huancun.dismiss();
							}
						});
				dialog_huancun.show();
			}
			break;
		}
	}
}
