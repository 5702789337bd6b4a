/*
 * Builds the intents for taking a photo, picking from the gallery with crop extras, and cropping a
 * photo already at a uri. handleResult turns each result into exactly one BasePhotoCropActivity
 * callback, except a camera result, which re-enters through a second startActivityForResult.
 * Streams opened here are always closed quietly.
 */
package com.dorritix.until;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 头像拍照/选图/裁剪的 Intent 构造和结果处理。
 * 相册选图带裁剪参数，请求码 REQUEST_CROP；拍照请求码 REQUEST_CAMERA，拍完再对照片发起裁剪。
 */
public class CropHelper {
	private static final String TAG = "CropHelper";

	/** 相册选图并裁剪，以及拍照后的裁剪 */
	public static final int REQUEST_CROP = 127;
	/** 拍照 */
	public static final int REQUEST_CAMERA = 128;

	private static final String ACTION_CROP = "com.android.camera.action.CROP";

	/** 拍照，照片写入 uri */
	public static Intent buildCaptureIntent(Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera writes the full photo to uri, which
		// buildCropFromUriIntent later crops.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	/** 从相册选图并裁剪，结果写入 params.uri */
	public static Intent buildCropFromGalleryIntent(CropParams params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType(params.type);
		putCropExtras(intent, params);
		return intent;
	}

	/** 裁剪 params.uri 上的图片（拍照所得），结果写回 params.uri */
	public static Intent buildCropFromUriIntent(CropParams params) {
		Intent intent = new Intent(ACTION_CROP);
		intent.setDataAndType(params.uri, params.type);
		// These flags let the crop app read the photo at params.uri and write the result back to
		// it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		putCropExtras(intent, params);
		return intent;
	}

	private static void putCropExtras(Intent intent, CropParams params) {
		intent.putExtra("crop", params.crop);
		intent.putExtra("scale", params.scale);
		intent.putExtra("aspectX", params.aspectX);
		intent.putExtra("aspectY", params.aspectY);
		intent.putExtra("outputX", params.outputX);
		intent.putExtra("outputY", params.outputY);
		intent.putExtra("outputFormat", params.outputFormat);
		intent.putExtra("noFaceDetection", params.noFaceDetection);
		intent.putExtra("return-data", params.returnData);
		// Output also goes to params.uri, so cropping a camera photo overwrites the photo in
		// place.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
	}

	/**
	 * 处理拍照/选图/裁剪的返回结果，其它请求码不处理。
	 */
	public static void handleResult(BasePhotoCropActivity handler, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CROP && requestCode != REQUEST_CAMERA) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			handler.onCropCancel();
			return;
		}
		// Any code other than OK and CANCELED is reported as a failure that carries the code.
		if (resultCode != Activity.RESULT_OK) {
			handler.onCropFailed("resultCode=" + resultCode);
			return;
		}
		CropParams params = handler.getCropParams();
		if (params == null || params.uri == null) {
			handler.onCropFailed("CropParams为空");
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			// 照片已写入 params.uri，接着裁剪它
			try {
				// Reuses REQUEST_CROP, so the crop result comes back into this method and takes
				// the crop branch below.
				handler.startActivityForResult(buildCropFromUriIntent(params), REQUEST_CROP);
			} catch (ActivityNotFoundException e) {
				handler.onCropFailed("没有可用的裁剪程序");
			}
			return;
		}
		// REQUEST_CROP：裁剪结果应已写入 params.uri。有的相册不理会 EXTRA_OUTPUT，只返回所选图片，
		// 这时把它复制到 params.uri
		File output = new File(params.uri.getPath());
		// Copies only when the expected output is missing or empty and the result names a
		// different uri; if it names params.uri, the crop already landed there. Example: a
		// zero-byte output plus a different content uri in data leads to a copy from that uri.
		if ((!output.exists() || output.length() == 0) && data != null && data.getData() != null
				&& !data.getData().equals(params.uri)) {
			if (!copy(handler, data.getData(), output)) {
				handler.onCropFailed("无法读取所选图片");
				return;
			}
		}
		handler.onPhotoCropped(params.uri);
	}

	private static boolean copy(Context context, Uri from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(from);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(to);
			// Streams in 8 KB chunks until read returns -1; both streams are closed in finally on
			// every path.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "copy " + from + " failed", e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/** 删除裁剪缓存文件，删掉了返回 true */
	public static boolean clearCachedCropFile(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return false;
		}
		File file = new File(uri.getPath());
		// Returns false when the file was never created or could not be deleted.
		return file.exists() && file.delete();
	}

	/** 把 uri 上的图片解码成 Bitmap，失败返回 null */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// A null stream from openInputStream is treated as a decode failure; decodeStream
			// itself returns null for data it cannot decode.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "decode " + uri + " failed", e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				// A failed close is ignored, so it cannot replace the result already computed.
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
