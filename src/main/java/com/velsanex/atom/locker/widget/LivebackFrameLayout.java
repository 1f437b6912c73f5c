/*
 * Forwards every touch event that reaches this frame to the attached LivebackManager, if one is
 * set. It always returns true, so the frame keeps receiving the rest of each gesture even when no
 * manager is set.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.LivebackManager;

public class LivebackFrameLayout extends FrameLayout {
	private LivebackManager livebackManager;

	public LivebackFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLivebackManager(LivebackManager manager) {
		this.livebackManager = manager;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (livebackManager != null) {
			livebackManager.onTouchEvent(event);
		}
		return true;
	}
}
