/*
 * Holds the position and size shared by drawable elements, a hit test against them, and the
 * lifecycle and drawing calls each subclass must supply.
 */
package com.prinedex.theme.liveback2d;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.prinedex.theme.liveback2d.action.Actioner;

public abstract class LivebackElement {

    protected LiveObject liveObject;

    protected int width;
    protected int height;

    protected Actioner action;
    protected Point position = new Point();

    Actioner getScheduler() {
        return action;
    }

    /**
     * Half-open box test: with position (10,20) and width 5, x from 10 to 14 is inside and x = 15
     * is not.
     */
    public boolean isInside(int x, int y) {
        int ofsX, ofsY;
        ofsX = x - position.x;
        ofsY = y - position.y;
        
        if (ofsX < 0 || ofsX >= width) {
            return false;
        }
        if (ofsY < 0 || ofsY >= height) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same half-open test as isInside() to the same position and size.
     */
    public boolean isInsideBounds(int x, int y) {
        int ofsX, ofsY;
        ofsX = x - position.x;
        ofsY = y - position.y;

        if (ofsX < 0 || ofsX >= width) {
            return false;
        }
        if (ofsY < 0 || ofsY >= height) {
            return false;
        }
        return true;
    }

    abstract public void updateLayout();

    abstract public void start();

    abstract public void stop();

    abstract public void reset();

    abstract public void release();

    abstract public void draw(Canvas canv, Paint paint);
}
