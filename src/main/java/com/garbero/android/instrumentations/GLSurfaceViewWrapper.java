package com.garbero.android.instrumentations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.garbero.android.util.LibLog;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceViewWrapper implements GLSurfaceView.GLWrapper {

	private static final String TAG = GLSurfaceViewWrapper.class.getSimpleName();

	private GLSurfaceView glSurfaceView;
	private AtomicReference<GL> gl = new AtomicReference<GL>();

	private boolean screenshotCacheEnabled = false;
	private int[] pixels = null;
	private Bitmap screenshotCache = null;

	/**
	 * A null view is rejected, so glSurfaceView is set on every constructed instance.
	 */
	public GLSurfaceViewWrapper(GLSurfaceView glsv) {
		if (glsv == null) {
			throw new IllegalArgumentException("GLSurfaceView must not be null");
		}
		glSurfaceView = glsv;
	}

	public GLSurfaceView getSurfaceView() {
		return glSurfaceView;
	}

	public GL getGL() {
		return gl.get();
	}

	/**
	 * Tries three size sources in turn: the view's size, then the surface frame, then an
	 * unspecified measure. Returns true only if a positive size was found and both buffers were
	 * allocated. Running out of memory returns false.
	 */
	private boolean allocateScreenshotCache() {
		boolean result = false;

		if (glSurfaceView == null) {
			throw new IllegalStateException("GLSurfaceView must be initialized");
		}

		try {
			// Since the surface on which OpenGL ES scene is rendered is
			// "attached" to GLSurfaceView view, we are unable to capture the
			// scene using standard View screenshot mechanism (actually we get
			// the view itself, but the scene is missing. This is why we need
			// this tricky hack with pixels capturing using glReadPixels.

			int width = glSurfaceView.getWidth();
			int height = glSurfaceView.getHeight();

			if (width <= 0 || height <= 0) {
				// At certain initialization stage GLSurfaceView returns 0 for
				// its width and height, so fall back to the surface frame.
				Rect surfRect = glSurfaceView.getHolder().getSurfaceFrame();
				if (surfRect != null) {
					width = surfRect.width();
					height = surfRect.height();
				}
			}

			if (width <= 0 || height <= 0) {
				glSurfaceView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				width = glSurfaceView.getMeasuredWidth();
				height = glSurfaceView.getMeasuredHeight();
			}

			if (width > 0 && height > 0) {
				LibLog.d(TAG, "Allocating cache for OpenGL screenshots; width=" + width + " height="
						+ height);

				// For example, a 480x800 surface needs 384000 ints, about 1.5 MB, plus a bitmap of
				// the same size.
				pixels = new int[width * height];
				screenshotCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				result = true;
			}
		} catch (OutOfMemoryError ex) {
			LibLog.w(TAG, "Could not allocate memory for screenshot cache");
			result = false;
		}

		return result;
	}

	/**
	 * Does nothing when the state is unchanged. If enabling fails to allocate, it falls through to
	 * the disabling branch, which frees both buffers and leaves the cache off.
	 */
	public void setScreenshotCacheEnabled(boolean enabled) {
		if (enabled != screenshotCacheEnabled) {
			if (enabled && allocateScreenshotCache()) {
				screenshotCacheEnabled = true;
			} else {
				pixels = null;
				if (screenshotCache != null) {
					screenshotCache.recycle();
				}
				screenshotCache = null;
				screenshotCacheEnabled = false;
			}
		}
	}

	/**
	 * Returns null until wrap() has received a GL instance, while the view has no size yet, or when
	 * memory runs out. The returned bitmap is the cache itself and is recycled on the next call.
	 */
	public Bitmap savePixels() {
		final GL10 gl10 = (GL10) gl.get();
		Bitmap result = null;

		if (gl10 == null) {
			return null; // no GL instance has been wrapped yet
		}
		try {
			int w = glSurfaceView.getWidth();
			int h = glSurfaceView.getHeight();
			if (w <= 0 || h <= 0) {
				return null; // not laid out yet
			}

			// if cache was not yet initialized, do it now
			if (pixels == null || w * h != pixels.length) {
				pixels = new int[w * h]; // surface size could have changed so
											// we (re)create the array
			}

			// Reads into the existing pixels array, which captureGLPixels wraps and then returns.
			pixels = captureGLPixels(gl10, w, h);
			pixels = correctCapturedPixels(pixels, w, h);

			// Only one cached bitmap is kept, so the previous bitmap must not be used after this
			// call.
			if (screenshotCache != null) {
				LibLog.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
				screenshotCache.recycle();
			}
			screenshotCache = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			result = screenshotCache;
		} catch (OutOfMemoryError ex) {
			Log.w("Garbero", "Unable to capture OpenGL screenshot due to lack of memory");
			result = null;
		}

		return result;
	}

	/**
	 * Must run on the thread that owns the GL context and needs pixels sized at w*h or larger.
	 */
	private int[] captureGLPixels(GL10 gl10, int w, int h) {
		// Since glReadPixels retrieves pixels starting from lower left corner,
		// the result has to be inverted afterwards.
		IntBuffer ib = IntBuffer.wrap(pixels);
		ib.position(0);
		gl10.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		return pixels;
	}

	/**
	 * Row i swaps with row h-1-i. When h is odd, the middle row is paired with itself, and since
	 * both writes carry the same converted value the row ends up correctly converted.
	 */
	private int[] correctCapturedPixels(int[] pixels, int w, int h) {
		// Swap upper and lower lines to flip the image vertically,
		// exchanging red and blue channels on the way.
		for (int i = 0; i < (h + 1) / 2; ++i) {
			for (int j = 0; j < w; ++j) {
				int pix1 = pixels[i * w + j];
				int pix2 = pixels[(h - 1 - i) * w + j];

				// Swaps the bytes at bits 0-7 and 16-23 and keeps the alpha and green bytes. For
				// example, 0x11223344 becomes 0x11443322.
				int pb = (pix1 >> 16) & 0xff;
				int pr = (pix1 << 16) & 0x00ff0000;
				pix1 = (pix1 & 0xff00ff00) | pr | pb;

				pb = (pix2 >> 16) & 0xff;
				pr = (pix2 << 16) & 0x00ff0000;
				pix2 = (pix2 & 0xff00ff00) | pr | pb;

				pixels[(h - 1 - i) * w + j] = pix1;
				pixels[i * w + j] = pix2;
			}
		}
		return pixels;
	}

	/**
	 * Records the GL instance for later screenshots and returns it unchanged, so rendering is not
	 * affected.
	 */
	@Override
	public GL wrap(GL gl) {
		this.gl.set(gl);
		return gl;
	}

}
