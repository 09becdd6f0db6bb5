/*
 * Pages a fixed list of prebuilt views in a ViewPager: each page's key object is the view itself,
 * so isViewFromObject compares identity, and instantiateItem and destroyItem add and remove the
 * same list entry from the pager by position.
 */
package com.galtaza.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter{

	private ArrayList<View> views = new ArrayList<View>();
	
	public ViewPagerAdapter(ArrayList<View> mViews) {
		views = mViews;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}
	
	@Override
	public void destroyItem(View container, int position, Object obj) {
		
		((ViewPager) container).removeView(views.get(position));
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		
		((ViewPager) container).addView(views.get(position));
		return views.get(position);
	}

}
