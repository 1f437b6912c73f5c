/*
 * Draws one page of a paged live background: a background bitmap scaled to the surface, then its
 * simple objects, then its components, and routes touches to them and to the page's Actioner.
 * loadScheme fills these parts from the theme XML, and attach must follow before draw paints
 * anything, because draw checks the attached flag. On down and up events a touch goes to the
 * object group first, then the components, then the actioner, stopping at the first that claims
 * it. A page switch runs findNextPage, setTransition, attachNextPage and then replaceWithNextPage,
 * while the Transition paints both pages through drawOldPage and drawNewPage.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.action.ActionHost;
import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.transition.TransitionPage;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * Serves two roles: it is the ResourceHost its Actioner reads touch points, scale, badge counts
 * and named objects from, and it is the TransitionPage a Transition draws through.
 */
public class LivebackPage implements ActionHost.ResourceHost, TransitionPage {

    // ----------------------------------------------------------
    // Fields
    // ----------------------------------------------------------
    /** parent drawer */
    protected Element drawer;

    /** element container */
    private ComponentManager componentGroup = null;
    /**
     * Both groups are created on the first matching element in loadScheme and stay null on pages
     * without objects or components, which is why each use checks them for null.
     */
    private ObjectManager simpleObjectGroup = null;

    /** common action handler to manage events from actual user commands */
    private Actioner actionHandler;

    /** theme package */
    protected ThemePackage themePackage;

    /** background image name in theme package to draw */
    protected String imageSrc;

    /** background image to draw on */
    protected BitmapDrawable background = null;

    /** internally managed state */
    private boolean attached = false;
    /**
     * attached gates draw, touch handling and requestUpdate. applied is set by apply and never
     * cleared in this class, and attachNextPage reads it on the next page.
     */
    private boolean applied = false;

    /** touch down location. for drag event */
    private float touchDownX, touchDownY;

    /** drag offset */
    private int dragOffsetX = 0, dragOffsetY = 0;

    /** context */
    private Context context;
    
    /** touch point */
    private Point touchPoint = new Point();
    
    /** move point offset */
    private Point moveDelta = new Point();

    /** overlay bitmap drawn as the new page outside of a transition */
    private BitmapDrawable overlay = null;

    /** transient effect for page */
    private Transition pageEffect = null;

    /**
     * Direction passed to pageEffect.draw; setBitmapAnimated sets it together with pageEffect.
     */
    private boolean pageEffectFlag = true;

    /** page transient next page reference */
    private LivebackPage nextPage = null;

    /** page transient animation */
    private Transition transitionEffect = null;

    /** page transient flag */
    private boolean transitionFlag = true;

    /** flag for transitioning */
    private boolean transitioning = false;

    /** horizontal touch offset */
    private float touchOffset = 0f;
    
    /** flag for fit to new device size */
    boolean sized = false;
    
    /** scale for size fitting */
    float scaleX = 1, scaleY = 1;
    
    /** update token */
    UpdateToken animator = new UpdateToken();
    
    // ----------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------
    public LivebackPage(Context context, Element drawer) {
        this.context = context;
        this.drawer = drawer;
        // The actioner exists from construction on, so the getters that call it without a null
        // check, such as getBatteryLevel, can rely on it; recycle disposes it but keeps the
        // reference.
        actionHandler = new Actioner(this);
        
        // Only an ActionDrawer parent supplies a scheduler and can resolve pages by name (see
        // findNextPage and replaceWithNextPage). The page's actioner hangs under the drawer's, so settings and
        // names resolve through that tree. With any other parent, page switching finds nothing.
        if (drawer instanceof ActionDrawer) {
            actionHandler.setParent(((ActionDrawer) drawer).getScheduler());
        }
    }

