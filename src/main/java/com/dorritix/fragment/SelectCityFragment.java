/*
 * Lists the cities of one province from a local SQLite table and returns the tapped city to the
 * caller as an activity result. onCreateView inflates the layout. onActivityCreated then reads
 * provinceId and provinceName from the arguments, binds the list field to an adapter and calls
 * getCityList, which fills that list and notifies the adapter. A tap puts cityId and the joined
 * names into an Intent, sets RESULT_OK and finishes the host activity.
 */
package com.dorritix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.dorritix.adapter.CityListAdapter;
import com.dorritix.entity.City;
import com.dorritix.southcoupon.R;
import com.dorritix.until.DBManager;
import com.dorritix.until.TimeJudgmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择
 */
public class SelectCityFragment extends SherlockFragment {
	private AQuery aQuery;
	private String provinceId;
	private String provinceName;
	private String title="选择城市";
	private View view;
	private ListView cityListView;
	/**
	 * Backing list shared with the adapter; getCityList appends to it in place, so the adapter
	 * shows the new rows after notifyDataSetChanged.
	 */
	private List<City> list = new ArrayList<City>();
	private CityListAdapter adapter;
	private SQLiteDatabase db;
	private DBManager dbm;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.selectpro_layout, null);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(title);
		aQuery=new AQuery(view);
		//获取省Id
		provinceId=getArguments().getString("provinceId");
		provinceName=getArguments().getString("provinceName");
		//初始化listview
		cityListView =(ListView)view.findViewById(R.id.province_listview);
		adapter=new CityListAdapter(getActivity(), list);
		cityListView.setAdapter(adapter);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					Intent intent=new Intent();
					intent.putExtra("cityId", list.get(position).getCityId());
					// Both parts are trimmed before joining, so province "A " and city " B" give
					// content "AB".
					intent.putExtra("content", provinceName.trim()+list.get(position).getCityName().trim());
					//返回选择结果
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});
		//获取城市list
		getCityList();
	}
	//根据省id获取城市list
	private void getCityList() {
		dbm = new DBManager(getActivity());
		dbm.openDatabase();
		db = dbm.getDatabase();
		Cursor cursor = null;
		try {
			//sql语句
            String sql = "select * from city where provinceId=?";
            Log.d("sql",sql);
            //查询城市表
            cursor = db.rawQuery(sql, new String[] { provinceId }); 
            // The while loop stops on the last row, so that row is read after the loop: with three
            // rows, the loop adds rows 0 and 1 and the code after it adds row 2. An empty result
            // makes the first read throw, the catch prints it and the list stays empty.
            cursor.moveToFirst();   
            //判断是否为查询结果集的最后一行
            while(!cursor.isLast()){
            	//获取cityId
            	String cityId=cursor.getString (cursor.getColumnIndex("cityId"));
            	//获取列号为2的值cityname
            	byte[] temp=cursor.getBlob(2);
            	// Column 2 is read as raw bytes and decoded with the GBK charset rather than read
            	// as a string.
            	String cityName=new String(temp,"gbk");
            	//实例化城市对象
            	City city=new City();
            	city.setCityName(cityName);
            	city.setCityId(cityId);
            	//加入集合
            	list.add(city);
            	cursor.moveToNext();   
            }
            //单独处理剩下的一行
        	//获取cityId
        	String cityId=cursor.getString (cursor.getColumnIndex("cityId"));
        	//获取列号为2的值cityname
        	byte[] temp=cursor.getBlob(2);
        	String cityName=new String(temp,"gbk");
        	//实例化城市对象
        	City city=new City();
        	city.setCityName(cityName);
        	city.setCityId(cityId);
        	//加入集合
        	list.add(city);
        	adapter.notifyDataSetChanged();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		// Placed after the catch so the cursor is closed whether or not reading threw.
		if (cursor != null) {
			cursor.close();
		}
		//关闭数据库
		dbm.closeDatabase();
		db.close();
	}

}
