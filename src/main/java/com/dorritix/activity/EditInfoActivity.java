/*
 * Collects one line of text for the field named by the "title" extra and hands it back to the
 * caller. The title sets both the screen title and the input hint. A single "save" item is placed
 * on the action bar. Selecting it outside a fast double click checks that the trimmed text is
 * non-empty, then returns it under "content" with RESULT_OK and finishes.
 */
package com.dorritix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorritix.southcoupon.R;
import com.dorritix.until.TimeJudgmentUtils;

//修改个人信息
public class EditInfoActivity extends BaseActivity{

	
	private EditText editInfoContent;
	
    private MenuItem menu_manage;
	//随机产生的一个数
	private int saveItemId =0 - (int)(Math.random() * 100000);
	private String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_info_layout);
		title = getIntent().getStringExtra("title");
		setTitle(title);
		initView();
	}
	
	private void initView(){
		editInfoContent = (EditText)findViewById(R.id.editInfoContent);
		editInfoContent.setHint("请填写您的"+title+"，三十个字符以内...");
		
	}
	
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Clearing first leaves the save item as the menu's only entry, even if the menu is
			// built again.
			menu.clear();
			menu_manage = menu.add(Menu.NONE, saveItemId, Menu.NONE, null);
			// 将此属性设为总是展现在actionbar上
			menu_manage
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu_manage.setTitle("保存");
			return super.onCreateOptionsMenu(menu);
		}
	    
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == saveItemId) {
		         if(!TimeJudgmentUtils.isFastDoubleClick()){
		        	 // Blank or whitespace-only input shows a toast and keeps the activity open
		        	 // without setting a result.
		        	 if(editInfoContent.getText().toString().trim().equals("")){
		        		 Toast.makeText(EditInfoActivity.this, "请填写内容", Toast.LENGTH_SHORT).show();
		        		 
		        	 }else{
		        		    Intent intent = new Intent();
		        		    intent.putExtra("content", editInfoContent.getText().toString().trim());
		        		    setResult(RESULT_OK, intent);
		        		    finish();
		        	 }
		        	 
		         }
			}
			// Every item is passed on to the superclass, including the save item after it has been
			// handled.
			return super.onOptionsItemSelected(item);
		}
	   
	
	
}