    /**
     * main drawing function
     * @param canvas surface to draw
     * @param paint paint object to be used
     */
    public void draw(Canvas canvas, Paint paint) {
        // Nothing is drawn until attach has run. While a transition is set and the next page is
        // not this page, the transition paints instead; transitioning is true only during that
        // call, so drawOldPage and drawNewPage draw live pages rather than static bitmaps. With
        // nextPage null the transition still runs, and drawNewPage falls back to the overlay
        // bitmap.
        if (attached) {
            if (transitionEffect != null && nextPage != this) {
                transitioning = true;
                transitionEffect.draw(canvas, this, transitionFlag, paint);
                transitioning = false;
            } else {
                drawPage(canvas, paint);
            }
        }
    }

    private void drawPage(Canvas canvas, Paint paint) {
    	canvas.save();
    	// Scaling the whole canvas lets the background and every object keep coordinates in
    	// source-image pixels; a 480-wide image on a 720-wide canvas gets scaleX 1.5 from
    	// fitToSize. The save and restore pair keeps this scale from affecting whatever draws
    	// after the page.
    	canvas.scale(scaleX, scaleY);
        // When the page effect runs outside a transition, transitioning is false, so the effect's
        // calls to drawOldPage give the background bitmap and to drawNewPage the overlay bitmap.
        if (pageEffect != null) {
            // draw effected background
            pageEffect.draw(canvas, this, pageEffectFlag, paint);
        } else {
            // draw background
            drawBitmap(canvas, background.getBitmap(), paint);
        }
        
        // Objects are drawn before components, so components appear on top of them.
        if (simpleObjectGroup != null) {
            simpleObjectGroup.draw(canvas, paint);
        }
        if (componentGroup != null) {
            componentGroup.draw(canvas, paint);
        }
        
        canvas.restore();
    }

    /**
     * Used for the background, overlay and old-page bitmaps; the image's top-left corner lands on
     * the canvas origin under whatever scale the caller has set.
     */
    protected void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    public void setThemePackage(ThemePackage themePackage) {
        this.themePackage = themePackage;
    }

