/*
 * Switches a theme row's background between custom and default. If the activity's image cache
 * holds a background for key, saveBackground is called with null, the theme's preview background
 * is shown, and the default label replaces the custom one. Otherwise it opens the gallery picker,
 * and the activity's onActivityResult receives the result with request code 0.
 */
package com.velsanex.atom.locker.settings;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ChangeBackgroundClickListener implements View.OnClickListener {
	final LockerSelectionActivity.SelectionAdapter outer;
	private final String key;
	private final ImageView imageView;
	private final ThemeEntry theme;
	private final TextView defaultLabel;
	private final TextView customLabel;

	ChangeBackgroundClickListener(final LockerSelectionActivity.SelectionAdapter outer, final String key, final ImageView imageView,
			final ThemeEntry theme, final TextView defaultLabel, final TextView customLabel) {
		this.outer = outer;
		this.key = key;
		this.imageView = imageView;
		this.theme = theme;
		this.defaultLabel = defaultLabel;
		this.customLabel = customLabel;
	}

	@Override
	public void onClick(final View v) {
		if (outer.activity.imageCache.hasBackground(key)) {
			outer.activity.imageCache.saveBackground(key, null);
			imageView.setImageDrawable(theme.getPreviewBg(outer.activity));
			defaultLabel.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the label's space, so the row's layout does not
			// shift.
			customLabel.setVisibility(View.INVISIBLE);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			outer.activity.startActivityForResult(intent, 0);
		}
	}
}
