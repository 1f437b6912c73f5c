/*
 * onThemeChanged releases the current drawer and starts a loader thread. That thread reads
 * liveback.xml, builds an Element drawer chosen by the root type attribute, and reports success to
 * a Handler. On the handler's thread, createLiveback pushes workspace geometry, settings and
 * offset into the drawer and, while enabled, adds a TextureView (API 19 and up) or a SurfaceView
 * to the container. The drawer runs only while three gates are open: a drawer exists, surfaceReady
 * is set by the surface callbacks, and resumed is set by onResume/onPause. The surface callbacks
 * and the host's lifecycle calls both funnel into resume and pause, which start and stop it.
 * Actioner commands are forwarded to a LivebackEngine.CommandListener, and lifecycle steps are
 * reported to a LivebackStateCallback.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;

import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.action.ExternalTrigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.liveback2d.setting.SettingManager;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages the live back screen.  It adapts to the current theme's live back definition.
 * <p> The live back screen is added to the given container.  This is achieved by using a
 * SurfaceView, or a TextureView from API level 19.  This class manages the life cycle of that view.
 * <p> LivebackManager loads the liveback.xml file from the current theme and creates a live back
 *      drawer to show the live back image/action.
 *
 * @see SurfaceView
 * @see TextureView
 * @see PageLivebackDrawer
 * @see ObjectLivebackDrawer
 * @see ActionDrawer
 * @see VideoLivebackDrawer
 */
public class LivebackManager implements Actioner.CommandListener, VideoLivebackDrawer.VideoStartListener {

    private Context context = null;
    private ViewGroup container = null;
    private SurfaceView surfaceView = null;
    private TextureView textureView = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Set when a surface becomes usable and cleared when it is destroyed or its view is removed;
     * it is one of the gates resume checks.
     */
    private boolean surfaceReady = false;
    /**
     * Assigned on the loader thread by loadScheme. It is null before any load, after a failed load
     * has been released, and after onTerminate.
     */
    private Element drawer = null;
    private SettingManager settingManager = null;

    private String themeName = null;
    private ThemePackage themePackage = null;

    private TextureListener textureListener;
    private SurfaceCallback surfaceCallback;
    private LivebackStateCallback stateCallback = null;

    /**
     * workspaceCount is passed to drawer.setWidth and workspaceIndex to drawer.setHeight, both
     * when a theme is applied and when they change.
     */
    private int workspaceCount = 0;
    private int workspaceIndex = 0;
    /**
     * Records whether a view should be shown. While false, a loaded drawer has no view and never
     * starts.
     */
    private boolean enabled = false;
    /**
     * Read only by isLivebackRolling.
     */
    private boolean rolling = false;
    /**
     * Last value given to setOffset; createLiveback reapplies it to a newly loaded drawer.
     */
    private float offset = 0f;
    
    /**
     * Shown or hidden only while the current drawer is a video drawer.
     */
    private View progressView = null;
    private boolean videoMode = false;
    
    /**
     * Receives every command this manager gets through Actioner.
     */
    private LivebackEngine.CommandListener commandListener;
    
    /**
     * Lets setCurrentWorkspace derive an initial offset on its first call only.
     */
    private boolean offsetsInitialized = false;
    
    public LivebackManager(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }
    
    public void setSettingManager(SettingManager manager) {
        this.settingManager = manager;
    }
    
    /**
     * Does nothing until a drawer exists; after that it re-applies the current settings.
     */
    public void refreshSetting() {
        if (settingManager != null && drawer != null) {
            drawer.applySettings(settingManager);
        }
    }

    // message handler
    private LoadHandler handler = new LoadHandler();
    /**
     * Forces the next onChangeOffsets to push the offset even if it is unchanged, so a new width
     * is followed by a fresh offset.
     */
    private boolean workspaceCountChanged = false;

    // message for theme loader
    private static final int MSG_THEME_LOADED_SUCCESS   = 100;
    

    // OPAQUE means no format is set on the surface holder
    private int pixelFormat = PixelFormat.OPAQUE;
    /**
     * Affects only SurfaceViews created afterwards for non-video drawers; the TextureView path
     * ignores the format.
     */
    public void setTranslucent() {
		pixelFormat = PixelFormat.TRANSLUCENT;
	}
    
