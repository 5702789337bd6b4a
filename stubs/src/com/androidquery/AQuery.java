/*
 * Replaces com.androidquery.AQuery of android-query 0.25.9 (on the class path) with the same class
 * plus one method the app calls and 0.25.9 lacks: post(url, contentHeader, entity, type, callback),
 * a POST of a ready-made HttpEntity with its Content-Type header. Compiled classes come before the
 * jar, so this class is the AQuery the app gets. A local stand-in: this variant of AQuery is not
 * served by any registry.
 */
package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.callback.AjaxCallback;

import org.apache.http.HttpEntity;

/** android-query 0.25.9 的 AQuery，加上带 HttpEntity 的 post() */
public class AQuery extends AbstractAQuery<AQuery> {

	public AQuery(Activity act) {
		super(act);
	}

	public AQuery(View root) {
		super(root);
	}

	public AQuery(Context context) {
		super(context);
	}

	public AQuery(Activity act, View root) {
		super(act, root);
	}

	/**
	 * POST 一个请求体。
	 * @param url 地址
	 * @param contentHeader Content-Type，如 "application/x-www-form-urlencoded"
	 * @param entity 请求体
	 * @param type 结果类型，如 JSONObject.class
	 * @param callback 回调
	 */
	public <K> AQuery post(String url, String contentHeader, HttpEntity entity, Class<K> type,
			AjaxCallback<K> callback) {
		callback.url(url).type(type).method(AQuery.METHOD_POST).header("Content-Type", contentHeader)
				.param(AQuery.POST_ENTITY, entity);
		return ajax(callback);
	}
}
