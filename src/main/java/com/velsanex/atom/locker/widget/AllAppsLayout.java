/*
 * Shows the device's launchable activities as pages of a ViewPager, each page a four-column grid
 * of up to eight icons with labels, and lets the user pick one while selection mode is on. After
 * inflation a background thread queries the activities, sorts them by label and posts
 * AppsLoadedRunnable to the handler, which installs the pager adapter and hides the progress bar.
 * Package and locale broadcasts hide the pager and start the query again. The selection is kept
 * both as the chosen ResolveInfo and as the view showing it, so that grid cells reused by the
 * adapter can be re-marked.
 */
package com.velsanex.atom.locker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsanex.atom.locker.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AllAppsLayout extends FrameLayout {
	public static interface AppLoadListener {
		void onAppsLoaded();
	}

	/**
	 * Set by the query thread and replaced on each reload; it is null before the first load, so
	 * adapters read it only after AppsLoadedRunnable has installed them.
	 */
	List apps;
	/**
	 * Page size; both the grid adapter's slice and the pager's page count are derived from it.
	 */
	private int appsPerPage = 8;

	/**
	 * Bound to the looper of the thread that constructs the view, which is where the loaded
	 * runnable gets posted.
	 */
	private Handler handler = new Handler();

	boolean selectionMode = false;
	Comparator comparator = new AppLabelComparator(this);
	private PackageChangeReceiver changeReceiver = new PackageChangeReceiver();
	private View.OnClickListener itemClickListener = new AppClickListener(this);
	private Runnable loadedRunnable = new AppsLoadedRunnable(this);
	ResolveInfo selectedItem = null;
	/**
	 * The grid cell currently shown as activated; set on click or when a bound cell matches the
	 * selected item, and deactivated by clearSelection.
	 */
	View selectedView;

	ViewPager viewPager;
	ProgressBar progressBar;
	PagerIndicator indicator;

	static final Collator collator = Collator.getInstance();
	AppPagerAdapter pagerAdapter;
	PackageManager packageManager = getContext().getPackageManager();

	AppLoadListener appLoadListener;
	ItemSelectedListener itemSelectedListener;

	public AllAppsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAppLoadListener(AppLoadListener listener) {
		appLoadListener = listener;
	}

	/**
	 * Leaving selection mode clears the current selection; entering it keeps whatever is already
	 * selected.
	 */
	public void setSelectionMode(boolean selectionMode) {
		if (this.selectionMode != selectionMode) {
			if (this.selectionMode) {
				clearSelection();
			}
			this.selectionMode = selectionMode;
		}
	}

	@Override
	protected void onFinishInflate() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		// The query runs off the UI thread; its results reach the pager only through the handler
		// post.
		new AppQueryThread().start();

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter1.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: data URI, so this filter needs the scheme to match
		// them; the external-apps, locale and configuration actions carry no such data and use a
		// second filter.
		filter1.addDataScheme("package");
		getContext().registerReceiver(changeReceiver, filter1);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		filter2.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter2.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		getContext().registerReceiver(changeReceiver, filter2);
	}

	@Override
	protected void onDetachedFromWindow() {
		// A single unregister removes the receiver for both filters registered in onFinishInflate.
		getContext().unregisterReceiver(changeReceiver);
		super.onDetachedFromWindow();
	}

	public ResolveInfo getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Refreshes the grid of every live page so getView re-marks which cell is activated for the
	 * new item.
	 */
	public void setSelectedItem(ResolveInfo info) {
		this.selectedItem = info;
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			((AppGridAdapter) ((GridView) viewPager.getChildAt(i)).getAdapter())
					.notifyDataSetChanged();
		}
	}

	/**
	 * Linear search by exact package and activity class name; returns null when nothing matches.
	 */
	public ResolveInfo findResolveInfo(String packageName, String className) {
		for (Iterator iterator = this.apps.iterator(); iterator
				.hasNext();) {
			ResolveInfo info = (ResolveInfo) iterator.next();
			if ((info.activityInfo.name.equals(className))
					&& (info.activityInfo.packageName
							.equals(packageName)))
				return info;
		}

		return null;
	}

	public void clearSelection() {
		selectedItem = null;
		if (selectedView != null)
			selectedView.setActivated(false);
	}

	public void setIndicator(PagerIndicator indicator) {
		this.indicator = indicator;
	}

	public void setOnItemSelectedListener(ItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	public PackageManager getPackageManager() {
		return packageManager;
	}

	private class AppGridAdapter extends BaseAdapter {
		private int page;
		private int count;

		public AppGridAdapter(int page) {
			this.page = page;
			// Items left from this page's start, capped at appsPerPage: with 19 apps, page 2 gets
			// 19 - 16 = 3 items.
			this.count = (apps.size() - appsPerPage * page);
			if (this.count >= appsPerPage)
				this.count = appsPerPage;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.allapps_item, null);
			}

			ImageView appIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			TextView appTitle = (TextView) convertView
					.findViewById(R.id.app_title);
			// Maps the cell back to its index in the full list; the same index is stored as the
			// tag that AppClickListener reads.
			int realPosition = page * appsPerPage + position;
			ResolveInfo res = (ResolveInfo) apps.get(realPosition);
			appTitle.setText(res.loadLabel(packageManager));
			appIcon.setImageDrawable(res.loadIcon(packageManager));
			convertView.setTag(realPosition);
			convertView.setOnClickListener(itemClickListener);

			// Cells are recycled, so activation has to be set in both branches.
			if (res.equals(selectedItem)) {
				convertView.setActivated(true);
				selectedView = convertView;
			} else {
				convertView.setActivated(false);
			}

			return convertView;
		}
	}

	interface ItemSelectedListener {
		void onItemSelected(ResolveInfo resolveInfo);
	}

	private class AppQueryThread extends Thread {
		@Override
		public void run() {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List list = packageManager.queryIntentActivities(intent, 0);
			// Sorted before it is published and posted, so the adapters only ever see the sorted list.
			Collections.sort(list, comparator);
			apps = list;
			handler.post(loadedRunnable);
		}
	}

	class AppPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// There is always at least one page, even with no apps. For example, 19 apps give 1 +
			// 18 / 8 = 3 pages, and 16 apps give 2.
			return 1 + (apps.size() - 1) / appsPerPage;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Resources resources = getResources();
			int vSpacing = resources
					.getDimensionPixelSize(R.dimen.setting_apps_grid_vertical_spacing);
			int hSpacing = resources
					.getDimensionPixelSize(R.dimen.setting_apps_grid_horizontal_spacing);
			int lrPadding = resources
					.getDimensionPixelSize(R.dimen.setting_apps_grid_padding);

			GridView gridView = new GridView(getContext());
			// Four columns and eight apps per page give two rows per page.
			gridView.setNumColumns(4);
			gridView.setVerticalSpacing(vSpacing);
			gridView.setHorizontalSpacing(hSpacing);
			gridView.setPadding(lrPadding, 0, lrPadding, 0);
			gridView.setAdapter(new AppGridAdapter(position));

			container.addView(gridView);
			return gridView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class PackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ACTION_CONFIGURATION_CHANGED is registered but not listed here, so it does not start
			// a reload.
			if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
					|| Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
					|| Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)
					|| Intent.ACTION_LOCALE_CHANGED.equals(action)) {
				progressBar.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				// The pager stays hidden until the new query's runnable rebuilds the adapter and
				// shows it again.
				new AppQueryThread().start();
			}
		}
	}
}
