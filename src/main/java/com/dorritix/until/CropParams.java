/*
 * Holds the settings for a photo-crop request in public, mutable fields that the constructor fills
 * with defaults: a 1:1 aspect, a 300x300 JPEG output and no data returned inline, with the result
 * going to the file named by uri.
 */
package com.dorritix.until;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 拍照/选图裁剪的参数。裁剪结果写到 uri 指向的缓存文件（外部存储根目录下），
 * 输出 300x300 的正方形 JPEG。
 */
public class CropParams {
	/** 裁剪结果缓存文件名 */
	public static final String CROP_CACHE_FILE_NAME = "crop_cache_file.jpg";
	public static final String CROP_TYPE = "image/*";
	public static final String OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();
	public static final int DEFAULT_ASPECT = 1;
	public static final int DEFAULT_OUTPUT = 300;

	/** 拍照结果和裁剪结果都写到这里 */
	public Uri uri;
	public String type;
	public String outputFormat;
	public String crop;
	public boolean scale;
	public boolean returnData;
	public boolean noFaceDetection;
	public int aspectX;
	public int aspectY;
	public int outputX;
	public int outputY;

	public CropParams() {
		// Every instance points at the same crop_cache_file.jpg in the external storage root, so
		// each new crop overwrites the previous result.
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), CROP_CACHE_FILE_NAME));
		type = CROP_TYPE;
		outputFormat = OUTPUT_FORMAT;
		crop = "true";
		scale = true;
		returnData = false;
		noFaceDetection = true;
		aspectX = DEFAULT_ASPECT;
		aspectY = DEFAULT_ASPECT;
		outputX = DEFAULT_OUTPUT;
		outputY = DEFAULT_OUTPUT;
	}
}
