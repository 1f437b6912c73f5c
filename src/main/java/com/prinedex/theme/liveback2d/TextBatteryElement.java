/*
 * Renders the device battery level as text inside a clipped, rotated and scaled box, and builds
 * itself from a theme XML scheme. parse reads a textBattery element and its nested tags into a
 * list of child components, and shares the element's text style and shadow with its text children.
 * Each draw rewrites the batteryText child's content from ComponentManager.batteryLevel, then
 * draws every child with one shared paint. pause, resume and layout go to the base class first and
 * then to each child in list order.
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

public class TextBatteryElement extends Component {

	/**
	 * Children in scheme order; the batteryText tag is appended here too, so lifecycle calls and
	 * drawing reach it through this list.
	 */
	private ArrayList<Component> children = new ArrayList<Component>();
	private TextWidget.TextStyle textStyle;
	private TextWidget.TextTag batteryText;
	private TextWidget.TextShadow shadow;
	
	public TextBatteryElement(Context context, ComponentManager mgr, Component parent) {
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
		// Unlike pause, resume and layout, this does not call super first. It disposes the
		// actions, then releases each child.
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
		
		// alpha 계산
		int drawAlpha = paint != null ? paint.getAlpha() : 255;
		// Scales the incoming alpha by this element's alpha, read as a percentage clamped to
		// 0..100; e.g. paint alpha 200 with alpha 50 gives 100. A null paint counts as fully
		// opaque (255).
		drawAlpha = (int) (drawAlpha * Math.min(100, Math.max(0, this.alpha)) / 100f);
		if (drawAlpha == 0) return;
		
		canvas.save();
		{
			canvas.translate(offsetX, offsetY);
			
			// The clip is applied after the translate, so the box is this element's width and
			// height in its own coordinates; rotation and scale below both pivot on its center.
			canvas.clipRect(0, 0, width, height);
			if(angle % 360 !=0)
				canvas.rotate(angle, width/2, height/2);
			
			//@ add scale
			if( scale != 100) {
				// scale is a percentage, so 150 becomes a factor of 1.5.
				float s = (float)scale/100.0f;
				canvas.scale(s, s, width/2, height/2);
			}			
			
			// paint for drawing
			Paint p = this.paint;
			
			// The element's own Paint object is overwritten with the caller's settings and then
			// given the combined alpha, and the children draw with it.
			if( paint != null )
				p.set(paint);
			
			p.setAlpha(drawAlpha);
	
			// 글자 내용 설정
			super.draw(canvas, p);
			
			if(batteryText !=null) {
				String text;
				
				// Without saved text the level prints as a plain number; with saved text, that
				// text is used as the format pattern and the level as its single argument.
				if(batteryText.getSavedText() ==null)
					text = String.format("%d", ComponentManager.batteryLevel);
				else
					text = String.format(batteryText.getSavedText(), ComponentManager.batteryLevel);
				
				batteryText.setName(text);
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
		// Stack of open tag names. Only textBattery is ever pushed, so nested tags must consume
		// their own end tags inside their parse calls, or the match check on END_TAG fails.
		ArrayList<String> elementTree = new ArrayList<String>();
	
		try {
			
			// Starts from the parser's current event rather than advancing first; events other
			// than start and end tags are passed over.
			do {
				xmlEvent = xrp.getEventType();
				tagName = xrp.getName();
	
				if(xmlEvent == XmlPullParser.START_TAG) {
					if(tagName.equals("textBattery")) {
						if( super.parse(xrp) ==false )
							return false;
						
						if(textStyle ==null)
				    		textStyle = new TextWidget.TextStyle();
						
						if( textStyle.parseAttributes(xrp) ==false )
							return false;
						
						LivebackLog.logInfo("[TextBattery.loadScheme]<" + tagName + ">");
						elementTree.add(tagName);
						
					} else if(tagName.equals("shadow")) {
						if(shadow ==null)
							shadow = new TextWidget.TextShadow();
						
						if(shadow.parseScheme(xrp) ==false)
							return false;
					} else if(tagName.equals("batteryText")) {
						// batteryText, triggers and action are accepted only directly inside
						// textBattery.
						if (! elementTree.get(elementTree.size() - 1).equals("textBattery"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if(batteryText ==null) {
							batteryText = new TextWidget.TextTag(context, manager, this);
							batteryText.setThemePackage(themePackage);
						}
						
						if( batteryText.parse(xrp) ==false )
							return false;
				    	
				    	children.add(batteryText);
					} else if (Component.isValidType(tagName)) {
						Component child = manager.createComponent(tagName, this);
						if (child == null) return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						child.setThemePackage(themePackage);
						// A child that fails to parse ends the whole parse, returning whatever
						// isDebugEnabled returns instead of a plain false.
						if (!child.parse(xrp)) return LivebackConstants.isDebugEnabled();
						children.add(child);
					} else if (Trigger.isValidType(tagName)) {
						if (! elementTree.get(elementTree.size() - 1).equals("textBattery"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if( super.parse(xrp) ==false )
							return false;
						
					} else if (tagName.equals("action")) {
						if (! elementTree.get(elementTree.size() - 1).equals("textBattery"))
							return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
						
						if( super.parse(xrp) ==false )
							return false;
					} else {
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, xrp.getLineNumber());
					}
				} else if (xmlEvent == XmlPullParser.END_TAG) {
					String openTag = elementTree.get(elementTree.size() - 1);
					
					LivebackLog.logInfo("[TextBattery.loadScheme]</" + xrp.getName() + ">");
					if(openTag.equals(xrp.getName()) ==false) {
						LivebackLog.logInfo("[TextBattery.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", xrp.getLineNumber());
					} else {
						elementTree.remove(elementTree.size() - 1);
						// Closing textBattery leaves the loop without calling next, so the parser
						// stays on that end tag for the caller.
						if (openTag.equals("textBattery")) break;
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
			// The loop only exits normally after textBattery was read, so textStyle is set here; a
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
