/*
 * Drives LivebackManager and LivebackEngine end to end under Robolectric, loading in-memory theme
 * packages built by ThemeAssets and checking the pixels drawn into an off-screen bitmap. A test
 * writes a scheme string; load, or newEngine plus setTheme, opens it through ThemeManager. The
 * shared events list collects state callbacks and relayed commands in the order they arrive, so
 * assertions can compare the whole sequence. Drawing becomes visible by swapping the drawer's
 * SurfaceHolder for a Screen via reflection and then firing the TextureView's surface-available
 * callback. Time moves only when the main looper is idled or its clock is advanced.
 */
package com.prinedex.theme.liveback2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.themepackage.ThemeManager;
import com.prinedex.theme.themepackage.ThemePackage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The theme types (object, simple objects, complex, video) loaded through LivebackManager, the
 * manager's host calls, and LivebackEngine on a SurfaceHolder.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTypesTest {

	/**
	 * Prefixed to every liveback.xml so each scheme reaches the parser as a complete XML document.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	/**
	 * Receives every state callback and command in arrival order. Tests compare its toString, so
	 * order and repeats matter, and waitFor removes the entry it waited for.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private FrameLayout frame;
	private ThemePackage theme;

	/** A surface whose frames are drawn into a bitmap. */
	static class Screen implements SurfaceHolder {
		/**
		 * 240x400 matches the size that show passes to onSurfaceTextureAvailable, and box scans
		 * exactly these bounds.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		/**
		 * Every lock wraps the same bitmap, so each frame paints over the last and the bitmap
		 * keeps the latest frame. That is why unlockCanvasAndPost can do nothing.
		 */
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) { }
		public void addCallback(Callback callback) { }
		public void removeCallback(Callback callback) { }
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		public void setFixedSize(int width, int height) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { }
		public void setKeepScreenOn(boolean screenOn) { }
		public Rect getSurfaceFrame() { return null; }
		public Surface getSurface() { return null; }

		int at(int x, int y) { return bitmap.getPixel(x, y); }

		/** The bounds of the pixels of this colour; empty when there is none. */
		Rect box(int color) {
			// Starts inverted, which Rect treats as empty, so the first union replaces it
			// outright. With no match it stays empty. For example, white pixels only at x 100..119
			// and y 0..219 give Rect(100, 0, 120, 220).
			Rect r = new Rect(240, 400, 0, 0);
			for (int y = 0; y < 400; y++)
				for (int x = 0; x < 240; x++)
					if (bitmap.getPixel(x, y) == color) r.union(x, y, x + 1, y + 1);
			return r;
		}
	}

	/**
	 * Files come as alternating path and content pairs. They are added after the info and scheme
	 * pairs, and the method blocks until the theme reports applied.
	 */
	private LivebackManager load(String scheme, Object... files) throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
		LivebackManager manager = new LivebackManager(activity, frame);
		// Enabled before the theme arrives. While disabled the frame holds no child, as the
		// lifecycle test shows, and show reads the manager's view from the frame.
		manager.enable(true);
		manager.setLivebackStateCallback(new LivebackStateCallback() {
			public void onThemeLoaded(LivebackManager w) { }
			// Only applied, resumed and paused are recorded, so loaded and screen callbacks never
			// appear in the event assertions.
			public void onThemeApplied(LivebackManager w) { events.add("applied"); }
			public void onScreenOn(LivebackManager w) { }
			public void onScreenOff(LivebackManager w) { }
			public void onResumed(LivebackManager w) { events.add("resumed"); }
			public void onPaused(LivebackManager w) { events.add("paused"); }
		});
		manager.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) { events.add(command); }
		});
		// Four leading slots hold the two fixed pairs. For example, two caller pairs (four
		// objects) make an eight-slot array.
		Object[] all = new Object[files.length + 4];
		all[0] = "t/fg/liveback_info.xml";
		all[1] = "<theme-name>T</theme-name>\n";
		all[2] = "t/fg/liveback.xml";
		all[3] = HEAD + scheme;
		System.arraycopy(files, 0, all, 4, files.length);
		ThemeManager themeManager = new ThemeManager(ThemeAssets.of(activity, all));
		// Theme id t and folder fg select the t/fg/ prefix used by every path here.
		assertTrue(themeManager.openTheme("t", "fg"));
		theme = themeManager.getThemePackage();
		manager.onThemeChanged(theme);
		// The apply callback arrives later through the main looper, so the helper polls instead of
		// asserting at once.
		waitFor("applied");
		return manager;
	}

	/**
	 * Polls at most 100 times with 50 ms sleeps (about 5 s), idling the main looper each round so
	 * posted callbacks run. The assertion fails with the current list as its message, and remove
	 * drops the event so later list checks don't see it.
	 */
	private void waitFor(String event) throws Exception {
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events.toString(), events.remove(event));
	}

	/** Hands the drawer a screen to draw into, then shows the manager's view. */
	private TextureView show(LivebackManager manager, Screen screen) throws Exception {
		if (screen != null) {
			// Replaces the drawer's output with the given screen so frames land in its bitmap.
			// With null the manager's own drawing path is left alone, as the video test needs.
			Field drawer = LivebackManager.class.getDeclaredField("drawer");
			drawer.setAccessible(true);
			((Element) drawer.get(manager)).setSurfaceHolder(screen);
		}
		// The manager's view is the frame's last child; after a second theme change the frame
		// still holds only one.
		TextureView view = (TextureView) frame.getChildAt(frame.getChildCount() - 1);
		// A texture must be set so the listener can be called directly with 240x400, which is what
		// starts drawing.
		view.setSurfaceTexture(new SurfaceTexture(0));
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 240, 400);
		return view;
	}

	private static void idle(long ms) {
		// idleFor moves the looper clock forward and runs every task that falls due in that
		// window, so frame posts and creation intervals fire as if time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static MotionEvent event(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	@Test
	public void videoPlaysMutedAndLoopingOnTheTextureViewAndHidesTheProgressView() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			// Keeps each MediaPlayer as it is created, so the test can inspect the first one's
			// shadow.
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) { players.add(player); }
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				// Every data source reports a 5000 ms duration and a 10 ms preparation delay.
				return new ShadowMediaPlayer.MediaInfo(5000, 10);
			}
		});
		// The src attribute lists two files separated by '|'. Only the first player is checked.
		LivebackManager manager = load("<liveback type=\"video\"><video src=\"a.mp4|b.mp4\" x=\"0\" y=\"0\" width=\"240\" height=\"400\"/></liveback>",
				"t/fg/a.mp4", new byte[64], "t/fg/b.mp4", new byte[32]);
		View progress = new View(activity);
		progress.setVisibility(View.GONE);
		manager.setProgressView(progress);
		show(manager, null);
		// The progress view is made visible when the surface becomes available, even though it
		// started out GONE.
		assertEquals(View.VISIBLE, progress.getVisibility());
		// 100 ms is enough to pass the 10 ms preparation delay, so playback has started by the
		// checks below.
		idle(100);
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// A left volume of zero is how muting shows on the shadow.
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertTrue(players.get(0).isLooping());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void objectThemeSpawnsParticlesThatFallAreRecycledAndFollowDrags() throws Exception {
		LivebackManager manager = load("<liveback type=\"object\">\n"
				+ " <background src=\"bg.png\"/>\n"
				+ " <object src=\"dot.png\" creationInterval=\"100\" direction=\"down\" minAngle=\"0\" maxAngle=\"0\""
				+ " minSpeed=\"10\" maxSpeed=\"10\" startMinX=\"100\" startMaxX=\"100\" startMinY=\"0\" startMaxY=\"0\""
				+ " endMinX=\"0\" endMaxX=\"0\" endMinY=\"50%\" endMaxY=\"50%\" touchTracking=\"true\"/>\n"
				+ "</liveback>\n",
				"t/fg/bg.png", ThemeAssets.png(240, 400, Color.DKGRAY), "t/fg/dot.png", ThemeAssets.png(20, 20, Color.WHITE));
		Screen screen = new Screen();
		show(manager, screen);
		// Nothing has spawned yet right after show; the first particle waits for the creation
		// interval.
		assertTrue(screen.box(Color.WHITE).isEmpty());
		// One particle every 100 ms falls 10 px a frame in the column x 100..120 to the end bound
		// y 200 (50%), where it is taken away.
		idle(2000);
		// Right 120 is x 100 plus the 20 px dot width. Bottom 220 is the last drawn top of 200
		// plus the 20 px dot height.
		assertEquals(new Rect(100, 0, 120, 220), screen.box(Color.WHITE));
		// A drag of 80 px to the right shifts the falling particles 20 px a frame.
		manager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
		manager.onTouchEvent(event(MotionEvent.ACTION_MOVE, 180, 300));
		idle(100);
		// A right edge past 160 means the particles moved at least 40 px beyond their normal edge
		// of 120 within 100 ms.
		assertTrue(screen.box(Color.WHITE).right > 160);
		manager.onTouchEvent(event(MotionEvent.ACTION_UP, 180, 300));
		idle(2000);
		// After release, the shifted particles have been removed and new ones fall in the original
		// column again.
		assertEquals(new Rect(100, 0, 120, 220), screen.box(Color.WHITE));
	}

	@Test
	public void simpleObjectsAreDrawnCountedCreatedAndRemovedByTheirOwnTriggers() throws Exception {
		LivebackManager manager = load("<liveback type=\"complex\">\n"
				+ " <transition type=\"none\"><background page=\"room\"/></transition>\n"
				+ " <page name=\"room\" src=\"bg.png\">\n"
				+ "  <simpleObject name=\"ball\" src=\"ball.png\">\n"
				+ "   <instantTrigger><do action=\"hi\"/></instantTrigger>\n"
				+ "   <touchUpTrigger><do action=\"bye\"/></touchUpTrigger>\n"
				+ "   <action name=\"hi\"><actionSequence><sendCommand command=\"born\"/></actionSequence></action>\n"
				+ "   <action name=\"bye\"><actionSequence><remove/></actionSequence></action>\n"
				+ "   <instance left=\"20\" top=\"20\"/>\n"
				+ "   <instance left=\"150\" top=\"20\"/>\n"
				+ "  </simpleObject>\n"
				+ "  <touchUpTrigger left=\"0\" top=\"300\" width=\"120\" height=\"100\"><do action=\"make\"/></touchUpTrigger>\n"
				+ "  <touchUpTrigger left=\"120\" top=\"300\" width=\"120\" height=\"100\"><do action=\"count\"/></touchUpTrigger>\n"
				+ "  <action name=\"make\"><actionSequence><create name=\"ball\" left=\"100\" top=\"200\"/></actionSequence></action>\n"
				+ "  <action name=\"count\"><actionSequence><sendCommand command=\"TOSTRING(OBJECTCOUNT(room,ball))\"/></actionSequence></action>\n"
				+ " </page>\n"
				+ "</liveback>\n",
				"t/fg/bg.png", ThemeAssets.png(240, 400, Color.DKGRAY), "t/fg/ball.png", ThemeAssets.png(20, 20, Color.WHITE));
		Screen screen = new Screen();
		show(manager, screen);
		idle(100);
		// Each of the two declared instances runs its instant trigger once, so born arrives twice
		// after resumed.
		assertEquals("[resumed, born, born]", events.toString());
		events.clear();
		assertEquals(Color.WHITE, screen.at(25, 25));
		assertEquals(Color.WHITE, screen.at(155, 25));

		// The touch at 200,350 hits the count zone and sends 2; the ball at 25,25 is then removed,
		// and the next count sends 1. Making a ball at 100,200 sends born and the count becomes 2.
		// Removing it and the ball at 155,25 brings the count to 0.
		ThemeAssets.touch(manager, 200, 350);
		ThemeAssets.touch(manager, 25, 25);
		ThemeAssets.touch(manager, 200, 350);
		// The dark grey background now shows where the removed ball was.
		assertEquals(Color.DKGRAY, screen.at(25, 25));
		// The created ball runs its own instant trigger, and its touch removes it like the others.
		ThemeAssets.touch(manager, 50, 350);
		ThemeAssets.touch(manager, 200, 350);
		// The created ball sits at left 100 and top 200, so it covers 105,205.
		assertEquals(Color.WHITE, screen.at(105, 205));
		ThemeAssets.touch(manager, 105, 205);
		ThemeAssets.touch(manager, 155, 25);
		ThemeAssets.touch(manager, 200, 350);
		assertEquals("[2, 1, born, 2, 0]", events.toString());
		assertTrue(screen.box(Color.WHITE).isEmpty());
	}

	@Test
	public void complexThemeChangesToANamedPageThroughItsTransition() throws Exception {
		LivebackManager manager = load("<liveback type=\"complex\">\n"
				+ " <transition type=\"slide\"><background page=\"first\"/></transition>\n"
				+ " <page name=\"first\" src=\"red.png\">\n"
				+ "  <touchUpTrigger><do action=\"go\"/></touchUpTrigger>\n"
				+ "  <action name=\"go\"><actionSequence><changePage toPage=\"second\" effect=\"dissolve\" duration=\"40000\"/></actionSequence></action>\n"
				+ " </page>\n"
				+ " <page name=\"second\" src=\"blue.png\"/>\n"
				+ " <simpleObject name=\"star\" src=\"dot.png\"><instance left=\"10\" top=\"10\"/></simpleObject>\n"
				+ " <action name=\"shared\"><actionSequence><sendCommand command=\"shared\"/></actionSequence></action>\n"
				+ "</liveback>\n",
				"t/fg/red.png", ThemeAssets.png(120, 200, Color.RED), "t/fg/blue.png", ThemeAssets.png(120, 200, Color.BLUE),
				"t/fg/dot.png", ThemeAssets.png(10, 10, Color.WHITE));
		Screen screen = new Screen();
		show(manager, screen);
		// Pages of 120x200 are fitted to the 240x400 screen; the drawer's objects take that scale.
		assertEquals(Color.RED, screen.at(200, 350));
		// The 10x10 star at 10,10 is doubled by the 2x page fit to 20..40.
		assertEquals(new Rect(20, 20, 40, 40), screen.box(Color.WHITE));
		// The page's touch-up trigger has no bounds, so a touch anywhere on it runs go.
		manager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		manager.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 100));
		// A timed action reposts itself at once until the clock moves, which idling never does.
		for (int i = 0; i < 6; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// 20000 ms is half of the 40000 ms dissolve.
		idle(20000);
		// Half way the two pages are blended, the next one fitted to the whole canvas too.
		int blend = screen.at(200, 350);
		// Both channels above 60 show a mix rather than pure red or pure blue. The hex value is
		// printed on failure.
		assertTrue(Integer.toHexString(blend), Color.red(blend) > 60 && Color.blue(blend) > 60);
		// 20000 plus 21000 is 41000 ms, past the 40000 ms duration, so only the second page
		// remains.
		idle(21000);
		assertEquals(Color.BLUE, screen.at(200, 350));
	}

	@Test
	public void hostCallsScrollPagesAndRunTheLifecycle() throws Exception {
		String scheme = "<liveback type=\"page\">\n"
				+ " <transition type=\"slide\">\n"
				+ "  <background src=\"red.png\"/>\n"
				+ "  <background src=\"green.png\">\n"
				+ "   <image src=\"dot.png\" left=\"0\" top=\"0\">\n"
				+ "    <touchUpTrigger><do action=\"u\"/></touchUpTrigger>\n"
				+ "    <action name=\"u\"><actionSequence><sendCommand command=\"unlock\"/></actionSequence></action>\n"
				+ "   </image>\n"
				+ "  </background>\n"
				+ " </transition>\n"
				+ "</liveback>\n";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LivebackManager manager = load(scheme, "t/fg/red.png", ThemeAssets.png(240, 400, Color.RED),
				"t/fg/green.png", ThemeAssets.png(240, 400, Color.GREEN), "t/fg/dot.png", ThemeAssets.png(40, 40, Color.WHITE));
		// Three workspaces on the second: the second page shows.
		manager.onChangeWorkspaceCount(3);
		manager.setCurrentWorkspace(1);
		// An offset of 0.5 agrees with workspace 1 of 3; 0.75 below is half a workspace further.
		manager.onChangeOffsets(0.5f);
		Screen screen = new Screen();
		show(manager, screen);
		assertEquals("[resumed]", events.toString());
		assertEquals(Color.GREEN, screen.at(120, 200));
		// Half a workspace on, the first page slides in from the right.
		manager.onChangeOffsets(0.75f);
		// At 0.75 the seam sits at x 120: green remains to its left and red has come in on the
		// right.
		assertEquals(Color.GREEN, screen.at(100, 200));
		assertEquals(Color.RED, screen.at(140, 200));
		// Rolling is off until enableRolling turns it on.
		assertFalse(manager.isLivebackRolling());
		manager.enableRolling(true);
		assertTrue(manager.isLivebackRolling());

		manager.onPause();
		manager.onResume();
		// Each pause and resume is reported once, in call order.
		assertEquals("[resumed, paused, resumed]", events.toString());
		manager.enable(false);
		// Disabling removes the manager's view from the frame, and enabling adds exactly one back.
		assertEquals(0, frame.getChildCount());
		manager.enable(true);
		assertEquals(1, frame.getChildCount());

		// A second theme change replaces the view, and commands still reach the host.
		events.clear();
		// The same package is applied again, so only the view changes.
		manager.onThemeChanged(theme);
		waitFor("applied");
		assertEquals(1, frame.getChildCount());
		show(manager, screen);
		// The 40x40 image at 0,0 covers 20,20, so this touch runs its unlock command.
		ThemeAssets.touch(manager, 20, 20);
		assertEquals("[resumed, unlock]", events.toString());
		// Terminated before the surface of its new view shows, the manager neither starts nor
		// takes touches.
		manager.enable(false);
		manager.enable(true);
		manager.onTerminate();
		// With a null screen, show only fires the surface callback; after terminate nothing should
		// resume or draw.
		show(manager, null);
		ThemeAssets.touch(manager, 20, 20);
		// Only paused is added: terminate reports it, and neither resumed nor unlock follows.
		assertEquals("[resumed, unlock, paused]", events.toString());
	}

	@Test
	public void engineRunsItsDrawerOnASurfaceWhileVisibleAndRelaysCommands() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ThemeManager themeManager = new ThemeManager(ThemeAssets.of(activity,
				"e/fg/liveback_info.xml", "<theme-name>E</theme-name>\n",
				"e/fg/liveback.xml", HEAD + "<liveback type=\"page\"><transition type=\"none\"><background src=\"bg.png\">\n"
						+ " <image src=\"dot.png\" left=\"0\" top=\"0\"><touchUpTrigger><do action=\"u\"/></touchUpTrigger>\n"
						+ "  <action name=\"u\"><actionSequence><sendCommand command=\"unlock\"/></actionSequence></action></image>\n"
						+ "</background></transition></liveback>\n",
				"e/fg/bg.png", ThemeAssets.png(240, 400, Color.GREEN), "e/fg/dot.png", ThemeAssets.png(40, 40, Color.WHITE)));
		assertTrue(themeManager.openTheme("e", "fg"));
		LivebackEngine engine = newEngine();
		engine.setTheme(themeManager.getThemePackage());
		// The engine signals a finished load through onReady, not through an applied callback.
		waitFor("ready");
		Screen screen = new Screen();
		engine.setSurfaceHolder(screen);
		// A surface alone does not resume the engine; it must also be visible.
		assertEquals("[]", events.toString());
		engine.setVisible(true);
		// No idling happens before this check, so the first frame is drawn during setVisible
		// itself.
		assertEquals(Color.GREEN, screen.at(120, 200));
		engine.onTouch(event(MotionEvent.ACTION_DOWN, 20, 20));
		engine.onTouch(event(MotionEvent.ACTION_UP, 20, 20));
		// Idling delivers the relayed command posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Taking the surface away pauses the engine.
		engine.setSurfaceHolder(null);
		assertEquals("[resumed, unlock, paused]", events.toString());
		// A theme change keeps relaying commands.
		engine.setTheme(themeManager.getThemePackage());
		waitFor("ready");
		// The engine is still visible, so giving the surface back after the reload resumes it.
		engine.setSurfaceHolder(screen);
		engine.onTouch(event(MotionEvent.ACTION_DOWN, 20, 20));
		engine.onTouch(event(MotionEvent.ACTION_UP, 20, 20));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[resumed, unlock, paused, resumed, unlock]", events.toString());
	}

	/** An engine on the activity for one workspace; its state changes and commands go to events. */
	private LivebackEngine newEngine() {
		LivebackEngine engine = new LivebackEngine(activity);
		engine.setListener(new LivebackEngine.EngineStateListener() {
			public void onReady(LivebackEngine e) { events.add("ready"); }
			public void onPaused(LivebackEngine e) { events.add("paused"); }
			public void onResumed(LivebackEngine e) { events.add("resumed"); }
		});
		engine.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) { events.add(command); }
		});
		engine.setWorkspaceCount(1);
		return engine;
	}

	/** Waits until the engine's load has posted its ready message, without handling it. */
	private static void waitPosted(LivebackEngine engine) throws Exception {
		Field field = LivebackEngine.class.getDeclaredField("messageHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(engine);
		// Polls only hasMessages and never idles, so the queued message stays unhandled.
		for (int i = 0; i < 100 && !handler.hasMessages(100); i++) Thread.sleep(50);
		assertTrue(handler.hasMessages(100));
	}

	@Test
	public void engineReportsRejectedSchemesAndRunsOnlyTheLatestLoad() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String page = HEAD + "<liveback type=\"page\"><transition type=\"none\"><background src=\"bg.png\">";
		String end = "</background></transition></liveback>\n";
		// Five themes: three malformed schemes, then a and b, which differ only in dot colour.
		String[] names = { "odd", "cut", "size", "a", "b" };
		String[] schemes = { HEAD + "<liveback kind=\"page\"/>", HEAD + "<liveback type=\"page\"",
				page + "<text text=\"x\" textSize=\"big\"/>" + end, page + "<image src=\"dot.png\" left=\"0\" top=\"0\"/>" + end,
				page + "<image src=\"dot.png\" left=\"0\" top=\"0\"/>" + end };
		List<Object> files = new ArrayList<Object>();
		for (int i = 0; i < names.length; i++) {
			String dir = "e/" + names[i] + "/";
			// Every folder gets the same four files; the dot is blue only for index 4, theme b.
			files.addAll(Arrays.asList(dir + "liveback_info.xml", "<theme-name>E</theme-name>\n", dir + "liveback.xml", schemes[i],
					dir + "bg.png", ThemeAssets.png(240, 400, Color.GREEN), dir + "dot.png", ThemeAssets.png(40, 40, i == 4 ? Color.BLUE : Color.WHITE)));
		}
		ThemeManager themes = new ThemeManager(ThemeAssets.of(activity, files.toArray()));
		LivebackEngine engine = newEngine();
		Screen screen = new Screen();
		engine.setSurfaceHolder(screen);
		engine.setVisible(true);
		// A root without type, a cut file and a text size that is no number are reported, and no
		// engine is made.
		String[] errors = { "unknown attribute kind", "unknown error", "invalid attribute value big" };
		for (int i = 0; i < errors.length; i++) {
			ShadowLog.clear();
			assertTrue(themes.openTheme("e", names[i]));
			engine.setTheme(themes.getThemePackage());
			// The rejection is logged off the main thread, so this waits up to about 5 s for the
			// first LivebackScheme entry before idling.
			for (int j = 0; j < 100 && ShadowLog.getLogsForTag("LivebackScheme").isEmpty(); j++) Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// An empty string when nothing was logged makes the assertion below fail with an empty
			// message instead of throwing.
			String log = ShadowLog.getLogsForTag("LivebackScheme").isEmpty() ? "" : ShadowLog.getLogsForTag("LivebackScheme").get(0).msg;
			assertTrue(log, log.startsWith(errors[i]));
		}
		// No rejected scheme produced ready, resumed or any command.
		assertEquals("[]", events.toString());

		// A load whose ready message still waits is dropped by a terminate or by the next theme,
		// whose image of the same name is drawn.
		assertTrue(themes.openTheme("e", "a"));
		engine.setTheme(themes.getThemePackage());
		waitPosted(engine);
		// Terminate drops the waiting ready message; the idle that follows confirms that nothing
		// runs.
		engine.onTerminate();
		shadowOf(Looper.getMainLooper()).idle();
		// Theme a is loaded again and left waiting, so the load of b must supersede it.
		engine.setTheme(themes.getThemePackage());
		waitPosted(engine);
		assertTrue(themes.openTheme("e", "b"));
		engine.setTheme(themes.getThemePackage());
		waitFor("ready");
		// The extra sleep and idle give a superseded load time to post; still only one resumed
		// appears.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[resumed]", events.toString());
		// A blue dot at 20,20 proves that theme b was drawn, not a.
		assertEquals(Color.BLUE, screen.at(20, 20));
		// Terminated, the engine relays no more commands.
		engine.onTerminate();
		// A command broadcast after terminate is not appended to events.
		new Actioner(null).broadcastCommand("late", null);
		assertEquals("[resumed]", events.toString());
	}
}
