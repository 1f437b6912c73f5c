/*
 * Shows one centered dot per pager page. reset rebuilds the dots for a page count, and
 * setSelectedPage clears every dot's selected state before marking the dot at the given index.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsanex.atom.locker.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PagerIndicator extends LinearLayout {
	private ArrayList dots = new ArrayList();

	public PagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void reset(int count) {
		removeAllViews();
		dots.clear();
		for (int i = 0; i < count; i++) {
			ImageView image = (ImageView) View.inflate(
					getContext(), R.layout.indicator_item, null);
			dots.add(image);
			addView(image);
		}
	}

	public void setSelectedPage(int page) {
		// The page must be below the count last passed to reset, or dots.get throws
		// IndexOutOfBoundsException.
		Iterator iterator = dots.iterator();
		while (iterator.hasNext())
			((ImageView) iterator.next()).setSelected(false);
		((ImageView) dots.get(page)).setSelected(true);
	}
}
