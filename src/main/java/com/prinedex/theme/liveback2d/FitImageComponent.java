/*
 * A page variant that centre-crops its background to fill a target size with one uniform scale.
 * fitToSize picks the crop rectangle in the source bitmap and the matching destination rectangle,
 * and drawBitmap draws with both. Before sizing, getWidth and getHeight predict the cropped size
 * from the drawer's grid.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class FitImageComponent extends LivebackPage	{

	/**
	 * Filled by fitToSize: srcRect is the part of the bitmap kept, dstRect is where it lands in
	 * unscaled units.
	 */
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	
	public FitImageComponent(Context context, Element drawer) {
		super(context, drawer);
	}

	@Override
	void fitToSize(int width, int height) {
		BitmapDrawable bitmap = background; 
		int bitmapWidth = bitmap.getIntrinsicWidth();
		int bitmapHeight = bitmap.getIntrinsicHeight();
		
		if( bitmapWidth == width && bitmapHeight == height ) {
			scaleX = 1;
			scaleY = 1;
			srcRect.left = 0;
			srcRect.right = bitmapWidth;
			srcRect.top = 0;
			srcRect.bottom = bitmapHeight;
			dstRect.top = 0;
			dstRect.left = 0;
			dstRect.right = width;
			dstRect.bottom = height;
			sized = true;
		}
		else if( (float)width / height > (float)bitmapWidth / bitmapHeight ) {	// 이미지가 더 세로로 긴 경우.
																				// 가로를 맞추고 세로는 넘치거나 모자랄 때 자른다.
			float newScale = (float)width / bitmapWidth;
			int newBitmapHeight = heightFor(newScale, height);	// 자르고 남은 이미지 부분의 세로 길이
			
			// Target wider than the bitmap: width is matched and the surplus height is trimmed
			// equally from top and bottom.
			srcRect.left = 0;
			srcRect.right = bitmapWidth;
			srcRect.top = (bitmapHeight - newBitmapHeight) / 2;
			srcRect.bottom = srcRect.top + newBitmapHeight;
			
			scaleY = newScale;
			scaleX = newScale;
		}
		else {																	// 이미지가 더 가로로 긴 경우.
																				// 세로를 맞추고 가로는 넘치거나 모자랄 때 자른다.
			float newScale = (float)height / bitmapHeight;
			int newBitmapWidth = widthFor(newScale, width);	// 자르고 남은 이미지 부분의 가로 길이
			
			// Otherwise height is matched and width is trimmed equally; e.g. a 1000x1000 bitmap at
			// 1080x1920 gives scale 1.92, kept width 562 and source columns 219 to 781.
			srcRect.top = 0;
			srcRect.bottom = bitmapHeight;
			srcRect.left = (bitmapWidth - newBitmapWidth) / 2;
			srcRect.right = srcRect.left + newBitmapWidth;
			
			scaleY = newScale;
			scaleX = newScale;
		}
		
		dstRect.top = 0;
		dstRect.left = 0;
		// Dividing by the scale keeps the destination in bitmap units; the example above gives a
		// 562x1000 destination.
		dstRect.right = (int)(width / scaleX);
		dstRect.bottom = (int)(height / scaleY);
		
		sized = true;
	}
	
	private int widthFor(float scale, int width) {
		return (int) (width / scale);
	}
	
	private int heightFor(float scale, int height) {
		return (int) (height / scale);
	}
	
	@Override
	protected void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint) {
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}

	/**
	 * Once sized this is the kept source height. Before that, the drawer's grid stands in for the
	 * target size and fitToSize's choice is repeated.
	 */
	@Override
	public int getHeight() {
		int height;
		if( sized ) {
			height = srcRect.height();
		}
		else {
			int gridX = drawer.getGridX();
			int gridY = drawer.getGridY();
			
			int bitmapWidth = background.getIntrinsicWidth();
			int bitmapHeight = background.getIntrinsicHeight();
			
			if( (float)gridX / gridY > (float)bitmapWidth / bitmapHeight ) {
				height = heightFor( (float)gridX / bitmapWidth, gridY );
			}
			else {
				height = bitmapHeight;
			}
		}
		
		return height;
	}

	@Override
	public int getWidth() {
		int width;
		if( sized ) {
			width = srcRect.width();
		}
		else {
			int gridX = drawer.getGridX();
			int gridY = drawer.getGridY();
			
			width = background.getIntrinsicWidth();
			int bitmapHeight = background.getIntrinsicHeight();
			
			if( !((float)gridX / gridY > (float)width / bitmapHeight) ) {
				width = widthFor( (float)gridY / bitmapHeight, gridX );
			}
		}
		
		return width;
	}
}
