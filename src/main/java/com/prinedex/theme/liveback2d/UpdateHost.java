/*
 * Callbacks that UpdateProxy calls on each tick, in the order updateState, updateLayout,
 * updateView, plus the context it stores.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;

/**
 * Liveback Update Host Class
 *
 */
public interface UpdateHost {

    public abstract Context getContext();

    public abstract void updateState();

    public abstract void updateLayout();

    public abstract void updateView();

    public abstract void setScale(float scaleX);

}
