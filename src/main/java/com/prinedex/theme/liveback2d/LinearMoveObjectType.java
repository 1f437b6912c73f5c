/*
 * Spawns and animates image particles that travel in a straight line across the host view. parse
 * reads one object element's attributes into start and end ranges, a speed range, an angle range
 * and a direction. When a positive creation interval is given, parse also builds a CreationTask;
 * resume posts it on a Handler, and it reposts itself after each new particle. Each Particle picks
 * a random speed, angle, start point and end coordinate on init, and updateLayout moves it every
 * frame until it would pass its end coordinate, when it is handed back to the host. Particles come
 * from a static pool shared by all instances, refilled through reset and capped at 100.
 */
package com.prinedex.theme.liveback2d;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object type whose images move in a straight line in one direction.
 */
public class LinearMoveObjectType extends LiveObject {

	/**
	 * One of the four DIRECTION_ codes, set by parse. It picks which trig terms feed each velocity
	 * axis in init and which axis updateLayout tests against the end coordinate.
	 */
	int direction;

	public final static int DIRECTION_DOWN = 0;
	public final static int DIRECTION_UP = 1;
	public final static int DIRECTION_RIGHT = 2;
	public final static int DIRECTION_LEFT = 3;

	private BitmapDrawable image;
	/**
	 * Angle bounds in degrees, measured from the movement axis. With direction down or up, 0 gives
	 * a velocity only along y; with right or left, only along x.
	 */
	private float minAngle;
	private float maxAngle;
	

	/**
	 * A particle's speed is minSpeed plus a whole random offset below the difference, so bounds of
	 * 2 and 6 give 2 to 5, and equal bounds give exactly minSpeed.
	 */
	private int minSpeed;
	private int maxSpeed;

	/**
	 * Start and end ranges are pixels, or, when the matching Percent flag is set, a percent of the
	 * host width for X and of the host height for Y.
	 */
	private int startMinX;
	private int startMaxX;
	private int startMinY;
	private int startMaxY;

	private int endMinX;
	private int endMaxX;
	private int endMinY;
	private int endMaxY;

	private boolean startMinXPercent;
	private boolean startMaxXPercent;
	private boolean startMinYPercent;
	private boolean startMaxYPercent;

	private boolean endMinXPercent;
	private boolean endMaxXPercent;
	private boolean endMinYPercent;
	private boolean endMaxYPercent;
	/**
	 * Gates onDrag and the reset in start; while it is false, offsetX and offsetY stay 0.
	 */
	boolean touchTracking;
	
	/**
	 * Extra shift added on every frame to the axis across the movement, and only while
	 * touchTracking is set. onDrag sets it to the drag step and start puts it back to 0.
	 */
	int offsetX = 0;
	int offsetY = 0;
	
	/**
	 * Created on first use, so it binds to the looper of the thread that first pauses or resumes
	 * this type; CreationTask posts through the same field.
	 */
	private Handler handler = null;
	private CreationTask creationTask = null;
	private final static int MAX_POOL_SIZE = 100;
	
	/**
	 * Static, so recycled particles are shared by every LinearMoveObjectType; obtainParticle
	 * rebinds each reused one to the requesting type.
	 */
	private static ArrayList particlePool = new ArrayList();

	public LinearMoveObjectType(ObjectManager host) {
		super(host);
	}

