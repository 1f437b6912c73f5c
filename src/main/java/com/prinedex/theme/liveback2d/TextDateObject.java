/*
 * Turns a textDate scheme element into a widget that shows the current date and weekday as text
 * children. It draws them over its own time widget content. parse walks the element with a stack
 * of open tag names and creates the date text, week text, shadow, generic child components,
 * triggers and actions. It then passes the shared text style and shadow to every text child. draw
 * applies the widget's alpha, rotation and scale to the canvas, rewrites the date and weekday
 * labels from one calendar, and draws the children in parse order. pause, resume, layout and
 * release are forwarded to every child.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TextDateObject extends TimeWidget {

	/**
	 * Text attributes read from the textDate element itself; after parsing, every TextWidget child
	 * inherits from this style.
	 */
	private TextWidget.TextStyle textStyle;
	/**
	 * Given by reference to each text child that has no shadow of its own, so those children share
	 * one object.
	 */
	private TextWidget.TextShadow shadow;
	/**
	 * Its saved text serves as a format with one %s for the weekday name, and its shown text is
	 * overwritten on every draw.
	 */
	private TextWidget.TextTag weekText;
	private DateText dateText;
	
	/**
	 * Children in parse order, which is also draw order. A repeated dateText or weekText element
	 * re-parses the same object and adds it again, so it is then drawn twice per frame.
	 */
	private ArrayList children = new ArrayList();
	
	public TextDateObject(Context context, ComponentManager manager, Component parent) {
		super(context, manager, parent);
	}
	
	@Override
	public void pause() {
		super.pause();
		
		Component child;
		
		for (Iterator iter = children.iterator(); iter.hasNext(); ) {
			child = (Component)iter.next();
			child.pause();
		}
	}
	
	@Override
	public void resume() {
		super.resume();
		
		Component child;
		
		for (Iterator iter = children.iterator(); iter.hasNext(); ) {
			child = (Component)iter.next();
			child.resume();
		}
	}
	
	@Override
	public void release() {
		if (this.actions != null) {
			actions.dispose();
		}
		
		Component child;
		
		for (Iterator iter = children.iterator(); iter.hasNext(); ) {
			child = (Component)iter.next();
			child.release();
		}
	}
	
	@Override
	public void layout() {
		super.layout();
		
		for (Iterator iter = children.iterator(); iter.hasNext(); ) {
			Component component = (Component)iter.next();
			component.layout();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Paint p) {
		// An invisible widget skips the time update as well as all drawing.
		if (visible == false)
			return;
		
		updateTime();
		
		// The outline of the box is drawn only for debugging.
		if (LivebackConstants.isDebugEnabled()) {
			Paint dbg = new Paint();
			dbg.setARGB(0xFF, 0x00, 0x00, 0xFF);
			canvas.drawLine(offsetX, offsetY, offsetX + width, offsetY, dbg);
			canvas.drawLine(offsetX + width, offsetY, offsetX + width, offsetY + height, dbg);
			canvas.drawLine(offsetX + width, offsetY + height, offsetX, offsetY + height, dbg);
			canvas.drawLine(offsetX, offsetY + height, offsetX, offsetY, dbg);
		}
		
		// calculate final alpha value.
		int orgAlpha = (p != null) ? p.getAlpha() : 255;
		// Scales the incoming paint alpha by this widget's alpha percent, clamped to 0..100. For
		// example, paint alpha 200 with alpha 50 gives 100, and alpha 150 is clamped to 100,
		// giving 200. With no paint the base is 255.
		int a = (int) (orgAlpha * Math.min(100, Math.max(0, alpha)) / 100.0f);
		
		// This return comes before canvas.save, so no restore is owed; every later exit must
		// restore.
		if (a == 0)
			return;
		
		canvas.save();
		canvas.translate(offsetX, offsetY);
		// The clip is set in translated coordinates, so children draw relative to offsetX and
		// offsetY inside the box.
		canvas.clipRect(0, 0, width, height);
		
		if (angle % 360 != 0) {
			canvas.rotate(angle, width / 2, height / 2);
		}
		
		if (scale != 100) {
			// scale is a percent, so 150 becomes 1.5 about the box centre.
			float fscale = (float)scale / 100.0f;
			canvas.scale(fscale, fscale, width / 2, height / 2);
		}
		
		// Reuses the paint field instead of allocating each frame. Copying p into it replaces all
		// of its settings before the computed alpha is applied.
		Paint tp = paint;
		
		if (p != null) {
			tp.set(p);
		}
		
		tp.setAlpha(a);
		super.draw(canvas, tp);
		
		Calendar cal = getCalendar();
		
		if (dateText != null) {
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based
			int mon  = cal.get(Calendar.MONTH) + 1;
			int day  = cal.get(Calendar.DAY_OF_MONTH);
			
			String format = dateText.getText();
			String sval;
			
			if (format == null) {
				sval = String.format("%4d.%02d.%02d", year, mon, day);
			}
			else {
				// Only the first Y, M and D in the pattern mark argument positions; an absent
				// letter gives -1 and is left out.
				int yidx = format.indexOf('Y');
				int midx = format.indexOf('M');
				int didx = format.indexOf('D');
				int count = 0;
				
				int[] idxs = new int[] {yidx, midx, didx};
				
				for (int i = 0; i < idxs.length; i++) {
					if (idxs[i] >= 0)
						count++;
				}
				
				// A pattern with none of the three letters ends the frame here, so the week text
				// and children are not drawn.
				if (count == 0) {
					canvas.restore();
					return;
				}
				
				int[] sorted = new int[count];
				
				for (int i = 0, c = 0; i < idxs.length; i++) {
					if (idxs[i] >= 0)
						sorted[c++] = idxs[i];
				}
				
				Arrays.sort(sorted);
				
				int[] args = new int[count];
				
				// Orders arguments by where their letters appear. For "%02M/%02D/%4Y", Y=12, M=3
				// and D=8, so sorted is {3, 8, 12} and args becomes {mon, day, year}.
				for (int i = 0, c = 0; i < sorted.length; i++) {
					for (int j = 0; j < idxs.length; j++) {
						if (sorted[i] == idxs[j]) {
							if (j == 0)
								args[c++] = year;
							else if (j == 1)
								args[c++] = mon;
							else
								args[c++] = day;
						}
					}
				}
				
				// Turning each letter into d makes a Java format string, so "%02M/%02D/%4Y"
				// becomes "%02d/%02d/%4d". Every Y, M and D is replaced, including ones in literal
				// text, so patterns should use these letters only as placeholders.
				String jfmt = format;
				jfmt = jfmt.replace('Y', 'd');
				jfmt = jfmt.replace('M', 'd');
				jfmt = jfmt.replace('D', 'd');
				
				if (args.length == 1)
					sval = String.format(jfmt, args[0]);
				else if (args.length == 2)
					sval = String.format(jfmt, args[0], args[1]);
				else
					sval = String.format(jfmt, args[0], args[1], args[2]);
			}
			
			// DateText.setName changes only the shown text, which keeps the stored pattern for the
			// next frame.
			dateText.setName(sval);
		}
		
		if (weekText != null) {
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			String format = weekText.getSavedText();
			String sval;
			
			if (format == null) {
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
				// weekdayNames directly.
				sval = String.format("%s", weekdayNames[dayOfWeek - 1]);
			}
			else {
				sval = String.format(format, weekdayNames[dayOfWeek - 1]);
			}
			
			weekText.setName(sval);
		}
		
		Component child;
		
		for (Iterator iter = children.iterator(); iter.hasNext(); ) {
			child = (Component)iter.next();
			child.draw(canvas, tp);
		}
		
		canvas.restore();
	}
	
	private static String[] weekdayNames = {
		"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
	};
	
	@Override
	public boolean parse(XmlPullParser parser) {
		// Fails at once without a theme package, since each created child is handed this package.
		if (themePackage == null) {
			return false;
		}
		
		// Stack of open element names. Only textDate is ever pushed, and popping it ends the loop.
		ArrayList tags         = new ArrayList();
		
		try {
			int type;
			String tag;
			
			// Starts from the parser's current event, which should be the textDate start tag; the
			// tag stack is empty until that tag is seen.
			while (true) {
				type = parser.getEventType();
				tag  = parser.getName();
				
				if (type == XmlPullParser.START_TAG) {
					if (tag.equals(LivebackConstants.TAG_TEXT_DATE) == true) {
						if (super.parse(parser) == false)
							return false;
						
						if (textStyle == null)
							textStyle = new TextWidget.TextStyle();
						
						if (textStyle.parseAttributes(parser) == false)
							return false;
						
						LivebackLog.logVerbose("[TextDate.loadScheme]<" + tag + ">");
						tags.add(tag);
					}
					else if (tag.equals(LivebackConstants.TAG_DATE_TEXT) == true) {
						// Date text, week text, triggers and actions are accepted only while
						// textDate is on top of the stack.
						String parentElement = (String)tags.get(tags.size() - 1);
						
						if (parentElement.equals(LivebackConstants.TAG_TEXT_DATE) == false)
							return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_INVALID_SCHEME, parser.getLineNumber());
						else {
							if (dateText == null) {
								dateText = new DateText(context, manager, this);
								dateText.setThemePackage(themePackage);
							}
							
							if (dateText.parse(parser) == false)
								return false;
							
							children.add(dateText);
						}
					}
					else if (tag.equals(LivebackConstants.TAG_WEEK_TEXT) == true) {
						String parentElement = (String)tags.get(tags.size() - 1);
						
						if (parentElement.equals(LivebackConstants.TAG_TEXT_DATE) == false)
							return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_INVALID_SCHEME, parser.getLineNumber());
						else {
							if (weekText == null) {
								weekText = new TextWidget.TextTag(context, manager, this);
								weekText.setThemePackage(themePackage);
							}
							
							if (weekText.parse(parser) == false)
								return false;
							
							children.add(weekText);
						}
					}
					else if (tag.equals(LivebackConstants.TAG_SHADOW) == true) {
						if (shadow == null)
							shadow = new TextWidget.TextShadow();
						
						if (shadow.parseScheme(parser) == false)
							return false;
					}
					else if (Component.isValidType(tag) == true) {
						Component child = manager.createComponent(tag, this);
						if (child == null)
							return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_INVALID_SCHEME, parser.getLineNumber());
						child.setThemePackage(themePackage);
						
						// A failing generic child returns isDebugEnabled(), which is false, so the
						// whole textDate fails.
						if (child.parse(parser) == false)
							return LivebackConstants.isDebugEnabled();
						else
							children.add(child);
					}
					else if (Trigger.isValidType(tag) == true) {
						String parentElement = (String)tags.get(tags.size() - 1);
						
						if (parentElement.equals(LivebackConstants.TAG_TEXT_DATE) == false)
							return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_INVALID_SCHEME, parser.getLineNumber());
						
						// load trigger scheme.
						if (super.parse(parser) == false)
							return false;
					}
					else if (tag.equals("action") == true) {
						String parentElement = (String)tags.get(tags.size() - 1);
						
						if (parentElement.equals(LivebackConstants.TAG_TEXT_DATE) == false)
							return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_INVALID_SCHEME, parser.getLineNumber());
						
						// load action scheme.
						if (super.parse(parser) == false)
							return false;
					}
					else {
						return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_UNKNOWN_ELEMENT + " " + tag, parser.getLineNumber());
					}
				}
				else if (type == XmlPullParser.END_TAG) {
					String parentElement = (String)tags.get(tags.size() - 1);
					LivebackLog.logVerbose("[TextDate.loadScheme]</" + parser.getName() + ">");
					
					// Nested elements are not pushed, so their parsers must leave the parser on
					// their own end tag for the next() below to step past. Any other end tag
					// reaching here fails the name match.
					if (parentElement.equals(parser.getName()) == false) {
						LivebackLog.logVerbose("[TextDate.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine(LivebackConstants.ERROR_INVALID_SCHEME, parser.getLineNumber());
					}
					
					tags.remove(tags.size() - 1);
					// Breaks without advancing, leaving the parser on the textDate end tag for the
					// caller.
					if (parentElement.equals(LivebackConstants.TAG_TEXT_DATE) == true) {
						break;
					}
				}
				
				parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackConstants.reportError(LivebackConstants.ERROR_UNKNOWN);
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackConstants.reportError(LivebackConstants.ERROR_UNKNOWN);
		}
		
		TextWidget.TextStyle style = textStyle;
		
		Component child;
		TextWidget widget;
		
		for (Iterator iter = children.iterator(); iter.hasNext(); ) {
			child = (Component)iter.next();
			
			if (child instanceof TextWidget) {
				widget = (TextWidget)child;
				// Runs only after the whole element is read, so children declared before the
				// shadow element still receive it.
				widget.style.inheritFrom(style);
				
				if (widget.shadow == null)
					widget.shadow = shadow;
			}
		}
		
		return true;
	}
	
	
	static class DateText extends TextWidget {

		/**
		 * The pattern as parsed. setName never changes it, so draw can reformat from it on every
		 * frame.
		 */
		private String lastText;
		
		public DateText(Context context, ComponentManager manager,
				Component parent) {
			super(context, manager, parent);
		}

		@Override
		public boolean parse(XmlPullParser parser) {
			String tag = parser.getName();
			addNestedTag(tag);
			
			if (super.parse(parser) == false)
				return false;
			else
				lastText = text;
			
			return true;
		}
		
		public String getText() {
			return lastText;
		}
		
		/**
		 * Replaces only the shown text and leaves lastText holding the pattern.
		 */
		@Override
		public void setName(String name) {
			this.text = name;
		}
	}
}
