/*
 * Captures the current activity's screen into a bitmap and saves it as a PNG in the target app's
 * private files directory, passing the saved path to a callback. On resume, each GLSurfaceView
 * gets a wrapper that is created after its next layout pass and kept in glWrappers; on pause these
 * wrappers are detached and the map is emptied. takeScreenshot splices wrapper views around
 * GarberoView and GLSurfaceView children, draws the root view into a display-sized RGB_565 bitmap
 * that is reused between calls, saves it, then undoes the splicing. The GL overlay helpers read
 * pixels on the GL thread while the caller waits on a latch, and draw a labelled placeholder when
 * no pixels come back. onCreate must run first, because it sets windowManager, which the
 * display-size queries need.
 */
package com.garbero.android.instrumentations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garbero.android.logic.ScreenShotCallback;
import com.garbero.android.ui.util.GarberoView;
import com.garbero.android.ui.util.CustomViewWrapper;
import com.garbero.android.ui.util.OpenGLViewWrapper;
import com.garbero.android.util.Common;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Relies on currentActivity from BaseInstrumentation to find the screen to capture.
 */
public class ScreenshotInstrumentation extends BaseInstrumentation {
    private static final String TAG = ScreenshotInstrumentation.class.getSimpleName();

    private static final String SCREENSHOT_FILENAME_PREFIX = "garbero_screen_";

    private static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

    /**
     * Null until onCreate runs, so allocateScreenshotCache and takeScreenshot need onCreate to
     * have happened first.
     */
    private WindowManager windowManager;

    /**
     * Becomes true only after allocateScreenshotCache succeeds, since a failed allocation forces
     * the requested value back to false.
     */
    private boolean screenshotCacheEnabled = false;

    /**
     * Reused by every screenshot and overwritten on each capture; takeScreenshot replaces it
     * whenever its size no longer matches the display.
     */
    private Bitmap screenshotCache = null;

    /**
     * Filled on the layout pass after each resume, read when overlaying GL content and when
     * switching the cache, and emptied on pause.
     */
    private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

    private Map<GLSurfaceView, GLSurfaceViewWrapper> customWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

    private Map<GLSurfaceView, GLSurfaceViewWrapper> openGLWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

    private Paint borderPaint = new Paint();

    private Paint watermarkPaint;

