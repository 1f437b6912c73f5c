package com.prinedex.theme.liveback2d.action;

public class TouchMoveTrigger extends TouchTrigger
{  
  public TouchMoveTrigger(Actioner host)
  {
    super(host);
    // Type code 2 and the element name this subclass parses.
    this.actionType = 2;
    this.triggerName = "touchMoveTrigger";
  }
}
