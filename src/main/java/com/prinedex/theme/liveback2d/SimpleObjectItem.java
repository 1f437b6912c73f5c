/*
 * Draws one placed copy of a simple object. It reads its own position, alpha, scale and angle
 * expressions from an <instance> element, takes its bitmap and fallback expressions from the
 * SimpleObjectType that created it, and paints that bitmap moved, rotated, scaled and faded. bind
 * or bindAt must run before draw, because they set the bitmap and its size. release evaluates the
 * instance's own expressions, then fills its Actioner with items bound from the type's actioner
 * and with the type's controller, and activates them. Touch, battery, badge, scale and context
 * queries are passed on to the type's host.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.prinedex.theme.liveback2d.action.ActionHost;
import com.prinedex.theme.liveback2d.action.ActionHost.FinishHost;
import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.action.Function;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.transition.TransitionPage;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleObjectItem extends LivebackElement implements FinishHost, TransitionPage {
	private BitmapDrawable bitmap;

	private int bitmapWidth;
	private int bitmapHeight;

	/**
	 * Angle in degrees, given to Canvas.rotate. Any multiple of 360 skips the rotation.
	 */
	private int angle = 0;

	private Transition effect;
	private boolean effectReverse = false;
	/**
	 * One Paint is shared by every instance. draw overwrites its alpha before each bitmap draw, so
	 * no instance's alpha carries over to the next.
	 */
	private static Paint alphaPaint = new Paint(); 
	/**
	 * Alpha and scale are percentages. 100 means opaque and unscaled. draw clamps alpha to 0..100
	 * but does not clamp scale.
	 */
	private int alpha = 100;
	private int scale = 100;
	/**
	 * Drawn only by drawNewPage. setOverlayBitmap supplies it for a transition.
	 */
	private BitmapDrawable overlay;
	
	/**
	 * These hold the instance's own expressions. When one is null, bind and bindAt use the type's
	 * expression for the same attribute.
	 */
	private Function leftExpr;
	private Function topExpr;
	private Function alphaExpr;
	private Function scaleExpr;
	private Function angleExpr;
	private boolean visible = true;
	

	/**
	 * type.host must be an ObjectManager or the cast throws. The new actioner sits under the
	 * manager's actioner.
	 */
	public SimpleObjectItem(SimpleObjectType type) {
		action = new Actioner(this);
		action.setParent(((ObjectManager)type.host).getAction());
	}

	
	/**
	 * Expects the parser on an <instance> start tag. It applies that tag's attributes and stops on
	 * the matching end tag. Any other start tag returns false without reporting an error.
	 */
	public boolean loadScheme(XmlPullParser parser) {
		ArrayList<String> stk = new ArrayList<String>();

		try
		{
			while (true) {
				int type = parser.getEventType();
				String tag = parser.getName();

				if (type == XmlPullParser.START_TAG)
				{
					if(tag.equals("instance")){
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
							else if(attrName.equals("left"))
							{
								// Whitespace is stripped before parsing, so "10 + x" is parsed as
								// "10+x". A null result means a syntax error.
								leftExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(leftExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
							else if(attrName.equals("top"))
							{
								topExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(topExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
							else if(attrName.equals("alpha"))
							{
								alphaExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(alphaExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
							else if(attrName.equals("angle"))
							{
								angleExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(angleExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
							else if(attrName.equals("scale"))
							{
								scaleExpr = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));

								if(scaleExpr == null)
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
							else if(attrName.equals("state")){
								action.setEventName(attrValue);
							}else {
								// An unknown attribute aborts the load. Attributes read before it
								// stay applied.
								return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName , parser.getLineNumber());
							}
						}
						
						LivebackLog.logVerbose("[SimpleObjectItem.loadScheme]<" + tag + ">");
						stk.add(tag);
					}
					else{
						return false;
					}
				}
				else if (type == XmlPullParser.END_TAG){
					// stk pairs each end tag with the last open start tag. A mismatch is reported
					// as an invalid scheme.
					String lastTag = stk.get(stk.size() - 1);
					LivebackLog.logVerbose("[SimpleObjectItem.loadScheme]</" + parser.getName() + ">");

					if(lastTag.equals(parser.getName())){
						stk.remove(stk.size() - 1);

						// Breaking before parser.next() leaves the parser on </instance>. The
						// caller's own next() then moves past it.
						if(lastTag.equals("instance"))
							break;
					}
					else
					{
						LivebackLog.logVerbose("[SimpleObjectItem.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
				}

				parser.next();
			}

		} catch (XmlPullParserException e) {
			// Parser and I/O failures are both reported as the same generic error.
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
	public void draw(Canvas canvas, Paint paint) {
		if(!visible)
			return;

		// save and restore keep this item's translate, rotate and scale from leaking into later
		// drawables on the same canvas.
		canvas.save();

		canvas.translate(position.x, position.y);
		
		// Pivots on the bitmap centre with integer halves. A 101x60 bitmap turns about (50,30)
		// after the translate.
		if (this.angle % 360 != 0)
			canvas.rotate(angle, bitmapWidth/2, this.bitmapHeight/2);
		
		// A scale of 150 becomes a factor of 1.5f about the same centre.
		if(this.scale != 100)
			canvas.scale(this.scale/100.0f, this.scale/100.0f, bitmapWidth/2, this.bitmapHeight/2);
		
		// alpha시에는 paint로 구성
		int transparency = (paint != null) ? paint.getAlpha() : 255;
		// The caller's paint alpha is scaled by the clamped percentage. Paint alpha 200 with alpha
		// 50 gives 100. Alpha 130 is clamped to 100 and gives 200. A null paint uses 255 as the
		// base.
		int theAlpha = (int) ( transparency * Math.min(100, Math.max(0, alpha))   / 100.0f );
		alphaPaint.setAlpha(theAlpha);
		// While a transition is set through setBitmapAnimated, the transition draws this item
		// through drawOldPage and drawNewPage instead of the plain bitmap.
		if(effect == null)
			canvas.drawBitmap(bitmap.getBitmap(), 0, 0, alphaPaint);
		else{
			effect.draw(canvas, this, effectReverse,alphaPaint);
		}

		canvas.restore();
	}

	@Override
	public void updateLayout() {
		return;
	}

	@Override
	public void reset() {
		// The controller is the type's, shared by every instance: dispose must not clear it.
		if(action != null) {
			action.setController(null);
			action.dispose();
		}
	}

	@Override
	public void release() {
		// Only the instance's own expressions are evaluated here. Values that bind took from the
		// type's expressions are kept. The long results are narrowed to int.
		if(leftExpr != null)
			position.x = (int)leftExpr.evalLong(this);
		if(topExpr != null)
			position.y = (int)topExpr.evalLong(this);
		
		if(alphaExpr != null)
			alpha = (int)alphaExpr.evalLong(this);
		if(scaleExpr != null)
			scale = (int)scaleExpr.evalLong(this);
		if(angleExpr != null)
			angle = (int)angleExpr.evalLong(this);

		// Uses liveObject, so bind or bindAt must have run first.
		action.setItems(liveObject.action.bindItems(action));
		action.setController(liveObject.action.getController());

		if(action != null)
			action.activateItems();
	}

	@Override
	public void stop() {
		if(action != null)
			action.pause();
	}

	@Override
	public void start(){
		if(action != null)
			action.resume();
	}

	/**
	 * Each value resolves in order: the instance expression, then the type expression, then a
	 * default. Left and top default to 0, scale to 100, angle to 0 and alpha to 100. The event
	 * name is inherited only if the instance set none.
	 */
	public void bind(SimpleObjectType host){
		this.liveObject = host;

		if(action.getEventName() == null)
			action.setEventName(host.getAction().getEventName());

		bitmap = host.bitmap;

		bitmapWidth = bitmap.getIntrinsicWidth();
		bitmapHeight = bitmap.getIntrinsicHeight();
		
		// For example, an instance with no left whose type has left="20" gets x = 20.
		position.x = (int) ((leftExpr != null) ? leftExpr.evalLong(this) : (host.leftExpr != null) ? host.leftExpr.evalLong(this) : 0 );
		position.y = (int) ((topExpr != null) ? topExpr.evalLong(this) : (host.topExpr != null) ? host.topExpr.evalLong(this) : 0 );
		scale = (int) ((scaleExpr != null) ? scaleExpr.evalLong(this) : (host.scaleExpr != null) ? host.scaleExpr.evalLong(this) : 100 );
		angle = (int) ((angleExpr != null) ? angleExpr.evalLong(this) : (host.angleExpr != null) ? host.angleExpr.evalLong(this) : 0 );
		alpha = (int) ((alphaExpr != null) ? alphaExpr.evalLong(this) : (host.alphaExpr != null) ? host.alphaExpr.evalLong(this) : 100 );
	}

	/**
	 * Same as bind, except that the given coordinates replace both left/top expressions.
	 */
	public void bindAt(SimpleObjectType host, int x, int y){
		this.liveObject = host;

		if(action.getEventName() == null)
			action.setEventName(host.getAction().getEventName());

		position.x = x;
		position.y = y;
		bitmap = host.bitmap;

		bitmapWidth = bitmap.getIntrinsicWidth();
		bitmapHeight = bitmap.getIntrinsicHeight();
		scale = (int) ((scaleExpr != null) ? scaleExpr.evalLong(this) : (host.scaleExpr != null) ? host.scaleExpr.evalLong(this) : 100 );
		angle = (int) ((angleExpr != null) ? angleExpr.evalLong(this) : (host.angleExpr != null) ? host.angleExpr.evalLong(this) : 0 );
		alpha = (int) ((alphaExpr != null) ? alphaExpr.evalLong(this) : (host.alphaExpr != null) ? host.alphaExpr.evalLong(this) : 100 );
	}

	@Override
	public void setPosition(int x, int y) {
		position.x = x;
		position.y = y;
	}

	@Override
	public int getX() {
		return position.x;
	}

	@Override
	public int getY() {
		return position.y;
	}

	@Override
	public void setX(int x) {
		position.x = x;
	}

	@Override
	public void setY(int y) {
		position.y = y;
	}
	
	/**
	 * Asks the host for updates while a task runs. onStop releases that request.
	 */
	@Override
	public void onStart(){
		if(liveObject.host != null)
			liveObject.host.acquireUpdate();
	}
	
	@Override
	public void onStop(){
		if(liveObject.host != null)
		liveObject.host.releaseUpdate();
	}

	@Override
	public void setCurrentAngle(int angle) {

		this.angle = angle;

	}

	@Override
	public int getCurrentAngle(){
		return angle;
		
	}

	@Override
	public void setBitmap(BitmapDrawable bitmap){
		this.bitmap = bitmap;
	}

	@Override
	public void setOverlayBitmap(BitmapDrawable bitmap) {
		overlay = bitmap;
	}

	/**
	 * Draws nothing when no overlay has been set.
	 */
	@Override
	public void drawNewPage(Canvas canvas, Paint paint) {
		if(overlay != null)
			canvas.drawBitmap(overlay.getBitmap(), 0, 0, paint);
	}

	@Override
	public void drawOldPage(Canvas canvas, Paint paint) {
		canvas.drawBitmap(bitmap.getBitmap(), 0, 0, paint);
	}

	/**
	 * Ignores the path.
	 */
	@Override
	public void setLink(String path) {
	}

	@Override
	public void setBitmapAnimated(Transition effect, boolean reverse){
		this.effect = effect;
		effectReverse = reverse;
	}

	@Override
	public int getCurrentAlpha() {
		return alpha;
	}

	@Override
	public void setCurrentAlpha(int alpha) {
		this.alpha = alpha;
	}


	@Override
	public int getCurrentScale() {
		return scale;
	}

	@Override
	public void setCurrentScale(int scale) {
		this.scale = scale;
	}


	@Override
	public int getLeft() {
		return position.x;
	}


	@Override
	public int getTop() {
		return position.y;
	}


	@Override
	public int getWidth() {
		return bitmapWidth;
	}


	@Override
	public int getHeight() {
		return bitmapHeight;
	}
	
	@Override
	public void setEventName(String name){
		if(action == null)
			return;
		
		action.setEventName(name);
	}
	
	@Override
	public Actioner getScheduler(){
		return action;
	}
	
	@Override
	public void suspendTasks(){
		if(action == null)
			return;
		
		action.suspendTasks();
	}
	
	@Override
	public void unsuspendTasks(){
		if(action == null)
			return;
		
		action.unsuspendTasks();
	}
	
	@Override
	public void clearTasks() {
		if(action == null)
			return;
		
		action.clearTasks();
	}

	@Override
	public void setTriggerEnabled(String eventName, boolean value){
		if(action != null)
			action.setItemEnabledByName(eventName, value);
	}
	
	@Override
	public boolean isTriggerEnabled(String eventName){
		return action != null? action.isItemEnabled(eventName): false;
	}

	/**
	 * Only controls whether draw paints anything. Triggers are switched separately through
	 * setTriggerEnabled.
	 */
	@Override
	public void setEnabled(boolean value){
		if(visible != value)
			visible = value;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public ThemePackage getThemePackage() {
		return liveObject.getThemeSource();
	}

	/**
	 * Clears this item's tasks, then hands the item back to the host as a pending drawable.
	 */
	@Override
	public void onFinish(){
		clearTasks();
		
		if(liveObject.host != null)
			liveObject.host.addPendingDrawable(this, false);
	}

	@Override
	public Actioner findScheduler(String name){
		return action != null? action.findActioner(name): null;
	}
	
	/**
	 * These forward without a null check, so the item must be bound to a type that has a host.
	 */
	@Override
	public int getTouchX() {
		return liveObject.host.getTouchX();
	}

	@Override
	public int getTouchY() {
		return liveObject.host.getTouchY();
	}

	@Override
	public int getTouchDeltaX() {
		return liveObject.host.getTouchDeltaX();
	}

	@Override
	public int getTouchDeltaY() {
		return liveObject.host.getTouchDeltaY();
	}

	@Override
	public int getBatteryLevel() {
		return liveObject.host.getBatteryLevel();
	}

	@Override
	public int getCallBadgeCount() {
		return liveObject.host.getCallBadgeCount();
	}

	@Override
	public int getMessageBadgeCount() {
		return liveObject.host.getMessageBadgeCount();
	}


	@Override
	public float getScaleX() {
		return liveObject.host.getScaleX();
	}


	@Override
	public float getScaleY() {
		return liveObject.host.getScaleY();
	}


	@Override
	public Context getContext() {
		return liveObject.host.getContext();
	}


	/**
	 * Looks up a named actioner through this item's actioner and returns the item it drives.
	 * Returns null when either lookup fails.
	 */
	@Override
	public ActionHost findHost(String name){
		if(action != null){
			Actioner actioner = action.findActioner(name);
			
			if(actioner != null)
				return actioner.getItem();
		}
		
		return null;
	}

}
