/*
 * Opens a single-choice position dialog for the PositionItem stored in the clicked view's tag.
 * Every part's title, and the item's title, icon and thumbnails, are resolved through the
 * activity's theme context. The entry checked at first comes from the manager's restored value, or
 * else from the item's own selection. The activity is the OK listener, a PositionCheckedListener
 * moves the preview target as choices change, and a PositionPartRunnable posted 50 ms later on the
 * anchor view gets the same item, index and dialog.
 */
package com.velsanex.atom.locker.settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsanex.atom.locker.widget.SelectOneDialog;
import com.prinedex.theme.liveback2d.setting.PositionItem;
import com.prinedex.theme.liveback2d.setting.TextPart;

import java.util.ArrayList;

class PositionClickListener implements View.OnClickListener{
	final LockerSettingActivity activity;
	private final TextView textView;
	private final View anchorView;

	PositionClickListener(LockerSettingActivity activity, TextView textView,
			View anchor) {
		this.activity = activity;
		this.textView = textView;
		this.anchorView = anchor;
	}
	
	@Override
	public void onClick(View v) {
		PositionItem positionItem = (PositionItem) v.getTag();
		
		
		ArrayList parts = positionItem.getParts();
		String[] content = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			// Each part is cast to TextPart, so a part of any other type throws ClassCastException
			// here.
			TextPart textPart = (TextPart) parts.get(i);
			content[i] = ResourceUtils.resolveString(activity.themeContext,
					textPart.getTitle());
		}

		// A negative restore result means nothing was saved, so the item's own selected index is
		// used instead.
		int restored = positionItem.getManager().restore(positionItem);
		if (restored < 0)
			restored = positionItem.getSelected();
		
		SelectOneDialog.Builder builder = new SelectOneDialog.Builder(activity);
		builder.setItems(new Object[] { positionItem, textView });
		builder.setTitle(ResourceUtils.resolveString(
				activity.themeContext, positionItem.getTitle()));
		String iconItem = positionItem.getIcon();
		if (iconItem != null) {
			Drawable drawable = ResourceUtils.resolveDrawable(
					activity.themeContext, iconItem);
			if (drawable != null)
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			builder.setTitleDrawable(drawable);
		}

		String thumbnailBackground = positionItem.getThumbnailBackground();
		if (thumbnailBackground != null)
			builder.setTargetBackground(
					ResourceUtils.resolveDrawable(
							activity.themeContext, thumbnailBackground));
		
		String thumbnailItem = positionItem.getThumbnailItem();
		if (thumbnailItem != null) {
			builder.setTargetItem(
					ResourceUtils.resolveDrawable(
							activity.themeContext, thumbnailItem));
		}
		
		SelectOneDialog.SelectType type 
		= SelectOneDialog.SelectType.TYPE_POSITION;
		builder.setContent(content, restored);
		builder.setOkListener(activity);
		
		SelectOneDialog dialog = builder.create(type);
		
		dialog.setCheckedChangeListener(new PositionCheckedListener(
				this, positionItem, dialog));

		dialog.selectItem(restored);

		anchorView.postDelayed(new PositionPartRunnable(this,
				positionItem, restored, dialog), 50L);

		// The layout is set before show so the dialog spans the full width and wraps its height.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

}
