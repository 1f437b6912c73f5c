/*
 * Draws a number as a row of digit images, one child widget per digit. parse() reads the element's
 * attributes and creates a child widget for each num child in document order. The ten digit images
 * come either from a ';'-separated src list or from a single image that layout() slices into ten
 * pieces. draw() splits the current value into decimal digits and gives each child the matching
 * digit image. Children are paused, resumed and released together with this component.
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
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * Number Component
 */
class NumberItemComponent extends Component {
   /**
    * Digit widgets in document order; index 0 shows the most significant digit and the last one
    * shows the units.
    */
   private ArrayList<ImageWidget> items = new ArrayList<ImageWidget>();
   /**
    * Value to display; draw() splits it into decimal digits.
    */
   private int frame;
   /**
    * Digit images indexed by digit value, 0 to 9.
    */
   private BitmapDrawable[] frames = new BitmapDrawable[10];
   /**
    * Tag name whose closing tag ends parse(); num, trigger and action children are only accepted
    * directly inside it.
    */
   private String elementName;

   public NumberItemComponent(Context context, ComponentManager manager,
         Component parent, String elementName) {
      super(context, manager, parent);
      this.elementName = elementName;
   }

   public void setFrame(int frame) {
      this.frame = frame;
   }

   @Override
   public void pause() {
      // The superclass is paused first, then each digit widget.
      super.pause();
      for (ImageWidget item : items) {
         item.pause();
      }
   }

   @Override
   public void resume() {
      super.resume();
      for (ImageWidget item : items) {
         item.resume();
      }
   }

   @Override
   public void release() {
      // Releases the action list if present, then every digit widget.
      if (actions != null) {
         actions.dispose();
      }
      for (ImageWidget item : items) {
         item.release();
      }
   }

   @Override
   public void layout() {

      // With no pending strip image, only explicit width and height functions change the size.
      if (imageDrawable == null) {
         if (widthFunc != null) {
            this.width = (int) widthFunc.evalLong(this);
         }
         if (heightFunc != null) {
            this.height = (int) heightFunc.evalLong(this);
         }
      } else {
         // A pending strip image gives the default size, unless a width or height function
         // overrides it.
         width = (int) (widthFunc != null ? widthFunc.evalLong(this)
               : imageDrawable.getIntrinsicWidth());
         height = (int) (heightFunc != null ? heightFunc.evalLong(this)
               : imageDrawable.getIntrinsicHeight());
         for (int index = 0; index < frames.length; index++) {
            // The strip is cut into frames.length pieces, and piece index becomes the image for
            // that digit.
            BitmapDrawable frame = (BitmapDrawable) cropDrawable(context,
                  imageDrawable, frames.length, index);
            frames[index] = frame;
         }

         // Clearing the strip means later layout() calls keep the sliced frames and skip slicing
         // again.
         imageDrawable = null;
      }

      // Missing functions fall back to defaults: offset 0, scale 100, angle 0 and alpha 100, with
      // scale and alpha read as percentages.
      offsetX = (int) (leftFunc != null ? leftFunc.evalLong(this) : 0);
      offsetY = (int) (topFunc != null ? topFunc.evalLong(this) : 0);
      scale = (int) (scaleFunc != null ? scaleFunc.evalLong(this) : 100);
      angle = (int) (angleFunc != null ? angleFunc.evalLong(this) : 0);
      alpha = (int) (alphaFunc != null ? alphaFunc.evalLong(this) : 100);

      if (actions != null) {
         actions.activateItems();
      }

      // Every digit widget takes the size of the zero image, so frames must already be filled here
      // from either the list or the slice.
      for (Component component : items) {
         component.width = frames[0].getIntrinsicWidth();
         component.height = frames[0].getIntrinsicHeight();
         component.layout();
      }

   }

