/*
 * Builds a full-screen annotation screen where the user draws red freehand strokes over a
 * screenshot, with a header bar and an eraser button floating on top. The inner view scales the
 * screenshot and a mutable overlay bitmap to fit the view. It maps each touch back into bitmap
 * coordinates, commits finished strokes into the overlay bitmap, and records the extent of touches
 * in raw view coordinates. The outer class wires the views together and toggles the header and
 * eraser on single taps, through a gesture detector fed from the inner view's touch handler. It
 * exposes the overlay bitmap and touch bounds to callers, and drawing and touch mapping read both
 * bitmaps, so setScreenshotBitmap and then setOverlayBitmap must run before the view is drawn or
 * touched.
 */
package com.garbero.android.ui.resources.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garbero.android.ui.resources.ResourceManager;

public class OverlayLayout extends BaseLayout implements GestureDetector.OnGestureListener {

    /**
     * Drawing surface whose bitmap and touchBounds fields are read directly by getOverlayBitmap,
     * getTouchBounds and getOverlayBounds.
     */
    private OverlayView overlayView;
	private FrameLayout content;
	private FrameLayout contentHack;
	/**
	 * Read by the inner view both when drawing and when sizing a blank overlay; it is set only
	 * through setScreenshotBitmap.
	 */
	private Bitmap screenshot;
	private LinearLayout header;
	private ImageView garberoLogo;
	private ImageButton reportButton;
	private ImageButton eraser;
	/**
	 * Receives every event the inner view gets, before the drawing logic runs, so single taps
	 * reach onSingleTapUp while strokes are still drawn.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this);

    private class OverlayView extends View {

        /**
         * Minimum movement, in bitmap pixels, before a move extends the stroke; touchUp uses the
         * same distance.
         */
        private static final float TOUCH_TOLERANCE = 4;

        /**
         * Holds committed strokes only; the screenshot is drawn beneath it and is never written
         * to.
         */
        private Bitmap bitmap;
        private Canvas bitmapCanvas;
        private Path path;
        private Paint mPaint;
        private float mX, mY;
        /**
         * Smallest and largest raw view coordinates touched since the last clear, not mapped into
         * bitmap space; it starts at the sentinel values set by clearBounds.
         */
        private Rect touchBounds;

        public OverlayView(Context c) {
            super(c);
            path = new Path();
            mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(5);
			touchBounds = new Rect();
			clearBounds();
			setDrawingCacheEnabled(false);
        }

		/**
		 * Replaces the overlay with a blank transparent bitmap of the given size and points the
		 * drawing canvas at it, which drops earlier strokes.
		 */
		public void init(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }

        /**
         * Does nothing until a screenshot exists. A null argument yields a blank overlay sized to
         * the screenshot; otherwise a mutable copy is taken, so strokes land on the copy rather
         * than on the caller's bitmap.
         */
        public void setOverlayBitmap(Bitmap newBitmap) {
        	if (screenshot != null) {
        		if (newBitmap == null) {
        			bitmap = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
        		} else {
        			bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
        		}
        		bitmapCanvas = new Canvas(bitmap);
        	}
		}

        /**
         * Fits the bitmaps to the view: a bitmap wider than the view is scaled by width and
         * centred vertically, else a taller one is scaled by height and centred horizontally,
         * otherwise it is drawn unscaled at the top left. For a 480x800 view and a 960x1280 bitmap
         * the scale is 0.5, the scaled height 640, and the vertical offset (800-640)/2 = 80.
         */
        @Override
        public void draw(Canvas canvas) {
        	super.draw(canvas);
        	canvas.save();
        	if (bitmap.getWidth() > getWidth()) {
        		canvas.translate(0, (getHeight() - (float)getWidth()/bitmap.getWidth() * bitmap.getHeight()) / 2);
        		canvas.scale((float)getWidth()/bitmap.getWidth(), ((float)getWidth()/bitmap.getWidth()));
        	} else if (bitmap.getHeight() > getHeight()) {
        		canvas.translate((getWidth() - (float)getHeight()/bitmap.getHeight() * bitmap.getWidth()) / 2, 0);
        		canvas.scale((float)getHeight()/bitmap.getHeight(), ((float)getHeight()/bitmap.getHeight()));
        	}
        	// Clipping to the overlay's size keeps anything beyond it, such as a larger screenshot
        	// or a stroke running past the edge, from being drawn.
        	canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
        	canvas.drawBitmap(screenshot, 0, 0, null);
        	canvas.drawBitmap(bitmap, 0, 0, null);
        	// The stroke in progress is drawn live on top, but it is written into the bitmap only
        	// on touch up.
        	canvas.drawPath(path, mPaint);
        	canvas.restore();
        }

