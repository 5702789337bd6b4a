/*
 * Shows and edits the user's profile: avatar, nickname and sex. getUserInfo fills the views and
 * caches nickname and sex. Every edit sends both fields through perfectUserInfo and takes the
 * unchanged one from that cache, so the cache must be loaded first or the other field is sent
 * empty. Avatar changes go through the crop flow of BasePhotoCropActivity: the popup starts the
 * camera or the gallery, and the cropped image comes back to onPhotoCropped. It is then uploaded
 * as Base64 JPEG. Successful edits post a PersonRefreshEvent on the EventBus.
 */
package com.dorritix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.event.PersonRefreshEvent;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.BasePhotoCropActivity;
import com.dorritix.until.CropHelper;
import com.dorritix.until.CropParams;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;
import com.dorritix.view.CircleImageView;
import com.dorritix.view.SelectPicPopupWindow;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：头像、昵称、性别
 */
public class PersonDetailActivity extends BasePhotoCropActivity implements View.OnClickListener {

	/**
	 * File name sent with the avatar upload as "headname"; the image data itself goes in
	 * "headfile".
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	/**
	 * Request code for the nickname editor. onActivityResult handles it here, before the crop base
	 * class sees any result.
	 */
	private static final int EDIT_NICKNAME = 1;
	private ActionBar actionBar;
	private CircleImageView personHead;
	private LinearLayout personHead_ll, personNickName_ll, personSex_ll;
	private SelectPicPopupWindow picPopupWindow;
	/**
	 * Latest cropped avatar. It is kept so the upload callback can show it once the server accepts
	 * it.
	 */
	private Bitmap bitmap;
	/**
	 * Status bar height in pixels. It stays 0 if the reflection lookup fails, and the popup then
	 * sits higher by that amount.
	 */
	private int statusBarHeight;
	private AQuery aQuery;
	/**
	 * Values as last loaded or saved. The field not being edited is sent again from here.
	 */
	private String nickname = "";
	private String sex = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_detail_layout);
		setTitle("个人资料");
		// Sets up the same back-style action bar that BaseActivity gives its subclasses, because
		// this class extends BasePhotoCropActivity instead.
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);// 设置ActionBar的返回按钮
		actionBar.setIcon(R.drawable.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.BackBar));
		aQuery = new AQuery(this);
		// 通过反射获取状态栏高度
		try {
			// Reads the internal status_bar_height dimen id through reflection, then converts it
			// to pixels. Any failure is caught and leaves statusBarHeight at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		initView();
		getUserInfo();
	}

	private void initView() {
		personHead = (CircleImageView) findViewById(R.id.personHead);
		personHead_ll = (LinearLayout) findViewById(R.id.personHead_ll);
		personNickName_ll = (LinearLayout) findViewById(R.id.personNickName_ll);
		personSex_ll = (LinearLayout) findViewById(R.id.personSex_ll);
		personHead_ll.setOnClickListener(this);
		personNickName_ll.setOnClickListener(this);
		personSex_ll.setOnClickListener(this);
	}

	/**
	 * 弹出拍照/相册选择，位置在ActionBar下方
	 */
	public void popupWindow() {
		picPopupWindow = new SelectPicPopupWindow(this, itemsOnClick);
		// The vertical offset is the status bar height plus the action bar height. For example, a
		// 50 px status bar and a 96 px action bar place the popup 146 px from the top.
		picPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0,
				statusBarHeight + getSupportActionBar().getHeight());
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the popup before starting the picker, so it is not still showing when the
			// user returns.
			picPopupWindow.dismiss();
			Intent intent;
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// The camera writes into mCropParams.uri, the same uri that onPhotoCropped later
				// decodes.
				intent = CropHelper.buildCaptureIntent(mCropParams.uri);
				startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
				break;
			case R.id.btn_pick_photo:
				CropHelper.clearCachedCropFile(mCropParams.uri);
				// Gallery picks are cropped into mCropParams.uri, after the cached crop file at
				// that uri has been cleared.
				intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
				startActivityForResult(intent, CropHelper.REQUEST_CROP);
				break;
			default:
				break;
			}
		}
	};

	/** Crop Helper Methods */

	CropParams mCropParams = new CropParams();

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// Decodes from mCropParams.uri, not from the uri argument. A null bitmap skips the upload.
		bitmap = CropHelper.decodeUriAsBitmap(this, mCropParams.uri);
		if (bitmap != null) {
			updateUserHead();
		}
	}

	@Override
	public void onCropCancel() {
		Toast.makeText(this, "已取消裁剪!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCropFailed(String message) {
		Toast.makeText(this, "裁剪失败！" + message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The nickname result is handled here. Every other request code, including camera and
		// crop, goes to the base class.
		if (requestCode == EDIT_NICKNAME) {
			// EditInfoActivity 以 "content" 返回新昵称
			if (resultCode == RESULT_OK && data != null) {
				// Sends the new nickname together with the cached sex, so the sex stays as it was.
				perfectUserInfo(data.getStringExtra("content"), sex);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personHead_ll:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				popupWindow();
			}
			break;
		case R.id.personNickName_ll:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				Intent intent = new Intent(PersonDetailActivity.this, EditInfoActivity.class);
				intent.putExtra("title", "昵称");
				startActivityForResult(intent, EDIT_NICKNAME);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
			break;
		case R.id.personSex_ll:
			if (!TimeJudgmentUtils.isFastDoubleClick()) {
				// The index from the dialog selects a label. That label itself is sent as the sex,
				// together with the cached nickname.
				final String[] sexs = new String[] { "男", "女" };
				new AlertDialog.Builder(this).setTitle("选择性别")
						.setItems(sexs, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								perfectUserInfo(nickname, sexs[which]);
							}
						}).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Bitmap2String
	 */
	public String Bitmap2StrByBase64(Bitmap bit) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG quality 40 keeps the form body smaller. The DEFAULT flag adds line breaks to the
		// Base64 text, which the form encoding then escapes.
		bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);
		byte[] bytes = bos.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.getUserInfo);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {
							JSONObject data = object.getJSONObject("data");
							// The avatar URL is the image base plus "head", with the product
							// drawable as the fallback. Both memory and file caches are off, so a
							// changed avatar is fetched fresh.
							aQuery.id(R.id.personHead).image(MainActivity.getImg(aQuery) + data.getString("head"), false, false, 0, R.drawable.product);
							// Cached so that a later edit of only one field can resend the other.
							nickname = data.getString("nickname");
							sex = data.getString("sex");
							aQuery.id(R.id.personNickName).text(nickname);
							aQuery.id(R.id.personSex).text(sex);
						} else if (state.equals("2")) {
							Toast.makeText(PersonDetailActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
						} else {
							String msg = object.getString("msg");
							Toast.makeText(PersonDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PersonDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 修改昵称/性别
	 */
	private void perfectUserInfo(final String newNickname, final String newSex) {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.perfectUserInfo);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		params.add(new BasicNameValuePair("nickname", newNickname));
		params.add(new BasicNameValuePair("sex", newSex));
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
							// The cache and labels change only after the server confirms with
							// state "0"; a failed update leaves the old values.
							nickname = newNickname;
							sex = newSex;
							aQuery.id(R.id.personNickName).text(nickname);
							aQuery.id(R.id.personSex).text(sex);
							Toast.makeText(PersonDetailActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							// 通知“我的”页面刷新
							EventBus.getDefault().post(new PersonRefreshEvent());
						} else if (state.equals("2")) {
							Toast.makeText(PersonDetailActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
						} else {
							String msg = object.getString("msg");
							Toast.makeText(PersonDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PersonDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 上传头像
	 */
	private void updateUserHead() {
		String url = MainActivity.getUrl(aQuery) + getString(R.string.updateUserHead);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService.getInstance(this).loadUser(1).getPhone()));
		params.add(new BasicNameValuePair("headname", IMAGE_FILE_NAME));
		// The whole avatar is sent inline as one form field, not as a multipart file.
		params.add(new BasicNameValuePair("headfile", Bitmap2StrByBase64(bitmap)));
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
							// Shows the local bitmap right away instead of downloading the new
							// avatar from the server.
							personHead.setImageBitmap(bitmap);
							Toast.makeText(PersonDetailActivity.this, "头像修改成功", Toast.LENGTH_SHORT).show();
							EventBus.getDefault().post(new PersonRefreshEvent());
						} else if (state.equals("2")) {
							Toast.makeText(PersonDetailActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
						} else {
							String msg = object.getString("msg");
							Toast.makeText(PersonDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PersonDetailActivity.this, getString(R.string.checkNetwork), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// 点击actionbar的图标时操作
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon acts like the back key, the same as in BaseActivity.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
