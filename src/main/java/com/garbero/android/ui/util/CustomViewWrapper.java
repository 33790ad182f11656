/*
 * A View whose draw hands its canvas to the GarberoView given through setView, so setView must run
 * before the first draw.
 */
package com.garbero.android.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class CustomViewWrapper extends View {

    private GarberoView view;

    public CustomViewWrapper(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        view.takeScreenshot(canvas);
    }

    public GarberoView getView() {
        return view;
    }

    public void setView(GarberoView view) {
        this.view = view;
    }

}
