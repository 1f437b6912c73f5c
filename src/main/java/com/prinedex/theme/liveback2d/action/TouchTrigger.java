/*
 * Ties do items to touches, optionally limited to a rectangle. Loading reads an element named by
 * triggerName, or a JSON object, for the name, the enable flag and left, top, width and height. A
 * zero width and height means the whole area; otherwise bounds becomes a Rect. Subclasses change
 * only actionType and triggerName in their constructors, and the loader uses triggerName as the
 * element name it expects. getBounds and getType give callers the area and the MotionEvent action
 * to match against.
 */
package com.prinedex.theme.liveback2d.action;

import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TouchTrigger extends Trigger
{
  /**
   * When true, getBounds returns null whatever bounds holds.
   */
  private boolean wholeArea = false;
  
  /**
   * Stays null for whole-area triggers. For example left 10, top 20, width 100, height 50 gives
   * Rect(10, 20, 110, 70).
   */
  private Rect bounds = null; 
  
  /**
   * -1 in this class; each subclass sets a MotionEvent action constant.
   */
  protected int actionType = -1;
  
  /**
   * Element name the XML loader expects; a subclass must set it in its constructor, before
   * loadAction runs.
   */
  protected String triggerName = "touchTrigger"; 
  
  public TouchTrigger(Actioner host)
  {
    super(host);    
  }
  
  /**
   * Null stands for the whole area; it is also null before any rectangle has been loaded.
   */
  public Rect getBounds()
  {
    if (wholeArea)
    {
      return null;
    }
    else
    {
      return bounds;
    }
  }
  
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

        if(event == XmlPullParser.START_TAG) 
        {
          if(tag.equals(triggerName))
          {   
            // Missing geometry attributes stay 0, so only width and height decide whole-area mode.
            int left = 0, top = 0, width = 0, height = 0; 
            
            int count = parser.getAttributeCount();
            for(int i = 0; i < count; i++) 
            {
              String attr = parser.getAttributeName(i);
              String value = parser.getAttributeValue(i);
              if(attr.equals("name")) 
              {   
                if(value.length() > 0) 
                {    
                  this.name = value;
                }
              } 
              else if(attr.equals("enable"))
              {
                this.enabled = Boolean.parseBoolean(value);
              }
              else if(attr.equals("left"))
              {
                // Integer.parseInt throws NumberFormatException on non-numeric text; that runtime
                // exception is not among the two caught below, so it reaches the caller.
                left = Integer.parseInt(value);
              }
              else if(attr.equals("top"))
              {
                top = Integer.parseInt(value);
              }
              else if(attr.equals("width"))
              {
                width = Integer.parseInt(value);
              }
              else if(attr.equals("height"))
              {
                height = Integer.parseInt(value);
              }
              else 
              {    
                return LivebackConstants.reportErrorAtLine("unknown attribute "+attr, parser.getLineNumber());
              }
            } 
            
            // Only both zero gives the whole area; width 0 with height 40 builds a zero-width
            // Rect.
            if(width == 0 && height == 0)
            {
              wholeArea = true;
            }
            else
            {
              this.bounds = new Rect(left, top, left + width, top + height);
            }
            
            LivebackLog.logVerbose("[TouchTrigger.loadScheme]<"+tag+">");
            tagEnclosed.add(tag);        
          } 
          else if(tag.equals("do")) 
          {
            // A do element must sit directly inside this trigger's own element to reach the base
            // loader.
            String pre = (String)tagEnclosed.get(tagEnclosed.size() - 1);
            if(pre.equals(triggerName)) 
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
          String pre = (String)tagEnclosed.get(tagEnclosed.size() - 1);
          LivebackLog.logVerbose("[TouchTrigger.loadScheme]</"+parser.getName()+">");
          if(pre.equals(parser.getName())) 
          {
            tagEnclosed.remove(tagEnclosed.size() - 1);
            // Returns on the end tag named triggerName; end tags of nested elements only pop the
            // stack.
            if(pre.equals(triggerName)) 
            {
              return true;
            }
          }
          else 
          {                    
            LivebackLog.logVerbose("[TouchTrigger.loadScheme]loadScheme : not match tag!");
            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
          }
        } 
        parser.next();
      }
    } 
    catch(XmlPullParserException e) 
    {    
      e.printStackTrace();                             
      return LivebackConstants.reportError("unknown error");
    } 
    catch(IOException e) 
    {
      e.printStackTrace();
      return LivebackConstants.reportError("unknown error");
    }
  }
  
  /**
   * JSON counterpart: the same keys with 0 defaults, so an object with no geometry keys gives a
   * whole-area trigger. A non-integer value or a failing do list returns false with no error
   * report.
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

        int left = actions.has("left") ? actions.getInt("left"):0;
        int top = actions.has("top") ? actions.getInt("top"):0;
        int width = actions.has("width") ? actions.getInt("width"):0;
        int height = actions.has("height") ? actions.getInt("height"):0;
        if(width == 0 && height == 0)
        {
          wholeArea = true;
        }
        else
        {
          this.bounds = new Rect(left, top, left + width, top + height);
        }

        if(actions.has("do"))
        {
          if(!super.loadActions(actions))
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
    
    return ret;
  }
  
  /**
   * The MotionEvent action set by a subclass, or -1 for a plain touchTrigger.
   */
  public int getType()
  {
    return actionType;
  }
   
  /**
   * Builds a TouchTrigger with the same actionType and whole-area flag, plus a new Rect with the
   * same edges, so changing one trigger's bounds leaves the other's alone.
   */
  @Override
  public Trigger copy(Actioner host)
  {
    TouchTrigger trigger = new TouchTrigger(host);
    trigger.wholeArea = wholeArea;
    if(bounds != null)
    {
      trigger.bounds = new Rect(bounds.left, bounds.top, bounds.left + bounds.width(), bounds.top + bounds.height());
    }
    trigger.actionType = this.actionType;
    copyTo(trigger);
    return trigger;
  }
}