   @Override
   public void draw(Canvas canvas, Paint parentPaint) {
      if (!visible) {
         return;
      }

      // check alpha
      int parentAlpha = parentPaint != null ? parentPaint.getAlpha() : 0xFF;
      // Alpha is clamped to 0..100 and applied as a percentage of the parent's alpha: a parent
      // alpha of 255 with alpha 50 gives 255*50/100 = 127.
      float percent = Math.min(100, Math.max(0, alpha));
      final int a = (int) (parentAlpha * percent / 100);
      // A fully transparent result skips the save and restore and all child drawing.
      if (a == 0) {
         return;
      }

      canvas.save();
      canvas.translate(offsetX, offsetY);

      // Rotation and scaling both pivot on the centre of the component's box, and a multiple of
      // 360 degrees skips the rotation.
      if (angle % 360 != 0) {
         canvas.rotate(angle, width / 2, height / 2);
      }
      if (scale != 100) {
         canvas.scale(scale / 100f, scale / 100f, width / 2,
               height / 2);
      }
      // Children are clipped to the component's own width and height after the transform.
      canvas.clipRect(0, 0, width, height);
      // The component's own Paint is reused: it takes the parent's settings, then gets the
      // combined alpha.
      Paint paint = this.paint;

      if (parentPaint != null) {
         paint.set(parentPaint);
      }
      paint.setAlpha(a);
      final int size = items.size();
      for (int index = 0; index < items.size(); index++) {
         // The last widget shows frame % 10, the units digit.
         if (size - 1 == index) {
            items.get(index).setBitmap(frames[frame % 10]);
         } else {
            // For the other widgets, placeValue is 10^(size-index-1). For frame 347 with 3
            // widgets, index 0 uses 100 and (347 % 1000) / 100 = 3, and index 1 uses 10 and (347 %
            // 100) / 10 = 4. Higher digits are dropped (1347 shows 347), and short values are
            // zero-padded (7 shows 007).
            final int placeValue = (int) Math.pow(10, (size - (index + 1)));
            int num = (frame % (placeValue * 10)) / placeValue;
            items.get(index).setBitmap(frames[num]);
         }
      }
      for (ImageWidget item : items) {
         item.draw(canvas, paint);
      }

      canvas.restore();
   }

