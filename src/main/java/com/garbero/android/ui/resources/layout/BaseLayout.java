/*
 * Shared base for screens whose views are built in code. It holds the Context and a
 * ResourceManager, rejects null for either, and turns names into ids, strings, colors, drawables
 * and bitmaps through the manager. It converts dip to pixels with the display density read once in
 * the constructor. It also offers factories for LinearLayout and RelativeLayout parameters, plus
 * margin setters that change the passed object in place. Subclasses build their tree in
 * getContentView.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garbero.android.ui.resources.ResourceManager;

public abstract class BaseLayout {
	private ResourceManager resMan;
	/**
	 * Captured at construction, so dip keeps using the density of that moment.
	 */
	private DisplayMetrics displayMetrics;
	protected Context context;

	protected ResourceManager getResourceManager() {
		return resMan;
	}

	/**
	 * A null argument raises IllegalArgumentException before any field is assigned.
	 */
	public BaseLayout(Context context, ResourceManager resourceManager) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (resourceManager == null) {
			throw new IllegalArgumentException("Resource manager must not be null");
		}
		this.resMan = resourceManager;
		this.displayMetrics = context.getResources().getDisplayMetrics();
		this.context = context;
	}

	public abstract View getContentView();

	/**
	 * Convert DIP to pixels.
	 */
	protected int dip(float dips) {
		// Adding 0.5 before truncation rounds to the nearest pixel for positive input: density 1.5
		// and 10 dip give 15.5, which truncates to 15; density 2.0 and 48 dip give 96.5, which
		// truncates to 96.
		return (int) (displayMetrics.density * dips + 0.5f);
	}

	/**
	 * Views are tagged and later found with these ids, so both steps rely on the same name
	 * yielding the same id.
	 */
	public int id(String name) {
		return resMan.generateId(name);
	}

	protected String string(String name) {
		return resMan.getString(name);
	}

	protected int color(String name) {
		// The text stored under type "color" is parsed by Color.parseColor, which throws
		// IllegalArgumentException for a string it does not recognize.
		return Color.parseColor(resMan.getValue("color", name));
	}

	protected Drawable drawable(String name) {
		return resMan.getDrawable(name);
	}

	protected Bitmap bitmap(String name) {
		return resMan.getBitmap(name);
	}

	protected LinearLayout.LayoutParams lp(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	protected LinearLayout.LayoutParams lp(int width, int height, float weight) {
		return new LinearLayout.LayoutParams(width, height, weight);
	}

	protected LinearLayout.LayoutParams lp(int width, int height, int marginLeft, int marginTop,
			int marginRight, int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height);
		// Each call creates new params, so results can be handed to different views independently.
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}

	protected LinearLayout.LayoutParams lp(int width, int height, float weight, int marginLeft,
			int marginTop, int marginRight, int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height, weight);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}

	/**
	 * Set the same margin for all 4 edges
	 */
	protected ViewGroup.MarginLayoutParams margins(ViewGroup.MarginLayoutParams mlp, int margin) {
		return margins(mlp, margin, margin, margin, margin);
	}

	/**
	 * Set margin for all 4 edges with demanded values
	 */
	protected ViewGroup.MarginLayoutParams margins(ViewGroup.MarginLayoutParams mlp, int left, int top,
			int right, int bottom) {
		// Changes the given params in place and returns the same object, so it can wrap a factory
		// call inline.
		mlp.leftMargin = left;
		mlp.topMargin = top;
		mlp.rightMargin = right;
		mlp.bottomMargin = bottom;
		return mlp;
	}

	/**
	 * Creates relativelayout params with set of boolean values used as flags to set propper rules.
	 */
	protected RelativeLayout.LayoutParams rlpParent(int width, int height, boolean left,
			boolean top, boolean right, boolean bottom) {
		// Each true flag adds one align-parent rule; with all flags false the params carry only a
		// size.
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (left) {
			// RelativeLayout.TRUE as the rule value turns on a rule that takes no anchor view.
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		return res;
	}

	/**
	 * Creates relativelayout params for center of the relativelayout
	 * 
	 * @param width
	 * @param height
	 * @param horz
	 *            if true center horizontally, otherwise center vertically
	 * @param vert
	 *            if true (and horz is true) center vertically
	 */
	protected RelativeLayout.LayoutParams rlpCenter(int width, int height, boolean horz,
			boolean vert) {
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		// With horz false, vert is ignored: (false, true) adds CENTER_VERTICAL only, exactly like
		// (false, false). Both true give CENTER_IN_PARENT.
		if (horz) {
			if (vert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}
		return res;
	}

	/**
	 * Creates relativelayout params with set of boolean values used as flags to set propper rules.
	 */
	protected RelativeLayout.LayoutParams rlp(int width, int height, boolean left, boolean top,
			boolean right, boolean bottom, boolean centerVert, boolean centerHorz) {
		// Edge flags work as in rlpParent, and exactly one centering rule is always added. With
		// centerHorz false that rule is CENTER_VERTICAL even when centerVert is false, so passing
		// false for both still centers vertically.
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		if (centerHorz) {
			if (centerVert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}
		return res;
	}

}
