/*
 * Touch trigger fixed to MotionEvent.ACTION_DOWN, loaded from a touchDownTrigger element.
 */
package com.prinedex.theme.liveback2d.action;

import android.view.MotionEvent;

public class TouchDownTrigger extends TouchTrigger
{
  public TouchDownTrigger(Actioner host)
  {
    super(host);
    this.actionType = MotionEvent.ACTION_DOWN;
    this.triggerName = "touchDownTrigger";
   }
}
