/*
 * Lets a newly registered user pick an avatar, enter a nickname and choose a sex, then sends these
 * to the server. onCreate configures the action bar, reads the status bar height and wires the
 * click listeners. Tapping the avatar opens a popup that starts a camera capture or a gallery
 * crop, and onPhotoCropped stores the decoded result in the bitmap field. Submit posts nickname
 * and sex, and posts a Base64 avatar as a separate request only when a bitmap exists. Both
 * requests build their address from the "url" entry of the config.properties asset, and the phone
 * comes from the locally stored user record.
 */
package com.dorritix.register;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.BasePhotoCropActivity;
import com.dorritix.until.CropHelper;
import com.dorritix.until.CropParams;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;
import com.dorritix.view.CircleImageView;
import com.dorritix.view.SelectPicPopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人资料：上传头像、昵称、性别
 */
@SuppressLint("InlinedApi")
public class PerfectInformation extends BasePhotoCropActivity implements View.OnClickListener{

	private ActionBar actionBar;
	private String title = "完善资料";
	private CircleImageView registerImg;
	private LinearLayout registerMan_ll,registerWoman_ll;
	private ImageView registerMan_iv,registerWoman_iv;
	private TextView registerMan_tv,registerWoman_tv;
	private EditText registerNickName;
	private Button submitRegisterInfo;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	/**
	 * Value posted as the "sex" parameter; it stays at this default until a sex row is tapped, and
	 * each row tap overwrites it.
	 */
	private String sex = "男";//默认为男
	private SelectPicPopupWindow picPopupWindow;
	private Resources resources;
	/**
	 * Set only by onPhotoCropped; while it is null, submit sends the nickname and sex but skips
	 * the avatar upload.
	 */
	private Bitmap bitmap;
	/**
	 * Used as the popup's vertical offset; it stays 0 when the reflection lookup below fails.
	 */
	private int statusBarHeight;
	private AQuery aQuery;
	private UserDbService userDbService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register1_layout);
		this.setTitle(title);
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);//设置ActionBar的返回按钮
		actionBar.setIcon(R.drawable.back);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().
				getDrawable(R.drawable.BackBar));
		aQuery = new AQuery(this);
		resources = getResources();
		// 通过反射获取状态栏高度
		try { 
			// The field read through reflection holds a resource id, not a pixel size; any
			// exception in this block is only logged and leaves statusBarHeight at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen"); 
			Object obj = c.newInstance(); 
			Field field = c.getField("status_bar_height"); 
			
			// The id is parsed from the field value's string form and then resolved to pixels for
			// the current screen density.
			int x = Integer.parseInt(field.get(obj).toString()); 
			statusBarHeight = getResources().getDimensionPixelSize(x); 
			} catch (Exception e1) { 
				e1.printStackTrace(); 
			}
		userDbService = UserDbService.getInstance(this);
		userDbService.loadUser(0);
		initView();
	}

	private void initView() {
		registerImg = (CircleImageView) findViewById(R.id.registerImg);
		registerMan_ll = (LinearLayout) findViewById(R.id.registerMan_ll);
		registerWoman_ll = (LinearLayout) findViewById(R.id.registerWoman_ll);
		
		registerMan_iv = (ImageView) findViewById(R.id.registerMan_iv);
		registerWoman_iv = (ImageView) findViewById(R.id.registerWoman_iv);
		registerMan_tv = (TextView) findViewById(R.id.registerMan_tv);
		registerWoman_tv = (TextView) findViewById(R.id.registerWoman_tv);
		
		submitRegisterInfo = (Button) findViewById(R.id.submitRegisterInfo);
		
		registerNickName = (EditText) findViewById(R.id.registerNickName);
		
		
		registerImg.setOnClickListener(this);
		registerMan_ll.setOnClickListener(this);
		registerWoman_ll.setOnClickListener(this);
		submitRegisterInfo.setOnClickListener(this);
	}
	public void popupWindow() {
		// Closes the soft keyboard, which the nickname field may have opened, before the picture
		// menu is shown.
		InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);    
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		picPopupWindow = new SelectPicPopupWindow(this, itemsOnClick);
		// Drops the popup below the status bar plus the action bar, so a 50 px status bar and a 96
		// px action bar give a 146 px offset.
		picPopupWindow.showAsDropDown(this.getLayoutInflater().inflate(R.layout.register1_layout, null),0, statusBarHeight+getActionBar().getHeight());

	}

	/**
	 * Handles the popup's two buttons: it dismisses the popup first, then starts a camera or
	 * gallery request that targets mCropParams.uri, so the cropped image always lands at one known
	 * uri.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			picPopupWindow.dismiss();
			Intent intent;
			switch (v.getId()) {
			case R.id.btn_take_photo:
				intent = CropHelper.buildCaptureIntent(mCropParams.uri);
				startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
				break;
			case R.id.btn_pick_photo:
				// Removes any earlier crop file at the shared uri before the gallery flow writes a
				// new one there.
				CropHelper.clearCachedCropFile(mCropParams.uri);
				intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
				startActivityForResult(intent, CropHelper.REQUEST_CROP);
				break;

			default:
				break;
			}
		}
	};
	
	/**Crop Helper Methods*/

	CropParams mCropParams = new CropParams();
	/**
	 * Hands the base crop activity the same CropParams instance that the capture, crop and decode
	 * steps use.
	 */
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}
	@Override
	public void onPhotoCropped(Uri uri) {
		Log.d("nimei", "Crop Uri in path: " + uri.getPath());
		// Decodes from mCropParams.uri rather than the uri argument; the stored bitmap is the one
		// submit later encodes and uploads.
		bitmap = CropHelper.decodeUriAsBitmap(this, mCropParams.uri);
		registerImg.setImageBitmap(
				CropHelper.decodeUriAsBitmap(this, mCropParams.uri));
	}

	@Override
	public void onCropCancel() {
		Toast.makeText(this, "已取消裁剪!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCropFailed(String message) {
		Toast.makeText(this, "裁剪失败！"+message, Toast.LENGTH_LONG).show();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerImg:
			// Every branch is guarded by the fast double-click check, so a rapid second tap does
			// nothing.
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				popupWindow();
			}
			break;
		case R.id.registerMan_ll:
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				sex = "男";
				
				// The chosen row gets the red background, the selected icon and the main text
				// color, and the other row is reset to gray, so exactly one row appears selected.
				registerMan_ll.setBackground(resources.getDrawable(R.drawable.text_red_bg));
				registerWoman_ll.setBackground(resources.getDrawable(R.drawable.text_gray_bg));
				
				registerMan_iv.setImageDrawable(getResources().getDrawable(R.drawable.register_man1));
				registerWoman_iv.setImageDrawable(getResources().getDrawable(R.drawable.register_woman));
				
				registerMan_tv.setTextColor(getResources().getColor(R.color.mainColor));
				registerWoman_tv.setTextColor(getResources().getColor(R.color.gray_999));
			}
			break;
		case R.id.registerWoman_ll:
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				sex = "女";
				
				registerWoman_ll.setBackground(resources.getDrawable(R.drawable.text_red_bg));
				registerMan_ll.setBackground(resources.getDrawable(R.drawable.text_gray_bg));
				
				registerMan_iv.setImageDrawable(getResources().getDrawable(R.drawable.register_man));
				registerWoman_iv.setImageDrawable(getResources().getDrawable(R.drawable.register_woman1));
				
				registerMan_tv.setTextColor(getResources().getColor(R.color.gray_999));
				registerWoman_tv.setTextColor(getResources().getColor(R.color.mainColor));
			}
			break;
		case R.id.submitRegisterInfo:
			if(!TimeJudgmentUtils.isFastDoubleClick()){
				// Trimming means a nickname made only of spaces counts as empty and is rejected.
				String nickname = registerNickName.getText().toString().trim();
				if(nickname.equals("")){
					Toast.makeText(PerfectInformation.this, "请填写昵称", Toast.LENGTH_SHORT).show();
				}else{
					// The two requests run independently; moving on to the main screen depends
					// only on the profile request, not on the avatar upload.
					perfectUserInfo(nickname);
					if(bitmap!=null){
						updateUserHead();
					}
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Bitmap2String
	 */
	public String Bitmap2StrByBase64(Bitmap bit){
        // Compresses to JPEG at quality 40 and Base64-encodes the bytes with DEFAULT flags, which
        // insert line breaks; form encoding later escapes them.
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] bytes=bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
	private void perfectUserInfo(String nickname){
		// The full address is the base URL from the asset file followed by the path stored in a
		// string resource.
		String url = getUrl()+getString(R.string.perfectUserInfo);		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The phone comes from the stored user record that RegisterActivity saved after the code
		// request succeeded.
		params.add(new BasicNameValuePair("telephone",UserDbService.getInstance(this).loadUser(1).getPhone()));
		params.add(new BasicNameValuePair("nickname",nickname));
		params.add(new BasicNameValuePair("sex",sex));
		UrlEncodedFormEntity entity = null;
		// If UTF-8 were unsupported, entity would stay null and the post would still be attempted.
		try {
			entity = new UrlEncodedFormEntity(params,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded",entity, JSONObject.class, 
				new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				Log.d("log", "code:"+status.getCode());
				Log.d("log", ""+object);
				// Only HTTP 200 responses are parsed: state "0" means success, "2" shows a fixed
				// failure message, and any other state shows the server's "msg" text; a
				// JSONException is only logged.
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						if (state.equals("0")) {//执行了我们想要执行的函数
							overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
							Intent in=new Intent(PerfectInformation.this,MainActivity.class);
							// NEW_TASK together with CLEAR_TASK clears the back stack, so pressing
							// back in the main screen cannot return to these registration screens.
							in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(in);
							overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
						} else if(state.equals("2")){
							Toast.makeText(PerfectInformation.this, "更新失败",
									Toast.LENGTH_SHORT).show();
						}else {
							String msg = object.getString("msg");
							Toast.makeText(PerfectInformation.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PerfectInformation.this, getString(R.string.checkNetwork),
							Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
	private void updateUserHead(){
		String url = getUrl()+getString(R.string.updateUserHead);		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone",UserDbService.getInstance(this).loadUser(1).getPhone()));
		params.add(new BasicNameValuePair("headname",IMAGE_FILE_NAME));
		params.add(new BasicNameValuePair("headfile",Bitmap2StrByBase64(bitmap)));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded",entity, JSONObject.class, 
				new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						String state = object.getString("state");
						// A successful avatar upload gives no visible feedback; only failures show
						// a toast.
						if (state.equals("0")) {//执行了我们想要执行的函数
							
						} else if(state.equals("2")){
							Toast.makeText(PerfectInformation.this, "更新失败",
									Toast.LENGTH_SHORT).show();
						}else {
							String msg = object.getString("msg");
							Toast.makeText(PerfectInformation.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PerfectInformation.this, getString(R.string.checkNetwork),
							Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
    /**
	 * 获取服务器地址
	 * @return
	 */
	public  String getUrl(){
		// Re-reads the config asset on every call and returns the "url" property, or an empty
		// string when the asset cannot be read.
		Properties pro  = new Properties();
		InputStream is;
		String path = "";
		try {
			is = aQuery.getContext().getAssets().open("config.properties");
			pro.load(is);
			is.close();
			path = pro.getProperty("url");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	//点击actionbar的图标时操作
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home icon behaves like the back key, and the item is still passed on to
		// the superclass.
		int itemId = item.getItemId();
		switch(itemId){
		case android.R.id.home:

			/**
			 *返回按钮监听处理事件
			 */
			onBackPressed();
			break;
		default:break;
		}

		return super.onOptionsItemSelected(item);
	}	
}
