/*
 * Shows the current time as separate hour, minute and AM/PM text children inside a clipped,
 * rotated and scaled box, and builds itself from a textClock XML scheme. parse collects nested
 * tags into a child list, reads the use24hourFormat attribute, and shares the element's text style
 * and shadow with text children. Each draw first refreshes the time through TimeWidget, writes
 * formatted values into the hour, minute and AM/PM tags, then draws every child. pause, resume and
 * layout go to the base class first and then to each child.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.util.ArrayList;

import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TextClockElement extends TimeWidget {
	
	/**
	 * Children in scheme order, including the hour, minute and AM/PM tags, so lifecycle calls and
	 * drawing reach them through this list.
	 */
	private ArrayList<Component> children = new ArrayList<Component>();
	/**
	 * Set only from the use24hourFormat attribute; Boolean.parseBoolean turns any value other than
	 * a case-insensitive "true" into false, and a missing attribute leaves the default false.
	 */
	private boolean use24Hour;
	private TextWidget.TextStyle textStyle;
	private TextWidget.TextShadow shadow;
	private TextWidget.TextTag amPmText;
	private TextWidget.TextTag hourText;
	private TextWidget.TextTag minuteText;
	
	public TextClockElement(Context context, ComponentManager mgr, Component parent) {
		super(context, mgr, parent);
	}
	
	@Override
	public void pause() {
		super.pause();
		
		for (Component child : children) {
			child.pause();
		}
	}
	
	@Override
	public void resume() {
		super.resume();
		
		for (Component child : children) {
			child.resume();
		}
	}

	@Override
	public void release() {
		if (actions != null) actions.dispose();
		
		for (Component child : children) {
			child.release();
		}
	}
	
	@Override
	public void layout() {
		super.layout();
		for (Component child : children) {
			child.layout();
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		if (!visible) return;
		// The time is refreshed before the alpha test, so it updates even when the element is
		// fully transparent and nothing gets drawn.
		updateTime();
		
		// alpha 계산
		int drawAlpha = paint != null ? paint.getAlpha() : 255;
		// Incoming alpha, or 255 without a paint, times this element's alpha as a clamped
		// percentage; e.g. 255 with alpha 40 gives 102.
		drawAlpha = (int) (drawAlpha * Math.min(100, Math.max(0, this.alpha)) / 100f);
		if (drawAlpha == 0) return;
		
		canvas.save();
		{
			canvas.translate(offsetX, offsetY);
			
			// Clipping follows the translate, so the box is in this element's own coordinates;
			// rotation and scale pivot on its center.
			canvas.clipRect(0, 0, width, height);			
			if(angle % 360 !=0)
				canvas.rotate(angle, width/2, height/2);
			
			//@ add scale
			if( scale != 100) {
				// scale is a percentage, so 80 becomes a factor of 0.8.
				float s = (float)scale/100.0f;
				canvas.scale(s, s, width/2, height/2);
			}			
			
			// paint for drawing
			Paint p = this.paint;
			
			// The element's own Paint is overwritten with the caller's settings and the combined
			// alpha, and all children share it.
			if( paint != null )
				p.set(paint);
			
			p.setAlpha(drawAlpha);
	
			// 글자 내용 설정
			super.draw(canvas, p);
			
			if(amPmText !=null) {
				// A getAmPm result of 0 shows AM; any other value shows PM.
				amPmText.setName(getAmPm() == 0 ? "AM" : "PM");
			}
			
			if(hourText !=null) {
				int v;
				
				// 24-hour mode takes getHourOfDay, otherwise getHour; the chosen value is
				// formatted the same way either way.
				if(use24Hour ==true)
					v = getHourOfDay();
				else
					v = getHour();
				
				String text;
				// The default pattern pads to two digits, e.g. 7 becomes "07"; saved text, when
				// present, is used as the pattern instead with the hour as its single argument.
				if(hourText.getSavedText() ==null)
					text = String.format("%02d", v);
				else
					text = String.format(hourText.getSavedText(), v);
				
				hourText.setName(text);
			}
			
			if(minuteText !=null) {
				int v;
				v = getMinute();
				// Same rule as the hour: 5 becomes "05" unless saved text supplies the pattern.
				String text = minuteText.getSavedText() ==null ? String.format("%02d", v) : String.format(minuteText.getSavedText(), v);

				minuteText.setName(text);
			}
			
			// 그리기
			for (Component child : children) {
				child.draw(canvas, p);
			}
			
		}
		canvas.restore();
	}

	@Override
	public boolean parse(XmlPullParser xrp) {
		if(themePackage == null)
			return false;
		
		int xmlEvent;
		String tagName;
		// Stack of open tag names. Only textClock is pushed, so nested tags must consume their own
		// end tags inside their parse calls, or the END_TAG match check below fails.
		ArrayList<String> elementTree = new ArrayList<String>();
	
		try {
			
			// Starts from the parser's current event without advancing first; events other than
			// start and end tags are passed over.
			do {
				xmlEvent = xrp.getEventType();
				tagName = xrp.getName();
	
				if(xmlEvent == XmlPullParser.START_TAG) {
					if(tagName.equals("textClock")) {
						if( super.parse(xrp) ==false )
							return false;
						
						// use24hourFormat
						int ac = xrp.getAttributeCount();
						// Read from the same start tag after the base attributes have been parsed.
						for(int i=0; i < ac; i++) {
							String attrName = xrp.getAttributeName(i);
							String attrValue = xrp.getAttributeValue(i);

							if( attrName.equals("use24hourFormat") ) {
								use24Hour = Boolean.parseBoolean(attrValue);
							}
						}
						
						if(textStyle ==null)
				    		textStyle = new TextWidget.TextStyle();
						
						if( textStyle.parseAttributes(xrp) ==false )
							return false;
						
						LivebackLog.logInfo("[TextClock.loadScheme]<" + tagName + ">");
						elementTree.add(tagName);
					} else if(tagName.equals("hourText")) {
						// The three time tags are accepted only directly inside textClock; each is
						// created once, bound to this element's theme package, then parsed.
						if (! elementTree.get(elementTree.size() - 1).equals("textClock"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if(hourText ==null) {
							hourText = new TextWidget.TextTag(context, manager, this);
							hourText.setThemePackage(themePackage);
						}
						
						if(hourText.parse(xrp) ==false )
							return false;
				    	
				    	children.add(hourText);
					} else if(tagName.equals("minuteText")) {
						if (! elementTree.get(elementTree.size() - 1).equals("textClock"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if(minuteText ==null) {
							minuteText = new TextWidget.TextTag(context, manager, this);
							minuteText.setThemePackage(themePackage);
						}
						
						if(minuteText.parse(xrp) ==false )
							return false;
				    	
				    	children.add(minuteText);
					} else if(tagName.equals("amPmText")) {
						if (! elementTree.get(elementTree.size() - 1).equals("textClock"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if(amPmText ==null) {
							amPmText = new TextWidget.TextTag(context, manager, this);
							amPmText.setThemePackage(themePackage);
						}
						
						if(amPmText.parse(xrp) ==false )
							return false;
						
				    	children.add(amPmText);
					} else if(tagName.equals("shadow")) {
						if(shadow ==null)
							shadow = new TextWidget.TextShadow();
						
						if(shadow.parseScheme(xrp) ==false)
							return false;
					} else if (Component.isValidType(tagName)) {
						Component child = manager.createComponent(tagName, this);
						if (child == null) return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						child.setThemePackage(themePackage);
						// A failing child ends the whole parse with whatever isDebugEnabled
						// returns rather than a plain false.
						if (!child.parse(xrp)) return LivebackConstants.isDebugEnabled();
						children.add(child);
					} else if (Trigger.isValidType(tagName)) {
						if (! elementTree.get(elementTree.size() - 1).equals("textClock"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						if( super.parse(xrp) ==false )
							return false;
					} else if (tagName.equals("action")) {
						if (! elementTree.get(elementTree.size() - 1).equals("textClock"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if( super.parse(xrp) ==false )
							return false;
					} else {
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, xrp.getLineNumber());
					}
				} else if (xmlEvent == XmlPullParser.END_TAG) {
					String openTag = elementTree.get(elementTree.size() - 1);
					
					LivebackLog.logInfo("[TextClock.loadScheme]</" + xrp.getName() + ">");
					if(openTag.equals(xrp.getName()) ==false) {
						LivebackLog.logInfo("[TextClock.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
					} else {
						elementTree.remove(elementTree.size() - 1);
						// Closing textClock leaves the loop without calling next, so the parser
						// stays on that end tag for the caller.
						if (openTag.equals("textClock")) break;
					}
				}
	
				xrp.next();
			} while(true);
			
		} catch (XmlPullParserException e) {
			// Parser and I/O errors are printed and turned into the reportError result instead of
			// propagating.
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		
		// 파싱 완료
		TextWidget.TextStyle ts = textStyle;
		//이 Component에서 parsing된 style정보를 모든 자식객체에 공통적용
		for (Component child : children) {
			// The loop only exits normally after textClock was read, so textStyle is set here; a
			// child that already has a shadow keeps its own.
			if(child instanceof TextWidget) {
				TextWidget widget = (TextWidget)child;
				widget.style.inheritFrom(ts);
				if (widget.shadow == null) widget.shadow = shadow;
			}
		}	
		
		return true;
	}
}