        /**
         * Starts a fresh in-progress path at the touch point and discards any uncommitted path.
         */
        private void touchStart(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            mX = x;
            mY = y;
        }
        /**
         * Each move of at least the tolerance on either axis adds a quadratic curve, with the
         * previous touch as control point and the midpoint to the new touch as end, which smooths
         * the stroke. Smaller moves are ignored and leave mX and mY unchanged.
         */
        private void touchMove(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        /**
         * Closes the path to the last accepted point, paints it into the overlay bitmap and resets
         * it. It is skipped only when the lift lies within the tolerance of the last point and
         * Path.isEmpty reports no lines or curves, as after a tap with no accepted moves.
         */
        private void touchUp(float x, float y) {
            if (!(Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE) || !path.isEmpty()) {
	        	path.lineTo(mX, mY);
	            bitmapCanvas.drawPath(path, mPaint);
	            path.reset();
            }
        }

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The detector sees the event first; its result is ignored, so drawing proceeds even
			// on taps.
			gestureDetector.onTouchEvent(event);
			float x = event.getX();
			float y = event.getY();
			// Bounds grow with the raw view coordinates of every event, including moves and lifts.
			touchBounds.left = Math.min(touchBounds.left, (int)x);
			touchBounds.top = Math.min(touchBounds.top, (int)y);
			touchBounds.right = Math.max(touchBounds.right, (int)x);
			touchBounds.bottom = Math.max(touchBounds.bottom, (int)y);
			// Maps view coordinates back to bitmap coordinates (inverse of the transform in draw)
			Matrix matrix = new Matrix();
			if (bitmap.getWidth() > getWidth()) {
				// Pre-concatenation makes the translate act first, so a point is shifted back by
				// the centring offset and then scaled up. With the 480x800 view and 960x1280
				// bitmap, view y 80 becomes (80-80)*2 = 0, the bitmap's top edge.
				matrix.preScale((float)bitmap.getWidth() / getWidth(), (float)bitmap.getWidth()/getWidth());
				matrix.preTranslate(0, -(getHeight() - (float)getWidth()/bitmap.getWidth() * bitmap.getHeight()) / 2);
			} else if (bitmap.getHeight() > getHeight()) {
				matrix.preScale((float)bitmap.getHeight() / getHeight(), (float)bitmap.getHeight()/getHeight());
				matrix.preTranslate(-(getWidth() - (float)getHeight()/bitmap.getHeight() * bitmap.getWidth()) / 2, 0);
			}
			float[] points = new float[] {x, y};
			matrix.mapPoints(points);
			// Returning true for every event keeps the rest of the gesture coming to this view; a
			// cancel is treated like a lift and commits the stroke.
			switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(points[0], points[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchUp(points[0], points[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(points[0], points[1]);
                    invalidate();
                    break;
            }
			return true;
		}

		/**
		 * Sets inverted extremes so the first touch sets all four sides; getOverlayBounds tests
		 * left against Integer.MAX_VALUE to detect that nothing was touched.
		 */
		public void clearBounds() {
			touchBounds.left = Integer.MAX_VALUE;
			touchBounds.top = Integer.MAX_VALUE;
			touchBounds.right = Integer.MIN_VALUE;
			touchBounds.bottom = Integer.MIN_VALUE;
		}

		/**
		 * Erases committed strokes by clearing the bitmap to transparent, and drops any
		 * in-progress path and the bounds; postInvalidate allows the call from a non-UI thread.
		 */
		public void clear() {
			clearBounds();
			bitmapCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			path.reset();
			postInvalidate();
		}
	}

	/**
	 * The gray content frame gets the drawing view first, then the header at the top and the
	 * eraser at the bottom right, so the later children sit above the drawing surface. The context
	 * must be an Activity, because a logo click casts it and calls finish.
	 */
	public OverlayLayout(final Context context, final ResourceManager rm) {
		super(context, rm);
		content = new FrameLayout(context);
		content.setBackgroundColor(Color.GRAY);
		// Transparent wrapper around the content
		contentHack = new FrameLayout(context);
		contentHack.addView(content);
		contentHack.setBackgroundColor(Color.TRANSPARENT);

		overlayView = new OverlayView(context);
		content.addView(overlayView);

		header = new LinearLayout(context);
		header.setPadding(dip(10), 0, 0, 0);
		garberoLogo = new ImageView(context);
		LayoutParams garberoLogoLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
		garberoLogo.setLayoutParams(garberoLogoLP);
		garberoLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		garberoLogo.setImageBitmap(bitmap("actionbar_logo"));
		header.addView(garberoLogo);
		garberoLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				((Activity) context).finish();
			}
		});

