/*
 * Builds the app's drawables in code: an outlined rounded rectangle, state-dependent buttons and a
 * list-item background. Some colors are literals, and others are looked up by name through the
 * resource manager and parsed in color(). Stroke widths go through dip(), which uses the display
 * density captured in the constructor. The constructor rejects a null context or resource manager,
 * so both helpers can use their fields without checks.
 */
package com.garbero.android.ui.resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

/**
 * Creates the {@link Drawable}s used by the UI.
 */
public final class DrawableFactory
{
	// @formatter:off
	private static final float RADIUS = 4f;
	
	/**
	 * Used only by color() to turn a color name into a parseable string.
	 */
	private ResourceManager resMan;
	/**
	 * Read once at construction, so dip() always uses the density present then.
	 */
	private DisplayMetrics displayMetrics;
	
	/**
	 * A short name resolver for colors.
	 */
	private int color(final String name)
	{
		// Color.parseColor throws IllegalArgumentException if the returned string is not a
		// recognised color format.
		return Color.parseColor(resMan.getValue("color", name));
	}
	
	/**
	 * Converts density-independent pixels to pixels using {@link DisplayMetrics#density}.
	 * @return dips in pixels
	 */
	private int dip(final float dips)
	{
		// multiply number of dips with displays density coeff relative to 160dpi
		return (int)(dips * displayMetrics.density + 0.5f);
	}
	
	// @formatter:on

	/**
	 * 
	 * Sets the resource manager that will be used when building
	 * {@link Drawable}s
	 * 
	 */
	public DrawableFactory(final Context context,
			final ResourceManager resourceManager)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("Context must not be null");
		}

		if (resourceManager == null)
		{
			throw new IllegalArgumentException(
					"Resource manager must not be null");
		}

		this.displayMetrics = context.getResources().getDisplayMetrics();
		this.resMan = resourceManager;
	}

	/**
	 * White rectangle with rounded corner with outline.<br>
	 * Outline color from resource {@code color.outline_color}
	 */
	public Drawable getRoundedRect()
	{
		final PaintDrawable inside = new PaintDrawable();
		// RADIUS is passed as a pixel value as is, while stroke widths go through dip().
		inside.setCornerRadius(RADIUS);
		inside.getPaint().setColor(Color.WHITE);
		inside.getPaint().setStyle(Paint.Style.FILL);

		final PaintDrawable outline = new PaintDrawable(Color.WHITE);
		outline.setCornerRadius(RADIUS);
		outline.getPaint().setStyle(Paint.Style.STROKE);
		// At density 1.5, dip(1) gives (int)(1.5 + 0.5) = 2 pixels. At density 0.75 it gives
		// (int)(1.25) = 1.
		outline.getPaint().setStrokeWidth(dip(1));
		outline.getPaint().setColor(color("outline_color"));

		// Layers draw in array order, so the stroke outline is painted over the white fill.
		final LayerDrawable ld = new LayerDrawable(new Drawable[] { inside,
				outline });
		return ld;
	}

	private Drawable createGradientButtonDrawable(final int fromColor,
			final int toColor)
	{

		final GradientDrawable gbd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] { fromColor, toColor });
		gbd.setCornerRadius(RADIUS);
		// Every button state gets the same 1-dip stroke in the resource color "outline_color".
		gbd.setStroke(dip(1), color("outline_color"));

		return gbd;
	}

	private Drawable createGradientButton(final int darkerColor,
			final int lighterColor)
	{
		// Both ends get one color, so each state fills with a single solid color.
		final Drawable normal = createGradientButtonDrawable(lighterColor,
				lighterColor);
		final Drawable pressed = createGradientButtonDrawable(darkerColor,
				darkerColor);

		final StateListDrawable sld = new StateListDrawable();
		// StateListDrawable picks the first entry that matches. Pressed is added before enabled,
		// so an enabled, pressed button shows the pressed drawable.
		sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// A state set with neither pressed nor enabled matches no entry added here.
		sld.addState(new int[] { android.R.attr.state_enabled }, normal);

		return sld;
	}

	public Drawable getGrayButton()
	{
		final int darker = Color.parseColor("#3a3a3a");
		final int lighter = Color.parseColor("#a8a8a8");
		return createGradientButton(darker, lighter);
	}

	public Drawable getGreenButton()
	{
		final int darker = Color.parseColor("#676667");
		final int lighter = Color.parseColor("#5D7A8C");
		final StateListDrawable sld = (StateListDrawable) createGradientButton(darker, lighter);
		
		final Drawable disabled = createGradientButtonDrawable(Color
				.parseColor("#a8a8a8"), Color.parseColor("#3a3a3a"));

		// An empty state set matches any state. Added last, it only catches states that match
		// neither entry above, such as disabled, and its gradient runs from light at the top to
		// dark at the bottom.
		sld.addState(new int[] {}, disabled);

		return sld;
	}
	
	public Drawable getUsersListItemBackground()
	{
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#10b000")));
		// The empty set is added after pressed, so it serves every state that is not pressed.
		sld.addState(new int[] {}, new ColorDrawable(Color.parseColor("white")));
		return sld;
	}
}
