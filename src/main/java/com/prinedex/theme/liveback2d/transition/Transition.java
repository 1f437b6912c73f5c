/*
 * Animates a change between two pages, one frame per draw call onto a Canvas. The caller passes a
 * fraction to setProgress, which optionally reshapes it through interpolator. Then draw paints the
 * outgoing and incoming pages of a TransitionPage using clipping, translation, scaling, 3D
 * rotation or alpha, depending on the subclass. Subclasses that need the page size read it once,
 * on their first draw, through initSize. createTransition and isValidName accept the same five
 * names, and createInterpolator turns a name into an easing curve.
 */
package com.prinedex.theme.liveback2d.transition;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class Transition {

	/**
	 * Cuts from the old page to the new one once progress passes 0.5. Since no geometry is
	 * involved, it never calls initSize.
	 */
	private static class NoneTransition extends Transition {

		public NoneTransition() {
			duration = 100;
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			if (progress <= 0.5f) {
				page.drawOldPage(canvas, layerPaint);
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Pushes the old page out while the new one follows edge to edge. With w = 1000 and progress
	 * 0.25, a true direction shifts the old page by -250 and places the new page at 750; false
	 * gives +250 and -750.
	 */
	private static class SlideTransition extends Transition {

		public SlideTransition() {
			duration = 1000;
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			super.initSize(page);

			// Only an exact 1.0 skips the animated path; that final frame draws the new page with
			// no save, clip or translate.
			if (progress != 1.0f) {
				int w = pageWidth;
				int h = pageHeight;

				canvas.save();
				// The outer clip keeps both shifted pages inside the page box, and each inner clip
				// trims its page after translation.
				canvas.clipRect(new Rect(0, 0, w, h));

				float xOffset = w * progress;

				canvas.save();
				canvas.translate(direction ? -xOffset : xOffset, 0);
				canvas.clipRect(0, 0, w, h);
				page.drawOldPage(canvas, layerPaint);
				canvas.restore();

				canvas.save();
				canvas.translate(direction ? w - xOffset : -w + xOffset, 0);
				canvas.clipRect(0, 0, w, h);
				page.drawNewPage(canvas, layerPaint);
				canvas.restore();
				canvas.restore();
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Shrinks the old page while the new one grows, both centred vertically over a black backdrop,
	 * and cross-fades their alpha.
	 */
	private static class ZoomTransition extends Transition {
		private Paint pagePaint = new Paint();
		private Paint backgroundPaint = new Paint();

		public ZoomTransition() {
			duration = 1000;
			backgroundPaint.setColor(Color.BLACK);
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			super.initSize(page);

			if (progress != 1.0f) {
				int x = page.getLeft();
				int y = page.getTop();
				int w = pageWidth;
				int h = pageHeight;
				int layerAlpha = 255;

				if (layerPaint != null)
					layerAlpha = layerPaint.getAlpha();

				// The backdrop takes the layer's alpha, which is 255 when no layer paint is given.
				backgroundPaint.setAlpha(layerAlpha);
				canvas.drawRect(x, y, x + w, y + h, backgroundPaint);

				// Each page has its own save/restore pair, so the old page's translate, clip and
				// scale do not carry over to the new page.
				canvas.save();
				float newWidth = w * progress;
				float newHeight = h * progress;
				// Example with w = 800, h = 600 and progress 0.25: newWidth is 200, w1 = 600 and
				// h1 = 450. The old page sits 75 px down at scale 0.75, at x = 0 for a true
				// direction and x = 200 for false. The new page gets w2 = 200 and h2 = 150,
				// sitting 225 px down at scale 0.25, and at x = 600 for a true direction.
				int w1 = (int) (w - newWidth);
				int h1 = (int) (h - newHeight);

				// old page shrinks away
				canvas.translate(direction ? 0 : w - w1, (h - h1) >> 1);
				canvas.clipRect(0, 0, w1, h1);
				float scaleX = (float) w1 / w;
				float scaleY = (float) h1 / h;
				canvas.scale(scaleX, scaleY);
				float newAlpha = layerAlpha * progress;
				// pagePaint replaces layerPaint for both pages, so only the layer's alpha carries
				// through; the old page fades from layerAlpha toward 0 as the new one fades in.
				pagePaint.setAlpha((int) (layerAlpha - newAlpha));
				page.drawOldPage(canvas, pagePaint);
				canvas.restore();

				// new page grows in
				canvas.save();
				int w2 = (int) newWidth;
				int h2 = (int) newHeight;
				canvas.translate(direction ? w - w2 : 0, (h - h2) >> 1);
				canvas.clipRect(0, 0, w2, h2);
				// 1 - scaleX is about progress; the two differ only by the int truncation of w1.
				canvas.scale(1 - scaleX, 1 - scaleY);
				pagePaint.setAlpha((int) newAlpha);
				page.drawNewPage(canvas, pagePaint);
				canvas.restore();
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Turns the two pages like faces of a cube about a vertical axis. The old page rotates from 0
	 * toward ±90 degrees, while the new one starts 90 degrees away and comes to 0. At progress 0.5
	 * with a true direction, the old page is at 45 and the new at -45.
	 */
	private static class CubeTransition extends Transition {
		private Matrix matrix = new Matrix();
		private Camera camera = new Camera();
		private Paint backgroundPaint = new Paint();

		public CubeTransition() {
			duration = 1000;
			backgroundPaint.setColor(Color.BLACK);
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			super.initSize(page);

			if (progress != 1.0f) {
				int x = page.getLeft();
				int y = page.getTop();
				int w = pageWidth;
				int h = pageHeight;
				int layerAlpha = 255;

				if (layerPaint != null)
					layerAlpha = layerPaint.getAlpha();

				backgroundPaint.setAlpha(layerAlpha);
				canvas.drawRect(x, y, x + w, y + h, backgroundPaint);

				canvas.save();
				canvas.clipRect(new Rect(0, 0, w, h));

				float rot;

				// page 1 translate
				camera.save();
				canvas.save();

				rot = direction ? 90 * progress : -90 * progress;

				camera.translate(x, -y, 0);
				camera.rotateY(rot);
				matrix.reset();
				camera.getMatrix(matrix);

				// Translating by -w before and +w after moves the rotation pivot from x = 0 to x =
				// w. Only one page gets this: the old page when direction is false, and the new
				// page when it is true.
				if (!direction) {
					// rotate around the right edge
					matrix.preTranslate(-w, 0.0f);
					matrix.postTranslate(w, 0.0f);
				}

				// setMatrix replaces the canvas matrix outright instead of combining with it,
				// unlike the concat in FlipTransition.
				canvas.setMatrix(matrix);
				page.drawOldPage(canvas, layerPaint);
				camera.restore();
				canvas.restore();

				// page 2 translate
				camera.save();
				canvas.save();

				// Offsetting the angle by 90 degrees against the old page keeps the two faces at
				// right angles, so the new page reaches 0 exactly when the old reaches ±90.
				if (direction) {
					rot = rot + (-90.0f);
				} else {
					rot = rot + 90.0f;
				}

				camera.translate(x, -y, 0);
				camera.rotateY(rot);
				matrix.reset();
				camera.getMatrix(matrix);

				if (direction) {
					// rotate around the right edge
					matrix.preTranslate(-w, 0.0f);
					matrix.postTranslate(w, 0.0f);
				}

				canvas.setMatrix(matrix);
				page.drawNewPage(canvas, layerPaint);
				camera.restore();
				canvas.restore();

				canvas.restore();
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Turns a single card through 180 degrees about its vertical centre line, showing the old page
	 * during the first half of the turn and the new page during the second.
	 */
	private static class FlipTransition extends Transition {
		private Matrix matrix = new Matrix();
		private Camera camera = new Camera();
		private Paint backgroundPaint = new Paint();

		public FlipTransition() {
			duration = 1000;
			backgroundPaint.setColor(Color.BLACK);
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			super.initSize(page);

			if (progress != 1.0f) {
				int x = page.getLeft();
				int y = page.getTop();
				int w = pageWidth;
				int h = pageHeight;
				int layerAlpha = 255;

				if (layerPaint != null)
					layerAlpha = layerPaint.getAlpha();

				backgroundPaint.setAlpha(layerAlpha);
				canvas.drawRect(x, y, x + w, y + h, backgroundPaint);

				// Transform page
				matrix.reset();
				camera.save();
				canvas.save();

				camera.translate(x, -y, 0);

				// Processing rotation
				float rot;
				if (direction)
					rot = -180.0f * progress;
				else
					rot = 180.0f * progress;

				camera.rotateY(rot);
				// Example: progress 0.6 with a true direction gives rot = -108. Since |rot| > 90,
				// the matrix is mirrored and the new page is drawn, so the card's back face does
				// not show it reversed.
				camera.getMatrix(matrix);

				// Apply rotation
				if (Math.abs(rot) > 90.0f) // Past a quarter turn
					matrix.preScale(-1.0f, 1.0f);
				// Shifting by half the width before and after the camera transform puts the
				// rotation axis at the page's horizontal centre rather than its left edge.
				matrix.preTranslate(-(w >> 1), 0); // Anchor x
				matrix.postTranslate(w >> 1, 0); // Anchor x

				// concat composes the flip on top of whatever transform the canvas already has.
				canvas.concat(matrix);

				// Draw old page or new page
				if (Math.abs(rot) <= 90.0f)
					page.drawOldPage(canvas, layerPaint);
				else
					page.drawNewPage(canvas, layerPaint);

				canvas.restore();
				camera.restore();
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Holds the old page still while shrinking its visible strip, and slides the new page into the
	 * uncovered side. With w = 1000 and progress 0.3, a true direction shows old columns 0 to 700
	 * and starts the new page at 700. False shows old columns 300 to 1000 and shifts the new page
	 * by -700, so its last 300 px fill 0 to 300.
	 */
	private static class WipeTransition extends Transition {

		public WipeTransition() {
			duration = 1000;
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			super.initSize(page);

			if (progress != 1.0f) {
				int w = pageWidth;
				int h = pageHeight;

				canvas.save();
				canvas.clipRect(0, 0, w, h);

				float xOffset = progress * w;
				boolean currentPageFirst = direction;

				canvas.save();
				canvas.clipRect(currentPageFirst ? 0 : xOffset, 0, currentPageFirst ? w - xOffset : w, h);
				page.drawOldPage(canvas, layerPaint);
				canvas.restore();

				canvas.save();
				canvas.translate(currentPageFirst ? w - xOffset : -w + xOffset, 0);
				canvas.clipRect(0, 0, w, h);
				page.drawNewPage(canvas, layerPaint);
				canvas.restore();

				canvas.restore();
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Cross-fades in place with no geometry and no initSize call. The old page is drawn at
	 * layerAlpha times (1 - progress) and the new at layerAlpha times progress, for example 191
	 * and 63 at progress 0.25 with full alpha.
	 */
	private static class DissolveTransition extends Transition {

		/**
		 * Static, so every DissolveTransition shares this one Paint; its alpha is set again before
		 * each page is drawn.
		 */
		private static Paint paint = new Paint();

		public DissolveTransition() {
			duration = 1000;
		}

		@Override
		public void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint) {
			if (canvas == null)
				return;

			int layerAlpha = 255;

			if (layerPaint != null)
				layerAlpha = layerPaint.getAlpha();

			if (progress != 1.0f) {
				paint.setAlpha((int) (layerAlpha * (1.0f - progress)));
				page.drawOldPage(canvas, paint);

				paint.setAlpha((int) (layerAlpha * progress));
				page.drawNewPage(canvas, paint);
			} else {
				page.drawNewPage(canvas, layerPaint);
			}
		}
	}

	/**
	 * Each subclass constructor sets this, to 100 for the cut and 1000 for the others, and
	 * setDuration can replace it.
	 */
	protected long duration;
	/**
	 * Captured from the page on the first initSize call and never refreshed, so this instance
	 * keeps the first size even if the page later changes.
	 */
	protected int pageWidth, pageHeight;
	/**
	 * The fraction after easing. The draw methods treat exactly 1.0 as finished, and Slide, Zoom
	 * and Wipe scale offsets and sizes linearly by it.
	 */
	protected float progress;
	protected boolean initialized = false;

	/**
	 * Package-private and not assigned by any method shown here; while it is null, setProgress
	 * stores the raw fraction.
	 */
	Interpolator interpolator;

	protected void initSize(TransitionPage page) {
		if (initialized == false) {
			initialized = true;
			pageWidth = page.getWidth();
			pageHeight = page.getHeight();
		}
	}

	/**
	 * Example: with an AccelerateInterpolator at its default factor, an input of 0.5 is stored as
	 * 0.25.
	 */
	public void setProgress(float progress) {
		if (interpolator == null) {
			this.progress = progress;
		} else {
			this.progress = interpolator.getInterpolation(progress);
		}
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * 
	 * @param canvas
	 *            canvas
	 * @param page
	 *            interface for page source
	 * @param direction
	 *            真 --> next
	 */
	public abstract void draw(Canvas canvas, TransitionPage page, boolean direction, Paint layerPaint);

	/**
	 * Returns null for any name not listed, and a null name throws NullPointerException from
	 * equals.
	 */
	public static Transition createTransition(String name) {
		Transition result = null;

		if (name.equals("slide")) {
			result = new SlideTransition();
		} else if (name.equals("dissolve")) {
			result = new DissolveTransition();
		} else if (name.equals("wipe")) {
			result = new WipeTransition();
		} else if (name.equals("zoom")) {
			result = new ZoomTransition();
		} else if (name.equals("none")) {
			result = new NoneTransition();
		}

		return result;
	}

	/**
	 * Always one of the names createTransition accepts.
	 */
	public static String getDefaultName() {
		return "none";
	}

	/**
	 * Accepts exactly the names createTransition maps, so a true result means a non-null
	 * transition.
	 */
	public static boolean isValidName(String name) {
		return name.equals("slide") || name.equals("dissolve") || name.equals("wipe") || name.equals("zoom") || name.equals("none");
	}

	/**
	 * A null name and "normal" both give linear easing. Any other unrecognised name returns null,
	 * which setProgress treats as no easing if it is stored in interpolator.
	 */
	public static Interpolator createInterpolator(String name) {
		Interpolator i = null;

		if (name == null) {
			i = new LinearInterpolator();
		} else if (name.equals("accelerate")) {
			i = new AccelerateInterpolator();
		} else if (name.equals("accelerateDecelerate")) {
			i = new AccelerateDecelerateInterpolator();
		} else if (name.equals("decelerate")) {
			i = new DecelerateInterpolator();
		} else if (name.equals("normal")) {
			i = new LinearInterpolator();
		}

		return i;
	}
}
