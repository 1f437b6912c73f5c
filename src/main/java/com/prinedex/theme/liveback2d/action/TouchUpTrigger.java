/*
 * Touch trigger fixed to MotionEvent.ACTION_UP, loaded from a touchUpTrigger element.
 */
package com.prinedex.theme.liveback2d.action;

import android.view.MotionEvent;

public class TouchUpTrigger extends TouchTrigger
{
  public TouchUpTrigger(Actioner host)
  {    
    super(host);
    this.actionType = MotionEvent.ACTION_UP;
    this.triggerName = "touchUpTrigger";
  }
}
