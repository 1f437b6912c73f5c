/*
 * Runs through the layout's handler after each app query and rebuilds the pager from the new list.
 * It installs a fresh adapter and page listener, resets the indicator to page 0, and swaps the
 * progress bar for the pager before notifying the load listener.
 */
package com.velsanex.atom.locker.widget;

import android.view.View;

class AppsLoadedRunnable implements Runnable {
	final AllAppsLayout layout;
	
	AppsLoadedRunnable(AllAppsLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public void run() {
		layout.pagerAdapter = layout.new AppPagerAdapter();
		layout.viewPager.setAdapter(layout.pagerAdapter);
		layout.viewPager.setOnPageChangeListener(new PageChangeListener(this));
		if (layout.indicator != null) {
			layout.indicator.reset(layout.pagerAdapter.getCount());
			layout.indicator.setSelectedPage(0);
		}
		layout.progressBar.setVisibility(View.GONE);
		layout.viewPager.setVisibility(View.VISIBLE);
		if ( layout.appLoadListener != null ) {
			layout.appLoadListener.onAppsLoaded();
		}
	}
}
