/*
 * Base for screens that take or pick a photo and crop it. Results are routed to CropHelper, which
 * calls back the four abstract methods, and onDestroy deletes the file at the crop uri.
 */
package com.dorritix.until;

import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * 需要拍照/选图裁剪的界面的基类：把返回结果交给 CropHelper，退出时删除裁剪缓存文件。
 */
public abstract class BasePhotoCropActivity extends SherlockActivity {

	/** 裁剪参数，结果写到其 uri */
	public abstract CropParams getCropParams();

	/** 裁剪完成，图片在 uri */
	public abstract void onPhotoCropped(Uri uri);

	/** 用户取消了拍照/选图/裁剪 */
	public abstract void onCropCancel();

	/** 裁剪失败 */
	public abstract void onCropFailed(String message);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		CropParams params = getCropParams();
		// Subclasses may return null params, and deletion is skipped in that case.
		if (params != null) {
			CropHelper.clearCachedCropFile(params.uri);
		}
		super.onDestroy();
	}
}
