package com.prinedex.theme.liveback2d.action;

public class TouchDownTrigger extends TouchTrigger
{
  public TouchDownTrigger(Actioner host)
  {
    super(host);
    // Type code 0 and the element name this subclass parses.
    this.actionType = 0;
    this.triggerName = "touchDownTrigger";
   }
}
