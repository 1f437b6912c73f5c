/*
 * Orders ResolveInfo entries by their activity labels, loaded through the layout's package manager
 * and compared with the layout's shared default-locale Collator, which gives the alphabetical
 * order of the app pages.
 */
package com.velsanex.atom.locker.widget;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

class AppLabelComparator implements Comparator {
	final AllAppsLayout layout;
	
	AppLabelComparator(AllAppsLayout allAppsLayout) {
		layout = allAppsLayout;
	}
	
	@Override
	public int compare(Object first, Object second) {
		return compareLabels((ResolveInfo) first,
				(ResolveInfo) second);
	}
	
	public int compareLabels(ResolveInfo first,ResolveInfo second) {
		String left = first.activityInfo.loadLabel(layout.packageManager).toString();
		String right = second.activityInfo.loadLabel(layout.packageManager).toString();
		return AllAppsLayout.collator.compare(left, right);
	}
}
