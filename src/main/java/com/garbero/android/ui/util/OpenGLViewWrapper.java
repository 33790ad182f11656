/*
 * A View that paints the current picture of a GLSurfaceView into a canvas, then hides that GL
 * view. Pixels are read on the GL thread through the GLSurfaceViewWrapper set by setWrapper, and
 * the caller blocks until that work finishes. If there is no wrapper or no pixels come back, a
 * framed "OpenGL" placeholder is drawn instead. setGlView must be called before draw.
 */
package com.garbero.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.garbero.android.instrumentations.GLSurfaceViewWrapper;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpenGLViewWrapper extends View {

    private static final String TAG = OpenGLViewWrapper.class.getSimpleName();

    private GLSurfaceView glView;
    /**
     * Optional; when null, draw always uses the placeholder.
     */
    GLSurfaceViewWrapper glWrapper;

    private Paint borderPaint;
    private Paint watermarkPaint;

    /**
     * Both paints are half transparent: a one-pixel black outline and a grey monospace label.
     */
    public OpenGLViewWrapper(Context context) {
        super(context);
        borderPaint = new Paint();
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 64, 64, 64);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24f);
    }

    @Override
    public void draw(Canvas canvas) {
        drawGLView(glView, canvas);
        // The GL view is hidden after its content has been painted here.
        glView.setVisibility(View.GONE);
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public void setWrapper(GLSurfaceViewWrapper glSurfaceViewWrapper) {
        this.glWrapper = glSurfaceViewWrapper;
    }

    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        int loc[] = new int[2];
        glView.getLocationOnScreen(loc);
        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        // Falls back to the placeholder when the capture reports false, which covers both a
        // missing wrapper and unread pixels.
        boolean glCaptured = overlayGLSurfaceContent(glView, canvas);
        if (!glCaptured) {
            overlayGLWatermark(canvas);
        }
    }

    private void overlayGLWatermark(Canvas canvas) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        // Example: a 200 by 100 view gives an outline at (4, 4, 196, 96) and a label centred at x
        // 100 with its baseline at y 50.
        Rect textRect = new Rect(0, 0, getWidth(), getHeight());
        textRect.inset(4, 4);
        canvas.drawRect(textRect, borderPaint);
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2, textRect.top + textRect.height() / 2,
                watermarkPaint);
    }

    /**
     * Captures the contents of an OpenGL surface into the given canvas. This is
     * done by queueing an event on the GL thread that reads the surface's
     * pixels through the wrapper and draws them onto the canvas.
     * 
     * @param glView The surface whose contents will be captured.
     * @param canvas The capture canvas.
     * @return True if we could successfully capture the contents.
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Canvas canvas) {
        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }
        // A local copy, so the queued task uses the wrapper seen now even if setWrapper runs
        // meanwhile.
        final GLSurfaceViewWrapper wrapper = glWrapper;
        boolean result = false;
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
        } else {

            // Drawing needs to be done in the GL thread, hence the countdown
            // latch.
            LibLog.v(TAG, "Waiting for GL rendering pass...");
            glView.onPause();
            glView.onResume();
            // The latch is counted down once by the GL task, and the AtomicBoolean carries its
            // outcome back to this thread.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicBoolean screenshotTaken = new AtomicBoolean();

            glView.queueEvent(new Runnable() {
                public void run() {
                    LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                    // Runs on the GL thread, where the surface's pixels can be read.
                    Bitmap pixels = wrapper.savePixels();
                    if (pixels != null) {
                        LibLog.v(TAG, "OpenGL pixels read successfully");
                        // Source and target are the same size at the origin, so the pixels land
                        // unscaled in the canvas's top-left corner.
                        canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), new Rect(0, 0,
                                pixels.getWidth(), pixels.getHeight()), null);
                        screenshotTaken.set(true);
                    } else {
                        LibLog.i(TAG, "Could not read OpenGL pixels");
                        screenshotTaken.set(false);
                    }
                    // Counted down on both branches, so the waiting thread is released whether or
                    // not pixels were read.
                    latch.countDown();
                }
            });
            // The result is read only after the wait, so it reflects what the GL task set; the
            // AtomicBoolean starts false.
            Common.waitOnLatch(latch);
            result = screenshotTaken.get();
        }
        return result;
    }

}
