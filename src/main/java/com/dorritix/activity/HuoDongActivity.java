/*
 * Shows a campaign page. The title comes from the "name" extra, and the page from "externalLink"
 * is loaded into a WebView with JavaScript enabled. The custom client keeps followed links inside
 * the same view.
 */
package com.dorritix.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorritix.southcoupon.R;

/**
 * 活动页：用WebView打开外部链接
 */
public class HuoDongActivity extends BaseActivity {

	private WebView huodongWeb;
	private String name;
	private String externalLink;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huodong_layout);
		name = getIntent().getStringExtra("name");
		externalLink = getIntent().getStringExtra("externalLink");
		setTitle(name);
		huodongWeb = (WebView) findViewById(R.id.huodongWeb);
		huodongWeb.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		huodongWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// Without an "externalLink" extra nothing is loaded, and the WebView stays blank under the
		// title.
		if (externalLink != null) {
			huodongWeb.loadUrl(externalLink);
		}
	}

}
