/*
 * Runs the problem-report screen: it builds a row of thumbnails from the client's screenshot and
 * overlay path lists, opens a full-size drawing editor for one screenshot, saves the drawing as a
 * PNG overlay, and sends a message with the files attached. The client's two path lists,
 * imageBitmaps, overlayBitmaps, imgScreenshots and imgOverlays all share one index, so position i
 * in each refers to the same screenshot. In hsv_content, slot i is child 2*i and the last child is
 * the add group. onCreate builds the views, then onResume opens the editor for the last screenshot
 * at once. Closing the editor writes the overlay back to disk and into the path list, and
 * sendReport reads both lists and then clears them.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.GarberoInstrumentation;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.session.Session;
import com.garbero.android.ui.resources.layout.OverlayLayout;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Screenshots;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProblemActivity extends BaseActivity {

	public final static String TAG = ProblemActivity.class.getSimpleName();

	public final static String EXTRA_SCREENSHOT_PATH = "screenShotPath";
	public final static String EXTRA_OVERLAY_PATH = "overlayPath";
	public final static String EXTRA_MESSAGE = "message";
	/**
	 * compose writes this extra as a boolean.
	 */
	public final static String EXTRA_ANONYMOUS = "anonymous";
	public final static String EXTRA_CANCELED = "canceled";

	/**
	 * onSaveInstanceState stores the message text under this key, and onCreate reads it back.
	 */
	public final static String STATE_MESSAGE = "message";

	private ImageButton goReport;
	private ImageButton btnNext;

	/**
	 * Index i in these four lists matches index i in the client's path lists. The view lists are
	 * filled once in onCreate and never shrink. The bitmap lists hold thumbnail-sized bitmaps, or
	 * null where there is no screenshot or no overlay.
	 */
	private List<ImageView> imgScreenshots = new ArrayList<ImageView>();
	private List<ImageView> imgOverlays = new ArrayList<ImageView>();
	private List<Bitmap> overlayBitmaps = new ArrayList<Bitmap>();
	private List<Bitmap> imageBitmaps = new ArrayList<Bitmap>();
	/**
	 * Index of the screenshot currently shown in the editor.
	 */
	private int editorShown = 0;

	private EditText etxMessage;

	private OverlayLayout overlayLayout;
	private DisplayMetrics displayMetrics;

	private TextView txtIncludesScreen;
	private boolean nextScreenShot = true;


	/**
	 * NEW_TASK lets a non-activity context start this screen, and SINGLE_TOP reuses an instance
	 * that is already on top.
	 */
	public static Intent compose(Context context, final boolean anonymous) {
		return new Intent(context, ProblemActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(EXTRA_ANONYMOUS, anonymous);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFlags replaces every flag on the launching intent with NO_ANIMATION.
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Window features must be requested before setContentView, so this line has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The metrics are read here because the thumbnail sizing below calls dip().
		displayMetrics = getResources().getDisplayMetrics();
		setContentView("problem");
		getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btnNext = (ImageButton) findViewByName("btn_next");
		etxMessage = (EditText) findViewByName("message_edit");
		ViewGroup hsvContent = (ViewGroup) findViewByName("hsv_content");

		// Without a client the else branch logs the error, calls invokeOriginalEntryPoint and
		// finishes.
		if (Garbero.getClient() != null) {
			int i = 0;
			txtIncludesScreen = (TextView) findViewByName("problem_includes_screen");

			for (; i < Garbero.getClient().getScreenshotPathList().size(); ++i) {

				// The layout is expected to make child 2*i a ViewGroup whose child 0 is the
				// screenshot image and child 1 the overlay image stacked over it.
				ViewGroup screenshot = (ViewGroup) hsvContent.getChildAt(i * 2);
				screenshot.setClickable(true);

				final ImageView imgScreenshot = (ImageView) screenshot
				        .getChildAt(0);
				imgScreenshots.add(imgScreenshot);

				final ImageView imgOverlay = (ImageView) screenshot
				        .getChildAt(1);
				imgOverlays.add(imgOverlay);

				screenshot.setOnClickListener(buttonsListener);
				// The index is fixed per slot. This still matches after a deletion, because
				// deleteScreenshot shifts later images down into the earlier slots.
				final int screenshotIndex = i;
				screenshot
				        .setOnLongClickListener(new View.OnLongClickListener() {

					        @Override
					        public boolean onLongClick(View v) {
						        AlertDialog alertDialog = new AlertDialog.Builder(
						                ProblemActivity.this).create();
						        alertDialog.setCancelable(false);
						        alertDialog.setMessage("Delete this screenshot?");

						        alertDialog.setButton("OK",
						                new DialogInterface.OnClickListener() {
							                public void onClick(
							                        DialogInterface dialog,
							                        int which) {
								                deleteScreenshot(screenshotIndex);
								                dialog.dismiss();
							                }
						                });
						        alertDialog.setButton2(
						                "Cancel",
						                new DialogInterface.OnClickListener() {
							                public void onClick(
							                        DialogInterface dialog,
							                        int which) {
								                dialog.dismiss();
							                }
						                });

						        alertDialog.show();
						        // Returning false reports the long press as not consumed.
						        return false;
					        }
				        });

				// set image to contained screenshot
				if (Garbero.getClient().getScreenshotPathList().get(i) != null) {
					imageBitmaps
					        .add(BitmapFactory
					                .decodeFile(Garbero.getClient()
					                        .getScreenshotPathList().get(i)));

					// A null overlay path adds a null entry, so overlayBitmaps stays aligned with
					// the path lists.
					if (Garbero.getClient().getOverlayPathList().get(i) != null) {
						Bitmap bitmap = BitmapFactory.decodeFile(Garbero
						        .getClient().getOverlayPathList().get(i));

						overlayBitmaps.add(bitmap);
					} else {
						overlayBitmaps.add(null);
					}

					// Works out the largest width and height
					final LinearLayout.LayoutParams paramsOverlay;
					// Landscape images get a 140 dp wide box, portrait ones a 140 dp tall box. The
					// other side is the image ratio times 130 dp plus 10 dp. For 1280x720 at
					// density 2 the height is 720*130/1280+10 = 83.125 dp, which gives 166 px, and
					// the width is 280 px.
					if (imageBitmaps.get(i).getWidth() > imageBitmaps.get(i)
					        .getHeight()) {
						final LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) screenshot
						        .getLayoutParams();
						// Copying the existing params keeps the margins set in the layout.
						paramsOverlay = new LinearLayout.LayoutParams(
						        (ViewGroup.MarginLayoutParams) params);

						paramsOverlay.width = dip(140);

						paramsOverlay.height = dip((imageBitmaps.get(i)
						        .getHeight() * 130.0f / imageBitmaps.get(i)
						        .getWidth()) + 10.0f);
						paramsOverlay.gravity = Gravity.CENTER_VERTICAL;

						screenshot.setLayoutParams(paramsOverlay);

					} else {
						final LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) screenshot
						        .getLayoutParams();

						paramsOverlay = new LinearLayout.LayoutParams(
						        (ViewGroup.MarginLayoutParams) params);

						paramsOverlay.width = dip((imageBitmaps.get(i)
						        .getWidth() * 130.0f / imageBitmaps.get(i)
						        .getHeight()) + 10.0f);
						paramsOverlay.height = dip(140);
						paramsOverlay.gravity = Gravity.CENTER_VERTICAL;

						screenshot.setLayoutParams(paramsOverlay);
					}

					// The full decode is replaced by a copy scaled to the box's pixel size and
					// then recycled. Only thumbnails stay in memory, and the editor decodes again
					// from the file.
					Bitmap src = imageBitmaps.get(i);

					imageBitmaps.set(
					        i,
					        Bitmap.createScaledBitmap(src,
					                paramsOverlay.width, paramsOverlay.height,
					                true));
					src.recycle();

					imgScreenshot.setImageBitmap(imageBitmaps.get(i));

					// The overlay is scaled to the same size so it lines up with the screenshot
					// beneath it.
					if (overlayBitmaps.get(i) != null) {
						Bitmap overlaySrc = overlayBitmaps.get(i);

						overlayBitmaps.set(
						        i,
						        Bitmap.createScaledBitmap(overlaySrc,
						                paramsOverlay.width, paramsOverlay.height,
						                true));
						overlaySrc.recycle();

					}
					// With no overlay this sets a null bitmap, which leaves the overlay image
					// empty.
					imgOverlay.setImageBitmap(overlayBitmaps.get(i));

				} else {
					// Empty entries keep the bitmap lists parallel to the path lists.
					imageBitmaps.add(null);
					overlayBitmaps.add(null);
					imgScreenshot.setVisibility(View.GONE);
					imgOverlay.setVisibility(View.GONE);
					txtIncludesScreen.setVisibility(View.GONE);
				}
			}

			// hide unused screenshot slots
			for (i = Garbero.getClient().getScreenshotPathList().size() * 2; i < hsvContent
			        .getChildCount() - 1; ++i) {
				hsvContent.getChildAt(i).setVisibility(View.GONE);
			}

			ViewGroup addScreenshot = (ViewGroup) hsvContent.getChildAt(hsvContent
			        .getChildCount() - 1);
			addScreenshot.getChildAt(0).setOnClickListener(buttonsListener);

			// At five screenshots the last two children are hidden, so no more can be added.
			if (Garbero.getClient().getScreenshotPathList().size() == 5) {
				View addIcon = hsvContent.getChildAt(hsvContent
				        .getChildCount() - 2);
				addIcon.setVisibility(View.GONE);
				View addText = hsvContent.getChildAt(hsvContent.getChildCount() - 1);
				addText.setVisibility(View.GONE);
			}

			btnNext.setOnClickListener(buttonsListener);

			if (savedInstanceState != null) {
				etxMessage.setText(savedInstanceState
				        .getString(ProblemActivity.STATE_MESSAGE));
			}

			// The editor's content view is added to the root layout. onResume hides it and then
			// reopens it for the last screenshot.
			overlayLayout = new OverlayLayout(this, getResourceManager());

			ViewGroup root = (ViewGroup) findViewByName("root");

			root.addView(overlayLayout.getContentView());

			goReport = (ImageButton) findViewByName("go_report");
			goReport.setOnClickListener(buttonsListener);

			// do flash animation on top level view
			View view = getWindow().getDecorView().getRootView();

			final FrameLayout flashLayout = new FrameLayout(view.getContext());

			((ViewGroup) view).addView(flashLayout,
			        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			                ViewGroup.LayoutParams.FILL_PARENT));

			flashLayout.setBackgroundColor(Color.WHITE);

			final AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setFillEnabled(true);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setInterpolator(new AccelerateInterpolator());
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// play shot sound
					final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

					final int volume = audioManager
					        .getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					// The shutter sound plays only when the notification stream volume is not
					// zero. MediaPlayer.create returns null if the player cannot be created, and
					// the player is released once playback completes.
					if (volume != 0) {
						final MediaPlayer shutterSound = MediaPlayer.create(
						        ProblemActivity.this,
						        Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
						if (shutterSound != null) {
							shutterSound.start();
							shutterSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									shutterSound.release();

								}
							});

						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The fill keeps the layer transparent, and GONE removes it from layout and
					// drawing.
					flashLayout.setAnimation(null);
					flashLayout.setVisibility(View.GONE);
				}
			});

			flashLayout.startAnimation(alphaAnimation);

		} else {
			LibLog.e(TAG, "Client cannot be null");
			GarberoInstrumentation.invokeOriginalEntryPoint (this);
			finish();
		}
	}

	/**
	 * This converts dp to pixels by multiplying by the density and rounding half up. At density
	 * 2.75, 10 dp is 27.5 + 0.5, which truncates to 28 px.
	 */
	protected int dip(float dips) {
		return (int) (displayMetrics.density * dips + 0.5f);
	}

	/**
	 * Each slot from screenshotIndex onward is resized from the next bitmap's aspect ratio and
	 * shows the next bitmap. The entries are then removed, the slots past the new count are
	 * hidden, and the add group is shown again. Deleting index 0 of 3 moves bitmap 1 into slot 0
	 * and bitmap 2 into slot 1, then hides the children from 4 on.
	 */
	private void deleteScreenshot(int screenshotIndex) {
		ViewGroup hsvContent = (ViewGroup) findViewByName("hsv_content");

		int i = screenshotIndex;

		// This shift must run before the removals below, because it reads imageBitmaps at i+1 and
		// uses the old list size as its bound.
		for (; i < Garbero.getClient().getScreenshotPathList().size() - 1; ++i) {
			View screenshot = hsvContent.getChildAt(i * 2);
			if (imageBitmaps.get(i + 1).getWidth() > imageBitmaps.get(i + 1)
			        .getHeight()) {
				final LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) screenshot
				        .getLayoutParams();
				final LinearLayout.LayoutParams paramsOverlay = new LinearLayout.LayoutParams(
				        (ViewGroup.MarginLayoutParams) params);

				paramsOverlay.width = dip(140);
				paramsOverlay.height = dip((imageBitmaps.get(i + 1)
				        .getHeight() * 130.0f / imageBitmaps.get(i + 1).getWidth()) + 10.0f);
				paramsOverlay.gravity = Gravity.CENTER_VERTICAL;

				screenshot.setLayoutParams(paramsOverlay);

			} else {
				final LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) screenshot
				        .getLayoutParams();
				final LinearLayout.LayoutParams paramsOverlay = new LinearLayout.LayoutParams(
				        (ViewGroup.MarginLayoutParams) params);

				paramsOverlay.width = dip((imageBitmaps.get(i + 1)
				        .getWidth() * 130.0f / imageBitmaps.get(i + 1).getHeight()) + 10.0f);
				paramsOverlay.height = dip(140);
				paramsOverlay.gravity = Gravity.CENTER_VERTICAL;

				screenshot.setLayoutParams(paramsOverlay);
			}

			imgScreenshots.get(i).setImageBitmap(imageBitmaps.get(i + 1));
			imgOverlays.get(i).setImageBitmap(overlayBitmaps.get(i + 1));
		}

		Garbero.getClient().getScreenshotPathList().remove(screenshotIndex);
		Garbero.getClient().getOverlayPathList().remove(screenshotIndex);

		// The removed bitmap is recycled only after its slot has been given the next image, so no
		// visible slot still shows it. When the last entry is removed, its slot is hidden by the
		// loop below.
		imageBitmaps.get(screenshotIndex).recycle();
		imageBitmaps.remove(screenshotIndex);
		if (overlayBitmaps.get(screenshotIndex) != null) {
			overlayBitmaps.get(screenshotIndex).recycle();
		}
		overlayBitmaps.remove(screenshotIndex);

		for (i = Garbero.getClient().getScreenshotPathList().size() * 2; i < hsvContent
		        .getChildCount() - 1; ++i) {
			hsvContent.getChildAt(i).setVisibility(View.GONE);
		}

		// After a deletion there are fewer than five screenshots, so the add group is made visible
		// again.
		hsvContent.getChildAt(hsvContent.getChildCount() - 1).setVisibility(
		        View.VISIBLE);
		hsvContent.invalidate();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// etxMessage is null when onCreate finished early without a client.
		if (etxMessage != null) {
			out.putString(ProblemActivity.STATE_MESSAGE, etxMessage.getText()
			        .toString());
			// onResume puts the stored description into the field, so it is kept in step.
			if (Garbero.getClient() != null) {
				Garbero.getClient().setDescription(etxMessage.getText().toString());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here, and the menu is created empty.
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		// Item id 1 clears the drawing, but only while the editor is visible. Otherwise the
		// default handling runs.
		if ((item.getItemId() == 1)
		        && (overlayLayout.getContentView().getVisibility() == View.VISIBLE)) {
			overlayLayout.clear();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is offered only while the editor is showing.
		return overlayLayout.getContentView().getVisibility() == View.VISIBLE;
	}

	/**
	 * One listener serves every button. Views are matched by name first, and the rest are told
	 * apart by their tag.
	 */
	private final View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// sendReport finishes the activity only when the message is long enough. Otherwise the
			// screen stays open with a toast.
			if (isViewNamed(v, "btn_next")) {
				Garbero.getClient().resumeShakeDetector();
				sendReport();
				nextScreenShot = false;
			} else if (isViewNamed(v, "btn_back")) {
				nextScreenShot = false;
				finish();
			} else if (isViewNamed(v, "go_report")) {
				hideScreenshotEditor();
			} else if (v.getTag().equals(Screenshots.NEXT_TAG)){
				nextScreenShot = true;
				if(!nextScreenShot) {
					Garbero.getClient().clearScreenshots();
					Garbero.getClient().setDescription("");
				} else {
					 Garbero.getClient().setDescription(etxMessage.getText().toString());
				}
				Garbero.getClient().resumeShakeDetector();
				finish();
			} else if (v.getTag().equals(Screenshots.OVERLAY_TAG)){
				ViewGroup parent = (ViewGroup) v.getParent();

				for (int i = 0; i < parent.getChildCount(); ++i) {
					if ((parent.getChildAt(i) instanceof ViewGroup)
					        && ((ViewGroup) parent.getChildAt(i)).equals(v)) {
						showScreenshotEditor(i / 2, false);
						return;
					}
				}
			}
		}

	};

	private void sendReport() {
		final String message = etxMessage.getText().toString();

		// The message must be at least 10 characters. "Crash now" has 9, so it only shows the
		// toast.
		if ((message != null) && (message.length() >= 10)) {
			final IssueMessage issueMessage = new IssueMessage("PROBLEM");
			issueMessage.setMessage(message);
			// Paths are read before the lists are cleared below, and an index with no screenshot
			// path is skipped.
			for (int i = 0; i < Garbero.getClient().getScreenshotPathList()
			        .size(); ++i) {
				// A screenshot that could not be taken has no path and nothing to attach.
				if (Garbero.getClient().getScreenshotPathList().get(i) == null)
					continue;
				File screenshotFile = new File(Garbero.getClient()
				        .getScreenshotPathList().get(i));
				// Each screenshot is attached together with its paired overlay file, if one was drawn.
				issueMessage.addAttachment("screenshot", screenshotFile);
				if (Garbero.getClient().getOverlayPathList().get(i) != null)
					issueMessage.addAttachment("overlay", new File(
					        Garbero.getClient().getOverlayPathList().get(i)));
			}

			// With no active session nothing is queued and no dispatch happens.
			Session session = Garbero.getClient().getActiveSession();
			if (session != null) {
				session.putMessage(issueMessage);
				Garbero.dispatchProblemReport(message);
			}

			// The path lists and the description are cleared even when there is no active
			// session, in which case the report is dropped.
			Garbero.getClient().getScreenshotPathList().clear();
			Garbero.getClient().getOverlayPathList().clear();
			Garbero.getClient().setDescription("");

			finish();
		} else {
			Toast.makeText(this, getString("problem_toast_no_message"),
			        Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the full-size editor for screenshot i. With immediately set to true it appears at once.
	 * Otherwise it grows out of the thumbnail's position over 500 ms.
	 */
	private void showScreenshotEditor(int i, boolean immediately) {
		// editorShown is stored so that hideScreenshotEditor and the animation callbacks act on
		// the same screenshot.
		editorShown = i;

		final View big = overlayLayout.getContentView();
		final View small = imgOverlays.get(editorShown);

		// In both branches the editor's old bitmaps are recycled before full-size bitmaps are
		// decoded again from the files.
		if (immediately) {
			big.setVisibility(View.VISIBLE);

			if (overlayLayout.getScreenshotBitmap() != null) {
				overlayLayout.getScreenshotBitmap().recycle();
			}

			// set screenshot, overlay
			overlayLayout.setScreenshotBitmap(BitmapFactory.decodeFile(Garbero
			        .getClient().getScreenshotPathList().get(editorShown)));

			if (overlayLayout.getOverlayBitmap() != null) {
				overlayLayout.getOverlayBitmap().recycle();
			}

			overlayLayout.setOverlayBitmap(BitmapFactory.decodeFile(Garbero
			        .getClient().getOverlayPathList().get(editorShown)));

			big.invalidate();
		} else {

			// The editor grows from the thumbnail size less 10 dp up to its full size. A 280 px
			// thumbnail at density 2 gives 260 px, so on a 1080 px wide editor the start scale is
			// about 0.24.
			final ScaleAnimation expandAnimation = new ScaleAnimation(
			        ((float) (small.getWidth() - dip(10))) / big.getWidth(),
			        1f,
			        ((float) (small.getHeight() - dip(10))) / big.getHeight(),
			        1f);
			expandAnimation.setDuration(500);
			expandAnimation.setFillEnabled(true);
			expandAnimation.setFillAfter(true);

			// The translation starts at the thumbnail's window position plus its padding and ends
			// at zero. The set shares one interpolator between the scale and the move.
			final int[] location = new int[2];
			small.getLocationInWindow(location);

			final TranslateAnimation translateAnimation = new TranslateAnimation(
			        location[0] + small.getPaddingLeft(), 0, location[1]
			                + small.getPaddingTop(), 0);

			translateAnimation.setDuration(500);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillAfter(true);

			final AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(expandAnimation);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillEnabled(true);
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The bitmaps are swapped in when the animation starts, so the editor shows
					// the chosen screenshot from its first frame.
					if (overlayLayout.getScreenshotBitmap() != null) {
						overlayLayout.getScreenshotBitmap().recycle();
					}

					// set screenshot, overlay
					overlayLayout.setScreenshotBitmap(BitmapFactory
					        .decodeFile(Garbero.getClient()
					                .getScreenshotPathList().get(editorShown)));

					if (overlayLayout.getOverlayBitmap() != null) {
						overlayLayout.getOverlayBitmap().recycle();
					}

					overlayLayout.setOverlayBitmap(BitmapFactory
					        .decodeFile(Garbero.getClient()
					                .getOverlayPathList().get(editorShown)));

					big.setVisibility(View.VISIBLE);
					big.invalidate();
					big.setPadding(1, 1, 1, 1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The editor accepts clicks only once it is fully expanded. The collapse makes
					// it unclickable again at its start.
					big.setClickable(true);
					big.setAnimation(null);
					big.setPadding(0, 0, 0, 0);
				}
			});

			big.startAnimation(animationSet);
		}
	}

	/**
	 * This reverses the grow animation back into the current thumbnail. When the animation ends,
	 * it saves the drawn overlay to disk and updates the thumbnail.
	 */
	private void hideScreenshotEditor() {
		final View big = overlayLayout.getContentView();
		final View small = imgOverlays.get(editorShown);
		final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(overlayLayout
		        .id("horizontal_scroll_view"));

		final ScaleAnimation collapseAnimation = new ScaleAnimation(
		        1f,
		        ((float) (small.getWidth() - dip(10))) / big.getWidth(),
		        1f,
		        ((float) (small.getHeight() - dip(10))) / big.getHeight());
		collapseAnimation.setDuration(500);
		collapseAnimation.setFillEnabled(true);
		collapseAnimation.setFillAfter(true);

		final int[] location = new int[2];
		small.getLocationInWindow(location);

		final TranslateAnimation translateAnimation = new TranslateAnimation(0,
		        location[0] + small.getPaddingLeft(), 0, location[1]
		                + small.getPaddingTop());

		translateAnimation.setDuration(500);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);

		final AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(collapseAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setFillEnabled(true);
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				big.setClickable(false);
				big.setPadding(1, 1, 1, 1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				big.setVisibility(View.GONE);
				big.setAnimation(null);
				big.setPadding(0, 0, 0, 0);

				// get overlay bitmap
				Bitmap overlayBitmap = overlayLayout.getOverlayBitmap();

				// A screenshot with no overlay yet gets a new randomly named PNG path in the same
				// directory as its screenshot.
				if (Garbero.getClient().getOverlayPathList()
				        .get(editorShown) == null) {
					String screenFilename = new File(new File(Garbero
					        .getClient().getScreenshotPathList()
					        .get(editorShown)).getParent(),
					        Files.getRandomName(
					                "native_screen_overlay_",
					                ".png")).getAbsolutePath();

					Garbero.getClient().getOverlayPathList()
					        .set(editorShown, screenFilename);
				}

				// save overlay
				saveBitmap(
				        overlayBitmap,
				        new File(Garbero.getClient().getOverlayPathList()
				                .get(editorShown)));

				// The stored entry is replaced with the path as File reports it.
				Garbero.getClient()
				        .getOverlayPathList()
				        .set(editorShown,
				                new File(Garbero.getClient()
				                        .getOverlayPathList()
				                        .get(editorShown)).getPath());

				// The saved overlay is scaled to the thumbnail image's current size before the
				// full-size bitmap is recycled, because scaling reads the source. The scaled copy
				// then serves the overlay list, the thumbnail and the editor.
				Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlayBitmap,
				        imgOverlays.get(editorShown).getWidth(),
				        imgOverlays.get(editorShown).getHeight(), true);

				overlayBitmaps.set(editorShown, scaledOverlay);

				imgOverlays.get(editorShown).setImageBitmap(scaledOverlay);
				overlayLayout.setOverlayBitmap(scaledOverlay);

				overlayBitmap.recycle();

			}

		});

		big.startAnimation(animationSet);

	}

	/**
	 * Writes the bitmap as PNG, where the quality value of 100 has no effect. If the file cannot
	 * be opened, nothing is written and no error reaches the caller. Any opened stream is flushed
	 * and closed.
	 */
	private void saveBitmap(Bitmap bitmap, File target) {
		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(target);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		} catch (FileNotFoundException e) {
			// no-op

		} finally {

			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					// no-op
				}
			}
		}
	}

	/**
	 * Override the touch screen listener.
	 * 
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// clear focus to EditText
		Rect r = new Rect();
		// The touch point is compared with the field's visible rectangle. A touch outside it
		// removes focus, and the event is always passed on.
		etxMessage.getGlobalVisibleRect(r);

		if (etxMessage.hasFocus()
		        && !r.contains((int) ev.getX(), (int) ev.getY())) {
			etxMessage.clearFocus();
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		// The field is refilled from the client's description, and the editor is reset and then
		// opened at once on the last screenshot. Any exception, such as an empty list giving index
		// -1, leads to invokeOriginalEntryPoint and finish.
		super.onResume();

		try {
			etxMessage.setText(Garbero.getClient().getDescription());

			// clear editor
			final View big = overlayLayout.getContentView();
			big.setVisibility(View.GONE);
			big.setAnimation(null);
			big.setPadding(0, 0, 0, 0);

			// expand last screenshot automatically
			showScreenshotEditor(
			        Garbero.getClient().getScreenshotPathList().size() - 1,
			        true);

		} catch (Exception e) {
			GarberoInstrumentation.invokeOriginalEntryPoint(this);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key discards the client's screenshots and description and resumes the shake
		// detector. The default key handling then runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			nextScreenShot = false;
			if(!nextScreenShot) {
				Garbero.getClient().clearScreenshots();
				Garbero.getClient().setDescription("");
			} else {
				Garbero.getClient().setDescription(etxMessage.getText().toString());
			}
			Garbero.getClient().resumeShakeDetector();
		}
		return super.onKeyDown(keyCode, event);
	}

}
