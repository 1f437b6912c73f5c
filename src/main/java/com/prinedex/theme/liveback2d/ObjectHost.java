/*
 * Declares what a live object and its drawables can call on their owner: they add drawables and
 * retire them on a later update, hold and release updates, and read the screen size and scale,
 * touch position and movement, battery level, badge counts and the Android context.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;

/**
 * Liveback Object Host Class
 *
 * What a live object and its drawables see of the manager that owns them (ObjectManager).
 */
public interface ObjectHost {

    /**
     * Removes the drawable on the next update; with wait set, releases the update it held.
     */
    public abstract void addPendingDrawable(LivebackElement drawable, boolean wait);

    /**
     * Draws the drawable from now on; with wait set, holds an update until it is removed.
     */
    public abstract void addDrawable(LivebackElement drawable, boolean wait);

    /**
     * This is the counterpart of acquireUpdate, just as a drawable added with wait set is matched
     * by its pending removal with wait set.
     */
    public abstract void releaseUpdate();

    public abstract void acquireUpdate();

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract int getTouchX();

    public abstract int getTouchY();

    public abstract int getTouchDeltaX();

    public abstract int getTouchDeltaY();

    public abstract int getBatteryLevel();

    public abstract int getCallBadgeCount();

    public abstract int getMessageBadgeCount();

    public abstract Context getContext();

    public abstract float getScaleX();

    public abstract float getScaleY();
}
