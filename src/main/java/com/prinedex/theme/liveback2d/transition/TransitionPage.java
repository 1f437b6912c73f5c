/*
 * Page source for a transition: callbacks that draw the outgoing and incoming page, plus that
 * page's position, size and scale.
 */
package com.prinedex.theme.liveback2d.transition;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface TransitionPage {
	public void drawOldPage(Canvas canvas, Paint layerPaint);

	public void drawNewPage(Canvas canvas, Paint layerPaint);

	public int getLeft();

	public int getTop();

	public int getWidth();

	public int getHeight();

	public float getScaleX();

	public float getScaleY();
}
