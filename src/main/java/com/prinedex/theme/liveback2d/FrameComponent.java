/*
 * Shows one image widget whose picture is picked from a list of loaded frames by index. parse()
 * reads the element's attributes and any trigger or action children, filling frames[] and the
 * position, size, alpha, angle and scale functions. layout() fills in a zero size from the first
 * frame. setFrame() then chooses which frame draw() hands to the inherited image drawing. parse()
 * must have loaded frames[0] before layout() runs, and every index passed to setFrame() must point
 * at a loaded frame.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

import com.prinedex.theme.liveback2d.action.Function;
import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * FrameComponent
 */
class FrameComponent extends ImageWidget {
   /**
    * Index into frames of the image drawn next; it is read only in draw(), so a change made by
    * setFrame() shows on the next draw.
    */
   private int frame;
   /**
    * Frames loaded from the ';'-separated src attribute, in the order they are listed; slot 0 also
    * supplies the default size.
    */
   private BitmapDrawable[] frames = new BitmapDrawable[7];
   
   /**
    * Tag name this component parses and closes on; trigger and action children are only accepted
    * directly inside it.
    */
   private String elementName;

   public FrameComponent(Context context, ComponentManager manager,
         Component parent, String elementName) {
      super(context, manager, parent);
      this.elementName = elementName;
   }

   @Override
   public void layout() {
      // super.layout() runs first, so the frame-size fallback below only fills a width or height
      // that is still 0 after it.
      super.layout();

      // With width 0 and a 48x32 first frame, width becomes 48; a non-zero width from the
      // superclass is kept.
      if (width == 0) {
         this.width = frames[0].getIntrinsicWidth();
      }
      if(height == 0){
         this.height = frames[0].getIntrinsicHeight();
      }
   }

   public void setFrame(int frame) {
      this.frame = frame;
   }

   @Override
   public void draw(Canvas canvas, Paint paint) {
      // The bitmap is swapped on every draw rather than in setFrame(), so the last frame set
      // before drawing is the one shown.
      setBitmap(frames[frame]);
      super.draw(canvas, paint);
   }

   /**
    * Reads events from the parser's current position until the closing tag of elementName, then
    * stops on that end tag without advancing, so the caller resumes from it. Returns false when
    * there is no theme package, when a resource or function fails to load, on a structural
    * mismatch, or on any exception.
    */
   @Override
   public boolean parse(XmlPullParser parser) {
      int attrCount = 0;
      if (themePackage == null) {
         return false;
      }
      // Tracks the open tags of this element, so that each end tag can be matched against the most
      // recently opened name.
      ArrayList<String> stack = new ArrayList<String>();

      try {
         while (true) {
            int eventTag = parser.getEventType();
            String eventName = parser.getName();
            if (eventTag == XmlPullParser.START_TAG) {
               if (Trigger.isValidType(eventName)) {
                  // Triggers must be direct children of the element, so the innermost open tag is
                  // checked first; the action list then consumes the trigger itself.
                  if (!stack.get(stack.size() - 1).equals(elementName)) {
                     return LivebackConstants.reportErrorAtLine(
                           "invalid scheme", parser.getLineNumber());
                  }
                  if (!actions.inflate(parser)) {
                     return false;
                  }
               } else if (eventName.equals("action")) {
                  if (!stack.get(stack.size() - 1).equals(elementName)) {
                     return LivebackConstants.reportErrorAtLine(
                           "invalid scheme", parser.getLineNumber());
                  }
                  if (!actions.inflate(parser)) {
                     return false;
                  }
               } else if (eventName.equals(elementName)) {
                  // Each attribute is handled in turn, and the first one that fails aborts the
                  // whole parse.
                  attrCount = parser.getAttributeCount();
                  for (int index = 0; index < attrCount; index++) {
                     String attrName = parser.getAttributeName(index);
                     String attrValue = parser.getAttributeValue(index);
                     if (attrName.equals("src")) {
                        if (attrValue.length() > 0) {
                           int frameCount = 0;
                           // For src="a.png;b.png" the loop loads a.png into frames[0] and b.png
                           // into frames[1]; a single name without ';' still passes through the
                           // loop and becomes frames[0].
                           StringTokenizer tokens = new StringTokenizer(attrValue,
                                 ";");
                           if (tokens.hasMoreTokens()) {
                              while (tokens.hasMoreTokens()) {
                                 String imageSrc = tokens.nextToken();
                                 BitmapDrawable drawable = (BitmapDrawable) themePackage.getDrawable(
                                       imageSrc, true);
                                 if (drawable == null) {
                                    return LivebackConstants.reportErrorAtLine(
                                          "resource not found " + imageSrc,
                                          parser.getLineNumber());
                                 }
                                 // Bounds match the image's own size, so the frame draws at 1:1
                                 // unless the widget scales it.
                                 drawable.setBounds(0, 0,
                                       drawable.getIntrinsicWidth(),
                                       drawable.getIntrinsicHeight());
                                 frames[frameCount++] = drawable;
                              }
                           } else {
                              // Reached only when the value consists solely of ';' characters,
                              // because any other non-empty value yields at least one token.
                              BitmapDrawable drawable = (BitmapDrawable) themePackage.getDrawable(
                                    attrValue, true);
                              if (drawable == null) {
                                 return LivebackConstants.reportErrorAtLine(
                                       "resource not found " + attrValue,
                                       parser.getLineNumber());
                              }
                              frames[0] = drawable;
                           }
                        }
                     } else if (attrName.equals("left")) {
                        // All whitespace is removed before parsing, so "x + 10" reaches the
                        // function parser as "x+10"; a null result means a syntax error.
                        leftFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (leftFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("top")) {
                        topFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (topFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("width")) {
                        widthFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (widthFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("height")) {
                        heightFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (heightFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("name")) {
                        // The name attribute labels the action list rather than the widget itself.
                        actions.setLabel(attrValue);
                     } else if (attrName.equals("alpha")) {
                        alphaFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (alphaFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error",
                                 parser.getLineNumber());
                        }
                     } else if (attrName.equals("angle")) {
                        angleFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (angleFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error",
                                 parser.getLineNumber());
                        }
                     } else if (attrName.equals("scale")) {
                        scaleFunc = Function.parseFunction(new StringBuffer(
                              attrValue.replaceAll("\\s+", "")));
                        if (scaleFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error",
                                 parser.getLineNumber());
                        }
                     } else if (attrName.equals("state")) {
                        // The state attribute sets the event name on the action list.
                        actions.setEventName(attrValue);
                     } else {
                        // Any attribute not handled above stops the parse with an error.
                        return LivebackConstants.reportErrorAtLine(
                              "unknown attribute " + attrName,
                              parser.getLineNumber());
                     }

                     // Add element name to stack, once per attribute
                     stack.add(eventName);
                  }
               }
            }
            else if (eventTag == XmlPullParser.END_TAG) {
               // Each end tag must close the innermost open tag; otherwise the scheme is rejected.
               String last = stack.get(stack.size() - 1);
               if (!last.equals(parser.getName())) {
                  return LivebackConstants.reportErrorAtLine("invalid scheme",
                        parser.getLineNumber());
               }
               stack.remove(stack.size() - 1);
               // Closing elementName ends this parse; nested end tags only pop the stack and the
               // loop continues.
               if (last.equals(elementName)) {
                  break;
               }
            }
            // Advances only after the current event has been handled, so the loop never skips the
            // event that the caller left the parser on.
            parser.next();
         }
      } catch (Exception e) {
         // Any exception, including one raised by the XML parser, ends the parse with false.
         e.printStackTrace();
         return false;
      }

      return true;
   }

}
