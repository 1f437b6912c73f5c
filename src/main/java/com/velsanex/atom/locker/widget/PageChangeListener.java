/*
 * Keeps the indicator's highlighted dot in step with the selected page, reaching the layout
 * through the runnable that created this listener; scroll callbacks are ignored.
 */
package com.velsanex.atom.locker.widget;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
	final AppsLoadedRunnable parent;
	
	PageChangeListener(AppsLoadedRunnable parent) {
		this.parent = parent;
	}
	
	@Override
	public void onPageSelected(int position) {
		if (parent.layout.indicator != null)
			parent.layout.indicator.setSelectedPage(position);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
