/*
 * Builds the problem report screen: a multi-line message box and a note on what the report
 * includes, followed by a horizontal strip of screenshot slots. The strip goes into a
 * screenshots_layout frame that must already exist in the root view. fillContent creates the
 * containers and then calls addScreenshots, which finds the strip's inner row by id and appends
 * image slots, separators and a final button tagged NEXT_TAG. Slots carry Screenshots tags and
 * numbered ids, which makes them findable by tag and id.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Screenshots;

public class ProblemLayout extends ActivityLayout {

	public ProblemLayout(final Context context, final ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public String getTitle() {
		return string("problem_title");
	}

	/**
	 * The scrolled area takes the remaining height through weight 1, and both it and the passed
	 * container are painted white.
	 */
	@Override
	public void fillContent(final LinearLayout content) {
		LinearLayout scrolledContent = new LinearLayout(context);
		scrolledContent.setId(id("scrolled_content"));
		scrolledContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams scrolledContentLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		scrolledContent.setLayoutParams(scrolledContentLP);
		scrolledContent.setBackgroundColor(Color.WHITE);
		content.addView(scrolledContent);
		content.setBackgroundColor(Color.WHITE);

		final EditText messageEdit = new EditText(context);
		messageEdit.setId(id("message_edit"));
		messageEdit.setTextSize(18);
		messageEdit.setTypeface(Typeface.SANS_SERIF);
		// A later setInputType adds TYPE_TEXT_FLAG_CAP_SENTENCES to these flags.
		messageEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		messageEdit.setMinLines(3);
		messageEdit.setHint(string("problem_hint"));
		messageEdit.setTextColor(Color.BLACK);
		messageEdit.setInputType(messageEdit.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		messageEdit.setGravity(Gravity.LEFT|Gravity.TOP);
		// Focused is listed first because a StateListDrawable picks the first matching entry; the
		// empty state set is the fallback.
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[]{android.R.attr.state_focused}, drawable("textbox_focused.9"));
		stateList.addState(new int[]{}, drawable("textbox_normal.9"));
		messageEdit.setBackgroundDrawable(stateList);
		scrolledContent.addView(messageEdit, lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, dip(3)));

		// Hides the soft keyboard once the box loses focus, using the window token of the view
		// that lost it.
		messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager)messageEdit.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		TextView includes = new TextView(context);
		includes.setId(id("problem_includes_screen"));
		// The listed items are fixed English text appended to the localized prefix.
		includes.setText(string("problem_includes") + " screenshots, logs, comment.");
		includes.setTypeface(Typeface.SANS_SERIF);
		includes.setTextColor(Color.GRAY);
		scrolledContent.addView(includes, lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The strip is 150 dip tall with 2 dip padding per side, leaving 146 dip for the 140 dip
		// items added later.
		int infoLayoutHeight = dip(150);
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
		horizontalScrollView.setId(id("horizontal_scroll_view"));
		horizontalScrollView.setPadding(dip(2), dip(2), dip(2), dip(2));
		// The root view must contain a FrameLayout with the screenshots_layout id, otherwise the
		// cast or the addView call on the next line fails.
		LayoutParams horizontalScrollViewLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, infoLayoutHeight, 0);
		((FrameLayout)content.getRootView().findViewById(id("screenshots_layout"))).addView(horizontalScrollView, horizontalScrollViewLP);

		// This row, found later by its id, is where addScreenshots appends every slot.
		LinearLayout horizontalScrollViewContent = new LinearLayout(context);
		horizontalScrollViewContent.setId(id("hsv_content"));
		horizontalScrollViewContent.setOrientation(LinearLayout.HORIZONTAL);
		horizontalScrollView.addView(horizontalScrollViewContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Five screenshot slots plus one trailing button.
		addScreenshots(5);
	}

	/**
	 * Runs count+1 times: the first count passes each build a slot and a separator, and the last
	 * builds the button. With count 5 the row gains five slots with ids screenshot_img0 to 4 and
	 * overlay_img0 to 4, five separators and one button, eleven children in all. The hsv_content
	 * row must already be reachable through get().
	 */
	void addScreenshots(final int count) {
		for (int i = 0; i < count + 1; i++) {
			FrameLayout imageContainer = new FrameLayout(context);
			if (i < count) {
				StateListDrawable stateList = new StateListDrawable();
				stateList.addState(new int[]{android.R.attr.state_pressed}, drawable("gallery_img_pressed.9"));
				stateList.addState(new int[]{android.R.attr.state_focused}, drawable("gallery_img_focused.9"));
				stateList.addState(new int[]{}, drawable("gallery_img_normal.9"));
				imageContainer.setBackgroundDrawable(stateList);

				// The screenshot image sits underneath; the overlay image added after it is drawn
				// on top, using the same scale type and padding.
				ImageView screen=new ImageView(context);
				screen.setId(id("screenshot_img" + i));
				screen.setTag(Screenshots.SCREENSHOT_TAG);
				screen.setScaleType(ImageView.ScaleType.FIT_CENTER);
				FrameLayout.LayoutParams screenLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				screen.setPadding(dip(5), dip(5), dip(5), dip(5));
				imageContainer.addView(screen, screenLP);

				ImageView overlay = new ImageView(context);
				overlay.setId(id("overlay_img" + i));
				overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
				overlay.setPadding(dip(5), dip(5), dip(5), dip(5));
				FrameLayout.LayoutParams overlayLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				imageContainer.addView(overlay, overlayLP);
				// The container itself carries OVERLAY_TAG, while the inner image carries
				// SCREENSHOT_TAG.
				imageContainer.setTag(Screenshots.OVERLAY_TAG);

				int infoLayoutHeight = dip(140);
				((ViewGroup)get().findViewById(id("hsv_content"))).addView(imageContainer, new ViewGroup.LayoutParams(dip(96),
						infoLayoutHeight));
				ImageView gsep = new ImageView(context);
				gsep.setImageDrawable(drawable("gallery_next"));
				LinearLayout.LayoutParams gsepLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, infoLayoutHeight);
				gsepLP.setMargins(dip(10), 0, dip(10), 0);
				((ViewGroup)get().findViewById(id("hsv_content"))).addView(gsep, gsepLP);
			} else {
				StateListDrawable stateList = new StateListDrawable();
				stateList.addState(new int[]{android.R.attr.state_pressed}, drawable("btn_pressed.9"));
				stateList.addState(new int[]{android.R.attr.state_focused}, drawable("btn_focused.9"));
				stateList.addState(new int[]{}, drawable("btn_normal.9"));

				// The button is 80 dip wide inside a frame that wraps it, unlike the slots, which
				// are fixed at 96 dip.
				ImageButton screen = new ImageButton(context);
				screen.setImageDrawable(drawable("report_new"));
				screen.setBackgroundDrawable(stateList);
				screen.setId(id("next_screenshot"));
				screen.setTag(Screenshots.NEXT_TAG);
				imageContainer.addView(screen, new FrameLayout.LayoutParams(dip(80), LayoutParams.MATCH_PARENT));
				int infoLayoutHeight = dip(140);
				((ViewGroup)get().findViewById(id("hsv_content"))).addView(imageContainer, new ViewGroup.LayoutParams(
						LayoutParams.WRAP_CONTENT, infoLayoutHeight));
			}
		}
	}

}
