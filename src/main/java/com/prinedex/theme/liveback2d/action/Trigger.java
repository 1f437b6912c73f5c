/*
 * Base of all triggers. It holds a host Actioner, a name, an enabled flag and a list of DoItem
 * actions. Subclasses parse their own element or JSON keys and delegate "do" entries to loadAction
 * or loadActions here, which append DoItems. activate resolves each DoItem's target against the
 * host and this trigger, and fire then runs every DoItem in list order with the caller's
 * parameters. create and isValidType map type strings to classes, and copy with copyTo clones a
 * trigger onto another host.
 */
package com.prinedex.theme.liveback2d.action;

import java.util.ArrayList;
import java.util.Iterator;

import com.prinedex.theme.liveback2d.log.LivebackConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A common ancestor of all trigger types
 *
 */
public abstract class Trigger
{
  /**
   * Raw list of DoItem; loading order is also the order fire runs them in.
   */
  protected ArrayList actions = new ArrayList();
  
  protected String name;
  
  /**
   * True unless an enable attribute or key sets it otherwise.
   */
  protected boolean enabled = true;
  
  protected Actioner host;
  
  public Trigger(Actioner host)
  {
    this.host = host;    
  }
  
  public Actioner getHost()
  {
    return host;
  }
  
  /**
   * Subclasses call this first and then register with their own event source.
   */
  public void activate()
  { 
    Iterator iterator = actions.iterator();
    while(iterator.hasNext())
    {
      DoItem action = (DoItem) iterator.next();
      action.resolveTarget(host, this);
    }
  }  
    
  /**
   * Expects the parser on a do start tag; DoItem.loadXml reads the element, and the item is kept
   * only when it loads. Any other event or element is reported as an error.
   */
  public boolean loadAction(XmlPullParser parser)
  { 
    boolean isRet = true;
    try 
    {
      int event = parser.getEventType();
      String tag = parser.getName();
      if(event == XmlPullParser.START_TAG) 
      {
        if(tag.equals("do")) 
        { 
          DoItem doItem = new DoItem();
          isRet = doItem.loadXml(parser);
          if(isRet)
          {
            actions.add(doItem);
          }
        } 
        else 
        {
          return LivebackConstants.reportErrorAtLine("unknown element "+tag, parser.getLineNumber());
        }
      } 
      else 
      {
       return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
      }
    } 
    catch(XmlPullParserException e) 
    {
      e.printStackTrace();                  
      return LivebackConstants.reportError("unknown error");
    }
    return isRet;
  }  

  /**
   * Reads "do" as an array of objects, and a missing do key counts as success with no items. The
   * first DoItem that fails stops loading and returns false, leaving earlier items in the list. A
   * do value that is not an array raises a JSONException and gives false.
   */
  public boolean loadActions(JSONObject actions)
  {
    boolean ret = false;
    
    if(actions != null)
    {
      if(!actions.has("do"))
      {
        ret = true;
      }
      else
      {
        try 
        {
          JSONArray jsonDoItems = actions.getJSONArray("do");
          int count = jsonDoItems.length();
          for(int i = 0; i < count; i++)
          {
            JSONObject jsonDoItem = jsonDoItems.getJSONObject(i);
            
            DoItem doItem = new DoItem();
            
            if(doItem.loadJson(jsonDoItem))
            {
              this.actions.add(doItem);            
            }
            else
            {
              return ret;
            }
          }
          
          ret = true;
        } 
        catch(JSONException e)
        {
        }
      }
    }
    
    return ret;
  }  
  
  /**
   * Does nothing here; subclasses that registered with a receiver unregister in their override.
   */
  public void deactivate()
  {
  } 

  /**
   * Gives the target a new list with a new DoItem for each existing one, filled by DoItem.copyTo,
   * so the two triggers share no list. The host is not copied; the target keeps the host it was
   * built with.
   */
  protected void copyTo(Trigger trigger)
  {
    trigger.name = this.name;
    trigger.enabled = this.enabled;
    if(actions != null)
    {
      ArrayList doItems = new ArrayList();
      Iterator iterator = actions.iterator();
      while(iterator.hasNext())
      {
        DoItem action = (DoItem) iterator.next();
        DoItem newDoItem = new DoItem();
        action.copyTo(newDoItem);
        doItems.add(newDoItem);
      }
      
      trigger.actions = doItems;
    }
  }

  /**
   * Factory method for creating triggers
   * @param host the actioner to contain the trigger
   * @param type the type of trigger to instantiate
   * @return the new instance
   */
  public static Trigger create(Actioner host, String type)
  {
    // Returns null for any unlisted type, so callers must check; a null type throws
    // NullPointerException at the first equals.
    Trigger trigger = null;
    if(type.equals("touchTrigger"))
    {
      trigger = new TouchTrigger(host);
    }
    else if(type.equals("touchDownTrigger"))
    {
      trigger =  new TouchDownTrigger(host);
    }
    else if(type.equals("touchUpTrigger"))
    {
      trigger =  new TouchUpTrigger(host);
    }
    else if(type.equals("touchMoveTrigger"))
    {
      trigger = new TouchMoveTrigger(host);
    }
    else if(type.equals("stateTrigger"))
    {
      trigger = new StateTrigger(host);
    }
    else if(type.equals("timeTrigger"))
    {
      trigger = new TimeTrigger(host);
    }
    else if(type.equals("dateTrigger"))
    {
      trigger = new DateTrigger(host);
    }
    else if(type.equals("dayTrigger"))
    {
      trigger = new DayTrigger(host);
    }
    else if(type.equals("systemTrigger"))
    {
      trigger = new SystemTrigger(host);
    }
    else if(type.equals("instantTrigger"))
    {
      trigger = new InstantTrigger(host);
    }
    else if(type.equals("remoteTrigger"))
    {
      trigger = new RemoteTrigger(host);
    }
    else if(type.equals("externalTrigger"))
    {
      trigger = new ExternalTrigger(host);
    }
    
    return trigger;
  }
  
  /**
   * Test if a name is a valid trigger type
   * @param name the name to check
   * @return true if it is a valid type
   */
  public static boolean isValidType(String name) 
  {
    // Null-safe, exact and case-sensitive match against the listed names.
    return name != null && (
        name.equals("touchTrigger")     ||
        name.equals("touchDownTrigger") || 
        name.equals("touchUpTrigger")   || 
        name.equals("touchMoveTrigger")   || 
        name.equals("stateTrigger") ||
        name.equals("timeTrigger") ||
        name.equals("dateTrigger") ||
        name.equals("dayTrigger") ||
        name.equals("focusTrigger") ||
        name.equals("systemTrigger") ||
        name.equals("instantTrigger") ||
        name.equals("remoteTrigger") ||
        name.equals("externalTrigger")
        );
  }
  
  public void fire(Object... params)
  {
    if(actions.size() == 0)
    {
      return;
    }

    Iterator iterator = actions.iterator();
    while(iterator.hasNext())
    {
      DoItem action = (DoItem) iterator.next();
      // Each DoItem gets this trigger and the same params array, in the order loaded.
      action.execute(this, params);      
    }
  }
  
  /**
   * Create a clone of this instance.
   * @param host the new host
   * @return a clone of this instance
   */
  public abstract Trigger copy(Actioner host);
}
