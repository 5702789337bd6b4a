/*
 * Collects a contact and a feedback text, checks that both are non-blank, and posts them with the
 * user's phone number to the feedback endpoint. A successful reply stores isFeed = "1" in the
 * private "feedback" preferences and closes the screen. While that flag is set, each later submit
 * tap only shows a toast.
 */
package com.dorritix.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 : 意见反馈
 */
public class FeedBackActivity extends BaseActivity {
	private AQuery aQuery;
	/**
	 * Private preference file whose isFeed flag marks that one submission was accepted.
	 */
	SharedPreferences mySharedPreferences;
	private TextView feedback_buttton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_layout);
		setTitle("意见反馈");
		aQuery = new AQuery(this);
		mySharedPreferences = getSharedPreferences("feedback", MODE_PRIVATE);
		initView();
	}

	private void initView() {
		feedback_buttton = (TextView) findViewById(R.id.feedback_buttton);
		feedback_buttton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TimeJudgmentUtils.isFastDoubleClick()) {
				} else {
					// The flag is checked before the fields are read, so once it is set nothing is
					// sent, whatever is typed.
					if(mySharedPreferences.getString("isFeed", "").equals("1")){
						Toast.makeText(FeedBackActivity.this, "您已提交过意见", Toast.LENGTH_SHORT).show();
					}else {
						// Both inputs are trimmed, so whitespace-only text counts as empty; the
						// contact is checked before the content.
						String contactInfo = aQuery.id(R.id.feedback_title)
								.getText().toString().trim();
						String content = aQuery.id(R.id.feedback_content)
								.getText().toString().trim();
						if (contactInfo.equals("")) {
							Toast.makeText(FeedBackActivity.this,"请输入联系方式",Toast.LENGTH_SHORT).show();
						} else if (content.equals("")) {
							Toast.makeText(FeedBackActivity.this,"请输入意见内容",Toast.LENGTH_SHORT).show();
						} else {
							feedback(contactInfo, content);
						}
					}
				}
			}
		});
	}

	/**
	 * 提交反馈
	 */
	private void feedback(String contactInfo, String content) {
		String url = MainActivity.getUrl(aQuery)
				+ getString(R.string.feedback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", UserDbService
				.getInstance(FeedBackActivity.this).loadUser(1).getPhone()));
		params.add(new BasicNameValuePair("contact", contactInfo));
		params.add(new BasicNameValuePair("detail", content));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aQuery.post(url, "application/x-www-form-urlencoded", entity,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							try {
								String state = object.getString("state");
								if (state.equals("0")) {
									// commit() writes synchronously, so the flag is saved before
									// finish() closes the screen.
									SharedPreferences.Editor editor = mySharedPreferences.edit();
									editor.putString("isFeed", "1");
									editor.commit();
									Toast.makeText(FeedBackActivity.this, "感谢您的宝贵意见", Toast.LENGTH_SHORT).show();
									finish();
								} else if(state.equals("2")) {
									Toast.makeText(FeedBackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
								} else {
									String msg = object.getString("msg");
									Toast.makeText(FeedBackActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Any HTTP code other than 200 only shows the network hint; the typed
							// text stays in place for another try.
							Toast.makeText(FeedBackActivity.this,
									getString(R.string.checkNetwork),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