	@Override
	public boolean parse(XmlPullParser parser) {

		// Images are loaded from the theme, so parsing fails without one.
		if (themeSource == null)
			return false;

		// Only object start tags are pushed. The end tag of any child element therefore finds
		// object on top, mismatches and fails the parse as an invalid scheme.
		ArrayList tagStack = new ArrayList(); // tag stack
		try {
			// Starts from the parser's current event, expected to be the object start tag, and
			// stops at its matching end tag, leaving the parser there for the caller.
			while (true) {
				int eventType = parser.getEventType();
				String name = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (name.equals("object")) {

						// start_tag
						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);

							if (attrName.equals("src")) {
								// The cast requires the theme to return a bitmap drawable, and the
								// bounds are set to its intrinsic size.
								image = (BitmapDrawable) themeSource.getDrawable(attrValue, true);
								if (image != null) {
									image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
								} else {
									return LivebackConstants.reportErrorAtLine("resource not found " + attrValue, parser.getLineNumber());
								}
							} else if (attrName.equals("creationInterval")) {
								// Delay in milliseconds between particle creations; only a
								// positive value makes parse build the CreationTask.
								duration = Integer.parseInt(attrValue);
							} else if (attrName.equals("direction")) {
								// The value must appear in DIRECTION_NAMES_ALL before
								// parseDirection maps it to a code.
								boolean validDirection = false;
								for (int i_dir = 0; i_dir < LivebackConstants.DIRECTION_NAMES_ALL.length; i_dir++) {
									if (attrValue.equals(LivebackConstants.DIRECTION_NAMES_ALL[i_dir])) {
										validDirection = true;
										break;
									}
								}
								if (!validDirection) {
									return LivebackConstants.reportErrorAtLine("unknown attribute value", parser.getLineNumber());
								}
								direction = parseDirection(attrValue);
							} else if (attrName.equals("minAngle")) {
								minAngle = Float.parseFloat(attrValue);
							} else if (attrName.equals("maxAngle")) {
								maxAngle = Float.parseFloat(attrValue);
							} else if (attrName.equals("startMinX")) {
								// "50%" stores 50 and sets the flag, and it is resolved against
								// the view size when a particle starts. Non-integer text fails the
								// parse.
								if (attrValue.contains("%")) {
									startMinXPercent = true;
									startMinX = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									startMinXPercent = false;
									startMinX = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("startMaxX")) {
								if (attrValue.contains("%")) {
									startMaxXPercent = true;
									startMaxX = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									startMaxXPercent = false;
									startMaxX = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("startMinY")) {
								if (attrValue.contains("%")) {
									startMinYPercent = true;
									startMinY = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									startMinYPercent = false;
									startMinY = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("startMaxY")) {
								if (attrValue.contains("%")) {
									startMaxYPercent = true;
									startMaxY = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									startMaxYPercent = false;
									startMaxY = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("endMinX")) {
								if (attrValue.contains("%")) {
									endMinXPercent = true;
									endMinX = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									endMinXPercent = false;
									endMinX = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("endMaxX")) {
								if (attrValue.contains("%")) {
									endMaxXPercent = true;
									endMaxX = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									endMaxXPercent = false;
									endMaxX = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("endMinY")) {
								if (attrValue.contains("%")) {
									endMinYPercent = true;
									endMinY = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									endMinYPercent = false;
									endMinY = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("endMaxY")) {
								if (attrValue.contains("%")) {
									endMaxYPercent = true;
									endMaxY = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
								} else {
									endMaxYPercent = false;
									endMaxY = Integer.parseInt(attrValue);
								}
							} else if (attrName.equals("minSpeed")) {
								minSpeed = Integer.parseInt(attrValue);
							} else if (attrName.equals("maxSpeed")) {
								maxSpeed = Integer.parseInt(attrValue);
							} else if (attrName.equals("touchTracking")) {
								touchTracking = Boolean.parseBoolean(attrValue);
							}
							else {
								// Any attribute outside this list ends the parse with an error.
								return LivebackConstants.reportErrorAtLine("unknown attribute", parser.getLineNumber());
							}
						}

						LivebackLog.logVerbose("[LinearMoveObjectType.loadScheme]<" + name + ">");
						tagStack.add(name);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// end_tag
					String prevName = (String) tagStack.get(tagStack.size() - 1);
					LivebackLog.logVerbose("[LinearMoveObjectType.loadScheme]</" + parser.getName() + ">");
					if (!prevName.equals(parser.getName())) {
						LivebackLog.logVerbose("[LinearMoveObjectType.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					tagStack.remove(tagStack.size() - 1);
					if (prevName.equals("object")) {
						break;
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
		} catch (NumberFormatException e) {
			// Raised by the integer, float or percent parsing above, and reported at the parser's
			// current line.
			return LivebackConstants.reportErrorAtLine("invalid attribute value", parser.getLineNumber());
		}

		// With no positive interval no task exists, so pause and resume schedule nothing and
		// particles appear only through direct createDrawable calls.
		if (duration > 0)
			creationTask = new CreationTask(this);
		tagStack.clear();
		return true;
	}

	@Override
	public LivebackElement createDrawable() {
		// Each call draws a new random speed, angle, start point and end coordinate.
		Particle particle = obtainParticle(this);
		particle.init(this);
		return particle;
	}
	
	@Override
	public LivebackElement createDrawable(int x, int y) {
		// The start point is the given x and y instead of a random point from the start ranges.
		Particle particle = obtainParticle(this);
		// initAt resolves percent end values against the host size, as init does.
		particle.initAt(this, x, y);
		return particle;
	}

	private void drawImage(Canvas canvas, Paint paint, int x, int y) {
		// The particle position is used as the bitmap's top-left corner.
		canvas.drawBitmap(image.getBitmap(), x, y, paint);
	}
	
	@Override
	public void onDrag(int dx, int dy) {
		// Applied only when touchTracking is set. The step is added to the cross axis on every
		// frame until start clears it.
		if (touchTracking) {
			offsetX = dx;
			offsetY = dy;
		}
	}
	
	@Override
	public void start() {
		if (touchTracking) {
			offsetX = 0;
			offsetY = 0;
		} 
	}
	
	@Override
	public void reset() {
		super.reset();
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	@Override
	public void pause() {
		// Guarded by running, so repeated pauses do nothing. Removing the callbacks stops the
		// self-reposting CreationTask chain.
		if (running) {
			if (creationTask != null) {
				if (handler == null)
					handler = new Handler();
				handler.removeCallbacks(creationTask);
			}
			super.pause();
		}
	}
	
	@Override
	public void resume() {
		if (!running) {
			
			if (creationTask != null) {
				if (handler == null)
					handler = new Handler();
				// The first particle appears one interval after resuming; later ones follow
				// through CreationTask reposting itself.
				handler.postDelayed(creationTask, duration);
			}
			super.resume();
		}
	}

	/**
	 * Maps the four direction names to codes; any other text gives -1, which matches no case in
	 * Particle.
	 */
	public static int parseDirection(String value) {
		if (value.equals("up"))
			return DIRECTION_UP;
		else if (value.equals("down"))
			return DIRECTION_DOWN;
		else if (value.equals("left"))
			return DIRECTION_LEFT;
		else if (value.equals("right"))
			return DIRECTION_RIGHT;
		return -1;
	}
	
	private static void recycleParticle(Particle particle) {
		// A particle recycled while 100 are already pooled is not kept.
		if (particlePool.size() < MAX_POOL_SIZE) {
			particlePool.add(particle);
		}
	}

	private static Particle obtainParticle(LinearMoveObjectType host) {
		Particle particle = null;
		if (particlePool.isEmpty()) {
			particle = new Particle(host);
			particle.init(host);
		} else {
			// Takes the most recently recycled particle and rebinds it to the requesting host
			// before removing it from the pool.
			int index = particlePool.size() - 1;
			particle = (Particle) particlePool.get(index);
			particle.init(host);
			particlePool.remove(particle);
		}

		return particle;
	}
	
	/**
	 * Empties the pool shared by all instances.
	 */
	public static void clearPool() {
		if (!particlePool.isEmpty()) {
			particlePool.clear();
		}
	}

	/**
	 * One moving image. Its position, width and height come from LivebackElement, and owner
	 * supplies the bitmap and the ranges.
	 */
	private static class Particle extends LivebackElement {

		protected LinearMoveObjectType owner;

		private int velocityX;
		private int velocityY;

		/**
		 * The scale used for the last stepX and stepY, so updateLayout recomputes the steps only
		 * when the owner's scale changes.
		 */
		private float speedFactor;
		/**
		 * Per-frame movement is the velocity minus its scaled part: a velocity of 10 with scale
		 * 0.25 moves 10 - 2 = 8 pixels a frame, and scale 1 gives 0.
		 */
		private int stepX;
		private int stepY;

		/**
		 * Holds an end coordinate, not a size. Only y is tested for down and up, and only x for
		 * right and left.
		 */
		private Point bounds = new Point();

		private static final double DEG_TO_RAD = Math.PI / 180.0;

		/**
		 * Reads the image size, so the owner must have parsed its src first.
		 */
		private Particle(LinearMoveObjectType host) {
			super();
			liveObject = host;
			owner = host;
			this.width = owner.image.getIntrinsicWidth();
			this.height = owner.image.getIntrinsicHeight();
		}

		public void init(LinearMoveObjectType host) {
			liveObject = host;
			owner = host;
			this.width = owner.image.getIntrinsicWidth();
			this.height = owner.image.getIntrinsicHeight();

			speedFactor = host.scale;
			// Speed and angle both add a truncated random offset. The angle therefore advances
			// from minAngle in whole degrees and never reaches maxAngle when the range is a whole
			// number.
			int speed = host.minSpeed + (int) (Math.random() * (host.maxSpeed - host.minSpeed));
			float angle = host.minAngle + (int) (Math.random() * (host.maxAngle - host.minAngle));
			double radian = angle * DEG_TO_RAD;
			// With speed 10 and angle 0, down or up gives velocity (0, 10), and right or left
			// gives (10, 0).
			switch (host.direction) {
			case DIRECTION_DOWN:
			case DIRECTION_UP:
				velocityX = (int) (speed * Math.sin(radian));
				velocityY = (int) (speed * Math.cos(radian));
				stepX = velocityX - (int) (velocityX * liveObject.scale);
				stepY = velocityY - (int) (velocityY * liveObject.scale);
				break;
			case DIRECTION_RIGHT:
			case DIRECTION_LEFT:
				velocityX = (int) (speed * Math.cos(radian));
				velocityY = (int) (speed * Math.sin(radian));
				stepX = velocityX - (int) (velocityX * liveObject.scale);
				stepY = velocityY - (int) (velocityY * liveObject.scale);
				break;
			}
			// Percent ranges are resolved each time a particle starts, so a view size change
			// affects only later particles. For example, 50% of width 1080 gives 540.
			int width = host.host.getWidth();
			int height = host.host.getHeight();
			int startMinX = host.startMinXPercent ? (int) (host.startMinX / 100f * width) : host.startMinX;
			int startMaxX = host.startMaxXPercent ? (int) (host.startMaxX / 100f * width) : host.startMaxX;
			int startMinY = host.startMinYPercent ? (int) (host.startMinY / 100f * height) : host.startMinY;
			int startMaxY = host.startMaxYPercent ? (int) (host.startMaxY / 100f * height) : host.startMaxY;
			// On each axis the start point lies from the min up to just below the max; equal
			// bounds give exactly the min.
			position.x = startMinX + (int) (Math.random() * (startMaxX - startMinX));
			position.y = startMinY + (int) (Math.random() * (startMaxY - startMinY));

			int endMinX = host.endMinXPercent ? (int) (host.endMinX / 100f * width) : host.endMinX;
			int endMaxX = host.endMaxXPercent ? (int) (host.endMaxX / 100f * width) : host.endMaxX;
			int endMinY = host.endMinYPercent ? (int) (host.endMinY / 100f * height) : host.endMinY;
			int endMaxY = host.endMaxYPercent ? (int) (host.endMaxY / 100f * height) : host.endMaxY;
			bounds.x = endMinX + (int) (Math.random() * (endMaxX - endMinX));
			bounds.y = endMinY + (int) (Math.random() * (endMaxY - endMinY));
		}
		
		public void initAt(LinearMoveObjectType host, int x, int y) {
			liveObject = host;
			owner = host;

			// Velocity is drawn as in init. stepX, stepY and speedFactor keep the values from the
			// init that obtainParticle ran, until updateLayout sees a scale change.
			int speed = host.minSpeed + (int) (Math.random() * (host.maxSpeed - host.minSpeed));
			float angle = host.minAngle + (int) (Math.random() * (host.maxAngle - host.minAngle));
			double radian = angle * DEG_TO_RAD;
			switch (host.direction) {
			case DIRECTION_DOWN:
			case DIRECTION_UP:
				velocityX = (int) (speed * Math.sin(radian));
				velocityY = (int) (speed * Math.cos(radian));
				break;
			case DIRECTION_RIGHT:
			case DIRECTION_LEFT:
				velocityX = (int) (speed * Math.cos(radian));
				velocityY = (int) (speed * Math.sin(radian));
				break;
			}
			
			position.x = x;
			position.y = y;
			
			int width = host.host.getWidth();
			int height = host.host.getHeight();
			int endMinX = host.endMinXPercent ? (int) (host.endMinX / 100f * width) : host.endMinX;
			int endMaxX = host.endMaxXPercent ? (int) (host.endMaxX / 100f * width) : host.endMaxX;
			int endMinY = host.endMinYPercent ? (int) (host.endMinY / 100f * height) : host.endMinY;
			int endMaxY = host.endMaxYPercent ? (int) (host.endMaxY / 100f * height) : host.endMaxY;
			bounds.x = endMinX + (int) (Math.random() * (endMaxX - endMinX));
			bounds.y = endMinY + (int) (Math.random() * (endMaxY - endMinY));			
		}

		@Override
		public void updateLayout() {
			// Refreshes the steps only when the owner's scale differs from the one they were
			// computed with.
			if (speedFactor != liveObject.scale) {
				stepX = velocityX - (int) (velocityX * liveObject.scale);
				stepY = velocityY - (int) (velocityY * liveObject.scale);
				speedFactor = liveObject.scale;
			}
			
			switch (owner.direction) {
			case DIRECTION_DOWN:
				// A particle whose next step would pass its end coordinate is not moved; it is
				// queued on the host through addPendingDrawable instead.
				int destY = position.y + stepY;
				if (destY > bounds.y) {
					liveObject.host.addPendingDrawable(this, true);
				} else {
					position.y = destY;
					position.x += stepX + owner.offsetX;
				}
				break;
			case DIRECTION_UP:
				// For up, the y step is subtracted, so a positive stepY moves the particle upward
				// toward a smaller end y.
				destY = position.y - stepY;
				if (destY < bounds.y) {
					liveObject.host.addPendingDrawable(this, true);
				} else {
					position.y = destY;
					position.x += stepX + owner.offsetX;
				}
				break;
			// Right and left move along x and drift y by stepY plus the drag offset.
			case DIRECTION_RIGHT:
				int destX = position.x + stepX;
				if (destX > bounds.x) {
					liveObject.host.addPendingDrawable(this, true);
				} else {
					position.x = destX;
					position.y += stepY + owner.offsetY;
				}
				break;
			case DIRECTION_LEFT:
				destX = position.x - stepX;
				if (destX < bounds.x) {
					liveObject.host.addPendingDrawable(this, true);
				} else {
					position.x = destX;
					position.y += stepY + owner.offsetY;
				}
				break;
			}
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			owner.drawImage(canvas, paint, position.x, position.y);
		}

		@Override
		public void release() {

		}

		@Override
		public void start() {

		}

		@Override
		public void stop() {

		}

		@Override
		public void reset() {
			// reset is how a finished particle returns to the pool that obtainParticle draws from.
			recycleParticle(this);
		}
	}
	
	/**
	 * Posts one particle per run and reschedules itself while getDuration stays positive; pause
	 * breaks the chain by removing its callbacks.
	 */
	private class CreationTask implements Runnable {
		
		private LinearMoveObjectType type;
		
		public CreationTask(LinearMoveObjectType type) {
			this.type = type;
		}
		
		@Override
		public void run() {
			Particle particle = (Particle) type.createDrawable();

			// host here is the enclosing type's ObjectManager; when it is null, the particle is
			// created but never added.
			if (host != null)
				host.addDrawable(particle, true);

			long interval = type.getDuration();
			if (interval > 0) {
				if (handler == null)
					handler = new Handler();
				handler.postDelayed(this, interval);
			}
		}

	}
}
