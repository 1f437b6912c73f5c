/*
 * Binds a trigger to device events chosen by a type string. Loading from an XML element or a JSON
 * object sets the name, the enable flag and the type, then hands "do" entries to the Trigger base.
 * A type is accepted only if it appears in LivebackConstants.SYSTEM_EVENT_NAMES. activate and
 * deactivate register and unregister this trigger with a shared receiver singleton picked by the
 * type: screen, power (in power or battery mode) or badge. Loading must come before activation,
 * and deactivate makes the same choice by type as the activate before it.
 */
package com.prinedex.theme.liveback2d.action;

import java.util.ArrayList;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SystemTrigger extends Trigger
{
  /**
   * Set only by loading or copy. It stays null until a valid "type" is seen; while null, isType is
   * false for every name and activate registers nothing beyond the base step.
   */
  private String triggerType;
 
  public SystemTrigger(Actioner host)
  {
    super(host);    
  }
  
  /**
   * Null-safe comparison, so a trigger with no loaded type matches no name.
   */
  public boolean isType(String type)
  {
    return triggerType != null && triggerType.equals(type);
  }

  @Override
  public void activate()
  {
    // Base activation resolves every do item's target first, before any receiver registration
    // below.
    super.activate();

    // screenOn and screenOff make the same registration call; which of the two was loaded is not
    // passed to the receiver here.
    if(isType("screenOn") || isType("screenOff"))
    {
      ScreenBroadcastReceiver.getInstance().register(host.getItem().getContext(), this);      
    }
    
    if(isType("powerConnected") || isType("powerDisconnected"))
    {
      // Power connection types and battery share one receiver but pass different TriggerType
      // modes.
      PowerBroadcastReceiver.getInstance().register(host.getItem().getContext(), this, PowerBroadcastReceiver.TriggerType.TRIGGER_TYPE_POWER);      
    }

    if(isType("battery"))
    {
      PowerBroadcastReceiver.getInstance().register(host.getItem().getContext(), this, PowerBroadcastReceiver.TriggerType.TRIGGER_TYPE_BATTERY);      
    }
    
    // badgeCall and badgeMessage make identical registration calls.
    if(isType("badgeCall"))
    {
      BadgeBroadcastReceiver.getInstance().register(host.getItem().getContext(), this);      
    }

    if(isType("badgeMessage"))
    {
      BadgeBroadcastReceiver.getInstance().register(host.getItem().getContext(), this);      
    }
  }
  
  @Override
  public void deactivate()
  {
    // Each branch unregisters with the same receiver and mode that activate registered with, so a
    // change to one side needs the matching change on the other.
    super.deactivate();  
    
    if(isType("screenOn") || isType("screenOff"))
    {
      ScreenBroadcastReceiver.getInstance().unregister(host.getItem().getContext(), this);
    }

    if(isType("powerConnected") || isType("powerDisconnected"))
    {
      PowerBroadcastReceiver.getInstance().unregister(host.getItem().getContext(), this, PowerBroadcastReceiver.TriggerType.TRIGGER_TYPE_POWER);
    }
    
    if(isType("battery"))
    {
      PowerBroadcastReceiver.getInstance().unregister(host.getItem().getContext(), this, PowerBroadcastReceiver.TriggerType.TRIGGER_TYPE_BATTERY);
    }

    if(isType("badgeCall"))
    {
      BadgeBroadcastReceiver.getInstance().unregister(host.getItem().getContext(), this);
    }

    if(isType("badgeMessage"))
    {
      BadgeBroadcastReceiver.getInstance().unregister(host.getItem().getContext(), this);
    }
  }
  
  /**
   * Walks the pull parser from its current event, expected to be the systemTrigger start tag,
   * until the matching end tag, keeping a stack of open tag names. Only name, type and enable
   * attributes are accepted; any other attribute, an unknown child element or a mismatched end tag
   * reports an error and returns that result. Returns true on reaching the systemTrigger end tag.
   */
  @Override
  public boolean loadAction(XmlPullParser parser)
  {
    ArrayList tagEnclosed = new ArrayList();
    
    try 
    {
      while(true) 
      {
        int event = parser.getEventType();
        String tag = parser.getName();
       
        if(event == XmlPullParser.START_TAG )
        {  
          if(tag.equals("systemTrigger")) 
          {   
            int count = parser.getAttributeCount();
            for(int i = 0; i < count; i++) 
            {
              String attr = parser.getAttributeName(i);
              String value = parser.getAttributeValue(i);
              if(attr.equals("name")) 
              {   
                // An empty name attribute leaves the current name unchanged.
                if(value.length() > 0) 
                {    
                  name = value;
                }
              } 
              else if(attr.equals("type")) 
              {
                boolean isValid = false;
                // Linear search; the first equal entry is kept and a value not in the list aborts
                // loading with an error.
                String [] validTypes = LivebackConstants.SYSTEM_EVENT_NAMES;
                for(int u = 0; u < validTypes.length; u++)
                {
                  if(value.equals(validTypes[u]))
                  {
                    triggerType = value;
                    isValid = true;
                    break; 
                  }
                }
                
                if(!isValid)
                {
                  return LivebackConstants.reportErrorAtLine("unknown attribute value "+value, parser.getLineNumber());
                }
              }              
              else if(attr.equals("enable"))
              {
                // Boolean.parseBoolean gives false for anything other than "true" in any case, so
                // a misspelled value disables the trigger instead of raising an error.
                this.enabled = Boolean.parseBoolean(value);
              }
              else 
              {    
                return LivebackConstants.reportErrorAtLine("unknown attribute "+attr, parser.getLineNumber());
              }
            } 
                                          
            LivebackLog.logVerbose("[SystemTrigger.loadScheme]<"+tag+">");
            tagEnclosed.add(tag);        
          } 
          else if(tag.equals("do")) 
          {
            // Peeks at the innermost open tag; a do element must sit directly inside systemTrigger
            // to be passed to the base loader, which starts on this do start tag.
            String pre = (String)tagEnclosed.get(tagEnclosed.size()-1);
            if(pre.equals("systemTrigger")) 
            {
              if(!super.loadAction(parser))
              {
                return false;
              }
            } 
            else 
            {
              return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
            }
          } 
          else 
          { 
            return LivebackConstants.reportErrorAtLine("unknown element "+tag, parser.getLineNumber());
          }
        } 
        else if(event == XmlPullParser.END_TAG)
        { 
          String pre = (String)tagEnclosed.get(tagEnclosed.size()-1);
          LivebackLog.logVerbose("[SystemTrigger.loadScheme]</"+parser.getName()+">");
          // An end tag must close the innermost open tag; any other end tag counts as a malformed
          // scheme.
          if(pre.equals(parser.getName())) 
          {
            tagEnclosed.remove(tagEnclosed.size()-1);
            if(pre.equals("systemTrigger")) 
            {
              return true;
            }
          }
          else 
          {                    
            LivebackLog.logVerbose("[SystemTrigger.loadScheme]loadScheme : not match tag!");
            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
          }
        } 
        // Advances only after the current event is handled, so each branch above sees the event it
        // tested.
        parser.next();
      }
    } 
    catch(Exception exception) 
    {    
      // Every exception, including parser and IO errors and an index error on an empty tag stack,
      // ends as the same generic error report.
      exception.printStackTrace();                             
      return LivebackConstants.reportError("unknown error");
    }
  }
  
  /**
   * JSON counterpart with the same keys. Here an invalid type or a JSONException such as a wrong
   * value type returns false with no error report. A missing type leaves triggerType as it was. Do
   * items are loaded by the base only when a "do" key exists.
   */
  @Override
  public boolean loadActions(JSONObject actions)
  {
    boolean ret = false;
    
    if(actions != null)
    {
      try 
      {
        if(actions.has("name"))
        {
          String val = actions.getString("name");          
          if(val.length() > 0)
          {
            this.name = val;
          }
        }
      
        if(actions.has("enable"))
        {
          this.enabled = actions.getBoolean("enable");
        }

        if(actions.has("type"))
        {
          String eventType = actions.getString("type");
          
          boolean isValid = false;
          String [] validTypes = LivebackConstants.SYSTEM_EVENT_NAMES;
          for(int u = 0; u < validTypes.length; u++)
          {
            if(eventType.equals(validTypes[u]))
            {
              this.triggerType = eventType;
              isValid = true;
              break; 
            }
          }
          
          if(!isValid)
          {
            return ret;
          }
        }

        if(actions.has("do"))
        {
          if(!super.loadActions(actions))
          {
            return ret;
          }
        }
        
        // Reached only when every key that is present has passed its check.
        ret = true;
      }
      catch(JSONException e)
      {
      }
    }
    
    return ret;
  }  
  
  /**
   * Builds a new trigger for another host with the same type, then copyTo copies name, enabled and
   * fresh do items; the copy starts unregistered until activated.
   */
  @Override
  public Trigger copy(Actioner host)
  {
    SystemTrigger trigger = new SystemTrigger(host);
    trigger.triggerType = this.triggerType;
    copyTo(trigger);
    return trigger;    
  }  
}
