/*
 * Feeds the looping top banner. A non-empty image list is exposed as Integer.MAX_VALUE positions,
 * and each position maps back to an image with position % size. Every cell is an ImageView that
 * loads the image server base followed by the entry's image path.
 */
package com.dorritix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.dorritix.entity.Home_pic_entity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.util.ArrayList;

/**
 * 顶部轮播图适配器（HomeActivity、LifeActivity 的 GuideGallery）。
 * 列表不为空时返回 Integer.MAX_VALUE 个位置，位置按 position % size 映射到图片，
 * 以便无限循环滑动；调用方也用同样的取模找到被点击的图片。
 */
public class Home_headview_adapter extends BaseAdapter {

	private Context context;
	private ArrayList<Home_pic_entity> list;
	private AQuery aQuery;

	public Home_headview_adapter(Context context, ArrayList<Home_pic_entity> list) {
		this.context = context;
		this.list = list;
		aQuery = new AQuery(context);
	}

	@Override
	public int getCount() {
		// An empty list reports zero items, so the gallery never asks for a position and the
		// modulo never divides by zero. Example: with 3 images, position 7 shows 7 % 3 = 1, the
		// second image.
		return list.size() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position % list.size());
	}

	@Override
	public long getItemId(int position) {
		// Returns the raw position, not the wrapped image index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		String img = MainActivity.getImg(aQuery) + list.get(position % list.size()).getImage();
		// AQuery loads the image with memory cache off and file cache on, and shows top_bg if
		// loading fails.
		aQuery.id(imageView).image(img, false, true, 0, R.drawable.top_bg);
		return imageView;
	}
}
