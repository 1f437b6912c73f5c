/*
 * Hosts a scene made of one or more background pages and an optional group of draggable objects,
 * loaded from an XML scheme and drawn onto a SurfaceHolder or TextureView canvas. loadScheme
 * builds the page list and object group, apply activates them, and start and stop register or
 * remove the update token and attach or detach pages. Each offset given to setOffset picks the
 * shown page and its neighbour in updatePages, then updateLayout redraws, letting the Transition
 * blend the two pages through drawOldPage and drawNewPage. Touches go to the object group as
 * coarse drag steps and to the page that received the touch-down.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.prinedex.theme.liveback2d.action.ActionHost;
import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.liveback2d.setting.AppLinkItem;
import com.prinedex.theme.liveback2d.setting.Item;
import com.prinedex.theme.liveback2d.setting.Part;
import com.prinedex.theme.liveback2d.setting.PartAction;
import com.prinedex.theme.liveback2d.setting.Section;
import com.prinedex.theme.liveback2d.setting.SelectableItem;
import com.prinedex.theme.liveback2d.setting.SettingManager;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.transition.TransitionPage;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionDrawer extends Element implements ActionHost, UpdateHost, TransitionPage {
	/**
	 * Pages in display order; during loadScheme a background given by page id holds null here
	 * until the id is resolved at the closing liveback tag.
	 */
	protected ArrayList pages = new ArrayList();
	/**
	 * Stays -1 until a scheme loads; afterwards it is the base index that updatePages adds to
	 * height, and setHeight moves it when scrolling wraps.
	 */
	protected int currentIndex = -1;
	private boolean sizeKnown = false;
	
	/**
	 * Pages currently attached: currentPage is shown, and nextPage is the neighbour being
	 * transitioned in, or null when no transition is under way.
	 */
	LivebackPage currentPage = null;
	LivebackPage nextPage = null;
	LivebackPage homePage = null;
	protected ObjectManager objectGroup;
	/**
	 * True only when the scheme produced two or more pages; it allows offsets beyond 0..1 and
	 * enables transition drawing.
	 */
	protected boolean paged = false;
	Transition transition;
	private boolean reverse;
	private float pageOffset = 0;
	
	/**
	 * Page that received the last ACTION_DOWN; the rest of that gesture goes to it even if
	 * currentPage changes meanwhile.
	 */
	private LivebackPage touchedPage = null;
	private UpdateProxy updateProxy = null;
	UpdateToken tracker = new UpdateToken();

	/**
	 * Pages declared by page elements, keyed by their scheduler label; created when the first such
	 * element is parsed.
	 */
	private HashMap pageMap;
	
	/**
	 * Canvas size captured on the first locked canvas after construction or reset, used by
	 * drawPage to fit unsized pages.
	 */
	private int screenWidth;
	private int screenHeight;
	private Paint paint = new Paint();
	/**
	 * Touch-down position and the last drag step sent, so each move reports only the change in
	 * whole steps.
	 */
	private float touchDownX = 0, touchDownY = 0;
	private int lastStepX = 0, lastStepY = 0;
	
	int indexOfPage(LivebackPage page) {
		return pages.indexOf(page);
	}
	
	public ActionDrawer(Context context) {
		super(context);
		name = "complex";
		// setAppContext is called on the class before this drawer's own Actioner is created.
		Actioner.setAppContext(context);
		actionManager = new Actioner(this);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	/**
	 * Swaps a page's background for the bitmap, scaled to the old background's intrinsic size so
	 * fitting is unchanged: a 1080x1920 bitmap over a 720x1280 background becomes 720x1280. A null
	 * bitmap makes the page reload its own image.
	 */
	@Override
	public void setBitmap(int index, Bitmap bitmap) {
		LivebackPage page = (LivebackPage)(pages.get(index));
		if(bitmap == null) {
			// fall back to the page's own image
			page.reloadImage();
		} else {
			int orgWidth = page.background.getIntrinsicWidth();
			int orgHeight = page.background.getIntrinsicHeight();
			page.background = null;
			
			int imgWidth = bitmap.getWidth();
			int imgHeight = bitmap.getHeight();
			
			if(orgWidth != imgWidth || orgHeight != imgHeight) {
				Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, orgWidth, orgHeight, true);
				
				page.background = new BitmapDrawable(context.getResources(), resizeBitmap);
				page.background.setBounds(0, 0, orgWidth, orgHeight);
				
			} else {
				page.background = new BitmapDrawable(context.getResources(), bitmap);
				page.background.setBounds(0, 0, orgWidth, orgHeight);
			}
		}
	}
	
	/**
	 * Binds the shared UpdateProxy to this host, applies each page, releases the object group and
	 * activates the action items; expects a successful loadScheme, so that no page slot is null.
	 */
	@Override
	public void apply() {
		LivebackLog.logDebug("[ActionDrawer.apply]");
		updateProxy = UpdateProxy.getInstance(this);
		for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
			LivebackPage page = (LivebackPage) iterator.next();
			page.apply();
		}
		if(objectGroup != null) objectGroup.release();
		actionManager.activateItems();
	}
	
	/**
	 * Replays saved user choices as attribute commands on the Actioner, one per part action; a
	 * negative restored id means nothing was saved, so the item's default selection is used.
	 */
	@Override
	public void applySettings(SettingManager settingManager) {
		LivebackLog.logDebug("[ActionDrawer.apply]settingManager=" + settingManager);
		for(int i=0;i<settingManager.getSectionCount();++i) {
    		Section section = settingManager.getSection(i);
    		for(int j=0;j<section.getItemCount();++j) {
    			Item item = section.getItem(j);
    			if(item instanceof SelectableItem) {
    				SelectableItem selectableItem = (SelectableItem) item;
    				int id = settingManager.restore(item);
    				Part part = item.getPart(id < 0 ? selectableItem.getSelected() : id);
    				for(int k=0;k<part.getPartActionCount();++k) {
    					PartAction partAction = part.getPartAction(k);
    					String target = partAction.getTarget();
    					String command = partAction.getCommand();
    					String[] param = partAction.getParams();
    					actionManager.applyAttribute(target, command, param);
    				}
    			} else {
    				// Any item that is not selectable is cast to AppLinkItem; parts whose saved
    				// package name is null are skipped, and every action of the other parts gets
    				// that package name as its only parameter.
    				AppLinkItem appLinkItem = (AppLinkItem) item;
    				ArrayList parts = appLinkItem.getParts();
    				for(int k=0;k<parts.size();++k) {
    					Part part = appLinkItem.getPart(k);
    					String packageName = settingManager.restore(appLinkItem, part);
    					if (packageName == null) {
							continue;
						}
    					
        				for(int l=0;l<part.getPartActionCount();++l) {
        					PartAction partAction = part.getPartAction(l);
        					String target = partAction.getTarget();
        					String command = partAction.getCommand();
        					String[] param = new String[1];
        					param[0] = packageName;
        					
        					actionManager.applyAttribute(target, command, param);
        				}
    				}
    			}
    		}
    	}
	}

	/**
	 * Parses from the parser's current event to the matching closing liveback tag and returns true
	 * only then; with no theme package it parses nothing and returns false. A stack of open
	 * element names enforces nesting, and any error returns the LivebackConstants report result at
	 * once, leaving pages partly filled.
	 */
	@Override
	public boolean loadScheme(XmlPullParser parser) {
		boolean res = false;
		if(theme != null) {
			boolean result = false;
	    	ArrayList scopeStack = new ArrayList(); 
	    	// Kept parallel to pages: each background adds one entry to both, an id or null here
	    	// and null or a parsed page there.
	    	ArrayList pageids = new ArrayList(); 
	    	try {
	    		parseLoop:
	    		while(true) {
	    			int event = parser.getEventType();
	    			String name = parser.getName();
	    			
	    			switch(event) {
	    			case XmlPullParser.START_TAG:
	    				if (name.equals("liveback")) {
	    					if(scopeStack.size() == 0) {
	    						LivebackLog.logVerbose("[ActionDrawer.loadScheme]<" + name + ">");
	    						scopeStack.add(name);
	    					} else {
	    						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
	    					}
	    				} else if(name.equals("transition")) {
	    					// transition must sit directly in liveback and have exactly one
	    					// attribute, type, whose value must appear in TRANSITION_NAMES.
	    					String tos = scopeStack.get(scopeStack.size()-1).toString();
	    					if(tos.equals("liveback")) {
	    						if(parser.getAttributeCount() == 1) {
	    							String attrName = parser.getAttributeName(0);
	    							String attrValue = parser.getAttributeValue(0);
	
	    							if(attrName.equals("type")) {
										boolean match = false;
										
										for(int i=0;i<LivebackConstants.TRANSITION_NAMES.length;++i) {
											if(attrValue.equals(LivebackConstants.TRANSITION_NAMES[i])) {
												match = true;
												break;
											}
										}
										if(!match)
											return LivebackConstants.reportErrorAtLine("unknown attribute value "+attrValue, parser.getLineNumber());
										transition = Transition.createTransition(attrValue);
	    							} else {
	    								return LivebackConstants.reportErrorAtLine("unknown attribute "+attrName, parser.getLineNumber());
	    							}
	    						} else {
	    							return LivebackConstants.reportErrorAtLine("incorrect attribute count", parser.getLineNumber());
	    						}
	    						LivebackLog.logVerbose("[ActionDrawer.loadScheme]<" + name + ">");
	    						scopeStack.add(name);
	    					} else {
	    						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
	    					}
	    				} else if(name.equals("background")) {
	    					String tos = scopeStack.get(scopeStack.size()-1).toString();
	    					if(tos.equals("transition")) {
	    						// A src background is parsed inline as a page and never pushed, so
	    						// its end tag must not reach this loop, which would see transition
	    						// on top and reject it; a page background records only the id and
	    						// a null slot.
	    						if(parser.getAttributeCount() == 1) {
	    							String attrName = parser.getAttributeName(0);
	    							if(attrName.equals("src")) {
										pageids.add(null);
										LivebackPage page = new LivebackPage(context, this);
										page.setThemePackage(theme);
										result = page.loadScheme(parser);
										if(!result) return false;
										pages.add(page);
	    							} else if(attrName.equals("page")) {
	    								String attrValue = parser.getAttributeValue(0);
	    								
	    								pageids.add(attrValue);
	    								pages.add(null);
	    								LivebackLog.logVerbose("[ActionDrawer.loadScheme]<" + name + ">");
		    							scopeStack.add(name);
	    							} else
	    								return LivebackConstants.reportErrorAtLine("unknown attribute "+attrName, parser.getLineNumber());
	    						} else {
	    							return LivebackConstants.reportErrorAtLine("incorrect attribute count", parser.getLineNumber());
	    						}
	    					} else {
	    						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
	    					}
	    				} else if(name.equals("page")) {
							String tos = scopeStack.get(scopeStack.size()-1).toString();
							if(tos.equals("liveback")) {
								LivebackPage page;
								// A missing type or fitXY gives a plain LivebackPage; any other
								// type gives a FitImageComponent.
								String pageType = parser.getAttributeValue(null, "type");
								if(pageType != null && !pageType.equals("fitXY")) {
									page = new FitImageComponent(context, this);
								} else {
									page = new LivebackPage(context, this);
								}
								page.setThemePackage(theme);
								result = page.loadScheme(parser);
								if(!result) return false;
								if(pageMap == null) pageMap = new HashMap();
								// Two pages with the same label leave only the later one in the
								// map.
								pageMap.put(page.getScheduler().getLabel(), page);
							} else
								return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						} else if (name.equals("object") || name.equals("simpleObject")) {
							String tos = scopeStack.get(scopeStack.size()-1).toString();
							if(tos.equals("liveback")) {
								// Every object and simpleObject element feeds the same
								// ObjectManager, created on the first of them.
								if(objectGroup == null) {
									objectGroup = new ObjectManager(context, this);
									objectGroup.setThemeSource(theme);
								}
								result = objectGroup.parseElement(parser);
								if(!result) return false;
							} else
								return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						} else if(name.equals("action")) {
							String tos = scopeStack.get(scopeStack.size()-1).toString();
							if(!tos.equals("liveback")) {
								return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
							}
							if(!actionManager.inflate(parser)) return false;
						}
	    				break;
	    			case XmlPullParser.END_TAG:
	    				String tos = scopeStack.get(scopeStack.size()-1).toString();
	    				LivebackLog.logVerbose("[ActionDrawer.loadScheme]</" + parser.getName() + ">");
	    				// Closing tags must match the innermost pushed element, so an element that
	    				// was never pushed, such as an unrecognised one, ends the parse as invalid
	    				// when its end tag arrives.
	    				if(tos.equals(parser.getName())) {
	    					scopeStack.remove(scopeStack.size()-1);
	    					if(tos.equals("liveback")) {
	    						// resolve pages referenced by id from <background page="...">
	    						for (int i = 0; i < pageids.size(); i++) {
	    							String pageid = (String)pageids.get(i);
	    							if(pageid != null) {
	    								LivebackPage page;
	    								if(pageMap != null && pageMap.containsKey(pageid)) {
	    									page = (LivebackPage)pageMap.get(pageid);
	    									if(page == null) {
		    									return LivebackConstants.reportError("Not found page id : " + pageid);
	    									}
	    									pages.set(i, page);
	    								} else {
	    									return LivebackConstants.reportError("Not found page id : " + pageid);
	    								}
	    							}
	    						}
	    						// Display starts at index 0.
	    						paged = pages.size() > 1;
	    						currentIndex = 0;
	    						LivebackLog.logDebug("mCurrentPage="+currentPage);
	    						res = true;
	    						break parseLoop;
	    					}
	    				} else {
	    					LivebackLog.logVerbose("[ActionDrawer.loadScheme]loadScheme : not match tag!");
	    					return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
	    				}
	    				break;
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
	    	scopeStack.clear();
		}
		return res;
	}
	
	/**
	 * Frees page resources and objects and clears the Actioner cache; null slots left by a failed
	 * load are skipped.
	 */
	@Override
	public void release() {
		LivebackLog.logDebug("[ActionDrawer.recycle]");
		for(int i=0;i<pages.size();++i) {
			LivebackPage livebackPage = (LivebackPage)(pages.get(i));
			if(livebackPage != null)
				livebackPage.recycle();
		}
		if(objectGroup != null) {
			objectGroup.clear();
		}
		Actioner.clearCache();
		
	}
	
	/**
	 * Detaches each page, pauses the objects and removes tracker from the update proxy, undoing
	 * start.
	 */
	@Override
	public void stop() {
		LivebackLog.logDebug("[ActionDrawer.pause]");
		super.stop();
		for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
			LivebackPage page = (LivebackPage) iterator.next();
			page.detach();
		}
		if(objectGroup != null) {
			objectGroup.pause();
		}
		if(updateProxy != null) {
			updateProxy.unregisterToken(tracker);
		}
	}
	
	/**
	 * Reverses stop, then re-applies the current scale through setOffset, which reattaches the
	 * visible pages and redraws if running.
	 */
	@Override
	public void start() {
		LivebackLog.logDebug("[ActionDrawer.resume]");
		super.start();
		if(objectGroup != null) {
			objectGroup.resume();
		}
		if(updateProxy != null) {
			updateProxy.registerToken(tracker);
		}
		setOffset(scale);
	}
	
	/**
	 * Without paging, offsets outside 0..1 are ignored; with paging an offset may go past either
	 * end, which setHeight later turns into a page wrap.
	 */
	@Override
	public void setOffset(float scale) {
		if(!paged && (scale < 0 || scale > 1.0f)) return;
		super.setOffset(scale);
		if(running) {
			updatePages(scale);
			updateLayout();
		}
	}
	
	/**
	 * Before applying the height, checks whether the old offset had gone exactly one step,
	 * 1/(width-1), past an end, compared in whole millionths to absorb float error. For width 5
	 * the step is 0.25: an old offset of -0.25 resets it to 0 and moves currentIndex back,
	 * wrapping from 0 to the last page; 1.25 resets it to 1 and advances modulo the page count.
	 */
	@Override
	public void setHeight(int height) {
		float oldscale = scale;
		super.setHeight(height);
		if(paged) {
			// once the scroll has gone one step past either end, wrap to the neighbouring page
			if(oldscale < 0) {
				if((int)(-oldscale*1000000) - (int)((1.0f/(width-1))*1000000) == 0) {
					super.setOffset(0);
					if(currentIndex-1 < 0)
						currentIndex = pages.size()-1;
					else
						--currentIndex;
				}
			} else if(oldscale > 1) {
				if((int)((oldscale-1)*1000000) - (int)((1.0f/(width-1))*1000000) == 0) {
					super.setOffset(1);
					currentIndex = (currentIndex + 1)%pages.size();
				}
			}
		}
	}

	/**
	 * With width 1 or no paging, page 0 is shown alone. Otherwise position is the offset in steps
	 * minus height, and the base page is (height + currentIndex) mod page count. For width 5,
	 * height 2 and scale 0.55, position is about 0.2, so the transition runs at 0.2 toward the
	 * following page; a position of exactly 1 or -1 moves the base page itself with no neighbour.
	 */
	private void updatePages(float scale) {
		int width = this.width;
		int numpage = pages.size();
		if(width == 1 || !paged) {
			currentPage = (LivebackPage)pages.get(0);
			currentPage.attach(false);
			nextPage = null;
		} else {
			--width;
			int x = this.height;
			LivebackPage showPage;
			int scroll = currentIndex;
			float position = width*scale - x;
			int current = (x + scroll)%numpage;
			int next = -1;
			if (position > 0) {
				transition.setProgress((float)Math.min(1.0, position));
				reverse = true;
				if (position == 1)
					current = (current + 1)%numpage;
				else
					next = (current + 1)%numpage;
			} else if (position < 0) {
				transition.setProgress((float)Math.min(1.0, -position));
				reverse = false;
				if (position == -1)
					current = (current - 1 < 0) ? numpage-1 : current-1;
				else
					next = (current - 1 < 0) ? numpage-1 : current-1;
			}
			showPage = pageAt(current);
			LivebackPage rightPage = pageAt(next);
			// Only pages leaving the visible pair are detached, so a page that stays on screen is
			// not detached and reattached.
			if(currentPage != null && currentPage != showPage && currentPage != rightPage)
				currentPage.detach();
			if(nextPage != null && nextPage != showPage && nextPage != rightPage)
				nextPage.detach();
			showPage.attach(false);
			if(rightPage != null) rightPage.attach(false);
			currentPage = showPage;
			nextPage = rightPage;
		}
	}

	/**
	 * A negative index means no page; other indexes wrap around the list.
	 */
	private LivebackPage pageAt(int index) {
		LivebackPage page;
		if (index < 0)
			page = null;
		else
			page = (LivebackPage)pages.get(index%pages.size());
		return page;
	}

	/**
	 * Objects are dragged in steps of four pixels from the touch-down point, sending only the
	 * steps gained since the last move: moving 10 then 13 pixels sends 2, then 1. Release resets
	 * the steps and restarts the objects.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(objectGroup != null) {
			if(action == MotionEvent.ACTION_UP) {
				lastStepX = 0;
				lastStepY = 0;
				objectGroup.start();
			} else if(action == MotionEvent.ACTION_MOVE) {
				int stepX = (int)(event.getX()-touchDownX) >> 2;
				int stepY = (int)(event.getY()-touchDownY) >> 2;
				objectGroup.onDrag(stepX - lastStepX, stepY - lastStepY);
				lastStepX = stepX;
				lastStepY = stepY;
			} else if(action == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();
				lastStepX = 0;
				lastStepY = 0;
			}
		}
		if (currentPage != null) {
			currentPage.setTouchOffset(pageOffset);
			// The page's answer for the gesture becomes this method's result.
			if (action == MotionEvent.ACTION_DOWN)
				touchedPage = currentPage;
			if (touchedPage != null) {
				return touchedPage.onTouchEvent(event);
			}
		}
		return false;
	}

	/**
	 * Fits the current page lazily to the screen size recorded in updateLayout, then draws it with
	 * the shared smoothing paint.
	 */
	private void drawPage(Canvas canvas) {
		if(!currentPage.sized) {
			currentPage.fitToSize(screenWidth, screenHeight);
		}
		currentPage.draw(canvas, paint);
	}

	
	/**
	 * Returns the labelled page only while it is not already in the page list, otherwise null;
	 * pageMap exists only if the scheme had a page element.
	 */
	LivebackPage findPage(String label) {
		LivebackPage page;
		if (pageMap.containsKey(label)) {
			page = (LivebackPage)pageMap.get(label);
			if(pages.contains(page))
				page = null;
		} else {
			page = null;
		}
		return page;
	}

	/**
	 * Puts to into from's slot; if from was shown or transitioning, to takes its place and its
	 * attachment, and homePage follows only for a non-null to. Nothing changes when from is
	 * absent.
	 */
	void replacePage(LivebackPage from, LivebackPage to) {
		int index = pages.indexOf(from);
		if (index >= 0) {
			pages.set(index, to);
			if (currentPage == from) {
				if (currentPage.isAttached()) {
					currentPage.detach();
					currentPage = to;
					to.attach(true);
				} else {
					currentPage = to;
				}
			}
			if (nextPage!=null && nextPage == from) {
				if (nextPage.isAttached()) {
					nextPage.detach();
					nextPage = to;
					to.attach(true);
				} else {
					nextPage = to;
				}
			}
			if (from == homePage && to != null)
				homePage = to;
		}
	}

	/**
	 * Transition callback for the incoming neighbour, fitted lazily to the canvas; draws nothing
	 * without one.
	 */
	@Override
	public void drawNewPage(Canvas canvas, Paint paint) {
		if(nextPage != null) {
			if(!nextPage.sized) {
				nextPage.fitToSize(canvas.getWidth(), canvas.getHeight());
			}
			nextPage.draw(canvas, paint);
		}
	}

	/**
	 * Transition callback for the shown page, also called directly when no neighbour is present.
	 */
	@Override
	public void drawOldPage(Canvas canvas, Paint paint) {
		if(currentPage != null) {
			if(!currentPage.sized) {
				currentPage.fitToSize(canvas.getWidth(), canvas.getHeight());
			}
			currentPage.draw(canvas, paint);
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

	@Override
	public int getWidth() {
		return ((LivebackPage)pages.get(currentIndex)).getWidth();
	}

	@Override
	public int getHeight() {
		return ((LivebackPage)pages.get(currentIndex)).getHeight();
	}

	@Override
	public void setEventName(String name) {
		if(actionManager != null) actionManager.setEventName(name);
	}
	
	private Actioner actionManager;

	@Override
	public Actioner getScheduler() {
		return actionManager;
	}
	
	@Override
	public void suspendTasks() {
		if(actionManager != null) actionManager.suspendTasks();
	}
	
	@Override
	public void unsuspendTasks() {
		if(actionManager != null) actionManager.unsuspendTasks();
	}
	
	@Override
	public void clearTasks() {
		if(actionManager != null) actionManager.clearTasks();
	}
	
	@Override
	public void setTriggerEnabled(String name, boolean yn) {
		if(actionManager != null) actionManager.setItemEnabledByName(name, yn);
	}
	
	@Override
	public boolean isTriggerEnabled(String name) {
		return actionManager != null ? actionManager.isItemEnabled(name) : false;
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
		return theme;
	}
	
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
	public Actioner findScheduler(String label) {
		return actionManager != null ? actionManager.findActioner(label) : null; 
	}

	/**
	 * This host keeps no touch, battery or badge state of its own, so these report fixed -1 or 0.
	 */
	@Override
	public int getTouchX() {
		return -1;
	}

	@Override
	public int getTouchY() {
		return -1;
	}

	@Override
	public int getTouchDeltaX() {
		return -1;
	}

	@Override
	public int getTouchDeltaY() {
		return -1;
	}

	@Override
	public int getBatteryLevel() {
		return 0;
	}

	@Override
	public int getCallBadgeCount() {
		return 0;
	}

	@Override
	public int getMessageBadgeCount() {
		return 0;
	}

	@Override
	public ActionHost findHost(String label) {
		return null;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void updateState() {
		if (objectGroup != null)
			objectGroup.removePending();
		if (currentPage != null)
			currentPage.onEnterPage();
		if (nextPage!= null)
			nextPage.onEnterPage();
	}

	/**
	 * Locks the SurfaceHolder canvas if present, else the TextureView's, records the screen size
	 * once, clears to transparent, draws page or transition and then the objects, and posts only a
	 * canvas that was actually locked.
	 */
	@Override
	public void updateLayout() {
		Canvas canvas = null;
		if (surfaceHolder == null && textureView == null)
			return;
		
		try {
			if(surfaceHolder == null) {
				canvas = textureView.lockCanvas();
			} else {
				canvas = surfaceHolder.lockCanvas();
			}
			if(canvas != null) {
				if (!sizeKnown) {
					screenWidth = canvas.getWidth();
					screenHeight = canvas.getHeight();
					LivebackLog.logDebug("[ActionDrawer.update]mScreenWidth=" + screenWidth + " mScreenHeight=" + screenHeight);
					sizeKnown = true;
				}
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				if(paged) {
					if (nextPage!=null) {
						transition.draw(canvas, this, reverse, null);
					} else {
						drawOldPage(canvas, null);
					}
				} else {
					drawPage(canvas);
				}
				if(objectGroup != null) {
					// Objects are scaled by the current page's fit scale to stay aligned with its
					// background; save and restore happen only when that scale is not 1.
					float scaleX = currentPage.scaleX;
					float scaleY = currentPage.scaleY;
					if(scaleX != 1.0f || scaleY != 1.0f) {
						canvas.save();
						canvas.scale(currentPage.scaleX, currentPage.scaleY);
					}
					objectGroup.draw(canvas, null);
					if(scaleX != 1.0f || scaleY != 1.0f)
						canvas.restore();
				}
			}
		}finally {
			if(canvas != null) {
				if(surfaceHolder != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				} else {
					textureView.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	@Override
	public void updateView() {
		if(objectGroup != null) {
			objectGroup.restartDrawables();
		}
		if (currentPage != null) {
			currentPage.onExitPage();
		}
		if (nextPage != null) {
			nextPage.onExitPage();
		}
	}

	@Override
	public void setScale(float scale) {
	}

	public boolean isPaged() {
		return paged;
	}

	/**
	 * Returns the scale of the first page already fitted, or 1 when none is.
	 */
	@Override
	public float getScaleX() {
		for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
			LivebackPage page = (LivebackPage) iterator.next();
			if (page.sized) {
				return page.scaleX;
			}
		}
		return 1;
	}

	@Override
	public float getScaleY() {
		for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
			LivebackPage page = (LivebackPage) iterator.next();
			if (page.sized) {
				return page.scaleY;
			}
		}
		return 1;
	}

	/**
	 * Forgets the screen size and marks every page unsized so the next frame refits them, then
	 * restarts if running to reattach and redraw.
	 */
	@Override
	public void reset() {
		super.reset();
		sizeKnown = false;
		for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
			LivebackPage page = (LivebackPage) iterator.next();
			if (page.sized) {
				page.sized = false;
			}
		}
		if (running) {
			start();
		}
	}
}
