/*
 * Touch trigger fixed to MotionEvent.ACTION_MOVE, loaded from a touchMoveTrigger element.
 */
package com.prinedex.theme.liveback2d.action;

import android.view.MotionEvent;

public class TouchMoveTrigger extends TouchTrigger
{  
  public TouchMoveTrigger(Actioner host)
  {
    super(host);
    this.actionType = MotionEvent.ACTION_MOVE;
    this.triggerName = "touchMoveTrigger";
  }
}