		LinearLayout filler = new LinearLayout(context);
		// The weighted filler takes the leftover width, which pushes the report button to the
		// right edge.
		header.addView(filler, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip(48), 1));
		reportButton = new ImageButton(context);
		LayoutParams reportButtonLP = new LinearLayout.LayoutParams(dip(48), dip(48), 0);
		reportButton.setLayoutParams(reportButtonLP);
		reportButton.setImageDrawable(drawable("actionbar_done"));
    	StateListDrawable stateList = new StateListDrawable();
    	// Only the pressed state shows a colour; the focused and default states are transparent.
    	stateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xc04fd94d));
    	stateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.TRANSPARENT));
    	stateList.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
    	reportButton.setBackgroundDrawable(stateList);
    	// No click listener is set here; the button carries an id so it can be looked up.
    	reportButton.setId(id("go_report"));
    	header.addView(reportButton);
    	header.setBackgroundDrawable(drawable("actionbar_bg.9"));
		content.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

		eraser = new ImageButton(context);
    	stateList = new StateListDrawable();
    	stateList.addState(new int[]{android.R.attr.state_pressed}, drawable("eraser_pressed"));
    	stateList.addState(new int[]{android.R.attr.state_focused}, drawable("eraser_focused"));
    	stateList.addState(new int[]{}, drawable("eraser_normal"));
    	eraser.setImageDrawable(stateList);
    	eraser.setBackgroundColor(Color.TRANSPARENT);
    	// Clicking the eraser clears the strokes and the touch bounds through clear().
    	eraser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				clear();
			}
		});
		FrameLayout.LayoutParams eraserLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT);
		eraserLP.setMargins(0, 0, dip(5), dip(5));
    	content.addView(eraser, eraserLP);
	}

	/**
	 * Only stores the screenshot and redraws; the overlay keeps its size until setOverlayBitmap is
	 * called.
	 */
	public void setScreenshotBitmap(final Bitmap screenshot) {
		this.screenshot = screenshot;
		overlayView.invalidate();
	}

	@Override
	public View getContentView() {
		return contentHack;
	}

	public String getClearOverlayMenuName() {
		return string("clear_overlay");
	}

	/**
	 * Returns the live overlay bitmap, so later strokes or a clear change what the caller holds.
	 */
	public Bitmap getOverlayBitmap() {
		return overlayView.bitmap;
	}

	/**
	 * With null, the inner call already creates a blank overlay when a screenshot exists, and init
	 * then creates another of the same size. Both read the screenshot, so it must be set first.
	 */
	public void setOverlayBitmap(final Bitmap bitmap) {
		overlayView.setOverlayBitmap(bitmap);
        if (bitmap == null) {
			overlayView.init(screenshot.getWidth(), screenshot.getHeight());
		}
		overlayView.invalidate();
	}

	/**
	 * Returns the live Rect in view coordinates, so it keeps changing with further touches.
	 */
	public Rect getTouchBounds() {
		return overlayView.touchBounds;
	}

	/**
	 * Returns null when nothing was touched since the last clear, otherwise left, right, width and
	 * height joined by underscores; bounds from 10,20 to 110,70 give 10_110_100_50.
	 */
	public String getOverlayBounds() {
		String res;
		if (overlayView.touchBounds.left == Integer.MAX_VALUE) {
			res = null;
		} else {
			StringBuffer result = new StringBuffer();
			result.append(overlayView.touchBounds.left);
			result.append("_");
			result.append(overlayView.touchBounds.right);
			result.append("_");
			result.append(overlayView.touchBounds.width());
			result.append("_");
			result.append(overlayView.touchBounds.height());
			res = result.toString();
		}
		return res;
	}

	public void clear() {
		overlayView.clear();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Ignored while the header is animating. A hidden header and eraser fade in over 500 ms and
	 * become visible when the fade starts; visible ones fade out and are set GONE when it ends.
	 * Clearing the animation at the end allows the next toggle, and returning false leaves the tap
	 * unconsumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (header.getAnimation() == null) {
			if (header.getVisibility() == View.GONE) {
				AlphaAnimation headerAnimation = new AlphaAnimation(0, 1);
				headerAnimation.setDuration(500);
				// Fill-after holds the final alpha once the animation ends instead of snapping
				// back.
				headerAnimation.setFillEnabled(true);
				headerAnimation.setFillAfter(true);
				headerAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						header.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						header.setAnimation(null);
					}
				});
				header.startAnimation(headerAnimation);
				AlphaAnimation eraserAnimation = new AlphaAnimation(0, 1);
				eraserAnimation.setDuration(500);
				eraserAnimation.setFillEnabled(true);
				eraserAnimation.setFillAfter(true);
				eraserAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						eraser.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						eraser.setAnimation(null);
					}
				});
				eraser.startAnimation(eraserAnimation);
			}
			if (header.getVisibility() == View.VISIBLE) {
				AlphaAnimation headerAnimation = new AlphaAnimation(1, 0);
				headerAnimation.setDuration(500);
				headerAnimation.setFillEnabled(true);
				headerAnimation.setFillAfter(true);
				headerAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						header.setVisibility(View.GONE);
						header.setAnimation(null);
					}
				});
				header.startAnimation(headerAnimation);
				AlphaAnimation eraserAnimation = new AlphaAnimation(1, 0);
				eraserAnimation.setDuration(500);
				eraserAnimation.setFillEnabled(true);
				eraserAnimation.setFillAfter(true);
				eraserAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						eraser.setVisibility(View.GONE);
						eraser.setAnimation(null);
					}
				});
				eraser.startAnimation(eraserAnimation);
			}
		}
		return false;
	}

	public Bitmap getScreenshotBitmap() {
		return screenshot;
	}
}
