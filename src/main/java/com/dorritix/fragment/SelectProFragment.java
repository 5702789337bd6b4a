/*
 * Shows the provinces from a local SQLite table and, on a tap, either returns the choice directly
 * or moves on to SelectCityFragment to pick a city. onActivityCreated binds the list field to an
 * adapter, installs the click handler and calls getProvinceList, which appends each row and
 * notifies the adapter. Ids found in municipalitiesIds end the flow with RESULT_OK and the
 * province name as content. Other ids go, with their name, in a bundle to the host activity's
 * changeFragment.
 */
package com.dorritix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.dorritix.activity.SelectProCityActivity;
import com.dorritix.adapter.ProvinceListAdapter;
import com.dorritix.entity.Province;
import com.dorritix.southcoupon.R;
import com.dorritix.until.DBManager;
import com.dorritix.until.TimeJudgmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份选择
 * 
 */
public class SelectProFragment extends SherlockFragment {
	private AQuery aQuery;
	private String title = "选择省份";
	private View view;
	private ListView province_listview;
	private List<Province> list = new ArrayList<Province>();
	private ProvinceListAdapter adapter;
	private SQLiteDatabase db;
	private DBManager dbm;
	// 无需再选择城市的省级地区Id
	private String municipalitiesIds = "11,82,81,71,50,12,31";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.selectpro_layout, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(view);
		province_listview = (ListView) view
				.findViewById(R.id.province_listview);
		adapter = new ProvinceListAdapter(getActivity(), list);
		province_listview.setAdapter(adapter);
		// 选择省
		province_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!TimeJudgmentUtils.isFastDoubleClick()) {
					// Looked up by position in list, which matches the adapter's order because
					// both use the same list.
					String provinceId = list.get(position).getProvinceId();
					// 判断是否选择直辖市
					if (municipalitiesIds.contains(provinceId)) {
						Intent intent = new Intent();
						intent.putExtra("provinceId", provinceId);
						// Only the trimmed province name is returned, unlike the city path, which
						// joins province and city names.
						intent.putExtra("content", list.get(position)
								.getProvinceName().trim());
						// 返回选择结果
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("provinceId", provinceId);
						// The untrimmed name is passed on; SelectCityFragment trims it itself
						// before building its result.
						bundle.putString("provinceName", list.get(position)
								.getProvinceName());
						// 跳转城市选择
						SelectCityFragment fragment = new SelectCityFragment();
						// The cast needs the host to be a SelectProCityActivity; any other host
						// throws ClassCastException here.
						SelectProCityActivity switchAcivity = (SelectProCityActivity) getActivity();
						switchAcivity.changeFragment(fragment, title, bundle);
					}
				}
			}
		});
		getProvinceList();
	}

	// 获取省list
	private void getProvinceList() {
		dbm = new DBManager(getActivity());
		dbm.openDatabase();
		db = dbm.getDatabase();
		Cursor cursor = null;
		try {
			// sql语句
			String sql = "select * from province";
			// 查询省表
			cursor = db.rawQuery(sql, null);
			// Same last-row pattern as the city query: the loop stops before the final row, which
			// the code after it appends. An empty table throws on the first read and leaves the
			// list empty.
			cursor.moveToFirst();
			// 判断是否为查询结果集的最后一行
			while (!cursor.isLast()) {
				// 获取provinceId
				String id = cursor.getString(cursor.getColumnIndex("provinceId"));
				// 获取列号为2的值name
				byte[] temp = cursor.getBlob(2);
				String provinceName = new String(temp, "gbk");
				// 实例化省对象
				Province province = new Province();
				province.setProvinceId(id);
				province.setProvinceName(provinceName);
				// 加入集合
				list.add(province);
				cursor.moveToNext();
			}
			// 单独处理剩下的一行
			// 获取provinceId
			String id = cursor.getString(cursor.getColumnIndex("provinceId"));
			// 获取列号为2的值name
			byte[] temp = cursor.getBlob(2);
			String provinceName = new String(temp, "gbk");
			// 实例化省对象
			Province province = new Province();
			province.setProvinceId(id);
			province.setProvinceName(provinceName);
			// 加入集合
			list.add(province);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the catch, so the cursor and database are closed even when reading threw.
		if (cursor != null) {
			cursor.close();
		}
		// 关闭数据库
		dbm.closeDatabase();
		db.close();
	}
}