    /**
     * Created while the manager is constructed, so its messages and posts run on that thread's
     * looper. This keeps drawer setup and view changes off the loader thread.
     */
    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Observers hear about the load before the drawer is configured and the view is
                // added.
                case MSG_THEME_LOADED_SUCCESS: {
                	if (stateCallback != null) {
                		stateCallback.onThemeLoaded(LivebackManager.this);
                	}
                	createLiveback();
                }
                break;
            }
            super.handleMessage(msg);
        }
    }
    
    /**
     * Called from onThemeChanged and also, through the handler, when a scheme fails to load.
     */
    private void releaseLiveback() {
        LivebackLog.logDebug("[LivebackManager.releaseLiveback]theme=" + themeName);
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        // createLiveback re-adds this registration, because releasing it here would otherwise
        // leave commands unforwarded after a theme change.
        Actioner.removeCommandListener(this);
        releaseScreen();
    }
    
    /**
     * Order matters: grid size and position are pushed before apply, settings after it, then
     * the scale, and the view last. While disabled no view is created; enable(true) creates it
     * later.
     */
    private void createLiveback() {
        LivebackLog.logDebug("[LivebackManager.createLiveback]theme=" + themeName);
        if (drawer != null) {
            drawer.setWidth(workspaceCount);
            drawer.setHeight(workspaceIndex);
            // Reads the container's pixel size, which is 0 if the container has not been laid out
            // yet.
            drawer.setGridPosition(container.getWidth(), container.getHeight());
	        drawer.apply();
	        // releaseLiveback dropped the registration of an earlier theme.
	        if (commandListener != null)
	        	Actioner.addCommandListener(this);

            if (settingManager != null) {
	            drawer.applySettings(settingManager);
		        lastSetting = true;	
            }
            
            if (stateCallback != null)
            	stateCallback.onThemeApplied(this);
            
	        drawer.setOffset(this.offset);
	        
	        // The video-drawer choice decides whether the progress view is used at all, and it
	        // must be set before newScreen shows progress.
	        if (drawer.getName().equals("video")) {
	        	videoMode = true;
	        } else
	        	videoMode = false;
	        
            // While disabled the drawer is configured but no view is created, so it cannot start.
            if (enabled) {
            	newScreen();
            }
        }
    }
    
    private boolean lastSetting = false;
    
    /**
     * Only non-video SurfaceViews get the format; both kinds share this callback.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LivebackLog.logDebug("[LivebackManager.surfaceChanged]theme=" + themeName + " holder=" + holder
                    + " width=" + width + " height=" + height);
            // The first change after creation opens the surface gate and may start the drawer.
            // Later size or format changes only reset the drawer.
            if (!surfaceReady) {
                surfaceReady = true;
				resume();
				if (stateCallback != null)
					stateCallback.onScreenOn(LivebackManager.this);
            } else {
            	if (drawer != null) {
            		drawer.reset();
            	}
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            LivebackLog.logDebug("[LivebackManager.surfaceCreated]theme=" + themeName + " holder=" + holder);
        }

        /**
         * Clearing the gate first is what lets pause stop a running drawer.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            LivebackLog.logDebug("[LivebackManager.surfaceDestroyed]theme=" + themeName);
            surfaceReady = false;
            if (stateCallback != null)
            	stateCallback.onScreenOff(LivebackManager.this);
            pause();
        }
    }
    
    private class TextureListener implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			LivebackLog.logDebug("[onSurfaceTextureAvailable]");
			// A view whose drawer was released (terminate or a failed load) has nothing to show.
			if (surfaceReady == false && drawer != null) {
				// The drawer receives the TextureView only once the view's surface exists, whereas
				// the SurfaceView path hands over its holder when the view is created.
				drawer.setTextureView(textureView);
                surfaceReady = true;
                resume();
			
                if (stateCallback != null)
    				stateCallback.onScreenOn(LivebackManager.this);
                
			} else {
				// Reached on a repeat availability, or when there is no drawer; only an existing
				// drawer is reset.
				if (drawer != null) {
					drawer.reset();
				}
			}		
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true tells the TextureView to release its SurfaceTexture itself.
			surfaceReady = false;
			if (stateCallback != null)
            	stateCallback.onScreenOff(LivebackManager.this);
			pause();
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			LivebackLog.logDebug("[onSurfaceTextureSizeChanged]");
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			LivebackLog.logDebug("[onSurfaceTextureUpdated]");
		}
    	
    }
    
    /**
     * Removes the SurfaceView or the TextureView. Clearing surfaceReady makes resume wait for the
     * next surface.
     */
    private void releaseScreen() {
        // The two branches are independent, and progress is hidden before each view is removed.
        if (textureView != null) {
            hideProgress();
            // Removing the view destroys its surface texture, which pauses the drawer.
            container.removeView(textureView);
            textureView = null;
            surfaceReady = false;
        }
        if (surfaceView != null) {
            LivebackLog.logDebug("[LivebackManager.releaseScreen]theme=" + themeName);
            hideProgress();
            container.removeView(surfaceView);
            surfaceView = null;
            surfaceHolder = null;
            surfaceReady = false;
        }
    }
    
    /**
     * KITKAT is API level 19: from there on a TextureView is used, below it a SurfaceView.
     */
    private void newScreen() {
        if (drawer == null)
            return;
        LivebackLog.logDebug("[LivebackManager.newScreen]theme=" + themeName);
        int version = Build.VERSION.SDK_INT;
        LivebackLog.logDebug("[LivebackManager.newScreen]version=" + version);
		if (version >= Build.VERSION_CODES.KITKAT) {
			createTextureView();
		} else {
			createSurfaceView();
		}
    }
    
    private void createSurfaceView() {
    	surfaceView = new SurfaceView(context);
        surfaceCallback = new SurfaceCallback();
        LayoutParams params = null;
        // A video view sits below the media overlay layer. The drawer is resized to the container
        // and offset by the drawer's own x and y as margins, and a video start listener is
        // registered so progress can be hidden.
        if (drawer.getName().equals("video")) {
        	surfaceView.setZOrderMediaOverlay(false);
        	VideoLivebackDrawer vd = (VideoLivebackDrawer)drawer;
        	vd.resize(container.getWidth(), container.getHeight());
        	params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = vd.getX();
            params.topMargin = vd.getY();
            surfaceHolder = surfaceView.getHolder();
        	surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        	vd.setVideoStartListener(this);
        } else {
        	// Other drawers draw on top of the window, which is why the translucent format matters
        	// only here.
        	surfaceView.setZOrderMediaOverlay(true);
        	surfaceView.setZOrderOnTop(true);
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            if (pixelFormat != PixelFormat.OPAQUE)
            	surfaceHolder.setFormat(pixelFormat);
        }    
        surfaceHolder.addCallback(surfaceCallback);
        
        // The drawer gets the holder right away, before the view is added and its surface exists.
        drawer.setSurfaceHolder(surfaceHolder);

        container.addView(surfaceView, params);
        
        // Visible only in video mode, because videoMode was set by createLiveback before this
        // runs.
        showProgress();
    }
    
    private void createTextureView() {
    	textureView = new TextureView(context);
		textureListener = new TextureListener();
		LayoutParams params = null;
		// Video placement matches the SurfaceView path: resized to the container, offset by
		// margins, with a start listener.
		if (drawer.getName().equals("video")) {
			VideoLivebackDrawer vd = (VideoLivebackDrawer) drawer;
			vd.resize(container.getWidth(), container.getHeight());
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = vd.getX();
			params.topMargin = vd.getY();
			vd.setVideoStartListener(this);
		} else {
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			// pixelFormat 지원 불가
		}
    	// The listener is attached before the view is added, so it sees the first availability.
    	textureView.setSurfaceTextureListener(textureListener);
    	container.addView(textureView, params);
    }
    
    /**
     * Handles theme change by initiating theme resource loading process.
     */
    public void onThemeChanged(ThemePackage themePackage) {
        // just remember incoming theme pkg and start resource loading thread
        if (themePackage != null) {
            this.themePackage = themePackage;
            this.themeName = themePackage.getThemeName();
            LivebackLog.logDebug("[LivebackManager.onThemeChanged]theme=" + themeName);
            // Any current drawer and view are torn down right away, before the new theme is read.
            if (drawer != null) {
                releaseLiveback();
            }
            // Each theme change starts another loader thread.
            Thread loader = new ThemeLoader();
            loader.start();
        }
    }
    
    public void setProgressView(View view) {
    	progressView = view;
    }
    
    private class ThemeLoader extends Thread {
        private ThemeLoader() {
        }

        @Override
        public void run() {
            InputStream in = null;
            // The theme is captured once, so a later onThemeChanged does not change which package
            // this run reads.
            ThemePackage theme = themePackage;
            String xml = theme.readText("liveback.xml");
            // Without a liveback.xml nothing is posted, and the manager simply stays without a
            // drawer.
            if (xml != null) {
	            try {
	                in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
	                // Runs on this loader thread and assigns drawer here. Only the follow-up work
	                // goes through the handler.
	                if (loadScheme(in, theme)) {
	                    // send message to handler
	                    Message msg = Message.obtain();
	                    msg.what = MSG_THEME_LOADED_SUCCESS;
	                    handler.sendMessage(msg);
	                } else {
	                    // releaseLiveback removes the view, so it runs on the handler's thread too.
	                    handler.post(new Runnable() {
	                        public void run() {
	                            releaseLiveback();
	                        }
	                    });
	                }
	            } catch (UnsupportedEncodingException e) {
	                e.printStackTrace();
	            } finally {
	                closeQuietly(in);
	            }
            }
        }
    }

    /**
     * Only an IOException from close is swallowed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // noop
        }
    }
    
    /**
     * Returns false when the root is not liveback, its only attribute is not "type", the drawer
     * type or body is rejected, or the parser throws.
     */
    private boolean loadScheme(InputStream inputStream, ThemePackage theme) {
        LivebackLog.logVerbose("[LivebackManager.loadScheme]");

        // Cleared first, so a rejected root or type leaves no drawer. A drawer that fails its own
        // body stays assigned until the posted releaseLiveback releases it.
        drawer = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, null);
            
            // Skips the prolog, comments and whitespace up to the first start tag, or to the end
            // of the document.
            do {
                parser.next();
            } while (parser.getEventType() != XmlPullParser.START_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT);
            
            // An empty document or a different root fails silently, without an error report.
            if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("liveback")) {
                return false;
            }
            if (parser.getAttributeCount() != 1) {
                return LivebackConstants.reportErrorAtLine("incorrect attribute count", parser
                        .getLineNumber());
            }
            if (parser.getAttributeName(0).equals("type")) {
                String type = parser.getAttributeValue(0);
                drawer = createDrawer(type);
                if (drawer == null) {
                    return false;
                }
                // The theme is set before the drawer parses its body, so resources can be resolved
                // during loadScheme.
                drawer.setTheme(theme);
                if (!drawer.loadScheme(parser)) {
                    return false;
                }
            } else {
                return LivebackConstants.reportErrorAtLine("unknown attribute " + parser.getAttributeName(0),
                        parser.getLineNumber());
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
     * Exactly four case-sensitive type strings map to drawers; any other value returns null.
     */
    private Element createDrawer(String type) {
        Element liveBackDrawer = null;

        if (type.equals("page")) {
            liveBackDrawer = new PageLivebackDrawer(context);
        } else if (type.equals("object")) {
            liveBackDrawer = new ObjectLivebackDrawer(context);
        } else if (type.equals("video")) {
            liveBackDrawer = new VideoLivebackDrawer(context);
        } else if (type.equals("complex")) {
        	liveBackDrawer = new ActionDrawer(context);
        }
        
        return liveBackDrawer;
    }
    
    /**
     * Closing the resumed gate before pause is what makes pause stop the drawer.
     */
    public void onPause() {
        LivebackLog.logDebug("[LivebackManager.onPause]theme=" + themeName);
        resumed = false;
        pause();
    }
    
    /**
     * Starts true, so the first surface can start the drawer without any onResume call.
     */
    private boolean resumed = true;

    public void onResume() {
        LivebackLog.logDebug("[LivebackManager.onResume]theme=" + themeName);
        resumed = true;
        resume();
    }

    private void resume() {
		LivebackLog.logDebug("[LivebackManager.resume]drawer=" + drawer + " mSurfaceReady=" + surfaceReady + " mResume=" + resumed);
		// All four conditions must hold; for example, a ready surface while paused does nothing
		// until onResume.
		if (drawer != null && surfaceReady && resumed && !drawer.isRunning()) {
			showProgress();
			drawer.start();
			if (stateCallback != null)
				stateCallback.onResumed(this);
		}     	
    }

    private void pause() {
		// Stops only when the surface or resumed gate is closed and the drawer is actually
		// running.
		if (!surfaceReady || !resumed) {
			if (drawer != null && drawer.isRunning()) {
				LivebackLog.logDebug("[LivebackManager.pause]theme=" + themeName);
				hideProgress();
				drawer.stop();
	            if (stateCallback != null)
	            	stateCallback.onPaused(LivebackManager.this);
			}
		}
    }

    /**
     * Releases the drawer but leaves any view in the container; that view's later callbacks then
     * find no drawer.
     */
    public void onTerminate() {
        LivebackLog.logDebug("[LivebackManager.onTerminate]theme=" + themeName);
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        Actioner.removeCommandListener(this);
    }

    public void onChangeOffsets(float offset) {
        if (drawer == null) {
            return;
        }

        // Pushes only a changed offset or one following a width change. For example, repeated 0.5
        // values are dropped unless the count changed in between. With no drawer, the offset is
        // not stored at all.
        if (offset != this.offset || workspaceCountChanged) {
        	this.offset = offset;
        	drawer.setOffset(offset);
        	
        	if (workspaceCountChanged)
        		workspaceCountChanged = false;
        }
    }
    
    public void onChangeWorkspaceCount(int count) {
        // Stored before the drawer check, so createLiveback can use it for a drawer loaded later.
        workspaceCount = count;
        if (drawer == null) {
            return;
        }
        LivebackLog.logDebug("[LivebackManager.onChangeWorkspaceCount]");
    	
        drawer.setWidth(count);
        workspaceCountChanged = true;
    }
    
    public void onTouchEvent(MotionEvent ev) {
        // Touches reach the drawer only while enabled and after a theme has loaded.
        if (enabled && drawer != null) {
            drawer.onTouchEvent(ev);
        }
    }
    
    public void enableRolling(boolean enabled) {
    	if (this.rolling != enabled)
    		this.rolling = enabled;
    }
    
    /**
     * Repeated values are ignored. The view is created or removed only if a drawer exists, but the
     * flag is always recorded so a later createLiveback follows it.
     */
    public void enable(boolean enable) {
        if (enabled == enable)
            return;
        LivebackLog.logDebug("[LivebackManager.enable]theme=" + themeName
                + " enable=" + enable);

        if (drawer != null && enable) {
            newScreen();
        } else if (drawer != null && !enable)
            releaseScreen();

        enabled = enable;
    }

    public void setLivebackStateCallback(LivebackStateCallback callback) {
        stateCallback = callback;
    }

    
    /**
     * Both helpers act only in video mode, and hiding happens only if the view is currently
     * visible.
     */
    private void showProgress() {
    	if (videoMode) {
    		if (progressView != null)
    			progressView.setVisibility(View.VISIBLE);
    	}
    }
    
    private void hideProgress() {
    	if (videoMode) {
    		if (progressView != null && progressView.getVisibility() == View.VISIBLE)
    			progressView.setVisibility(View.GONE);
    	}	
    }
    
	/**
	 * Registered only for video drawers, so the progress indicator disappears once playback
	 * begins.
	 */
	@Override
	public void onVideoStarted() {
		hideProgress();		
	}
	
	public void setCurrentWorkspace(int index) {
	    LivebackLog.logDebug("[LivebackManager.setCurrentWorkspace]index=" + index);
		workspaceIndex = index;
     	
     	// The first call derives offset as index/(count-1), so onChangeWorkspaceCount must come
     	// first. With 5 workspaces, index 2 gives 0.5, and a single workspace gives 0.
     	if (offsetsInitialized == false) {
         	this.offset = (workspaceCount == 1) ? 0 : (float)index / (workspaceCount - 1);
     		offsetsInitialized = true;
     	}
     	
		if (drawer != null) {
			drawer.setHeight(workspaceIndex);
		}	
	}
	
	/**
	 * True only when rolling is set and the drawer is a page drawer, or a complex drawer that
	 * reports being paged.
	 */
	public boolean isLivebackRolling() {
		if (drawer != null) {
			if (drawer.getName().equals("page")) {
				if (rolling)
					return true;
			} else if (drawer.getName().equals("complex")) {
				if (((ActionDrawer) drawer).isPaged() && rolling)
					return true;
			}
		}
		return false;
	}
	
	public void setBackground(Bitmap bitmap) {
		if (drawer != null) {
			// The bitmap goes into the drawer's slot 0, and is dropped if no theme has loaded.
			drawer.setBitmap(0, bitmap);
		}
	}
	
	public void setCommandListener(LivebackEngine.CommandListener listener) {
		this.commandListener = listener;
		// Registers with Actioner immediately, so commands are forwarded even before any theme
		// loads.
		Actioner.addCommandListener(this);	
	}

	@Override
	public void onCommandReceive(String command, Object[] args) {
		if (commandListener != null)
			commandListener.onCommand(command, args);	
	}
	
	public void setExternalResourceReady(boolean ready) {
		// A static call on ExternalTrigger, not tied to this manager's drawer.
		ExternalTrigger.setGlobalActive(ready);
	}
	
	public boolean isWifiOnly() {
		return Actioner.isWifiOnly();
	}
}
