/*
 * Builds a full-screen frame in code and hands its inner parts to subclasses. getContentView
 * creates the view tree through createLayoutFrame and keeps it in root. It then looks up the title
 * view and the content container by their generated ids, sets the title from getTitle, and lets
 * fillContent add the rest. Inside a RelativeLayout root, a bar sits at the top, a gallery frame
 * at the bottom, and a panel between them holds the title and a vertical content container. get
 * returns null until getContentView has run.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public abstract class ActivityLayout extends BaseLayout {

	/**
	 * Text for the title view, read once per getContentView call.
	 */
	public abstract String getTitle();

	/**
	 * Receives the empty vertical container, already placed under the title, to add the screen's
	 * own views.
	 */
	public abstract void fillContent(LinearLayout layout);

	/**
	 * Latest tree built by getContentView; null before the first call and replaced on each later
	 * call.
	 */
	ViewGroup root;

	public ActivityLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	/**
	 * The lookups by "header_text" and "content_layout" succeed only if the resource manager
	 * returns the same id for a name each time, because createLayoutFrame assigns those ids
	 * through the same id() calls.
	 */
	@Override
	public View getContentView() {
		root = createLayoutFrame();

		// Set title
		TextView headerText = (TextView) root.findViewById(id("header_text"));
		headerText.setText(getTitle());

		LinearLayout content = (LinearLayout) root.findViewById(id("content_layout"));
		fillContent(content);

		return root;
	}

	public View get() {
		return root;
	}

	private ViewGroup createLayoutFrame() {
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		root.setId(id("root"));
		// Taps that reach the root itself are consumed here rather than passing through, and no
		// click sound plays.
		root.setClickable(true);
		root.setFocusable(true);
		root.setSoundEffectsEnabled(false);

		// Header
		RelativeLayout header = new RelativeLayout(context);
		header.setId(id("header"));
		header.setGravity(Gravity.CENTER);
		header.setBackgroundDrawable(drawable("actionbar_bg.9"));
		header.setPadding(dip(10), 0, 0, 0);

		// Aligned to the parent top, full width and 48 dip tall; at density 1.5 that is
		// (int)(1.5*48+0.5) = 72 px.
		ViewGroup.MarginLayoutParams lparams = rlpParent(LayoutParams.FILL_PARENT, dip(48),
				false, true, false, false);
		lparams = margins(lparams, 0, 0, 0, 0);
		root.addView(header, lparams);

		// Logo
		ImageView logo = new ImageView(context);
		logo.setImageBitmap(bitmap("actionbar_logo"));
		logo.setScaleType(ScaleType.CENTER);
		RelativeLayout.LayoutParams garberoLogoLP =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		garberoLogoLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		header.addView(logo, garberoLogoLP);

		// Next button
		ImageButton btnNext = new ImageButton(context);
		btnNext.setId(id("btn_next"));
		btnNext.setImageDrawable(drawable("actionbar_send"));
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xC04FD94D));
		stateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.TRANSPARENT));
		// A state list uses the first entry whose states match, so the empty set added last is the
		// fallback; pressed shows the color, while focused and normal stay transparent.
		stateList.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		btnNext.setBackgroundDrawable(stateList);
		btnNext.setPadding(dip(3), 0, dip(3), 0);
		RelativeLayout.LayoutParams buttonNextLP =
				new RelativeLayout.LayoutParams(dip(48), dip(48));
		buttonNextLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		header.addView(btnNext, buttonNextLP);
		header.requestLayout();

		// Screenshot layout
		FrameLayout screenshots = new FrameLayout(context);
		screenshots.setId(id("screenshots_layout"));
		// Only the bottom flag is set, so the gallery frame hugs the bottom edge and its height
		// follows its contents.
		RelativeLayout.LayoutParams screenshotsLP =
				rlpParent(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false, false, false,
						true);
		screenshots.setBackgroundDrawable(drawable("gallery_bg.9"));

		root.addView(screenshots, screenshotsLP);

		// Main content
		RelativeLayout main = new RelativeLayout(context);
		main.setBackgroundDrawable(drawable("report_bg.9"));
		RelativeLayout.LayoutParams rlparams =
				rlpParent(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false, false, false,
						false);
		// These rules depend on header and screenshots having ids set above; the panel's height is
		// bounded by the gap between the bar and the gallery frame.
		rlparams.addRule(RelativeLayout.BELOW, header.getId());
		rlparams.addRule(RelativeLayout.ABOVE, screenshots.getId());
		lparams = margins(rlparams, 0, 0, 0, 0);
		root.addView(main, lparams);

		// Header
		TextView htxt = new TextView(context);
		htxt.setId(id("header_text"));
		htxt.setTextSize(24);
		htxt.setTextColor(color("emphasize_color"));
		htxt.setTypeface(Typeface.SANS_SERIF);
		htxt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		htxt.setPadding(dip(12), dip(8), 0, dip(8));
		// No position rule is added, so the title sits at the panel's top-left, offset by 2 dip
		// margins.
		rlparams =
				rlpParent(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false, false, false,
						false);
		lparams = margins(rlparams, dip(2), dip(2), 0, 0);
		main.addView(htxt, lparams);

		// Actual content
		LinearLayout content = new LinearLayout(context);
		content.setId(id("content_layout"));
		content.setOrientation(LinearLayout.VERTICAL);
		rlparams =
				rlpParent(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false, false, false,
						false);
		// Placed under the title by its id, with 15 dip on every side.
		rlparams.addRule(RelativeLayout.BELOW, htxt.getId());
		lparams = margins(rlparams, dip(15), dip(15), dip(15), dip(15));
		main.addView(content, lparams);

		return root;
	}

}
