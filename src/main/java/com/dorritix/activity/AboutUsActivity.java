/*
 * Shows the app name and the installed version name, and opens the feedback screen when the
 * feedback row is tapped. onCreate sets the layout before initView runs, because initView looks up
 * views in that layout by id.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

	private AQuery aQuery;
	private LinearLayout aboutUsFeedBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_layout);
		setTitle("关于我们");
		aQuery = new AQuery(this);
		initView();
	}

	private void initView() {
		// Stays empty when the package lookup throws or returns a null versionName, so the label
		// then shows only the prefix and never the text "null".
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (version == null) {
			version = "";
		}
		aQuery.id(R.id.aboutUsName).text(getString(R.string.app_name));
		aQuery.id(R.id.aboutUsVersion).text("版本号：" + version);
		aboutUsFeedBack = (LinearLayout) findViewById(R.id.aboutUsFeedBack);
		aboutUsFeedBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps rejected by the double-click guard do nothing, so a quick second tap does
				// not open the feedback screen twice.
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent = new Intent(AboutUsActivity.this, FeedBackActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
		});
	}
}
