/*
 * Loads small themes through the real LivebackManager, renders them into a 480x800 bitmap in place
 * of the TextureView, and checks the commands the themes send and the pixels they draw. load wraps
 * a body in a complex theme with a single page, waits for the view, requires that the scheme
 * logged nothing, starts the surface and swaps in a view backed by the bitmap. idle, later and
 * touch then drive the main looper, the shadow clock and the manager. Each test covers one family:
 * triggers, expression functions, actions from XML and from JSON, pause and suspend, and every
 * component kind.
 */
package com.prinedex.theme.liveback2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.action.ActionSequence;
import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.themepackage.ThemeManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The theme scheme as an author writes it: each group of kinds in one small theme, loaded through
 * LivebackManager as LockerActivity loads it, drawn on a 480x800 screen and probed through
 * sendCommand, whose command and params reach the host's CommandListener.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeSchemeTest {

	/**
	 * Each entry is the command name followed, when there are args, by Arrays.toString of them,
	 * e.g. n[60] or box[210, 280, ...].
	 */
	private final List<String> commands = new ArrayList<String>();
	/**
	 * Stands in for the screen: the replacement TextureView hands out a Canvas over this bitmap,
	 * so every frame lands here.
	 */
	private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	private Activity activity;
	private LivebackManager manager;
	/**
	 * Read from the manager's private drawer field by reflection in load.
	 */
	private ActionDrawer drawer;

	/** Loads a complex theme with one page "main" holding body; files are more theme files. */
	private void load(String body, Object... files) throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		manager = new LivebackManager(activity, frame);
		manager.enable(true);
		manager.onChangeWorkspaceCount(1);
		manager.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) {
				commands.add(command + (args == null ? "" : Arrays.toString(args)));
			}
		});
		// The first six entries are three path/content pairs: info, background and scheme. copyOf
		// grows the array to 6 + files.length, so the caller's pairs are copied in after them.
		Object[] all = Arrays.copyOf(new Object[] { "t/fg/liveback_info.xml", "<theme-name>T</theme-name>",
				"t/fg/bg.png", ThemeAssets.png(480, 800, Color.DKGRAY),
				"t/fg/liveback.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<liveback type=\"complex\">"
						+ "<transition type=\"none\"><background page=\"main\"/></transition>"
						+ "<page name=\"main\" src=\"bg.png\">" + body + "</page></liveback>" }, 6 + files.length);
		System.arraycopy(files, 0, all, 6, files.length);
		ThemeManager themes = new ThemeManager(ThemeAssets.of(activity, all));
		assertTrue(themes.openTheme("t", "fg"));
		manager.onThemeChanged(themes.getThemePackage());
		// Waits for the view the manager adds to frame, up to 100 rounds of 50 ms, running due
		// tasks between sleeps.
		for (int i = 0; i < 100 && frame.getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		String log = "";
		// Collects every message logged under the LivebackScheme tag; the theme must load with
		// none, and the assert prints any that appear.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LivebackScheme")) log += item.msg + "\n";
		assertEquals("", log);
		TextureView view = (TextureView) frame.getChildAt(0);
		// The simulated surface starts the drawer, as in LivebackManagerTest.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 800);
		Field field = LivebackManager.class.getDeclaredField("drawer");
		field.setAccessible(true);
		drawer = (ActionDrawer) field.get(manager);
		// The drawer draws on the test's screen bitmap.
		drawer.setTextureView(new TextureView(activity) {
			public Canvas lockCanvas() { return new Canvas(screen); }
			// Posting does nothing, so each drawn frame simply stays in screen.
			public void unlockCanvasAndPost(Canvas canvas) { }
		});
		// Lets the tasks queued by the start run, so instant, time and date triggers have already
		// fired when load returns.
		idle();
	}

	/**
	 * Runs what is due now. A running timed action reposts itself without delay until the clock
	 * moves, so the tasks are run one by one and a bounded number of times.
	 */
	private void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
	}

	/**
	 * Sends one event, unlike ThemeAssets.touch, and does not run the looper; callers idle or
	 * advance time themselves.
	 */
	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		manager.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Runs pending tasks, then has the drawer lay out and paint a frame into screen.
	 */
	private void draw() {
		idle();
		drawer.updateLayout();
	}

	/** Reads the digit (or frame index) an image of colour rgb(200, 0, 20 * n) shows at x,y. */
	private int digit(int x, int y) {
		// Example: d7 is rgb(200, 0, 140), so blue 140 / 20 = 7; the f images use the same blue
		// steps, so f1 reads as 1.
		return Color.blue(screen.getPixel(x, y)) / 20;
	}

	private static byte[] png(int color) {
		return ThemeAssets.png(10, 10, color);
	}

	/** Digit images d0..d9 and frames f0..f6, 10x10, told apart by their blue channel. */
	private static Object[] digits(Object... more) {
		// Entries 0..19 are the d0..d9 pairs, 20..39 are f0..f9 pairs, and the extra files follow
		// from index 40.
		Object[] files = new Object[40 + more.length];
		for (int i = 0; i < 10; i++) {
			files[2 * i] = "t/fg/d" + i + ".png";
			files[2 * i + 1] = png(Color.rgb(200, 0, 20 * i));
		}
		for (int i = 0; i < 10; i++) {
			files[20 + 2 * i] = "t/fg/f" + i + ".png";
			files[21 + 2 * i] = png(Color.rgb(0, 200, 20 * i));
		}
		System.arraycopy(more, 0, files, 40, more.length);
		return files;
	}

	/**
	 * The ten frames in digit order, so a value v shows frame dv.
	 */
	private static final String DIGITS = "d0.png;d1.png;d2.png;d3.png;d4.png;d5.png;d6.png;d7.png;d8.png;d9.png";
	/**
	 * Two num slots 10 px apart, for a tens digit and a units digit.
	 */
	private static final String TWO = "<num left=\"0\" top=\"0\"/><num left=\"10\" top=\"0\"/>";

	/** A trigger that runs a scheme of the same element whose only step sends command. */
	private static String say(String trigger, String command) {
		// Example: for dayTrigger distance="1" the first space is at 10, so the closing tag is
		// </dayTrigger>; a trigger with no attributes is used whole.
		int end = trigger.indexOf(' ') > 0 ? trigger.indexOf(' ') : trigger.length();
		return "<" + trigger + "><do action=\"" + command + "\"/></" + trigger.substring(0, end) + ">"
				+ "<action name=\"" + command + "\"><actionSequence><sendCommand command=\"" + command + "\"/></actionSequence></action>";
	}

	@After
	public void release() {
		// onTerminate is skipped when load failed before creating a manager; idle then runs
		// whatever the shutdown posted.
		if (manager != null) manager.onTerminate();
		idle();
	}

	@Test
	public void everyTriggerKindFires() throws Exception {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		String today = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH);
		// The windows are built around now so the test holds at any hour: time runs from an hour
		// ago to 59 minutes past the next hour, wrapping with % 24 (at hour 0, from 23:0 to 1:59),
		// and otherTime starts two hours ahead, so it never holds.
		load(say("touchDownTrigger left=\"0\" top=\"700\" width=\"100\" height=\"100\"", "pageDown")
				+ say("touchUpTrigger left=\"0\" top=\"700\" width=\"100\" height=\"100\"", "pageUp")
				+ say("touchTrigger left=\"0\" top=\"700\" width=\"100\" height=\"100\"", "pageTouch")
				+ say("touchMoveTrigger", "pageMove")
				+ say("stateTrigger state=\"go\"", "state")
				+ say("timeTrigger from=\"" + (hour + 23) % 24 + ":0\" to=\"" + (hour + 1) % 24 + ":59\"", "time")
				+ say("timeTrigger from=\"" + (hour + 2) % 24 + ":0\" to=\"" + (hour + 3) % 24 + ":0\"", "otherTime")
				+ say("dateTrigger from=\"" + today + "\" to=\"" + today + "\"", "date")
				+ say("dayTrigger distance=\"0\"", "day")
				+ say("dayTrigger distance=\"1\"", "tomorrow")
				+ say("systemTrigger type=\"screenOn\"", "screenOn") + say("systemTrigger type=\"screenOff\"", "screenOff")
				+ say("systemTrigger type=\"powerConnected\"", "plugged") + say("systemTrigger type=\"powerDisconnected\"", "unplugged")
				+ say("systemTrigger type=\"battery\"", "battery")
				+ say("instantTrigger", "instant") + say("instantTrigger name=\"off\" enable=\"false\"", "disabled")
				+ "<instantTrigger><do action=\"n\" init=\"SETLVAR(n,5)\" if=\"GT(GETLVAR(n),4)\" pre=\"SETLVAR(n,PLUS(GETLVAR(n),1))\""
				+ " param=\"SETLVAR(n,MULTI(GETLVAR(n),10))\"/><do action=\"n\" if=\"LT(GETLVAR(n),4)\"/></instantTrigger>"
				+ "<action name=\"n\"><actionSequence><sendCommand command=\"n\" param=\"TOSTRING(GETLVAR(n))\"/></actionSequence></action>"
				+ "<image name=\"btn\" src=\"red.png\" left=\"200\" top=\"200\">" + say("touchDownTrigger", "btnDown")
				+ say("touchUpTrigger", "btnUp") + say("touchTrigger", "btnTouch") + say("instantTrigger", "btnInstant")
				+ "<touchUpTrigger left=\"0\" top=\"0\" width=\"5\" height=\"5\"><do target=\"main\" action=\"go\"/></touchUpTrigger>"
				+ "<action name=\"go\"><actionSequence><changeState toState=\"go\"/></actionSequence></action></image>",
				"t/fg/red.png", ThemeAssets.png(40, 40, Color.RED));
		// Only triggers that hold at load have fired; disabled, otherTime and tomorrow have not.
		// For n, init sets 5, 5 > 4 passes, pre makes it 6 and param makes it 60 before the action
		// sends it. The second do sees 60, not below 4, and is skipped.
		assertEquals("[btnInstant, time, date, day, instant, n[60]]", commands.toString());
		commands.clear();

		// 50,750 is inside the page's 100x100 box at 0,700, so down, touch and up fire in that
		// order.
		ThemeAssets.touch(manager, 50, 750);
		// 220,220 is inside the 40x40 image at 200,200 but outside its 5x5 corner box, so only the
		// image's three touch triggers fire.
		ThemeAssets.touch(manager, 220, 220);
		// 202,202 is also inside the 5x5 box at the image's corner, so its touch-up changes main
		// to state go, and the page's stateTrigger sends state.
		ThemeAssets.touch(manager, 202, 202);
		// The page's touchMoveTrigger has no box, so a move anywhere fires it.
		touch(MotionEvent.ACTION_MOVE, 300, 300);
		idle();
		assertEquals("[pageDown, pageTouch, pageUp, btnDown, btnTouch, btnUp, btnDown, btnTouch, btnUp, state, pageMove]", commands.toString());
		commands.clear();

		Context app = RuntimeEnvironment.getApplication();
		// The broadcasts reach the system triggers. The USB-plugged battery change gives plugged
		// and then battery, and the one with plugged 0 gives unplugged and then battery.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra("level", 30).putExtra("scale", 100));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0).putExtra("level", 30).putExtra("scale", 100));
		idle();
		assertEquals("[screenOff, screenOn, plugged, battery, unplugged, battery]", commands.toString());
	}

	@Test
	public void everyFunctionEvaluates() throws Exception {
		// A sticky broadcast set before load puts the battery at 45 of 100, so BATTERYLEVEL reads
		// 45 and the battery trigger fires once at start.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
		// The touch-up param runs before the action: f = 7 / 2 = 3.5; b = (1 < 2 or 1 > 2) and not
		// 1 == 2 = true, so c = yes; l = 1 + 2 = 3; d = yes, since 2 <= 2, 3 >= 3, ab equals ab,
		// and TEXT of none, which the page lacks, is empty.
		load(say("systemTrigger type=\"battery\"", "battery")
				+ "<touchUpTrigger><do action=\"f\" param=\"SETFVAR(f,DIVF(L2F(7),2));SETBVAR(b,AND(OR(LT(1,2),GT(1,2)),NOT(EQ(1,2))));"
				+ "CONDITION(GETBVAR(b),SETSVAR(c,yes),SETSVAR(c,no));SETLVAR(l,PLUS(1,2));"
				+ "CONDITION(AND(AND(LTE(2,2),GTE(3,3)),AND(EQUAL(ab,ab),EMPTY(TEXT(none)))),SETSVAR(d,yes);NULL(),SETSVAR(d,no))\"/></touchUpTrigger>"
				+ "<action name=\"f\"><actionSequence><sendCommand command=\"f\" param=\"TOSTRING(PLUS(2,3));TOSTRING(MINUS(2,5));"
				+ "TOSTRING(MULTI(4,5));TOSTRING(DIV(17,5));TOSTRING(MOD(17,5));TOSTRING(MAX(4,9));TOSTRING(MIN(4,9));TOSTRING(RANDOM(6,6));"
				+ "TOSTRING(GETLVAR(l));TOSTRING(F2L(MULTIF(GETFVAR(f),10)));TOSTRING(F2L(SQRT(L2F(81))));TOSTRING(F2L(PLUSF(1.5,MINUSF(4,0.5))));"
				+ "TOSTRING(F2L(MAXF(MINF(2.5,8),1)));GETSVAR(c);GETSVAR(d);TOSTRING(TOUCHX(main));TOSTRING(TOUCHY(main));"
				+ "TOSTRING(TOUCHDELTAX(main));TOSTRING(TOUCHDELTAY(main));TOSTRING(BATTERYLEVEL(main))\"/></actionSequence></action>");
		// Down at 100,200, then a move to 130,260: TOUCHX and TOUCHY report the down point, and
		// the deltas are 30 and 60.
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 130, 260);
		touch(MotionEvent.ACTION_UP, 130, 260);
		idle();
		// Worked values: 17 / 5 = 3 and 17 % 5 = 2 in integer maths; RANDOM(6,6) can only be 6;
		// F2L(3.5 * 10) = 35; SQRT(81) = 9; 1.5 + (4 - 0.5) = 5; max(min(2.5, 8), 1) = 2.5,
		// truncated to 2.
		assertEquals("[battery, f[5, -3, 20, 3, 2, 9, 4, 6, 3, 35, 9, 5, 2, yes, yes, 100, 200, 30, 60, 45]]", commands.toString());
	}

	/**
	 * Makes a 40x40 touch-up button at left,700 that runs action on target; lefts 0, 50, 100 and
	 * so on place the buttons side by side.
	 */
	private static String on(int left, String target, String action) {
		return "<touchUpTrigger left=\"" + left + "\" top=\"700\" width=\"40\" height=\"40\"><do target=\"" + target
				+ "\" action=\"" + action + "\"/></touchUpTrigger>";
	}

	private static String scheme(String name, String steps) {
		return "<action name=\"" + name + "\"><actionSequence>" + steps + "</actionSequence></action>";
	}

	/**
	 * Advances the shadow clock one millisecond at a time and runs due tasks after each step, so
	 * timed steps see every moment instead of one jump.
	 */
	private void later(long ms) {
		for (long i = 0; i < ms; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			idle();
		}
	}

	/**
	 * box starts at 100,100 in state s1; label is a 100x30 text that reads Hi.
	 */
	private static final String BOX = "<image name=\"box\" src=\"red.png\" left=\"100\" top=\"100\" state=\"s1\"/>"
			+ "<text name=\"label\" text=\"Hi\" left=\"0\" top=\"0\" width=\"100\" height=\"30\"/>";

	/**
	 * Sends box's x, y, angle, scale, alpha, state and link as one command, in that order.
	 */
	private static final String REPORT = "<sendCommand command=\"box\" param=\"TOSTRING(CURRENTX(box));TOSTRING(CURRENTY(box));"
			+ "TOSTRING(CURRENTANGLE(box));TOSTRING(CURRENTSCALE(box));TOSTRING(CURRENTALPHA(box));STATE(box);LINK(box)\"/>";

	@Test
	public void everyActionRunsFromXml() throws Exception {
		load(BOX + "<instantTrigger><do target=\"box\" action=\"anim\"/><do target=\"label\" action=\"txt\"/></instantTrigger>"
				+ scheme("anim", "<move left=\"200\" top=\"300\" duration=\"100\"/>"
						+ "<deltaMove deltaX=\"10\" deltaY=\"-20\" duration=\"100\" interpolator=\"accelerate\"/>"
						+ "<rotate toAngle=\"90\" duration=\"100\"/><scale toScale=\"50\" duration=\"100\"/>"
						+ "<changeAlpha toAlpha=\"20\" duration=\"100\"/><changeAlpha toAlpha=\"80\" duration=\"10:100\"/>"
						+ "<changeState toState=\"s2\"/><changeLink toLink=\"web;example.org\"/>"
						+ "<changeImage toImage=\"blue.png\" duration=\"0\"/><vibrate duration=\"50\"/>" + REPORT)
				+ scheme("txt", "<wait duration=\"50\"/><changeText toText=\"Bye\"/><sendCommand command=\"label\" param=\"TEXT(label)\"/>")
				+ on(0, "box", "late") + on(50, "box", "hold") + on(100, "box", "go") + on(150, "box", "stop") + on(200, "main", "on")
				+ on(250, "main", "page")
				+ say("touchUpTrigger name=\"t2\" enable=\"false\" left=\"400\" top=\"700\" width=\"40\" height=\"40\"", "t2")
				+ scheme("late", "<wait duration=\"300\"/><sendCommand command=\"late\"/>") + scheme("hold", "<pause/>")
				+ scheme("go", "<resume/>") + scheme("stop", "<cancel/>") + scheme("on", "<enableTrigger name=\"t2\" enable=\"true\"/>")
				+ scheme("page", "<changePage toPage=\"second\" effect=\"none\"/>")
				+ "</page><page name=\"second\" src=\"bg.png\">" + say("instantTrigger", "second"),
				"t/fg/red.png", ThemeAssets.png(40, 40, Color.RED), "t/fg/blue.png", ThemeAssets.png(40, 40, Color.BLUE));
		// 3000 ms is well past the end of both sequences.
		later(3000);
		// Worked: move takes box to 200,300 and deltaMove adds 10 and -20, giving 210,280; alpha
		// ends at the last step's 80. label reports first because its 50 ms wait ends long before
		// anim does.
		assertEquals("[label[Bye], box[210, 280, 90, 50, 80, s2, web;example.org]]", commands.toString());
		draw();
		// 230,300 is near the centre of the 40x40 box at 210,280, so it stays covered whatever the
		// 50 scale and the 90 degree turn, and must show blue.png after changeImage.
		int pixel = screen.getPixel(230, 300);
		assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 100);
		commands.clear();

		// A paused wait resumes with what was left of it, each time; a cancelled one never ends.
		ThemeAssets.touch(manager, 10, 710);
		for (int i = 0; i < 2; i++) {
			later(100);
			ThemeAssets.touch(manager, 60, 710);
			later(1000);
			ThemeAssets.touch(manager, 110, 710);
		}
		later(50);
		assertEquals("[]", commands.toString());
		later(100);
		assertEquals("[late]", commands.toString());
		// late starts again and is cancelled after 100 ms; a full second later it has still not
		// been sent a second time.
		ThemeAssets.touch(manager, 10, 710);
		later(100);
		ThemeAssets.touch(manager, 160, 710);
		later(1000);
		assertEquals("[late]", commands.toString());

		// enableTrigger and changePage
		ThemeAssets.touch(manager, 410, 710);
		ThemeAssets.touch(manager, 210, 710);
		ThemeAssets.touch(manager, 410, 710);
		ThemeAssets.touch(manager, 260, 710);
		later(100);
		assertEquals("[late, t2, second]", commands.toString());
	}

	@Test
	public void everyActionLoadsAndRunsFromJson() throws Exception {
		load(BOX, "t/fg/red.png", ThemeAssets.png(40, 40, Color.RED));
		// Actioners are found by element name in the drawer's scheduler.
		Actioner box = drawer.getScheduler().findActioner("box");
		Actioner label = drawer.getScheduler().findActioner("label");
		// This only checks that each of these step kinds parses; the sequence is never posted.
		assertTrue(new ActionSequence(box).loadFromJson(new JSONArray("[{action:changePage,toPage:main,duration:'0',effect:none},"
				+ "{action:create,name:ball,left:'1',top:'2'},{action:remove},{action:changeImage,toImage:'red.png',duration:'0'},"
				+ "{action:pause},{action:resume},{action:cancel}]"), null));
		ActionSequence moves = new ActionSequence(box);
		assertTrue(moves.loadFromJson(new JSONArray("[{action:move,left:'50',top:'60',duration:'100'},"
				+ "{action:deltaMove,deltaX:'5',deltaY:'5',duration:'100'},{action:rotate,toAngle:'30',duration:'100'},"
				+ "{action:scale,toScale:'200',duration:'100'},{action:changeAlpha,toAlpha:'40',duration:'100'},"
				+ "{action:changeState,toState:s3},{action:changeLink,toLink:'web;x.org'},{action:vibrate,duration:'10'},"
				+ "{action:wait,duration:'10'},{action:enableTrigger,name:t,enable:'true'},"
				+ "{action:sendCommand,command:box,param:'TOSTRING(CURRENTX(box));TOSTRING(CURRENTY(box));TOSTRING(CURRENTANGLE(box));"
				+ "TOSTRING(CURRENTSCALE(box));TOSTRING(CURRENTALPHA(box));STATE(box);LINK(box)'}]"), null));
		ActionSequence text = new ActionSequence(label);
		assertTrue(text.loadFromJson(new JSONArray("[{action:changeText,toText:Bye},{action:sendCommand,command:label,param:'TEXT(label)'}]"), null));
		box.getController().post(box, moves, null);
		label.getController().post(label, text, null);
		later(1000);
		// Worked: move to 50,60, then deltaMove 5,5, gives 55,65; angle 30, scale 200 and alpha 40
		// are the last values set.
		assertEquals("[label[Bye], box[55, 65, 30, 200, 40, s3, web;x.org]]", commands.toString());
	}

	@Test
	public void pausedAndSuspendedTasksGoOnWhereTheyStopped() throws Exception {
		load(BOX + "<instantTrigger><do target=\"main\" action=\"w\"/></instantTrigger>" + on(0, "box", "m")
				+ scheme("w", "<wait duration=\"1000\"/><sendCommand command=\"late\"/>")
				+ scheme("m", "<move left=\"300\" top=\"100\" duration=\"1000\"/>"), "t/fg/red.png", ThemeAssets.png(40, 40, Color.RED));
		// A wait paused by the screen, then paused and suspended by a pause action in either order,
		// keeps its remainder.
		Actioner main = drawer.getScheduler().findActioner("main");
		// The instant trigger started the 1000 ms wait during load.
		later(200);
		manager.onPause();
		later(500);
		manager.onResume();
		later(200);
		manager.onPause();
		later(500);
		main.suspendTasks();
		manager.onResume();
		main.unsuspendTasks();
		later(200);
		main.suspendTasks();
		later(500);
		manager.onPause();
		manager.onResume();
		main.unsuspendTasks();
		later(350);
		// Only the stretches with neither a pause nor a suspension count: 200 + 200 + 200 + 350 =
		// 950 ms, short of 1000, so nothing is sent yet; 100 more brings it to 1050, and late
		// arrives.
		assertEquals("[]", commands.toString());
		later(100);
		assertEquals("[late]", commands.toString());

		// A move paused with the screen, then suspended by a pause action, goes on where it stopped.
		touch(MotionEvent.ACTION_DOWN, 10, 710);
		touch(MotionEvent.ACTION_UP, 10, 710);
		Actioner box = drawer.getScheduler().findActioner("box");
		later(200);
		manager.onPause();
		later(500);
		box.suspendTasks();
		manager.onResume();
		box.unsuspendTasks();
		later(100);
		// The move covers 200 px in 1000 ms, 0.2 px per ms; 200 + 100 running ms give 100 + 60 =
		// 160.
		assertEquals(160, box.getItem().getX());
	}

	@Test
	public void everyComponentKindIsLaidOutAndDrawn() throws Exception {
		// A sticky broadcast sets the battery at 45 before load, which batteryText and the battery
		// digits show.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
		// Attributes take expressions: left 30, top 50, width 40, height 40, alpha 60, angle 45,
		// and scale 150 mod 200 = 150.
		load("<image name=\"img\" src=\"big.png\" left=\"PLUS(10,20)\" top=\"MINUS(100,50)\" width=\"MULTI(20,2)\""
				+ " height=\"DIV(80,2)\" alpha=\"MINUS(100,40)\" angle=\"PLUS(40,5)\" scale=\"MOD(150,200)\" state=\"on\">"
				+ "<image name=\"inner\" src=\"red.png\" left=\"5\" top=\"5\"/></image>"
				+ "<image src=\"red.png\" left=\"200\" top=\"50\"/>"
				+ "<text name=\"label\" text=\"Hello\" left=\"0\" top=\"100\" width=\"200\" height=\"40\" textSize=\"30\" textColor=\"0xFFFFFFFF\"><shadow/></text>"
				+ "<textClock left=\"0\" top=\"150\" width=\"480\" height=\"60\" textSize=\"40\">"
				+ "<hourText name=\"hh\" text=\"%02d\" left=\"0\" top=\"0\" width=\"100\" height=\"60\"/>"
				+ "<minuteText name=\"mm\" left=\"120\" top=\"0\" width=\"100\" height=\"60\"/>"
				+ "<amPmText name=\"ap\" left=\"240\" top=\"0\" width=\"100\" height=\"60\"/>"
				+ "<image src=\"blue.png\" left=\"400\" top=\"0\"/></textClock>"
				+ "<textDate left=\"0\" top=\"220\" width=\"480\" height=\"60\" textSize=\"20\">"
				+ "<dateText name=\"dt\" text=\"%4Y.%02M.%02D\" left=\"0\" top=\"0\" width=\"300\" height=\"30\"/>"
				+ "<weekText name=\"wt\" text=\"%s\" left=\"0\" top=\"30\" width=\"300\" height=\"30\"/>"
				+ "<text name=\"nested\" text=\"x\" left=\"300\" top=\"0\" width=\"40\" height=\"40\"/>"
				+ "<image src=\"blue.png\" left=\"400\" top=\"0\"/></textDate>"
				+ "<textBattery left=\"0\" top=\"290\" width=\"480\" height=\"40\">"
				+ "<batteryText name=\"bt\" text=\"%d%%\" left=\"0\" top=\"0\" width=\"200\" height=\"40\"/>"
				+ "<image src=\"blue.png\" left=\"400\" top=\"0\"/></textBattery>"
				+ "<analogClock src=\"face.png\" left=\"0\" top=\"340\"><hourArrow src=\"hand.png\"/><minArrow src=\"hand.png\"/></analogClock>"
				+ "<digitalClock left=\"100\" top=\"400\" width=\"200\" height=\"10\">"
				+ "<hour src=\"" + DIGITS + "\" left=\"0\" top=\"0\" width=\"20\" height=\"10\">" + TWO + "</hour>"
				+ "<separator src=\"white.png\" left=\"20\" top=\"0\"/>"
				+ "<minute src=\"" + DIGITS + "\" left=\"30\" top=\"0\" width=\"20\" height=\"10\">" + TWO + "</minute>"
				+ "<amPm src=\"f0.png;f1.png\" left=\"50\" top=\"0\"/></digitalClock>"
				+ "<date left=\"100\" top=\"420\" width=\"200\" height=\"10\">"
				+ "<month src=\"" + DIGITS + "\" left=\"0\" top=\"0\" width=\"20\" height=\"10\">" + TWO + "</month>"
				+ "<day src=\"" + DIGITS + "\" left=\"20\" top=\"0\" width=\"20\" height=\"10\">" + TWO + "</day>"
				+ "<year src=\"" + DIGITS + "\" left=\"40\" top=\"0\" width=\"40\" height=\"10\">" + TWO
				+ "<num left=\"20\" top=\"0\"/><num left=\"30\" top=\"0\"/></year>"
				+ "<week src=\"f0.png;f1.png;f2.png;f3.png;f4.png;f5.png;f6.png\" left=\"80\" top=\"0\"/>"
				+ "<separator src=\"white.png\" left=\"90\" top=\"0\"/></date>"
				+ "<battery src=\"" + DIGITS + "\" left=\"100\" top=\"440\" width=\"30\" height=\"10\">" + TWO
				+ "<num left=\"20\" top=\"0\"/></battery>"
				+ "<touchUpTrigger left=\"460\" top=\"780\" width=\"20\" height=\"20\"><do action=\"report\"/></touchUpTrigger>"
				+ "<action name=\"report\"><actionSequence><sendCommand command=\"report\" param=\"TOSTRING(CURRENTX(img));"
				+ "TOSTRING(CURRENTY(img));TOSTRING(WIDTH(img));TOSTRING(HEIGHT(img));TOSTRING(CURRENTALPHA(img));"
				+ "TOSTRING(CURRENTANGLE(img));TOSTRING(CURRENTSCALE(img));STATE(img);TEXT(label);TEXT(hh);TEXT(mm);"
				+ "TEXT(ap);TEXT(dt);TEXT(wt);TEXT(nested);TEXT(bt)\"/></actionSequence></action>",
				digits("t/fg/big.png", ThemeAssets.png(40, 40, Color.RED), "t/fg/red.png", png(Color.RED), "t/fg/blue.png", png(Color.BLUE), "t/fg/white.png", png(Color.WHITE),
						"t/fg/face.png", ThemeAssets.png(100, 100, Color.GREEN), "t/fg/hand.png", ThemeAssets.png(4, 40, Color.BLACK)));
		// now is read once, before drawing; the time-based checks hold only if the minute does not
		// turn before they run.
		Calendar now = Calendar.getInstance();
		draw();

		ThemeAssets.touch(manager, 470, 790);
		// The expected hour follows the device's format: 24-hour uses HOUR_OF_DAY, and 12-hour
		// maps HOUR 0 to (0 + 11) % 12 + 1 = 12 and HOUR 5 to 5.
		int hour = DateFormat.is24HourFormat(activity) ? now.get(Calendar.HOUR_OF_DAY) : (now.get(Calendar.HOUR) + 11) % 12 + 1;
		String week = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now.getTime());
		// %02d pads the clock texts, dateText gives year.month.day as %04d.%02d.%02d, weekText
		// gives the English weekday name, and batteryText's %d%% gives 45%.
		assertEquals(Arrays.asList("report[30, 50, 40, 40, 60, 45, 150, on, Hello, " + String.format("%02d", hour) + ", "
				+ String.format("%02d", now.get(Calendar.MINUTE)) + ", " + (now.get(Calendar.AM_PM) == 0 ? "AM" : "PM") + ", "
				+ String.format("%04d.%02d.%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
				+ ", " + week + ", x, 45%]"), commands);

		// image, nested image, text, the images nested in textClock, textDate and textBattery, the analog face
		assertEquals(Color.RED, screen.getPixel(207, 57));
		// 50,70 is the centre of img at 30,50 with size 40, which rotation and scale leave
		// covered.
		assertTrue(screen.getPixel(50, 70) != Color.DKGRAY);
		int white = 0;
		// Counts white pixels of Hello inside label's 200x40 box at 0,100; more than 20 shows the
		// text was drawn.
		for (int x = 0; x < 200; x++) for (int y = 100; y < 140; y++) if (screen.getPixel(x, y) == Color.WHITE) white++;
		assertTrue(white > 20);
		// The blue image at 400,0 inside textClock at 0,150 covers 405,155; 405,225 and 405,295
		// check the same image inside textDate at 220 and textBattery at 290.
		assertEquals(Color.BLUE, screen.getPixel(405, 155));
		assertEquals(Color.BLUE, screen.getPixel(405, 225));
		// No outline is drawn around the textDate box.
		assertEquals(Color.DKGRAY, screen.getPixel(350, 280));
		assertEquals(Color.BLUE, screen.getPixel(405, 295));
		// 3,343 lies near a corner of the 100x100 green face at 0,340.
		assertEquals(Color.GREEN, screen.getPixel(3, 343));
		// digital clock, date and battery digits
		assertEquals(hour, 10 * digit(105, 405) + digit(115, 405));
		assertEquals(Color.WHITE, screen.getPixel(125, 405));
		assertEquals(now.get(Calendar.MINUTE), 10 * digit(135, 405) + digit(145, 405));
		assertEquals(now.get(Calendar.AM_PM), digit(155, 405));
		// The date is at 100,420: month at 100 and 110, day at 120 and 130, year in four slots
		// from 140 to 170, the week frame at 180 (DAY_OF_WEEK - 1, so Sunday is f0), and the
		// separator at 190.
		assertEquals(now.get(Calendar.MONTH) + 1, 10 * digit(105, 425) + digit(115, 425));
		assertEquals(now.get(Calendar.DAY_OF_MONTH), 10 * digit(125, 425) + digit(135, 425));
		assertEquals(now.get(Calendar.YEAR), 1000 * digit(145, 425) + 100 * digit(155, 425) + 10 * digit(165, 425) + digit(175, 425));
		assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, digit(185, 425));
		assertEquals(Color.WHITE, screen.getPixel(195, 425));
		// The battery at 100,440 has three slots, showing 0, 4 and 5, which read as 45.
		assertEquals(45, 100 * digit(105, 445) + 10 * digit(115, 445) + digit(125, 445));
	}
}