   /**
    * Reads events from the current position until elementName closes, leaving the parser on that
    * end tag. Returns false on a missing theme package, a missing resource, a function syntax
    * error, an unexpected or mismatched element, or any exception.
    */
   @Override
   public boolean parse(XmlPullParser parser) {
      int attrCount = 0;
      if (themePackage == null) {
         return false;
      }
      ArrayList<String> stack = new ArrayList<String>();

      try {
         while (true) {
            int eventTag = parser.getEventType();
            String eventName = parser.getName();
            if (eventTag == XmlPullParser.START_TAG) {
               if (eventName.equals(elementName)) {
                  attrCount = parser.getAttributeCount();
                  for (int index = 0; index < attrCount; index++) {
                     String attrName = parser.getAttributeName(index);
                     String attrValue = parser.getAttributeValue(index);
                     // An empty src is skipped. A value containing ';' after its first character
                     // is loaded straight into frames in order. Any other value is kept as one
                     // strip image for layout() to slice.
                     if (attrName.equals("src")) {
                        int frameCount = 0;
                        if (attrValue.length() <= 0)
                           continue;
                        StringTokenizer tokens = new StringTokenizer(attrValue,
                              ";");
                        if (tokens.hasMoreTokens()
                              && attrValue.indexOf(";") > 0) {
                           while (tokens.hasMoreTokens()) {
                              String imageSrc = tokens.nextToken();
                              BitmapDrawable drawable = (BitmapDrawable) themePackage.getDrawable(
                                    imageSrc, true);
                              if (drawable == null) {
                                 return LivebackConstants.reportErrorAtLine(
                                       "resource not found " + imageSrc,
                                       parser.getLineNumber());
                              }
                              drawable.setBounds(0, 0,
                                    drawable.getIntrinsicWidth(),
                                    drawable.getIntrinsicHeight());
                              // Loads the listed images into frames in the order they are given.
                              frames[frameCount++] = drawable;
                           }
                        } else {
                           BitmapDrawable drawable = (BitmapDrawable) themePackage.getDrawable(
                                 attrValue, true);
                           if (drawable == null) {
                              return LivebackConstants.reportErrorAtLine(
                                    "resource not found " + attrValue,
                                    parser.getLineNumber());
                           }
                           drawable.setBounds(0, 0,
                                 drawable.getIntrinsicWidth(),
                                 drawable.getIntrinsicHeight());
                           // Kept as the strip image rather than a frame; layout() slices it and
                           // then clears it.
                           imageDrawable = drawable;
                        }
                     } else if (attrName.equals("left")) {
                        leftFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (leftFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("top")) {
                        topFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (topFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("width")) {
                        widthFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (widthFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("height")) {
                        heightFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (heightFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error "
                                       + attrValue, parser.getLineNumber());
                        }
                     } else if (attrName.equals("name")) {
                        actions.setLabel(attrValue);
                     } else if (attrName.equals("alpha")) {
                        alphaFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (alphaFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error",
                                 parser.getLineNumber());
                        }
                     } else if (attrName.equals("angle")) {
                        angleFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (angleFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error",
                                 parser.getLineNumber());
                        }
                     } else if (attrName.equals("scale")) {
                        scaleFunc = Function
                              .parseFunction(new StringBuffer(attrValue
                                    .replaceAll("\\s+", "")));
                        if (scaleFunc == null) {
                           return LivebackConstants.reportErrorAtLine(
                                 "function or condition syntax error",
                                 parser.getLineNumber());
                        }
                     } else if (attrName.equals("state")) {
                        // Attribute names not listed above are skipped without error.
                        actions.setEventName(attrValue);
                     }

                  }
                  LivebackLog.logVerbose("[NumberItemComponent.loadScheme]<"
                        + eventName + ">");
                  // Add element name to stack
                  stack.add(eventName);
               } else if (eventName.equals("num")) {
                  if (!stack.get(stack.size() - 1).equals(elementName)) {
                     return LivebackConstants.reportErrorAtLine(
                           "invalid scheme", parser.getLineNumber());
                  }
                  // Each num child becomes one digit widget; the tag is added only while the
                  // widget parses its own element and is removed afterwards.
                  ImageWidget item = new ImageWidget(context, manager, this);
                  item.addTag(eventName);
                  item.setThemePackage(themePackage);
                  if (!item.parse(parser)) {
                     return false;
                  }
                  item.removeTag(eventName);
                  items.add(item);
               } else if (Trigger.isValidType(eventName)) {
                  if (!stack.get(stack.size() - 1).equals(elementName)) {
                     return LivebackConstants.reportErrorAtLine(
                           "invalid scheme", parser.getLineNumber());
                  }
                  // Triggers and actions are handed to the superclass parser, but only when they
                  // are direct children.
                  if (!super.parse(parser)) {
                     return false;
                  }
               }
               // parse action
               else if (eventName.equals("action")) {
                  if (!stack.get(stack.size() - 1).equals(elementName)) {
                     return LivebackConstants.reportErrorAtLine(
                           "invalid scheme", parser.getLineNumber());
                  }
                  if (!super.parse(parser)) {
                     return false;
                  }
               } else {
                  // Any other child element rejects the scheme.
                  return LivebackConstants.reportErrorAtLine("unknown element "
                        + eventName, parser.getLineNumber());
               }
            }
            else if (eventTag == XmlPullParser.END_TAG) {
               String last = stack.get(stack.size() - 1);
               LivebackLog.logVerbose("[NumberItemComponent.loadScheme]</"
                     + eventName + ">");

               if (!last.equals(parser.getName())) {
                  LivebackLog
                        .logVerbose("[NumberItemComponent.loadScheme]loadScheme : not match tag!");
                  return LivebackConstants.reportErrorAtLine("invalid scheme",
                        parser.getLineNumber());
               }
               stack.remove(stack.size() - 1);
               // Closing elementName ends the loop; the parser is not advanced past it.
               if (last.equals(elementName)) {
                  break;
               }
            }
            parser.next();
         }
      } catch (Exception e) {
         e.printStackTrace();
         // Any exception reports a generic error instead of returning false directly.
         return LivebackConstants.reportError("unknown error");
      }

      return true;
   }
}
