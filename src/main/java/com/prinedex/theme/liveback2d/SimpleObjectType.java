/*
 * Describes one kind of simple object read from a <simpleObject> element. It holds the bitmap
 * loaded from the theme package, default position, alpha, scale and angle expressions, and an
 * Actioner for its triggers and actions. parse reads the element's attributes and passes trigger
 * and action children to that actioner. For each nested <instance> it creates a SimpleObjectItem,
 * which reads the rest of that element itself. createDrawable binds new items to this type and
 * adds them to the host, either using the type's expressions or at given coordinates.
 */
package com.prinedex.theme.liveback2d;

import android.graphics.drawable.BitmapDrawable;

import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.action.Function;
import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The fields are package-private because SimpleObjectItem.bind reads them directly as fallbacks.
 */
public class SimpleObjectType extends LiveObject {
	/**
	 * Shared by every item of this type. Items draw this same drawable.
	 */
	BitmapDrawable bitmap;

	Function leftExpr;
	Function topExpr;
	Function alphaExpr;
	Function scaleExpr;
	Function angleExpr;

	public SimpleObjectType(ObjectManager host){
		super(host);

		// The type's actioner takes the manager's item, the page or drawer, which carries the
		// theme its triggers and actions load with. It sits under the manager's actioner.
		action = new Actioner(host.getAction() != null ? host.getAction().getItem() : null);
		action.setParent(host.getAction());
	}


	/**
	 * A type neither moves nor starts. Only its items act.
	 */
	@Override
	public void onDrag(int dx, int dy) {
		
	}
	
	@Override
	public void start(){
		
	}

	/**
	 * Binds before adding, so the item has its bitmap and position when the host first sees it.
	 * With no host, the item is returned but added nowhere.
	 */
	@Override
	public LivebackElement createDrawable() {
		LivebackLog.logNotice("[SimpleObjectType.newObjectItem]");
		SimpleObjectItem item = new SimpleObjectItem(this);

		item.bind(this);
		
		if(host != null)
			host.addDrawable(item, false);

		return item;
	}

	@Override
	public LivebackElement createDrawable(int mouseX, int mouseY) {
		LivebackLog.logNotice("[SimpleObjectType.newObjectItem]x=" + mouseX + " y=" + mouseY);
		SimpleObjectItem item = new SimpleObjectItem(this);

		item.bindAt(this, mouseX, mouseY);

		if(host != null)
			host.addDrawable(item, false);

		return item;
	}

	@Override
	public boolean parse(XmlPullParser parser) {
		// Needed because src is resolved through the theme package.
		if(themeSource == null)
			return LivebackConstants.reportError("theme package not assigned");

		ArrayList<String> stk = new ArrayList<String>();

		try
		{
			while (true) {
				int type = parser.getEventType();
				String tag = parser.getName();

				if (type == XmlPullParser.START_TAG)
				{
					// Children are accepted only directly under <simpleObject>: instance, any
					// valid trigger type, and action. Any other child is rejected.
					if (!tag.equals("simpleObject")) {
						if (tag.equals("instance")) {
							String lastTag = stk.get(stk.size() - 1);

							if (lastTag.equals("simpleObject")) {
								// Each <instance> creates an item and adds it to the host before
								// that instance's own attributes are read; the page or drawer
								// releases it when it is applied.
								SimpleObjectItem item = (SimpleObjectItem) createDrawable();

								if (!item.loadScheme(parser)) {
									return false;
								}
							}
							else
							{
								return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
							}
						}
						else if (Trigger.isValidType(tag)) {
							String lastTag = stk.get(stk.size() - 1);

							if (lastTag.equals("simpleObject")) {
								// Triggers and actions both go to the type's actioner, which
								// consumes the child element.
								if (!action.inflate(parser)) {
									return false;
								}
							}
							else
							{
								return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
							}
						}
						else if (tag.equals("action")) 
						{
							String lastTag = stk.get(stk.size() - 1);

							if (lastTag.equals("simpleObject")) {
								if (!action.inflate(parser)) {
									return false;
								}
							}
							else
							{
								return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
							}
						}
						else
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					else
					{
						String attrName;
						String attrValue;
						int attrCount;

						attrCount = parser.getAttributeCount();

						for (int i = 0; i < attrCount; i++) {
							attrName = parser.getAttributeName(i);
							attrValue = parser.getAttributeValue(i);

							if (attrName.equals("name"))
							{
								action.setLabel(attrValue);
							}
							else if (attrName.equals("src"))
							{
								// A missing resource aborts the parse with its name in the error.
								bitmap = (BitmapDrawable)themeSource.getDrawable(attrValue, true);

								if(bitmap == null) {
									return LivebackConstants.reportErrorAtLine("resource not found " + attrValue, parser.getLineNumber());
								}

								// Bounds are set to the intrinsic size so the drawable paints at
								// its natural size from the origin.
								bitmap.setBounds(0, 0, bitmap.getIntrinsicWidth(), bitmap.getIntrinsicHeight());
							}
							else if(attrName.equals("left"))
							{
								leftExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(leftExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
							}
							else if(attrName.equals("top"))
							{
								topExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(topExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
							}
							else if(attrName.equals("state")){
								action.setEventName(attrValue);
							}
							else if(attrName.equals("alpha"))
							{
								alphaExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(alphaExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
							}
							else if(attrName.equals("angle"))
							{
								angleExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(angleExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
							}
							else if(attrName.equals("scale"))
							{
								scaleExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(scaleExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
							}
							else {
								return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName , parser.getLineNumber());
							}
						}

						LivebackLog.logVerbose("[SimpleObjectType.loadScheme]<" + tag + ">");
						stk.add(tag);
					}
				}
				else if (type == XmlPullParser.END_TAG){
					String lastTag = stk.get(stk.size() - 1);
					LivebackLog.logVerbose("[SimpleObjectType.loadScheme]</" + parser.getName() + ">");

					if(lastTag.equals(parser.getName())){
						stk.remove(stk.size() - 1);

						// The loop ends on the matching </simpleObject>, leaving the parser on
						// that end tag.
						if(lastTag.equals("simpleObject"))
							break;
					}
					else
					{
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
				}

				parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}

		stk.clear();

		return true;
	}
	
	@Override
	public void dispose() {
		// The actioner is detached before the base class disposes the rest.
		action.detach();
		super.dispose();
	}
}
