/*
 * Entry tab activity. onCreate first checks for the stored user and, if none exists, hands off to
 * login without building any UI. Otherwise it writes the share fallback image and adds four tabs,
 * each hosting its own activity. The static getUrl and getImg give adapters and screens the
 * configured server bases from one lazily loaded properties file.
 */
package com.dorritix.southcoupon;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.androidquery.AQuery;
import com.dorritix.activity.HomeActivity;
import com.dorritix.activity.LifeActivity;
import com.dorritix.activity.MineActivity;
import com.dorritix.activity.TicketActivity;
import com.dorritix.register.LoginActivity;
import com.dorritix.until.UserDbService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 启动页：未登录跳转登录，已登录显示首页、生活、商品、我的四个标签
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/** 分享时找不到缓存图片用的本地图片 */
	public static String TEST_IMAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check runs before setContentView, and return stops setup after finish(), so no tabs
		// are built for a logged-out user.
		if (UserDbService.getInstance(this).loadUser(1L) == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		// Must come before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);
		initImagePath();
		TabHost tabHost = getTabHost();
		addTab(tabHost, "home", "首页", HomeActivity.class);
		addTab(tabHost, "life", "生活", LifeActivity.class);
		addTab(tabHost, "ticket", "商品", TicketActivity.class);
		addTab(tabHost, "mine", "我的", MineActivity.class);
	}

	private void addTab(TabHost tabHost, String tag, String label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label)
				.setContent(new Intent(this, cls)));
	}

	/** 把默认图片写到本地，供分享使用 */
	private void initImagePath() {
		File file = new File(getCacheDir(), "share_pic.png");
		// TEST_IMAGE is set even when the file already exists, so share code always gets the path.
		TEST_IMAGE = file.getPath();
		if (file.exists()) {
			return;
		}
		Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.product);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored.
			pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 获取服务器url */
	public static String getUrl(AQuery aQuery) {
		return getConfig(aQuery, "url");
	}

	/** 获取图片服务器地址 */
	public static String getImg(AQuery aQuery) {
		return getConfig(aQuery, "img");
	}

	/** assets/config.properties，第一次读成功后留用（列表每行都要取图片地址） */
	private static Properties config;

	private static synchronized String getConfig(AQuery aQuery, String key) {
		// A failed load leaves config null and returns an empty string, and the next call tries
		// again. A missing key also yields an empty string, so an image URL then becomes just the
		// relative path.
		if (config == null) {
			Properties pro = new Properties();
			try {
				InputStream is = aQuery.getContext().getAssets().open("config.properties");
				pro.load(is);
				is.close();
				config = pro;
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}
		return config.getProperty(key, "");
	}
}
