/*
 * Holds the ordered list of Action objects that make up one sequence for an Actioner, filled
 * either from an XML pull parser or from a JSON array of step objects. Each step name is turned
 * into an Action by Action.create with this sequence's host, the Action then parses its own
 * settings, and only actions that load are appended. Loading appends to whatever is already in the
 * list, and a failure midway returns false but keeps the actions added before it; clear resets and
 * drops them all.
 */
package com.prinedex.theme.liveback2d.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ActionSequence {
  /**
   * A CopyOnWriteArrayList lets the list be iterated while it is changed, since its iterators work
   * on a snapshot.
   */
  List actions = new CopyOnWriteArrayList();
  private Actioner host;
  
  public ActionSequence(Actioner host) {
    this.host = host;
  }
  
  public int size() {
    return actions.size();
  }
  
  public Action getAction(int index) {
    return (Action)actions.get(index);
  }
  
  public void clear() {
    // Each action is reset before the list is emptied.
    for (Action action : (List<Action>)actions) {
      action.reset();
    }
    actions.clear();
  }
  
  /**
   * Expects the parser to sit on the actionSequence start tag, because a child start tag reads the
   * top of openTags, which must already hold that tag. It stops on the matching end tag without
   * advancing past it, and tokens other than start and end tags are stepped over.
   */
  public boolean loadFromXml(XmlPullParser parser) {
    ArrayList openTags = new ArrayList();
    
    // Deal with any exceptions.
    try {
      // Loop until endOfScheme.
      while (true) {
        int type = parser.getEventType();
        String tag = parser.getName();

        // Branch on the type of token.
        if (type == XmlPullParser.START_TAG) {
          // Check for the actionSequence tag.
          if (tag.equals("actionSequence")) {
            LivebackLog.logVerbose("[ActionSequence.loadScheme]" + "<" + tag + ">");

            // Stack the tag.
            openTags.add(tag);
          } else {
            if (!((String) openTags.get(openTags.size() - 1))
                .equals("actionSequence")) {
              return LivebackConstants.reportErrorAtLine("invalid scheme",
                  parser.getLineNumber());
            }

            // Child tags are never stacked, so Action.loadXml must leave the parser on the
            // child's own end tag; the next() below steps past it.
            Action actionItem = Action.create(host, tag);
            LivebackLog.logVerbose("[ActionSequence.loadScheme]actionItem=" + actionItem);
            if (actionItem == null) {
              return LivebackConstants.reportErrorAtLine("invalid actionItem " + tag,
                parser.getLineNumber());
            } else if (actionItem.loadXml(parser) == false) {
              return false;
            }

            actions.add(actionItem);
          }
        } else if (type == XmlPullParser.END_TAG) {
          String tagSource = (String)openTags.get(openTags.size()-1);
          LivebackLog.logVerbose("[ActionSequence.loadScheme]" + "</" + parser.getName() + ">");
          // Child end tags are stepped past by next() after loadXml, so any end tag reaching here
          // must close the innermost stacked tag or loading fails.
          if (tagSource.equals(parser.getName())==false) {
            LivebackLog.logVerbose("[ActionSequence.loadScheme]" + "loadScheme : not match tag!");
            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
          }
          // Unstack the closed tag.
          openTags.remove(openTags.size() - 1);

          // Break if scheme is closed.
          if (tagSource.equals("actionSequence"))
            break;
        }

        // Advance the parser one token.
        parser.next();
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
      return LivebackConstants.reportError("unknown error");
    } catch (IOException e) {
      e.printStackTrace();
      return LivebackConstants.reportError("unknown error");
    }
    return true;
  }

  /**
   * Each array element must be an object with an "action" string; a non-object element or a
   * missing key raises JSONException and returns false. An empty array succeeds with nothing
   * added, while a null array returns false. The poller is handed to every action's loadJson.
   */
  public boolean loadFromJson(JSONArray steps, Poller poller) {
    if (steps != null) {
      try {
        for (int i = 0; i < steps.length(); i++) {
          JSONObject step = steps.getJSONObject(i);
          String actionName = step.getString("action");
          Action action = Action.create(host, actionName);
          if (action != null && action.loadJson(step, poller)) {
            actions.add(action);
          } else {
            return false;
          }
        }
      } catch (JSONException e) {
        return false;
      }

      return true;
    }

    return false;
  }
  
  /**
   * Same as loadFromJson except that every action's loadJson is given a null poller.
   */
  public boolean loadFromJsonSimple(JSONArray steps) {
    if (steps != null) {
      try {
        for (int i = 0; i < steps.length(); i++) {
          JSONObject step = steps.getJSONObject(i);
          String actionName = step.getString("action");
          Action action = Action.create(host, actionName);
          if (action != null && action.loadJson(step, null)) {
            actions.add(action);
          } else {
            return false;
          }
        }
      } catch (JSONException e) {
        return false;
      }

      return true;
    }

    return false;
  }
  
}
