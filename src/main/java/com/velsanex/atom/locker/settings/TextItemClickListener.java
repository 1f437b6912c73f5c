/*
 * Opens a list-style single-choice dialog for the text setting item tagged on the clicked view,
 * following the same flow as the image variant but with titles only. Part titles are resolved
 * through the theme context, the stored index is restored with the item's default as fallback, and
 * the activity handles the OK button.
 */
package com.velsanex.atom.locker.settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velsanex.atom.locker.widget.SelectOneDialog;
import com.prinedex.theme.liveback2d.setting.TextItem;
import com.prinedex.theme.liveback2d.setting.TextPart;

import java.util.ArrayList;

class TextItemClickListener implements View.OnClickListener {
	final LockerSettingActivity activity;
	private final TextView label;

	TextItemClickListener(final LockerSettingActivity activity,
			final TextView label) {
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onClick(final View parent) {
		// The view's tag must hold a TextItem, otherwise the cast throws ClassCastException.
		TextItem clicked = (TextItem) parent.getTag();
		ArrayList parts = clicked.getParts();
		String[] items = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			TextPart part = (TextPart) parts.get(i);
			items[i] = ResourceUtils.resolveString(activity.themeContext,
					part.getTitle());
		}

		// Any negative restored value falls back to the default; restore -1 with default 0 selects
		// the first title.
		int selected = clicked.getManager().restore(clicked);
		if (selected < 0) {
			selected = clicked.getSelected();
		}

		SelectOneDialog.Builder builder = new SelectOneDialog.Builder(activity);
		builder.setItems(new Object[] { clicked, label });
		builder.setTitle(ResourceUtils.resolveString(activity.themeContext,
				clicked.getTitle()));
		String iconID = clicked.getIcon();
		if (iconID != null) {
			Drawable drawable = ResourceUtils.resolveDrawable(
					activity.themeContext, iconID);
			// Intrinsic bounds let the icon draw beside the title; a null drawable is passed on
			// unchanged.
			if (drawable != null)
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			builder.setTitleDrawable(drawable);
		}
		final SelectOneDialog.SelectType type = SelectOneDialog.SelectType.TYPE_LIST;
		builder.setContent(items, selected);

		builder.setOkListener(activity);
		final SelectOneDialog dlg = builder.create(type);
		// Full parent width, height wrapped to the list.
		dlg.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dlg.show();
	}
}
