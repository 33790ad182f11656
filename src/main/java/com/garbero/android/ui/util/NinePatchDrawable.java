/*
 * Draws a bitmap as a nine-patch: the constructor reads the one-pixel marker border, crops it away
 * and cuts the rest into nine source rectangles. setBounds cuts the target size into nine matching
 * rectangles, and draw copies each source onto its target. The corners keep their size, the edges
 * stretch along one axis and the centre along both.
 */
package com.garbero.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class NinePatchDrawable extends Drawable {

    /**
     * Bitmap with the marker border removed, so it is two pixels narrower and shorter than the
     * input.
     */
    private Bitmap bitmap;
    /**
     * Fixed margins in cropped coordinates: left and top are where the stretchable run starts,
     * right and bottom how far it ends before the far edge. Any margin whose marker is not found
     * stays 0.
     */
    private Rect borders;

    /**
     * Source rectangles in the cropped bitmap, filled once by the constructor.
     */
    Rect bounds[] = new Rect[9];
    /**
     * Target rectangles, filled only by setBounds, so setBounds must run before draw.
     */
    Rect dsts[] = new Rect[9];

    Paint paint;

    public NinePatchDrawable(Bitmap bitmap) {
        paint = new Paint();
        // Anti-aliasing and bitmap filtering are off, so stretched pixels are copied without
        // smoothing.
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setShader(null);
        this.bitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2,
                bitmap.getHeight() - 2);
        borders = new Rect();
        // Scans the top row past the corner pixel for the first pixel that is exactly Color.BLACK;
        // a source x of w becomes w - 1 after cropping.
        int w = 1;
        while (w < bitmap.getWidth() - 1) {
            if (bitmap.getPixel(w, 0) == Color.BLACK) {
                borders.left = w - 1;
                break;
            }
            w++;
        }
        // Continues from the first black pixel to the first non-black one. Example: 12 pixels
        // wide, black at x 4 to 7, so left = 3, right = 10 - 8 + 1 = 3, and the stretch run is
        // cropped x 3 to 7.
        while (w < bitmap.getWidth() - 1) {
            if (bitmap.getPixel(w, 0) != Color.BLACK) {
                borders.right = this.bitmap.getWidth() - w + 1;
                break;
            }
            w++;
        }
        // Same scan down the left column gives top and bottom.
        int h = 1;
        while (h < bitmap.getHeight() - 1) {
            if (bitmap.getPixel(0, h) == Color.BLACK) {
                borders.top = h - 1;
                break;
            }
            h++;
        }
        while (h < bitmap.getHeight() - 1) {
            if (bitmap.getPixel(0, h) != Color.BLACK) {
                borders.bottom = this.bitmap.getHeight() - h + 1;
                break;
            }
            h++;
        }
        // Indices run row by row: 0 to 2 top, 3 to 5 middle, 6 to 8 bottom, with 4 the stretchable
        // centre.
        bounds[0] = new Rect(0, 0, borders.left, borders.top);
        bounds[1] = new Rect(borders.left, 0, this.bitmap.getWidth()
                - borders.right, borders.top);
        bounds[2] = new Rect(this.bitmap.getWidth() - borders.right, 0,
                this.bitmap.getWidth(), borders.top);
        bounds[3] = new Rect(0, borders.top, borders.left,
                this.bitmap.getHeight() - borders.bottom);
        bounds[4] = new Rect(borders.left, borders.top, this.bitmap.getWidth()
                - borders.right, this.bitmap.getHeight() - borders.bottom);
        bounds[5] = new Rect(this.bitmap.getWidth() - borders.right,
                borders.top, this.bitmap.getWidth(), this.bitmap.getHeight()
                - borders.bottom);
        bounds[6] = new Rect(0, this.bitmap.getHeight() - borders.bottom,
                borders.left, this.bitmap.getHeight());
        bounds[7] = new Rect(borders.left, this.bitmap.getHeight()
                - borders.bottom, this.bitmap.getWidth() - borders.right,
                this.bitmap.getHeight());
        bounds[8] = new Rect(this.bitmap.getWidth() - borders.right,
                this.bitmap.getHeight() - borders.bottom, this.bitmap.getWidth(),
                this.bitmap.getHeight());
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Targets are measured from the origin using only the width and height. Example: 100 by 40
        // with margins 3, 3, 2, 2 gives centre dsts[4] = (3, 2, 97, 38).
        int w = right - left;
        int h = bottom - top;
        dsts[0] = new Rect(0, 0, borders.left, borders.top);
        dsts[1] = new Rect(borders.left, 0, w - borders.right, borders.top);
        dsts[2] = new Rect(w - borders.right, 0, w, borders.top);
        dsts[3] = new Rect(0, borders.top, borders.left, h - borders.bottom);
        dsts[4] = new Rect(borders.left, borders.top, w - borders.right, h
                - borders.bottom);
        dsts[5] = new Rect(w - borders.right, borders.top, w, h
                - borders.bottom);
        dsts[6] = new Rect(0, h - borders.bottom, borders.left, h);
        dsts[7] = new Rect(borders.left, h - borders.bottom, w
                - borders.right, h);
        dsts[8] = new Rect(w - borders.right, h - borders.bottom, w, h);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public void draw(Canvas canvas) {
        // Each source rectangle is scaled into the target with the same index.
        for (int i = 0; i < 9; i++)
            canvas.drawBitmap(bitmap, bounds[i], dsts[i], paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
