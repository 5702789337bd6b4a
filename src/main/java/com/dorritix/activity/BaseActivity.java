/*
 * Base for secondary screens. It gives each screen an action bar with a back icon and background,
 * makes the home tap act like the back key, and adds a helper that empties the image cache. The
 * subclasses shown call super.onCreate before they set their own layout and title.
 */
package com.dorritix.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.dorritix.southcoupon.R;

/**
 * 二级页面的基类：带返回按钮的ActionBar
 */
public class BaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置后退
		ActionBar actionBar = getSupportActionBar();
		// Marks the home icon as "up", so its taps arrive in onOptionsItemSelected as
		// android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.BackBar));// 设置背景
	}

	// 返回按钮
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 清除图片缓存
	 */
	public void clearCache(Context context) {
		// Drops the decoded bitmaps held in memory, then cleans the file cache directory with both
		// size arguments set to zero.
		BitmapAjaxCallback.clearCache();
		AQUtility.cleanCache(AQUtility.getCacheDir(context), 0, 0);
		Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show();
	}
}