    /**
     * function to set file handle to read.
     * The file read state will handled inside.
     * @return false if occurs an error during read
     */
    public boolean loadScheme(XmlPullParser parser) {
        // Every image and component is resolved through the theme package, so it must be set
        // before loading.
        if (themePackage == null){
        	return false;
        }
        
        String tag = null;

        // Stack of open tags. Only background and page names are pushed, so an END_TAG that
        // reaches this loop is valid only if it closes the innermost of them, and the last entry
        // is the parent that decides where objects, triggers, actions and components may appear.
        ArrayList<String> scope = new ArrayList<String>();

        try {
            // Starts at the parser's current event, which PageLivebackDrawer leaves on a
            // background START_TAG, and advances with next after each event; the loop ends only by
            // returning.
            while (true) {
                int eventType = parser.getEventType();
                tag = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tag.equals("background")) {
                            // A background element needs exactly one attribute, src, naming an
                            // image in the theme package. Its bounds are set to the image's own
                            // size, which getWidth, getHeight and fitToSize then read.
                            if (parser.getAttributeCount() != 1)
                                return LivebackConstants.reportErrorAtLine("incorrect attribute count", parser.getLineNumber());

                            if (!parser.getAttributeName(0).equals("src"))
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            final String filename = parser.getAttributeValue(0);
                            imageSrc = filename;
                            BitmapDrawable resource = (BitmapDrawable) themePackage.getDrawable(filename, false);

                            if (resource == null)
                                return LivebackConstants.reportErrorAtLine("resource not found " + filename, parser.getLineNumber());

                            resource.setBounds(0, 0, resource
                                    .getIntrinsicWidth(), resource
                                    .getIntrinsicHeight());
                            background = resource;

                            LivebackLog.logVerbose("[Page.loadScheme]<" + tag
                                    + ">");
                            scope.add(tag);
                        } else if (tag.equals("object")
                                || tag.equals("simpleObject")) {
                            // Objects may sit directly under background or page; all of them go
                            // into one ObjectManager, created once and given the theme source.
                            String parentTag = scope.get(scope.size() - 1);
                            if (!parentTag.equals("background")
                                    && !parentTag.equals("page"))
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            if (simpleObjectGroup == null) {
                                simpleObjectGroup = new ObjectManager(context, this);
                                simpleObjectGroup.setThemeSource(themePackage);
                            }
                            if (!simpleObjectGroup.parseElement(parser))
                                return false;
                        } else if (tag.equals("page")) {
                            // name becomes the actioner's label and state its event name; src
                            // loads the background exactly as a background element does; type is
                            // accepted and ignored; any other attribute fails the load.
                            int cnt = parser.getAttributeCount();
                            for (int i = 0; i < cnt; i++) {
                                final String attr = parser
                                        .getAttributeName(i);
                                final String value = parser
                                        .getAttributeValue(i);
                                if (attr.equals("name")) {
                                    actionHandler.setLabel(value);
                                } else if (attr.equals("state")) {
                                    actionHandler.setEventName(value);
                                } else if (attr.equals("src")) {
                                    imageSrc = value;

                                    BitmapDrawable resource = (BitmapDrawable) themePackage.getDrawable(value, false);

                                    if (resource == null)
                                        return LivebackConstants.reportErrorAtLine("resource not found "+ value, parser.getLineNumber());

                                    resource.setBounds(0, 0, resource
                                            .getIntrinsicWidth(),
                                            resource.getIntrinsicHeight());

                                    background = resource;
                                } else if (!attr.equals("type")) {
                                    return LivebackConstants.reportErrorAtLine("unknown attribute", parser.getLineNumber());
                                }
                            }
                            LivebackLog.logVerbose("[Page.loadScheme]<" + tag
                                    + ">");
                            scope.add(tag);
                        } else if (Trigger.isValidType(tag)) {
                            // Triggers and actions are allowed only directly under page, not under
                            // background, and both are handed to the page's actioner to parse.
                            String parentTag = scope.get(scope.size() - 1);
                            if (!parentTag.equals("page"))
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            // construct scheduler
                            if (!actionHandler.inflate(parser)) {
                                return false;
                            }
                        } else if (tag.equals("action")) {
                            String parentTag = scope.get(scope.size() - 1);
                            if (!parentTag.equals("page"))
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            // construct scheduler
                            if (!actionHandler.inflate(parser)) {
                                return false;
                            }
                        } else if (Component.isValidType(tag)) {
                            // parse element
                            String parentTag = scope.get(scope.size() - 1);
                            if (!parentTag.equals("page")
                                    && !parentTag.equals("background"))
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            if (componentGroup == null) {
                                componentGroup = new ComponentManager(context, this);
                            }
                            if (!componentGroup.parseComponent(parser,
                                    themePackage))
                                return false;
                        } else {
                            // An unrecognised start tag fails the whole load instead of being
                            // skipped.
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String myTag = scope.get(scope.size() - 1);
                        LivebackLog.logVerbose("[Page.loadScheme]</"
                                + parser.getName() + ">");
                        if (!myTag.equals(parser.getName())) {
                            LivebackLog.logVerbose("[Page.loadScheme]loadScheme : not match tag["+myTag+"]!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        scope.remove(scope.size() - 1);
                        // The first closing background or page tag ends the load with success and
                        // leaves the parser on that END_TAG, so the caller's next call to next
                        // moves past it.
                        if (tag.equals("background") || tag.equals("page"))
                            return true;
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        } catch (IOException e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        } finally {
            scope.clear();
        }
    }

    /**
     * applies the page: releases its objects, lays out its components and activates its triggers
     */
    public void apply() {
        if (simpleObjectGroup != null) {
            simpleObjectGroup.release();
        }
        if (componentGroup != null) {
            componentGroup.apply();
        }
        if (actionHandler != null) {
            actionHandler.activateItems();
        }
        // Recorded so attachNextPage can avoid applying a page twice.
        applied = true;
    }

    /**
     * function to activate the page
     * 
     * the page will start animation internally and draw requested animation
     * into the exterior canvas
     * 
     * @param reset whether to request an update after activation
     */
    public void attach(boolean reset) {
        if (!attached) {
        	// The update token is registered with the drawer's UpdateProxy, so the drawer must be
        	// an UpdateHost for the cast to succeed. The attached check keeps a second attach from
        	// registering the token or resuming the groups again.
        	UpdateProxy proxy = UpdateProxy.getInstance( (UpdateHost) drawer);
        	if (proxy != null) proxy.registerToken(animator);
            if (simpleObjectGroup != null)
                simpleObjectGroup.resume();
            if (componentGroup != null)
                componentGroup.resume();
            if (nextPage != null) {
                // A pending next page is attached along with this one, so it is resumed before a
                // transition draws it.
                nextPage.attach(reset);
            }
            if (actionHandler != null) {
                actionHandler.resume();
            }
            attached = true;
        }
        // reset requests a redraw even when the page was already attached.
        if(reset && drawer != null && animator != null) {
        	animator.requestUpdate();
        }
    }

    /**
     * function to deactivate the page
     * 
     * the page will stop animation internally and stop drawing animation frame
     * into the exterior canvas
     */
    public void detach() {
        if (attached) {
           	// Mirrors attach in the same order: unregisters the token, pauses objects and
           	// components, detaches the next page and pauses the actioner.
           	UpdateProxy proxy = UpdateProxy.getInstance( (UpdateHost) drawer);
        	if (proxy != null) proxy.unregisterToken(animator);
            if (simpleObjectGroup != null)
                simpleObjectGroup.pause();
            if (componentGroup != null)
                componentGroup.pause();
            if (nextPage != null) {
                nextPage.detach();
            }
            if (actionHandler != null) {
                actionHandler.pause();
            }
            attached = false;
        }
    }

    /** flag for referencing outside of the instance */
    boolean isAttached() {
        return attached;
    }

    /**
     * reset scroll variables for onScroll() will be called with delta value
     */
    public void resetScroll() {
        // Same call onTouchEvent makes on ACTION_UP.
        if (simpleObjectGroup != null)
            simpleObjectGroup.start();
    }

    /**
     * passes the scroll distance to the simple objects
     */
    public void onScroll(int distanceX, int distanceY) {
        // Unlike the touch-driven drag in onTouchEvent, these distances are passed on as given,
        // not divided by four.
        if (simpleObjectGroup != null)
            simpleObjectGroup.onDrag(distanceX, distanceY);
    }

    /**
     * release internal resources
     */
    public void recycle() {
    	LivebackLog.logDebug("[LivebackPage.recycle]");
    	
        // Each group is nulled after release so later draws and touches skip it.
        if (simpleObjectGroup != null) {
            simpleObjectGroup.clear();
            simpleObjectGroup = null;
        }
        if (componentGroup != null) {
            componentGroup.destroy();
            componentGroup = null;
        }
        if (actionHandler != null) {
            actionHandler.dispose();
        }
        // Clearing the callback detaches the drawable before the reference is dropped; drawing
        // afterwards needs a new background through setBitmap or reloadImage.
        background.setCallback(null);
        background = null;
        themePackage = null;
    }

    /** reload image */
    void reloadImage() {
        final String filename = imageSrc;
        // Loads the stored imageSrc again and resets the bounds to the new image's intrinsic size,
        // which getWidth, getHeight and fitToSize read.
        BitmapDrawable resource = (BitmapDrawable) themePackage.getDrawable( ""+filename, false);
        resource.setBounds(0, 0, resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
        background = resource;
    }

    /** adjust background image to new size */
    void fitToSize(int w, int h) {
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 480x800 image on a
        // 720x1280 surface gives scaleX 1.5 and scaleY 1.6. A matching size gives 1 on both axes.
        // sized is set in both cases, so drawNewPage fits a next page only once.
        int width = background.getIntrinsicWidth();
    	int height = background.getIntrinsicHeight();    
    	float sizedX = w;
    	float sizedY = h;
        if (width != sizedX || height != sizedY) {
            scaleX = sizedX/width;
            scaleY = sizedY/height;
            sized = true;
        } else {
            scaleX = 1.0f;
            scaleY = 1.0f;
            sized = true;
        }
    }

    // ----------------------------------------------------------
    // Touch event support
    /**
     * handles a touch event on the page
     * 
     * @param event
     *            android-generated touch event
     * @return true if touch event proc. complete, otherwise false
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        // handle event from child object group
        if (attached && transitionEffect == null) {
            // Reached only while attached and with no transition set, so touches are ignored
            // during a page switch.
            final int action = event.getAction();

            // default scroller
            if (simpleObjectGroup != null) {
                // Built-in scroller: the objects follow the finger while it is down and restart
                // from a fresh offset on release.
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    dragOffsetX = dragOffsetY = 0;
                } else if (action == MotionEvent.ACTION_MOVE) {
                     // Objects move by a quarter of the finger travel: the offset since the down
                     // point is shifted right by 2 and only the change since the last move is
                     // sent. A down at x 100, then moves to 140 and 160, gives offsets 10 and 15
                     // and sends 10, then 5. Negative offsets round downward, so -5 becomes -2.
                     int offX = (int) (event.getX() - touchDownX) >> 2;
                     int offY = (int) (event.getY() - touchDownY) >> 2;
                     int distX = offX - dragOffsetX;
                     int distY = offY - dragOffsetY;
                     simpleObjectGroup.onDrag(distX, distY);
                     dragOffsetX = offX;
                     dragOffsetY = offY;
                } else if (action == MotionEvent.ACTION_UP) {
                    dragOffsetX = dragOffsetY = 0;
                    simpleObjectGroup.start();
                }
            }

            // x is shifted by touchOffset, set through setTouchOffset, while y is used as is;
            // neither is divided by the scale here, which getTouchX and getTouchY do.
            final int x = (int) (event.getX() + touchOffset);
            final int y = (int) (event.getY());
            
            if (action == MotionEvent.ACTION_DOWN) {
                touchPoint.x = x;
                touchPoint.y = y;
                // notify object group to get drag event; plain touch triggers fire on the down
                if (simpleObjectGroup != null && (simpleObjectGroup.onTouchMove(action, x, y) | simpleObjectGroup.onTouchDown(x, y))) {
                    ret = true;
                } else if (componentGroup != null && (componentGroup.dispatchDrag(action, x, y) | componentGroup.dispatchTouch(x, y))) {
                    ret = true; // if object group has caught the touch event, don't pass it to the action handler.
                } else {
                    ret = actionHandler.hitTestAt(action, x, y) | actionHandler.hitTest(x, y);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // The release point is clamped into the scaled page. With width 480 and scaleX
                // 1.5, tx of 720 or more becomes 719 and a negative tx becomes 0. A negative y
                // becomes 0, and y at or past the scaled height becomes height - 1.
                int tx = x;
                int ty = 0;

                if (tx < 0)
                    tx = 0;
                if (tx >= getWidth()*scaleX)
                    tx = (int) (getWidth()*scaleX) - 1;

                if (y >= 0)
                    ty = y;
                if (ty >= getHeight()*scaleY)
                    ty = (int) (getHeight()*scaleY) - 1;

                // notify object group to get drag event
                if (simpleObjectGroup != null && simpleObjectGroup.onTouchMove(action, tx, ty)) {
                    ret = true;
                } else if (componentGroup != null && componentGroup.dispatchDrag(action, tx, ty)) {
                    ret = true; // if object group has caught the touch event, don't pass it to the action handler.
                } else {
                    ret = actionHandler.hitTestAt(action, tx, ty);
                }
                
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Move events go only to the action handler, with the delta from the down point
                // kept for getTouchDeltaX and getTouchDeltaY.
                moveDelta.x = x - touchPoint.x;
                moveDelta.y = y - touchPoint.y;
                
                ret = actionHandler.hitTestAt(action, x, y);
            }
        }

        return ret;
    }

    public void onEnterPage() {
        if (simpleObjectGroup != null) {
            simpleObjectGroup.removePending();
        }
    }

    public void onExitPage() {
        if (simpleObjectGroup != null) {
            simpleObjectGroup.restartDrawables();
        }
    }

    // ----------------------------------------------------------
    // ResourceHost interface
    @Override
    public void setEventName(String name) {
        if (actionHandler != null) {
            actionHandler.setEventName(name);
        }
    }

    @Override
    public Actioner getScheduler() {
        return actionHandler;
    }

    @Override
    public void suspendTasks() {
        if (actionHandler != null) {
            actionHandler.suspendTasks();
        }
    }

    @Override
    public void unsuspendTasks() {
        if (actionHandler != null) {
            actionHandler.unsuspendTasks();
        }
    }

    @Override
    public void clearTasks() {
        if (actionHandler != null) {
            actionHandler.clearTasks();
        }
    }

    @Override
    public void setTriggerEnabled(String name, boolean val) {
        if (actionHandler != null) {
            actionHandler.setItemEnabledByName(name, val);
        }
    }

    @Override
    public boolean isTriggerEnabled(String key) {
        return actionHandler != null ? actionHandler.isItemEnabled(key) : false;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public ThemePackage getThemePackage() {
        return themePackage;
    }

    @Override
    public int getTouchX() {
        // Converts the stored down point back to page pixels: x 360 with scaleX 1.5 gives 240. The
        // stored x already includes touchOffset.
        return (int)(touchPoint.x/scaleX);
    }

    @Override
    public int getTouchY() {
        return (int)(touchPoint.y/scaleY);
    }

    @Override
    public int getTouchDeltaX() {
        // Horizontal move delta since touch down, unscaled like getTouchX.
        return (int)(moveDelta.x/scaleX);
    }

    @Override
    public int getTouchDeltaY() {
        return (int)(moveDelta.y/scaleY);
    }

    @Override
    public int getBatteryLevel() {
        return actionHandler.getBatteryLevel();
    }

    @Override
    public int getCallBadgeCount() {
        return actionHandler.getCallBadgeCount();
    }

    @Override
    public int getMessageBadgeCount() {
        return actionHandler.getMessageBadgeCount();
    }

    /**
     * A page sits at a fixed origin: getX, getY, getLeft and getTop return 0, and setX and setY
     * ignore their arguments.
     */
    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public void setX(int x) {
    }

    @Override
    public void setY(int y) {
    }

    @Override
    public Actioner findScheduler(String name) {
        return actionHandler != null ? actionHandler.findActioner(name) : null;
    }

    @Override
    public ActionHost findHost(String name) {
        if (actionHandler != null) {
            // Resolves the name through the actioner tree and returns the item of the actioner
            // found, or null when no actioner or no name matches.
            final Actioner activator = actionHandler.findActioner(name);
            if (activator != null) {
                return activator.getItem();
            }
        }
        return null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void drawNewPage(Canvas canvas, Paint paint) {
        // Outside a live transition, or with no next page, the new page is the overlay bitmap from
        // setOverlayBitmap. During a transition the next page is fitted to the canvas on first use
        // and drawn live with its own scale.
        if (!transitioning || nextPage == null) {
            drawBitmap(canvas, overlay.getBitmap(), paint);
        } else {
            if (!nextPage.sized) {
                nextPage.fitToSize(canvas.getWidth(), canvas.getHeight());
            }
            nextPage.drawPage(canvas, paint);
        }
    }

    @Override
    public void drawOldPage(Canvas canvas, Paint paint) {
        // During a transition the full page with objects and components is drawn; otherwise only
        // the background bitmap, which setBitmap may have replaced.
        if (transitioning) {
            drawPage(canvas, paint);
        } else {
            drawBitmap(canvas, background.getBitmap(), paint);
        }
    }

    @Override
    public int getLeft() {
        return 0;
    }

    @Override
    public int getTop() {
        return 0;
    }


    private int viewWidth, viewHeight;

    @Override
    public int getWidth() {
        // Intrinsic background size in source pixels, or -1 before a background is loaded; the
        // touch-up clamp in onTouchEvent multiplies it by the scale.
        return background == null ? -1 : background.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return background == null ? -1 : background.getIntrinsicHeight();
    }

    @Override
	public void createObject(String key, int x, int y) {
        if (simpleObjectGroup != null) {
            simpleObjectGroup.updateNamedElement(key, x, y);
        }
    }

    @Override
    public void setLink(String filepath) {
    }

    @Override
    public void setTransition(Transition effect, boolean isForwarding) {
        // A non-null effect also blocks touch handling and switches draw to the transition until
        // replaceWithNextPage clears it.
        this.transitionEffect = effect;
        this.transitionFlag = isForwarding;
    }

    @Override
    public boolean findNextPage(String name) {
        // Stores the lookup result in nextPage, replacing any earlier one. With a parent that is
        // not an ActionDrawer, it returns false and leaves nextPage unchanged; when no page has
        // that name, it returns false and nextPage becomes null.
        boolean ret = false;
        if (drawer instanceof ActionDrawer) {
            nextPage = ((ActionDrawer) drawer).findPage(name);
            if (nextPage != null) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void attachNextPage() {
        // Needs a nextPage from a successful findNextPage; on a detached page the call does
        // nothing.
        if (attached) {
            // Shows the next page: apply it if it is not applied yet, then attach it with an
            // update request.
            if (!nextPage.applied) {
                nextPage.apply();
            }
            nextPage.attach(true);
        }
    }

    @Override
    public void requestUpdate() {
    	// Updates are requested only while attached.
    	if (attached) {
    		if (animator != null) animator.requestUpdate();
    	}
    }

    @Override
    public void replaceWithNextPage() {
        // Hands this page's place in the drawer to nextPage, then clears nextPage and
        // transitionEffect, so draw returns to drawPage and touches are accepted again.
        if (drawer instanceof ActionDrawer) {
            final ActionDrawer rotator = (ActionDrawer) drawer;
            if (nextPage != null) {
                rotator.replacePage(this, nextPage);
            }
        }
        // final process
        this.nextPage = null;
        this.transitionEffect = null;
    }

    @Override
    public int countObjects(String name) {
        // Counts objects with the given name; a page without objects reports 0.
        return simpleObjectGroup != null ? simpleObjectGroup.countNamedDrawables(name) : 0;
    }

    /**
     * @param offset
     *            simulated touch offset for page movement
     */
    void setTouchOffset(float offset) {
        touchOffset = offset;
    }

	@Override
	public float getScaleY() {
		return scaleY;
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}

	@Override
	public void setBitmap(BitmapDrawable bitmap) {
        this.background = bitmap;
	}

	@Override
	public void setOverlayBitmap(BitmapDrawable bitmap) {
        this.overlay = bitmap;
	}

	@Override
	public void setBitmapAnimated(Transition effect, boolean forward) {
        // A null effect brings drawPage back to drawing the plain background bitmap.
        this.pageEffect = effect;
        this.pageEffectFlag = forward;
	}
	
	@Override
	public void onStart() {
		// onStart and onStop acquire and release the same token that attach registers and detach
		// unregisters.
		if (animator != null) {
			animator.acquire();
		}
	}
	
	@Override
	public void onStop() {
		if (animator != null) {
			animator.release();
		}
	}
}
