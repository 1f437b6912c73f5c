package com.prinedex.theme.liveback2d.action;

public class TouchUpTrigger extends TouchTrigger
{
  public TouchUpTrigger(Actioner host)
  {    
    super(host);
    this.actionType = 1;
    // Type code 1 and the element name this subclass parses.
    this.triggerName = "touchUpTrigger";
  }
}
