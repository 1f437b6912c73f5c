/*
 * Rebuilds ThemePackageInfo objects from a Parcel for Android's Parcelable machinery, with the raw
 * Creator methods forwarding to typed helpers.
 */
package com.prinedex.theme.themepackage;

import android.os.Parcel;
import android.os.Parcelable;

final class ThemePackageInfoCreator implements Parcelable.Creator {
	/*(non-Javadoc)
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public Object createFromParcel(Parcel source) {
		return createThemePackageInfo(source);
	}

	/*(non-Javadoc)
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public Object[] newArray(int size) {
		return newThemePackageInfoArray(size);
	}

	/**
	 * The ThemePackageInfo constructor must read values in the order they were written to the
	 * Parcel.
	 */
	public ThemePackageInfo createThemePackageInfo(Parcel source) {
		return new ThemePackageInfo(source);
	}

	public ThemePackageInfo[] newThemePackageInfoArray(int size) {
		// Every slot starts out null.
		return new ThemePackageInfo[size];
	}

}
