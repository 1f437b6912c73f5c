/*
 * Draws a Gallery where items away from the selection are shrunk by a tenth per step, shifted and
 * faded, and the selected child is drawn last so it appears on top.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class ThemeGallery extends Gallery {
	private int drawnCount;

	public ThemeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View view,
			Transformation transformation) {
		float translateX = 0.0F;
		view.invalidate();
		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_BOTH);
		// delta is positive for items left of the selection. For delta 2: scale 0.8, x shift 0.2w
		// + 0.1w + 5, y shift 0.1 * height, alpha 0.25. For delta -2, x is -(0.1w + 5).
		int delta = getSelectedItemPosition() - getPositionForView(view);
		int abs = Math.abs(delta);
		Matrix matrix = transformation.getMatrix();
		if (delta != 0) {
			int height = view.getMeasuredHeight();
			int width = view.getMeasuredWidth();
			float scale = 1.0F - 0.1F * abs;
			if (scale < 0.0F)
				scale = 0.0F;
			matrix.setScale(scale, scale);
			if (delta >= 0) {
				for (int i = abs; i > 0; i--)
					translateX += i * 0.1F * width;
				translateX += 5.0F;
			} else {
				translateX = (abs - 1) * 0.1F * width + 5.0F;
				translateX *= -1.0F;
			}
			matrix.postTranslate(translateX, abs * 0.1F * height / 2.0F);
			transformation.setAlpha(0.5F * (1.0F / abs));
		}
		view.invalidate();

		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int firstVisiblePosition = getFirstVisiblePosition();
		int lastVisiblePosition = getLastVisiblePosition();
		int diff = lastVisiblePosition - firstVisiblePosition;
		// Gallery's own layout runs only when first and last visible positions match; otherwise
		// the current child positions are kept.
		if ( diff <= 0 ) {
			super.onLayout(changed, l, t, r, b);
		}
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int index) {
        if (index == 0)
            this.drawnCount = 0;
        // Children before the selected one draw in order, those after it in reverse, and the
        // selected child last. For 5 children with the selected one at 2, indices 0 to 4 return 0,
        // 1, 4, 3, 2.
        int selectedItemPos = getSelectedItemPosition() - getFirstVisiblePosition();
        int childPos = 0;
        if (index == childCount - 1)
            childPos = selectedItemPos;
        else if (index >= selectedItemPos) {
            this.drawnCount += 1;
            childPos = childCount - this.drawnCount;
        }
        else {
            childPos = index;
        }
        return childPos;
	}
	
}