    /**
     * Paints are built once here, so drawing a placeholder creates no Paint objects per call.
     */
    public ScreenshotInstrumentation() {
        borderPaint.setARGB(128, 0, 0, 0); // black, transparent 50%
        borderPaint.setStyle(Paint.Style.STROKE);
        // A one-pixel outline marks the placeholder bounds in overlayGLWatermark.
        borderPaint.setStrokeWidth(1.0f);
        watermarkPaint = new Paint();
        // With center alignment, the x passed to drawText is the midpoint of the text rather than
        // its left edge.
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 64, 64, 64); // dark gray, transparent 50%
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        // Paint text size is in pixels.
        watermarkPaint.setTextSize(24);
    }


    /**
     * Allocates a display-sized RGB_565 bitmap at 2 bytes per pixel, so 480x800 needs 768,000
     * bytes. On OutOfMemoryError it returns false, and the assignment never happens, so
     * screenshotCache keeps its previous value.
     */
    private boolean allocateScreenshotCache() {
        LibLog.v(TAG, "Preparing cache for screenshots");
        boolean allocated;
        try {
            Display display = windowManager.getDefaultDisplay();
            screenshotCache = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.RGB_565);
            LibLog.d(TAG, "Prepared cache for screenshots (width=" + display.getWidth() + " height=" + display.getHeight() + ")");
            allocated = true;
        } catch (OutOfMemoryError e) {
            LibLog.w(TAG, "Failed to allocate screenshot cache -- out of memory");
            allocated = false;
        }
        return allocated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept only to query the default display's size.
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Work happens only when the requested value differs from the current one; repeating the same
     * value just rewrites the flag. A failed allocation stores false and tells the wrappers false.
     * Disabling recycles the bitmap and drops the reference so it is not reused.
     */
    public void setScreenshotCacheEnabled(boolean enabled) {
        if (enabled != screenshotCacheEnabled) {
            if (enabled) {
                // Allocate the cache
                if (!allocateScreenshotCache()) {
                    // Failed to allocate cache -- keep screenshotCacheEnabled set to false
                    enabled = false;
                }
            } else {
                // Dispose of the cache
                screenshotCache.recycle();
                screenshotCache = null;
            }
            // Switch GLSurfaceViewWrappers
            for (GLSurfaceViewWrapper glWrapper : glWrappers.values()) {
                glWrapper.setScreenshotCacheEnabled(enabled);
            }
        }
        screenshotCacheEnabled = enabled;
    }

    public boolean isScreenshotCacheEnabled() {
        return screenshotCacheEnabled;
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        // Super runs first so the activity is resumed before its views are searched.
        super.callActivityOnResume(activity);
        prepareGLWrappers();
    }

    private void prepareGLWrappers() {
        // Clearing first stops wrappers from a previous screen from being kept.
        glWrappers.clear();
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), GLSurfaceView.class);
        for (View v : glSurfaceViews) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) v;
            prepareGLSurfaceViewWrapper(glSurfaceView);
        }
    }

    /**
     * Runs at the start of each capture and wraps every GarberoView found under the root view.
     */
    private void prepareCustomWrappers() {
        customWrappers.clear();
        List<View> customViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), GarberoView.class);
        for (View v : customViews) {
            GarberoView garberoView = (GarberoView) v;
            prepareGarberoViewWrapper(garberoView);
        }
    }

    private void prepareGarberoViewWrapper(GarberoView garberoView) {
        View view = (View) garberoView;
        CustomViewWrapper viewWrapper = new CustomViewWrapper(view.getContext());
        // Copying the child's bounds lets the wrapper cover the same rectangle before any new
        // layout pass.
        viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        // Searching for the child's index puts the wrapper at the same position, which keeps
        // drawing and layout order. If the view is not among its parent's children, nothing
        // changes.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                // The view is detached first so it has no parent when handed to the wrapper;
                // Android's addView throws IllegalStateException for a child that still has a
                // parent.
                viewGroup.removeView(view);
                viewWrapper.setView(garberoView);
                viewGroup.addView(viewWrapper, i);
                break;
            }

        }
    }

    private void prepareOpenGLViewWrappers() {
        openGLWrappers.clear();
        List<View> glViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), GLSurfaceView.class);
        for (View v : glViews) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) v;
            prepareOpenGLViewWrapper(glSurfaceView);
        }
    }

    /**
     * Unlike the custom case, the GLSurfaceView stays in its parent and the wrapper is inserted at
     * its index, which shifts the GL view one place later. The wrapper gets null from glWrappers
     * if the layout listener has not fired yet.
     */
    private void prepareOpenGLViewWrapper(GLSurfaceView glSurfaceView) {
        View view = glSurfaceView;
        OpenGLViewWrapper viewWrapper = new OpenGLViewWrapper(view.getContext());
        viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                viewWrapper.setGlView(glSurfaceView);
                viewWrapper.setWrapper(glWrappers.get(glSurfaceView));
                viewGroup.addView(viewWrapper, i);
                break;
            }
        }
    }

    private void prepareGLSurfaceViewWrapper(final GLSurfaceView glSurfaceView) {
        // Prepare listener for layout passes
        ViewTreeObserver viewTreeObserver = glSurfaceView.getViewTreeObserver();
        // The wrapper is built only inside a layout callback, so glWrappers stays empty for this
        // view until that pass runs.
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glSurfaceView.getId() + ")");
                        GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
                        glSurfaceView.setGLWrapper(wrapper);
                        glWrappers.put(glSurfaceView, wrapper);
                        // Removing the listener makes it one-shot; otherwise every later layout
                        // pass would build a new wrapper and replace the map entry.
                        glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );
        // Requesting layout makes sure a pass happens and the listener fires; if a layout is
        // already pending, that pass is enough.
        if (!glSurfaceView.isLayoutRequested()) {
            glSurfaceView.requestLayout();
        }
        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        // Wrappers are detached before the activity pauses, and the map is emptied so the next
        // resume builds fresh ones.
        removeGLWrappers();
        super.callActivityOnPause(activity);
    }

    private void removeGLWrappers() {
        for (GLSurfaceView glView : glWrappers.keySet()) {
            glView.setGLWrapper(null);
        }
        glWrappers.clear();
    }

    /**
     * Returns the root of the current activity's decor view, or null when there is no current
     * activity or it has no decor view; callers must handle null.
     */
    private View getScreenView() {
        View view;
        Activity currActivity = currentActivity.get();
        if (currActivity == null) {
            LibLog.d(TAG, "No activity found when trying to obtain current screen view");
            view = null;
        } else {
            View decorView = currActivity.getWindow().getDecorView();
            if (decorView == null) {
                LibLog.i(TAG, "Current activity has no content view");
                view = null;
            } else {
                view = decorView.getRootView();
            }
        }
        return view;
    }


    /**
     * The File is built from getFilesDir and the same name that openFileOutput writes to, so its
     * path points at the saved PNG. MODE_PRIVATE replaces any file with that name. Returns null
     * when opening or writing fails.
     */
    private File saveBitmap(Bitmap bmp, String filename) {
        if (bmp == null) throw new IllegalArgumentException("Bitmap must not be null");
        if (filename == null || filename.length() == 0)
            throw new IllegalArgumentException("Filename must not be null or empty");
        File file = new File(getTargetContext().getFilesDir(), filename);
        FileOutputStream fos;
        try {
            fos = getTargetContext().openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            file = null;
        } catch (IOException e) {
            file = null;
        }
        return file;
    }

    /**
     * Runs synchronously: it splices wrappers, draws, saves, restores the hierarchy, then calls
     * the callback. The callback runs only when a root view is found, and the return value is the
     * saved path, or null if the root view is missing or saving failed.
     */
    public String takeScreenshot(ScreenShotCallback screenShotCallback) {
        // The wrappers must be in place before the root view is drawn so they take part in the
        // draw.
        prepareCustomWrappers();
        prepareOpenGLViewWrappers();
        String filePath = null;
        ViewGroup view = (ViewGroup) getScreenView();

        if (view == null) {
            LibLog.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
        } else {
            Bitmap screen;
            // If activity orientation has changed, reallocate cache
            Display display = windowManager.getDefaultDisplay();
            // Example: a 480x800 cache after rotation to an 800x480 display fails the width check,
            // so the old bitmap is recycled and an 800x480 one is allocated. This check runs
            // whether or not caching is enabled.
            if (screenshotCache == null || screenshotCache.getWidth() != display.getWidth() || screenshotCache.getHeight() != display.getHeight()) {
                LibLog.v(TAG, "Reallocating screenshot cache due to orientation change");
                if (screenshotCache != null) {
                    screenshotCache.recycle();
                }
                // Unlike allocateScreenshotCache, this allocation does not catch OutOfMemoryError,
                // so that error reaches the caller.
                screenshotCache = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.RGB_565);
            }
            // Draw the screen into the cached bitmap
            LibLog.v(TAG, "Drawing screen view...");
            screen = screenshotCache;
            // Drawing into the shared cache means the pixels are overwritten by the next capture;
            // only the saved file keeps this one.
            Canvas canvas = new Canvas(screen);
            view.draw(canvas);
            LibLog.d(TAG, "Screen view drawn");
            LibLog.v(TAG, "Proceeding to include OpenGL content...");
            // Save captured screen
            String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);

            // Saving happens before the wrappers are removed, while the drawn bitmap is complete.
            File screenFile = saveBitmap(screen, screenFilename);
            // Restoring after the save puts the hierarchy back the way it was before the capture.
            removeOpenGLWrappers();
            removeCustomWrappers();

            // A failed save hands null to the callback and returns it.
            filePath = screenFile == null ? null : screenFile.getAbsolutePath();
            // The callback runs on the calling thread before this method returns.
            screenShotCallback.screenShotTaken(filePath);
        }
        return filePath;
    }

    /**
     * Finds every CustomViewWrapper under the root view and puts the view it wraps back in its
     * place.
     */
    private void removeCustomWrappers() {
        customWrappers.clear();
        List<View> customViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), CustomViewWrapper.class);
        for (View v : customViews) {
            CustomViewWrapper viewWrapper = (CustomViewWrapper) v;
            removeGarberoViewWrapper(viewWrapper);
        }
    }

    private void removeGarberoViewWrapper(CustomViewWrapper viewWrapper) {
        View view = viewWrapper;
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                viewGroup.removeView(view);
                // The wrapped view goes back to the wrapper's former index, so it regains its
                // original position among its siblings.
                viewGroup.addView((View) viewWrapper.getView(), i);

                break;
            }
        }
    }

    /**
     * Finds every OpenGLViewWrapper under the root view and removes it.
     */
    private void removeOpenGLWrappers() {
        openGLWrappers.clear();
        List<View> glViews = com.garbero.android.util.System.findViewsByClass(getScreenView(), OpenGLViewWrapper.class);
        for (View v : glViews) {
            OpenGLViewWrapper viewWrapper = (OpenGLViewWrapper) v;
            removeOpenGLViewWrapper(viewWrapper);
        }
    }

    /**
     * Only the wrapper is removed, because the GL view never left its parent; the GL view is then
     * forced to VISIBLE.
     */
    private void removeOpenGLViewWrapper(OpenGLViewWrapper viewWrapper) {
        View view = viewWrapper;
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                viewGroup.removeView(view);
                viewWrapper.getGlView().setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    /**
     * Overlays pixel content for each visible GLSurfaceView found under rootView onto the canvas.
     */
    private void drawGLViews(View rootView, Canvas canvas) {
        if (rootView == null) throw new IllegalArgumentException("Root view must not be null");
        if (canvas == null) throw new IllegalArgumentException("Canvas must not be null");
        // Locate all visible GLSurfaceViews and overlay their contents
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(rootView, GLSurfaceView.class);
        LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");
        for (View v : glSurfaceViews) {
            // INVISIBLE and GONE surfaces are skipped, which leaves whatever the normal view draw
            // produced in their area.
            if (v.getVisibility() == View.VISIBLE) {
                GLSurfaceView glView = (GLSurfaceView) v;
                drawGLView(glView, canvas);
            }
        }
    }

    /**
     * Builds the target rectangle from the view's on-screen position. Example: a 480x300 view at
     * screen (0,100) gives Rect(0,100,480,400). If real pixels cannot be drawn, a placeholder is
     * drawn instead.
     */
    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        int pos[] = new int[2];
        glView.getLocationOnScreen(pos);
        int left = pos[0];
        int top = pos[1];
        Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());
        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);
        if (!glCaptured) {
            overlayGLWatermark(canvas, glViewRect);
        }
    }

    /**
     * Example: Rect(0,100,480,400) inset by 4 becomes (4,104,476,396), and the label is drawn at
     * x=240 with its baseline at y=250.
     */
    private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        Rect textRect = new Rect(glViewRect);
        textRect.inset(4, 4);
        canvas.drawRect(textRect, borderPaint);
        canvas.drawText("OpenGL", textRect.left + (textRect.width() / 2), textRect.top + (textRect.height() / 2), watermarkPaint);
    }

    /**
     * Obtains the pixels from the supplied GLSurfaceView and draws them onto the canvas.
     *
     * @param glView    Must not be null.
     * @param glViewRect Must not be null. Represents the bounds inside which the OpenGL buffer is going to be drawn
     * @param canvas    Must not be null.
     * @return true if the pixels were drawn successfully
     * @throws IllegalArgumentException If glView, glViewRect or canvas are null
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
        if (glView == null) throw new IllegalArgumentException("GLSurfaceView must not be null");
        if (glViewRect == null) throw new IllegalArgumentException("Rect must not be null");
        if (canvas == null) throw new IllegalArgumentException("Canvas must not be null");
        // A view without a wrapper, for example one whose layout pass has not yet run since
        // resume, cannot be captured and reports false.
        final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
        boolean captured;
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            captured = false;
        } else {
            LibLog.v(TAG, "Waiting for GL rendering pass...");
            // Pausing and resuming the GLSurfaceView causes the frame to be rendered
            // again, so that our own event is queued after the fresh frame.
            glView.onPause();
            glView.onResume();
            // The latch holds the calling thread until the GL-thread event finishes. This method
            // must not run on the GL thread itself, or the event could never run and the latch
            // would never count down.
            final CountDownLatch latch = new CountDownLatch(1);
            // The AtomicBoolean carries the result from the GL thread back to the waiting thread.
            final AtomicBoolean screenshotTaken = new AtomicBoolean();
            // Runs on the GL thread
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                    Bitmap pixels = wrapper.savePixels();
                    if (pixels != null) {
                        // Pixels were read
                        LibLog.v(TAG, "OpenGL pixels read successfully");
                        // Scales the whole pixel bitmap into glViewRect on the caller's canvas;
                        // passing a null paint uses default drawing.
                        canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), glViewRect, null);
                        screenshotTaken.set(true);
                    } else {
                        // Pixels unavailable
                        LibLog.i(TAG, "Could not read OpenGL pixels");
                        screenshotTaken.set(false);
                    }
                    latch.countDown();
                }
            });
            // The result is read only after the GL event has counted down, so the value set on the
            // GL thread is the one returned.
            Common.waitOnLatch(latch);
            captured = screenshotTaken.get();
        }
        return captured;

    }

}
