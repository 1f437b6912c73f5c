/*
 * Loads a theme's liveback.xml on a background thread and builds the matching Element drawer from
 * the root type attribute. A message to the main Handler then configures and starts that drawer.
 * resumeEngine starts it only when a surface, a loaded engine, the running flag from onResume and
 * onPause, and visibility all hold. pauseEngine stops it when any of these fails. Workspace count,
 * index and offset are stored as they arrive and pushed to the drawer once it exists. Commands
 * from Actioner are relayed to the registered CommandListener.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.prinedex.theme.liveback2d.action.Actioner;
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

public class LivebackEngine implements Actioner.CommandListener, VideoLivebackDrawer.VideoStartListener {
	public interface CommandListener {
		public void onCommand(String command, Object[] args);
	}
	public interface EngineStateListener {
		public void onReady(LivebackEngine engine);
		public void onPaused(LivebackEngine engine);
		public void onResumed(LivebackEngine engine);
	}

	private Element engine;
	private ThemePackage theme;
	private SurfaceHolder surfaceHolder;
	private Context context;
	private SettingManager settingManager;
	private boolean visible = false;
	private boolean loaded = false;
	private boolean running = true;
	private int workspaceCount = 0;
	private int currentWorkspace = 0;
	private boolean touchEnabled = false;
	private float workspaceOffset = 0.0f;
	private CommandListener commandListener;
	private EngineStateListener listener;
	private View view = null;
	private boolean hidesView = false;
	private boolean offsetInitialized = false;
	/**
	 * Built on the thread that constructs this engine, so the ready message is handled there; 100
	 * is the only code it acts on.
	 */
	private MessageHandler messageHandler = new MessageHandler();
	/**
	 * Set when the count changes, so the next setWorkspaceOffset resends the offset even if its
	 * value is unchanged.
	 */
	private boolean workspaceChanged = false;

	public LivebackEngine(Context context) {
		super();
		this.context = context;
		// releaseEngine and onTerminate remove this registration, and createEngine adds it again.
		Actioner.addCommandListener(this);
	}

	public void setSurfaceHolder(SurfaceHolder value) {
		surfaceHolder = value;

		if (engine != null)
			engine.setSurfaceHolder(value);
		// A null holder stops the drawer; a new holder starts it if every other condition of
		// resumeEngine holds.
		if (surfaceHolder != null)
			resumeEngine();
		else
			pauseEngine();
	}

	public void setSettingManager(SettingManager value) {
		settingManager = value;
	}

	private void releaseEngine() {
		LivebackLog.logDebug("[LivebackEngine.releaseLiveback]theme=" + theme.getThemeName());

		if (engine != null) {
			engine.release();
			engine = null;
		}

		Actioner.removeCommandListener(this);
	}

	private void createEngine() {
		LivebackLog.logDebug("[LivebackEngine.createLiveback]theme=" + theme.getThemeName());

		// Pushes the state gathered before loading finished: the workspace count as width, the
		// current index as height and the offset through setOffset.
		Element e = engine;
		if (surfaceHolder != null)
			e.setSurfaceHolder(surfaceHolder);

		e.setWidth(workspaceCount);
		e.setHeight(currentWorkspace);
		e.apply();
		e.setOffset(workspaceOffset);
		Actioner.addCommandListener(this);
		resumeEngine();
	}

	public void setTheme(ThemePackage theme) {
		if (theme == null)
			return;
		this.theme = theme;

		if (engine != null)
			releaseEngine();
		// The new load replaces the old one: the engine stays stopped until it has loaded, and a
		// ready message of the old load is dropped.
		loaded = false;
		messageHandler.removeMessages(100);

		// Reading and parsing run off the calling thread; success is reported back through message
		// 100.
		new LoadSchemeThread().start();
	}

	public void setView(View view) {
		this.view = view;
	}

	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// onReady fires before createEngine, so the listener is told before the drawer is
			// configured and started.
			if (msg.what == 100) {
				if (listener != null)
					listener.onReady(LivebackEngine.this);
				createEngine();
			}
			super.handleMessage(msg);
		}
	}
	
	private class LoadSchemeThread extends Thread {
		
		@Override
		public void run() {
			// Reads the theme field when the thread runs. With no liveback.xml, nothing is loaded
			// and loaded stays false.
			ThemePackage themePackage = theme;

			String scheme = null;
			scheme = themePackage.readText("liveback.xml");

			if (scheme != null) {
				ByteArrayInputStream stream = null;
				try {
					stream = new ByteArrayInputStream(scheme.getBytes("UTF-8"));
					if (loadScheme(stream, themePackage)) {
						// loaded is set before the message is sent, so the resumeEngine call from
						// createEngine can pass.
						loaded = true;
						Message msg = Message.obtain();
						msg.what = 100;
						messageHandler.sendMessage(msg);
					} else {
						// A failed parse releases any partly built drawer and unregisters from
						// Actioner.
						releaseEngine();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} finally {
					closeQuietly(stream);
				}
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			// Errors from closing are ignored.
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	private boolean loadScheme(InputStream is, ThemePackage themePackage) {

		LivebackLog.logDebug("[LivebackEngine.loadScheme]");

		// Cleared first, so a failure before createEngineOfType leaves no drawer.
		engine = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, null);

			// Skips to the first start tag; a document without one ends the loop at END_DOCUMENT
			// and then fails the root check.
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}

			// start_tag
			if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("liveback")) {
				// invalid scheme
				return false;
			}

			// The root must carry exactly one attribute, named type, whose value picks the drawer.
			if (parser.getAttributeCount() != 1)
				return LivebackConstants.reportErrorAtLine("incorrect attribute count", parser.getLineNumber());

			if (parser.getAttributeName(0).equals("type")) {
				engine = createEngineOfType(parser.getAttributeValue(0));
				if (engine == null) {
					return false;
				}

				engine.setTheme(theme);
				// The drawer continues reading from the root element with the same parser.
				if (!engine.loadScheme(parser)) {
					return false;
				}

			} else {
				return LivebackConstants.reportErrorAtLine("unknown attribute " + parser.getAttributeName(0), parser.getLineNumber());
			}

		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		} catch (IOException e1) {
			e1.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}

		return true;
	}

	/**
	 * Maps page, object, video and complex to their drawers; any other type gives null and fails
	 * the load.
	 */
	private Element createEngineOfType(String type) {

		Element e = null;

		if (type.equals("page")) {
			e = new PageLivebackDrawer(context);
		}

		else if (type.equals("object")) {
			e = new ObjectLivebackDrawer(context);
		}

		else if (type.equals("video")) {
			e = new VideoLivebackDrawer(context);

		} else if (type.equals("complex")) {
			e = new ActionDrawer(context);
		}

		return e;
	}

	public void onPause() {
		LivebackLog.logDebug("[LivebackEngine.onPause]theme=" + theme.getThemeName());
		running = false;
		pauseEngine();
	}

	public void onResume() {
		LivebackLog.logDebug("[LivebackEngine.onResume]theme=" + theme.getThemeName());
		running = true;
		resumeEngine();
	}

	private void resumeEngine() {
		// Starts only when every condition holds and the drawer is not already running; settings
		// are applied before each start.
		if (surfaceHolder != null && engine != null && loaded && running && visible && !engine.isRunning()) {
			showView();
			LivebackLog.logDebug("[LivebackEngine.resume]theme=" + theme.getThemeName());

			if (settingManager != null) {
				engine.applySettings(settingManager);
			}

			engine.start();
			if (listener != null)
				listener.onResumed(this);
		}
	}

	private void pauseEngine() {
		// Stops a running drawer as soon as any one resume condition fails.
		if ((surfaceHolder == null || engine == null || !loaded || !running || !visible) && engine != null
				&& engine.isRunning()) {
			LivebackLog.logDebug("[LivebackEngine.pause]theme=" + theme.getThemeName());
			hideView();
			engine.stop();
			if (listener != null)
				listener.onPaused(this);
		}
	}

	public void setVisible(boolean value) {
		visible = value;
		if (value)
			resumeEngine();
		else
			pauseEngine();
	}

	public void onTerminate() {
		LivebackLog.logDebug("[LivebackEngine.onTerminate]theme=" + theme.getThemeName());
		if (engine != null) {
			engine.release();
			engine = null;
		}
		loaded = false;
		// A ready message still waiting would create the released engine.
		messageHandler.removeMessages(100);
		Actioner.removeCommandListener(this);
	}

	public void setWorkspaceOffset(float value) {
		if (engine != null) {
			// Only a changed value reaches the drawer, unless the count changed since the last
			// send. Before the drawer exists, the value is not stored here.
			if (value != workspaceOffset || workspaceChanged) {
				workspaceOffset = value;
				engine.setOffset(value);
				
				if (workspaceChanged) {
					workspaceChanged = false;
				}
			}
		}
	}

	public void setWorkspaceCount(int value) {
		workspaceCount = value;

		if (engine != null) {
			LivebackLog.logDebug("[LivebackEngine.onChangeWorkspaceCount]");

			engine.setWidth(value);

			workspaceChanged = true;
		}
	}

	public void onTouch(MotionEvent event) {
		if (engine != null)
			engine.onTouchEvent(event);
	}

	public void setTouchEnabled(boolean enabled) {
		if (touchEnabled != enabled)
			touchEnabled = enabled;
	}

	public void setListener(EngineStateListener l) {
		this.listener = l;
	}

	private void showView() {
		if (hidesView && view != null)
			view.setVisibility(View.VISIBLE);
	}

	private void hideView() {
		if (hidesView && view != null && view.getVisibility() == View.VISIBLE)
			view.setVisibility(View.GONE);
	}

	@Override
	public void onVideoStarted() {
		hideView();
	}
	
	public void setCurrentWorkspace(int value) {
		LivebackLog.logDebug("[LivebackEngine.setCurrentWorkspace]index=" + value);
		currentWorkspace = value;
		
		// Only the first call seeds the offset from the index: with 5 workspaces, index 2 gives 2
		// / 4 = 0.5. A single workspace gives 0 instead of dividing by zero, so the count should
		// be set before this first call.
		if (!offsetInitialized) {
			float offset;
			if (workspaceCount == 1) {
				offset = 0;
				workspaceOffset = 0;
			} else {
				offset = (float)value / (workspaceCount - 1);
			}
			workspaceOffset = offset;
			offsetInitialized = true;
		}
		
		if (engine != null) {
			engine.setHeight(currentWorkspace);
		}
	}
	
	/**
	 * True only for a page drawer with touch enabled, or for a complex drawer that is paged with
	 * touch enabled.
	 */
	public boolean isTouchMode() {
		boolean value = false;
		if (engine != null) {
			if (engine.getName().equals("page")) {
				if (touchEnabled) {
					value = true;
				}
			} else if (engine.getName().equals("complex")) {
				ActionDrawer drawer = (ActionDrawer) engine;
				if (drawer.isPaged() && touchEnabled) {
					value = true;
				}
			}
		}
		return value;
	}

	public void setCommandListener(CommandListener listener) {
		this.commandListener = listener;
	}

	@Override
	public void onCommandReceive(String command, Object[] args) {
		// Commands that arrive with no listener set are dropped.
		if (commandListener != null) {
			commandListener.onCommand(command, args);
		}
	}
}
