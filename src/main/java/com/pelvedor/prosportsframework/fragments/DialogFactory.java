/*
 * A single DialogFragment builds each of the app's pop-ups and picks its behavior from the tag it
 * was shown with. onCreate chooses a window style from that tag, onCreateDialog builds an alert
 * only for the error tag, onCreateView inflates and wires the matching layout, and onDismiss
 * reports to the host activity, does per-tag cleanup and opens the next help dialog in the chain.
 * Instances always retain themselves across configuration changes and remove themselves from the
 * fragment manager when dismissed. The share dialog's tweet path goes through two AsyncTasks and a
 * broadcast receiver: they shorten the link, authorize through a web view dialog, and post the
 * pending text once authorization completes. A static bookmark list and the host activity's
 * handler are shared across instances.
 */
package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.BookMark;
import com.pelvedor.prosportsframework.utils.BookMarkIndex;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.FacebookMgr;
import com.pelvedor.prosportsframework.utils.StoreData;
import com.pelvedor.prosportsframework.utils.TwitterMgr;
import com.pelvedor.prosportsframework.utils.Utils;
import com.pelvedor.prosportsframework.view.ViewBuilder;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The tag passed to show() selects the layout, style and dismissal behavior, so one class serves
 * many dialogs. The host activity is expected to implement OnDismissListener, because both
 * dismissal paths call it.
 */
public class DialogFactory extends DialogFragment {

    /**
     * Created in the constructor so the login task always has a receiver to set up. It is
     * registered in TwitterLoginTask.onPostExecute and unregistered in its own onReceive.
     */
    TwitterAuthCompleteReceiver twitterAuthCompleteReceiver;

    /**
     * If set, it is shut down when the spinner dialog is dismissed, which stops any work scheduled
     * on it.
     */
    ScheduledThreadPoolExecutor mTimer;

    /**
     * Implemented by the host activity and picked up in onAttach. The error dialog's OK button and
     * every call to onDismiss report through it, always with success set to false.
     */
    public interface OnDismissListener {
        void onDismiss(String tag, boolean success);
    }

    /**
     * Stays null when the attached activity does not implement the interface, because the failed
     * cast is swallowed in onAttach.
     */
    public OnDismissListener mOnDismissListener;

    /**
     * Cached from getTag() in onCreate, where it drives the choice of style. Later callbacks read
     * getTag() again instead of using this field.
     */
    String mTag;

    /**
     * Created only when the fragment has arguments. The share dialog's Facebook button uses it,
     * and the share dialog always receives an arguments bundle.
     */
    FacebookMgr mFacebookMgr;

    /**
     * Used for the chained help dialogs. With no arguments, onCreate skips the Facebook manager
     * and the Twitter setup, and the style comes only from the tag cascade.
     */
    public static DialogFactory newInstance() {
        DialogFactory f = new DialogFactory();
        f.setRetainInstance(true);
        return f;
    }

    /**
     * Read from the "index" argument and left at 0 when that key is missing. The auth receiver
     * uses it to pick which of the activity's data items supplies the shared link for tracking.
     */
    int mIndex;

    /**
     * Stores the URI as a string under "uri". The authorize_twitter_dialog and contest_dialog
     * branches read that key back to load their web views. Retention is still switched on later,
     * in onCreate.
     */
    static DialogFactory newInstance(Uri uri) {
        DialogFactory f = new DialogFactory();
        Bundle args = new Bundle();
        args.putString("uri", uri.toString());
        f.setArguments(args);
        return f;
    }

    /**
     * Retaining instance plus caller-supplied arguments. The share dialog needs url, title,
     * description, guid and wss, and the photo dialog needs url and dlg_msg.
     */
    public static DialogFactory newInstance(Bundle bundle) {
        DialogFactory f = newInstance();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Building the receiver up front means TwitterLoginTask can call setup on it without a null
     * check.
     */
    public DialogFactory() {
        twitterAuthCompleteReceiver = new TwitterAuthCompleteReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeated here so that instances made through the constructor or the Uri factory are
        // retained too.
        setRetainInstance(true);
        Bundle args = getArguments();
        mTag = getTag();

        // Only instances that carry arguments get the default SlidingDialog style, a Facebook
        // manager, and a TwitterMgr context and handler. Any later tag branch that matches
        // replaces the style chosen here.
        if (args != null) {
            mIndex = getArguments().getInt("index");
            setStyle(STYLE_NO_TITLE, R.style.SlidingDialog);

            mFacebookMgr = new FacebookMgr(getActivity());
            TwitterMgr.setContext(getActivity());
            // The handler is null when the activity is not a MainFragmentActivity, so TwitterMgr
            // may receive null.
            TwitterMgr.setHandler(getHandler());

        }


        // Each tag group maps to one style and frame mode. Tags that are not listed, such as
        // share_dialog without arguments or error_dialog, keep whatever style was set above or the
        // DialogFragment default.
        if ((mTag != null) && (mTag.equals("spinner_dialog"))) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);

        } else if ((mTag != null)
            && ((mTag.equals("primary_splash_dialog")) || (mTag.equals("secondary_splash_dialog")))) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);

        } else if ((mTag != null) && ((mTag.equals("settings_dialog")) || (mTag.equals("contest_dialog")))) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);

        } else if ((mTag != null) && (mTag.equals("welcome_dialog"))) {
            setStyle(STYLE_NO_TITLE, R.style.LeftUpPointing_Dialog);
        } else if ((mTag != null) && ((mTag.equals("swipe_help_dialog"))
            || (mTag.equals("share_dialog")) || (mTag.equals("rotate_help_dialog"))
            || (mTag.equals("bookmark_help_dialog")))) {
            setStyle(STYLE_NO_TITLE, R.style.NoPoint_Dialog);
        } else if ((mTag != null) && (mTag.equals("nav_help_dialog"))) {
            setStyle(STYLE_NO_TITLE, R.style.LeftPointing_Dialog);
        } else if ((mTag != null) && (mTag.equals("quicklaunch_help_dialog"))) {
            setStyle(STYLE_NO_TITLE, R.style.RightUpPointing_Dialog);
        } else if ((mTag != null) && ((mTag.equals("photo_dialog")) || (mTag.equals("ad_dialog")))) {
            setStyle(STYLE_NO_TITLE, R.style.FadeInDialog);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A failed cast is ignored, so non-implementing activities can host the dialog, but the
        // listener field then stays null.
        try {
            mOnDismissListener = (OnDismissListener) activity;
        } catch (ClassCastException e) {

        }
    }


    /**
     * Only error_dialog gets an AlertDialog. Every other tag uses the default dialog, whose
     * content comes from onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        String tag = getTag();

        if ((tag != null) && (tag.equals("error_dialog"))) {
            dialog = new AlertDialog.Builder(getActivity())
                .setMessage("There was an error loading this content.  Please check your connection and try again.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reports the failure to the host before dismissing. The dismissal then
                        // reports again through onDismiss, also with false.
                        mOnDismissListener.onDismiss(getTag(), false);
                        dismiss();
                    }
                }).create();
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        return dialog;
    }

    /**
     * Inflates and wires a layout chosen by tag. A null tag, quicklaunch_help_dialog, or any
     * unknown tag leaves the view null, and setupCloseButton tolerates that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        final String tag = getTag();
        if (tag != null) {
            if (tag.equals("spinner_dialog")) {
                v = inflater.inflate(R.layout.spinner, container, false);

            } else if (tag.equals("share_dialog")) {
                v = inflater.inflate(R.layout.share_dlg, container, false);

                // These values come from the Bundle factory. Any of them may be null, and the
                // bookmark logic below depends on whether wss or guid is null.
                Bundle args = getArguments();
                final String url = args.getString("url");
                final String title = args.getString("title");
                final String description = args.getString("description");
                final String guid = args.getString("guid");
                final String wss = args.getString("wss");

                // Facebook

                ImageButton facebookBtn = (ImageButton) v.findViewById(R.id.facebook_button);
                facebookBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Posts the link with title and description, then records the share under
                        // the "facebook" channel.
                        mFacebookMgr.post(url, title, description);
                        Const.trackShare(getActivity().getApplication(), url, "facebook");
                    }
                });

                // Email
                ImageButton emailBtn = (ImageButton) v.findViewById(R.id.email_button);
                emailBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Converts the HTML description to plain text, then appends the link after
                        // a blank line.
                        String emailText = Html.fromHtml(description) + "\n\n" + url;

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TEXT, emailText);
                        // A chooser lets the user pick any app that handles ACTION_SEND.
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                        Const.trackShare(getActivity().getApplication(), url, "email");
                    }
                });

                // Twitter

                ImageButton twitterBtn = (ImageButton) v.findViewById(R.id.twitter_button);
                twitterBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TwitterPostTemplateCreator postCreatorTask = new TwitterPostTemplateCreator();

                        // Passes the URL and the button's parent view. The task needs that parent
                        // to find the tweet editor and post layout, which are laid out under the
                        // same parent.
                        postCreatorTask.execute(url, (View) v.getParent());
                    }
                });

                // Twitter post button

                Button twitterPostBtn = (Button) v.findViewById(R.id.twitter_post_button);
                twitterPostBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The editor is looked up through the post button's parent, so the button
                        // and editor must share a parent in share_dlg.
                        View parent = (View) v.getParent();
                        EditText text = (EditText) parent.findViewById(R.id.twitter_post_editor);
                        // The tweet stays null when the editor is missing or has no Editable. Such
                        // a null then reaches either TwitterMgr.post or the login task.
                        String tweet = null;
                        if (text != null) {
                            Editable editable = text.getText();
                            if (editable != null) {
                                tweet = editable.toString();
                            }
                        }

                        // When not yet authorized, the text is handed to the login task, and the
                        // receiver posts it after the auth broadcast; the share dialog stays open
                        // for now. When authorized, it posts right away, tracks the share and
                        // dismisses.
                        boolean twitterAuthorized = TwitterMgr.isAuthorized(getActivity());

                        if (!twitterAuthorized) {

                            TwitterLoginTask twLoginTask = new TwitterLoginTask(getActivity(), tweet);
                            twLoginTask.execute();

                        } else {
                            TwitterMgr.setTokenWithSecret();
                            TwitterMgr.post(tweet);

                            Const.trackShare(getActivity().getApplication(), url, "twitter");
                            dismiss();
                        }

                    }
                });

                // G+

                ImageButton gplusBtn = (ImageButton) v.findViewById(R.id.google_plus_button);
                // The Google+ button works only for the GOOGLE_PLAY market and is hidden
                // otherwise. The intent is pinned to the Google+ package, so
                // ActivityNotFoundException means that app is missing, and an install prompt
                // tagged install_google_plus is shown instead.
                if (Const.MARKET == Const.Market.GOOGLE_PLAY) {
                    gplusBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                    .setType("text/plain").setText(url).getIntent()
                                    .setPackage("com.google.android.apps.plus");

                                startActivity(shareIntent);
                            } catch (ActivityNotFoundException e) {
                                AlertDialogFactory installDlg = new AlertDialogFactory();
                                installDlg.show(getFragmentManager(), "install_google_plus");
                            }
                        }
                    });
                } else {
                    gplusBtn.setVisibility(View.GONE);
                }


                // SMS
                ImageButton smsBtn = (ImageButton) v.findViewById(R.id.sms_button);
                // SMS sharing is offered only on devices with telephony. The "sms:" URI has no
                // recipient, so the user picks one and the body carries the link.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    smsBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("sms:"));
                            intent.putExtra("sms_body", "Saw this on news.example: " + url);
                            startActivity(intent);
                        }
                    });
                } else {
                    smsBtn.setVisibility(View.GONE);
                }


                // Bookmark
                ImageButton bkmarkBtn = (ImageButton) v.findViewById(R.id.bookmark_button);
                //check bookmark Const flag
                if (!Const.PHILLY_BOOKMARK) {
                    bkmarkBtn.setVisibility(View.GONE);
                } else {
                    // With the bookmark feature on, the button is hidden when BookMarkIndex
                    // reports 8. Otherwise it is hidden unless a wss or guid identifies the item.
                    int index = BookMarkIndex.getIndex();
                    if (index == 8) {
                        bkmarkBtn.setVisibility(View.GONE);
                    } else {
                        // If we have a WSS or a GUID
                        if ((wss != null) || (guid != null)) {

                            bkmarkBtn.setVisibility(View.VISIBLE);

                            StoreData savePref = new StoreData(getActivity());
                            ArrayList<BookMark> bkMark = null;
                            int count = 0;
                            // A null saved list counts as zero bookmarks, so the loop below is
                            // skipped and the item is treated as not bookmarked.
                            if (savePref.getData() != null) {
                                bkMark = savePref.getData();
                                count = bkMark.size();
                            }

                            boolean bookmarked = false;
                            for (int i = 0; i < count; i++) {
                                String strWss = bkMark.get(i).getWSS();
                                String strGuid = bkMark.get(i).getGuid();
                                // A saved entry matches only when both wss and guid match ignoring
                                // case, with null matching only null. For example, saved (wss
                                // "ABC", guid null) matches current ("abc", null) but not ("abc",
                                // "g1").
                                if ((wss == null ? strWss == null : wss.equalsIgnoreCase(strWss))
                                    && (guid == null ? strGuid == null : guid.equalsIgnoreCase(strGuid))) {
                                    // An item that is already bookmarked shows the checked icon
                                    // and is disabled, with no click listener, so it cannot be
                                    // added twice from here.
                                    bkmarkBtn.setBackgroundResource(R.drawable.bookmark_checked);
                                    bkmarkBtn.setEnabled(false);
                                    bkmarkBtn.invalidate();
                                    bookmarked = true;
                                    break;
                                }
                            }

                            if (!bookmarked) {

                                // Not bookmarked yet
                                bkmarkBtn.setBackgroundResource(R.drawable.bookmark);
                                bkmarkBtn.invalidate();

                                bkmarkBtn.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Dismisses first, then saves. The remaining steps still
                                        // call getActivity().
                                        dismiss();
                                        StoreData savePreference = new StoreData(
                                            getActivity());
                                        // The list loaded from storage replaces the static list.
                                        // When storage returns null, the static list keeps
                                        // whatever an earlier click left in it, and the new entry
                                        // is added to that.
                                        if (savePreference.getData() != null) {
                                            bkmarkList = savePreference.getData();
                                        }
                                        // Appends and persists, then reloads so the size check
                                        // below sees the saved state.
                                        bkmarkList.add(new BookMark(wss, guid, title));
                                        savePreference.saveData(bkmarkList);

                                        ArrayList<BookMark> bkMark = savePreference.getData();
                                        Toast.makeText(getActivity(), "Bookmarked",
                                            Toast.LENGTH_LONG).show();

                                        Intent intentBkmark = new Intent();
                                        // Tells the rest of the app, through this broadcast
                                        // action, that the bookmark set changed.
                                        intentBkmark.setAction("com.pelvedor.BOOKMARK_INTENT");
                                        getActivity().sendBroadcast(intentBkmark);


                                        //Below code is to get updated bookmarks list and update nav accordingly.

                                        StoreData bkmark = new StoreData(getActivity());
                                        // Only while the saved list holds fewer than 3 entries
                                        // does it store 1 for the bookmark and child keys and
                                        // force the nav list fragment visible and to the front.
                                        // For example, the first bookmark gives size 1 and shows
                                        // the nav, while the third gives size 3 and skips it.
                                        if (bkMark.size() < 3) {
                                            bkmark.saveBookMark(1);
                                            bkmark.saveBookMarkChild(1);

                                            Fragment nav = getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentById(
                                                    R.id.nav_list_fragment);
                                            nav.getView().setVisibility(View.VISIBLE);
                                            nav.getView().bringToFront();
                                            nav.getView().invalidate();
                                        }
                                    }
                                });
                            }
                        } else {
                            bkmarkBtn.setVisibility(View.GONE);
                        }
                    }
                }


                Activity act = getActivity();
                // Anchors the dialog under the on-screen share button. Gravity is TOP|RIGHT, so x
                // counts from the right edge. For example, with a display width of 800 and the
                // button at x 700, x starts at 100, minus the pixel value of the button's visible
                // right edge, and y is the button's top plus half its visible height plus 5
                // pixels.
                int dispWidth = act.getWindowManager().getDefaultDisplay().getWidth();

                ImageButton curBtnShare = (ImageButton) act.findViewById(R.id.share_button);

                int[] loc = new int[2];
                Rect rShare = new Rect();
                Dialog dlg = getDialog();

                // When the activity has no share button, the window keeps its default position,
                // but the dim flag is still cleared below.
                if (curBtnShare != null) {
                    curBtnShare.getLocationOnScreen(loc);
                    curBtnShare.getLocalVisibleRect(rShare);

                    WindowManager.LayoutParams wlp = dlg.getWindow().getAttributes();
                    wlp.gravity = Gravity.TOP | Gravity.RIGHT;
                    int x = dispWidth - loc[0];
                    wlp.x = x - Utils.getPixels(act, rShare.right);
                    wlp.y = loc[1] + (rShare.bottom / 2) + Utils.getPixels(act, 5);
                    dlg.getWindow().setAttributes(wlp);
                }

                // don't dim the screen behind the dialog
                dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            } else if (tag.equals("authorize_twitter_dialog")) {
                // Sizes the auth page to a fixed 512 pixels wide and 85 percent of the display
                // height. For example, a height of 1000 gives 850.
                v = inflater.inflate(R.layout.prefs_webview, container, false);

                int height = this.getActivity().getWindowManager().getDefaultDisplay().getHeight();
                v.setLayoutParams(new ViewGroup.LayoutParams(512,
                    (int) (height * .85)));

                WebView webView = (WebView) v.findViewById(R.id.prefs_webview);
                webView.setBackgroundColor(Color.DKGRAY);
                String uri = getArguments().getString("uri");
                // The "uri" argument is the login URI that TwitterLoginTask passes to the Uri
                // factory.
                webView.loadUrl(uri);

                webView.setWebViewClient(new WebViewClient() {

                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean isHandled = false;

                        // Any URL containing the callback is sent out as an ACTION_VIEW intent
                        // rather than loaded here. Returning false for other URLs lets the web
                        // view load them itself.
                        if (url.contains(Const.TWITTER_CALLBACK_URL)) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            getActivity().startActivity(i);
                            isHandled = true;
                        }
                        return isHandled;
                    }
                });

            } else if (tag.equals("primary_splash_dialog")) {
                v = inflater.inflate(R.layout.splash, container, false);

                ImageView splash = (ImageView) v.findViewById(R.id.splash_image);
                splash.setImageResource(R.drawable.splash_primary);

                // When the primary splash appears, it closes the spinner dialog if one is showing.
                DialogFragment splashDlg = (DialogFragment) getFragmentManager()
                        .findFragmentByTag("spinner_dialog");
                if (splashDlg != null) {
                    splashDlg.dismiss();
                }
            } else if (tag.equals("secondary_splash_dialog")) {
                v = inflater.inflate(R.layout.splash, container, false);

                // nextInt(4) gives 0 to 3. A value of 1 selects SPLASH_2, 2 selects SPLASH_3 and 3
                // selects SPLASH_4, while 0 and the default keep SPLASH_1.
                int number = 0;
                Random generator = new Random();
                number = generator.nextInt(4);

                int resId = Const.RESOURCE_ID_SPLASH_1;
                switch (number) {
                case 1:
                    resId = Const.RESOURCE_ID_SPLASH_2;
                    break;
                case 2:
                    resId = Const.RESOURCE_ID_SPLASH_3;
                    break;
                case 3:
                    resId = Const.RESOURCE_ID_SPLASH_4;
                    break;
                case 4:
                    resId = Const.RESOURCE_ID_SPLASH_5;
                    break;

                default:
                    break;
                }

                ImageView splash = (ImageView) v.findViewById(R.id.splash_image);

                splash.setImageResource(resId);

            } else if (tag.equals("contest_dialog")) {
                v = inflater.inflate(R.layout.popup_webview, container, false);

                // The frame around the web view takes the app's selection color, parsed from the
                // string constant.
                v.setBackgroundColor(Color.parseColor(Const.COLOR_SELECTION));
                WebView webView = (WebView) v.findViewById(R.id.popup_webview);
                webView.setBackgroundColor(Color.DKGRAY);

                // The height pinning starts from the window's height as set in the layout
                // attributes when the view is built.
                final int height = getDialog().getWindow().getAttributes().height;
                final WebViewClient heightPinning = new WebViewClient() {

                    // The pinned height can only shrink. For example, starting at 600, a touch
                    // while the view is 500 pins it to 500, and if the view later grows to 550 the
                    // next touch forces it back to 500.
                    int currentHeight = height;

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Each finished page installs a fresh touch listener, which replaces the
                        // previous one but shares the same currentHeight.
                        view.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent motion) {
                                if (view.getHeight() < currentHeight) {
                                    currentHeight = view.getHeight(); // anchor the height to this size
                                }
                                ViewGroup.LayoutParams lp = view.getLayoutParams();
                                lp.height = currentHeight;
                                view.setLayoutParams(lp);

                                // let the web view handle the touch
                                return false;
                            }
                        });
                    }
                };

                String uri = getArguments().getString("uri");
                webView.loadUrl(uri);

                // The web view keeps one client: this one, which passes page finishes to the
                // height pinning above.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Forwards page finishes so the touch-time height pinning is installed.
                        heightPinning.onPageFinished(view, url);
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean doOverride = false;
                        if (url != null) {
                            // Once the page navigates to a URL containing "responded=true", the
                            // contest popup is switched off for good. The page still loads,
                            // because doOverride stays false.
                            if (url.contains("responded=true")) {
                                SharedPreferences prefs = getActivity()
                                        .getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Uses the same preference key as the "don't show" button, so both
                                // paths suppress the popup the same way.
                                editor.putBoolean("prefs_key_contest_show_popup", false);
                                editor.commit();
                            }
                        }
                        return doOverride;
                    }
                });


                // Saves the suppress flag before dismissing, so the choice survives even if
                // dismissal fails.
                Button dontShowBtn = (Button) v.findViewById(R.id.dont_show);
                dontShowBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("prefs.dat",
                            Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("prefs_key_contest_show_popup", false);
                        editor.commit();

                        dismiss();

                    }
                });

                // Leaves the preference untouched, so the popup can appear again later.
                Button remindMeLaterBtn = (Button) v.findViewById(R.id.remind_me);
                remindMeLaterBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }

                });
            } else if (tag.equals("welcome_dialog")) {
                v = inflater.inflate(R.layout.help_dlg, container, false);
                // Passing -1 as the image id leaves the help image at its layout default.
                setupHelpDlg(v, R.string.msg_help_welcome, -1);

                // Position the dialog next to the home button
                final LinearLayout homeBtn = (LinearLayout) getActivity().findViewById(R.id.home_button);
                // Points the dialog at the home button. x is the button's left edge plus
                // Utils.getDIP of half its visible width, minus Utils.getDIP(27), and y is the
                // button's top plus half its visible height.
                int[] loc = new int[2];
                Rect rHome = new Rect();
                homeBtn.getLocationOnScreen(loc);
                homeBtn.getLocalVisibleRect(rHome);

                Dialog dlg = getDialog();
                WindowManager.LayoutParams wlp = dlg.getWindow().getAttributes();
                wlp.gravity = Gravity.TOP | Gravity.LEFT;
                wlp.x = loc[0] + Utils.getDIP(getActivity(), rHome.right / 2) - Utils.getDIP(getActivity(), 27);
                wlp.y = loc[1] + rHome.bottom / 2;
                dlg.getWindow().setAttributes(wlp);
                // don't dim the screen behind the dialog
                dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            } else if (tag.equals("rotate_help_dialog")) {
                v = inflater.inflate(R.layout.help_dlg, container, false);
                int id = R.string.msg_help_rotate;
                // The SHOW_PHILLY flag switches to an alternate rotate help text, and the image is
                // the same for both.
                if (Const.SHOW_PHILLY) {
                    id = R.string.msg_help_rotate_philly;
                }
                setupHelpDlg(v, id, R.drawable.help_rotate);

                Dialog dlg = getDialog();
                dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            } else if (tag.equals("nav_help_dialog")) {
                v = inflater.inflate(R.layout.help_dlg, container, false);
                setupHelpDlg(v, R.string.msg_help_nav, -1);

                Dialog dlg = getDialog();
                WindowManager.LayoutParams wlp = dlg.getWindow().getAttributes();
                wlp.gravity = Gravity.TOP | Gravity.LEFT;
                // Positions the dialog at fixed offsets, each passed through Utils.getDIP with
                // 200, from the top-left.
                wlp.x = Utils.getDIP(getActivity(), 200);
                wlp.y = Utils.getDIP(getActivity(), 200);
                dlg.getWindow().setAttributes(wlp);
                // don't dim the screen behind the dialog
                dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            } else if (tag.equals("swipe_help_dialog")) {
                v = inflater.inflate(R.layout.help_dlg, container, false);
                // Dismissing this dialog starts the help chain handled in onDismiss.
                setupHelpDlg(v, R.string.msg_help_swipe, R.drawable.help_swipe);
            } else if (tag.equals("bookmark_help_dialog")) {
                v = inflater.inflate(R.layout.help_dlg, container, false);
                setupHelpDlg(v, R.string.msg_help_bookmark, R.drawable.bookmark_select);
            } else if (tag.equals("quicklaunch_help_dialog")) {
                // no view is built for this dialog
            } else if (tag.equals("photo_dialog")) {
                // Wraps the caption and image URL in a one-item DataCache list so the shared photo
                // view builder can render it. The list index passed is 0.
                Bundle args = getArguments();

                DataCache data = new DataCache();
                data.mCaption = args.getString("dlg_msg");
                data.mImageUrl = args.getString("url");

                ArrayList<DataCache> arDataCache = new ArrayList<DataCache>();
                arDataCache.add(data);

                v = ViewBuilder.buildPhotoView(getActivity(), arDataCache, null, inflater, 0);
            } else if (tag.equals("ad_dialog")) {
                v = inflater.inflate(R.layout.popup_adview, container, false);
            }
        }

        // Runs for every tag, and does nothing when the view is null or has no close button.
        setupCloseButton(v);
        return v;
    }

    /**
     * Any id of -1 or below skips that part, so callers pass -1 to omit the text or the image. The
     * help layout must contain help_text and help_image for the ids it receives.
     */
    void setupHelpDlg(View v, int strId, int imgId) {
        if (strId > -1) {
            TextView txtVw = (TextView) v.findViewById(R.id.help_text);
            txtVw.setText(strId);
        }

        if (imgId > -1) {
            ImageView img = (ImageView) v.findViewById(R.id.help_image);
            img.setImageResource(imgId);
        }
    }

    /**
     * The close button uses dismissAllowingStateLoss, so it still works after the activity has
     * saved its state.
     */
    void setupCloseButton(View v) {
        if (v != null) {
            ImageButton btnClose = (ImageButton) v.findViewById(R.id.close_button);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
            }
        }
    }

    /**
     * Always reports the tag to the host with success set to false, then does per-tag cleanup,
     * then runs the base dismissal and removes this retained fragment.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        String tag = getTag();
        mOnDismissListener.onDismiss(tag, false);

        if ((tag != null) && (tag.equals("spinner_dialog"))) {
            if (mTimer != null) {
                mTimer.shutdownNow();
            }

        } else if ((tag != null) && (tag.equals("share_dialog"))) {
            // Hides the keyboard that the tweet editor may have forced open.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } else if ((tag != null) && (tag.equals("secondary_splash_dialog"))) {
            // Dismiss the primary one too
            try {
                // Closing the secondary splash also closes the primary one, and any
                // IllegalArgumentException from that is ignored.
                DialogFragment splashDlg = (DialogFragment) getFragmentManager()
                        .findFragmentByTag("primary_splash_dialog");
                if (splashDlg != null) {
                    splashDlg.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                // Ignore on failure
            }
        } else if ((tag != null) && ((tag.equals("primary_splash_dialog")) || (tag.equals("settings_dialog")))) {
            // do nothing
        } else if ((tag != null) && (tag.equals("welcome_dialog"))) {
            // Reset the background on the home button
            MainFragmentActivity activity = (MainFragmentActivity) getActivity();
            // Restores the home button's normal background, which depends on the activity having a
            // home_button view.
            LinearLayout homeBtn = (LinearLayout) activity.findViewById(R.id.home_button);
            homeBtn.setBackgroundResource(R.drawable.button);
        } else if ((tag != null) && (tag.equals("swipe_help_dialog"))) {

            // Show the next help dialog
            DialogFactory dlg = DialogFactory.newInstance();
            if (Const.PHILLY_BOOKMARK) {
                dlg.show(getFragmentManager(), "bookmark_help_dialog");
            } else if (Const.IS_LARGE_SCREEN) {
                dlg.show(getFragmentManager(), "quicklaunch_help_dialog");
            }
        } else if ((tag != null) && (tag.equals("bookmark_help_dialog"))) {

            if (Const.IS_LARGE_SCREEN) {

                // Show the quick launch help dialog
                DialogFactory dlg = DialogFactory.newInstance();
                if (Const.IS_LARGE_SCREEN) {
                    dlg.show(getFragmentManager(), "quicklaunch_help_dialog");
                }
            }

        }

        // Base dismissal runs first, then the fragment is removed. The manager is null once the
        // fragment is detached, so no removal is attempted then.
        super.onDismiss(dialog);

        FragmentManager fmgr = getFragmentManager();
        if (fmgr != null) {
            fmgr.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clears the dialog's dismiss listener before its view is torn
        // down on rotation, so the teardown does not run onDismiss and remove the fragment.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void dismiss() {
        try {
            // An IllegalStateException, such as one thrown after state has been saved, is
            // swallowed. The fragment is still removed with a commit that allows state loss.
            super.dismiss();
        } catch (IllegalStateException e) {

        }

        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // An IllegalStateException from showing is swallowed, so the dialog simply does not
            // appear.
            super.show(manager, tag);
        } catch (IllegalStateException e) {

        }
    }

    public boolean isShowing() {
        // True whenever a Dialog object exists, which is not the same as the dialog being visible
        // on screen.
        return (getDialog() != null);
    }

    Handler getHandler() {
        Activity act = getActivity();
        // Returns the activity's static handler only for MainFragmentActivity. It returns null for
        // any other activity and when detached, since instanceof is false for null.
        return (act instanceof MainFragmentActivity) ? MainFragmentActivity.getHandler()
                : null;
    }

    /**
     * Shared by all instances and used by the bookmark click as a fallback list when storage
     * returns nothing.
     */
    public static ArrayList<BookMark> bkmarkList = new ArrayList<BookMark>();


    /**
     * Shortens the link off the main thread, then fills and shows the tweet editor. It expects
     * params[0] to be the URL String and params[1] the parent View.
     */
    class TwitterPostTemplateCreator extends AsyncTask<Object, Void, Void> {

        String mShortUrl;
        View mParent;

        protected Void doInBackground(Object... params) {
            // shorten the url
            String url = (String) params[0];
            // When shortening returns null, the full URL is used.
            mShortUrl = Utils.shortenUrl(url);
            if (mShortUrl == null) {
                mShortUrl = url;    // fallback if cannot shorten
            }

            mParent = (View) params[1];
            return null;
        }

        protected void onPostExecute(Void result) {
            // The leading space leaves room to type before the link. For example, a short link
            // "s/x" gives " s/x" followed by the fixed handle.
            String template = " " + mShortUrl + " @sportsdesk";

            RelativeLayout twitterPostLayout = (RelativeLayout) mParent.findViewById(R.id.twitter_post_layout);
            // When the parent has no post layout, nothing is shown, and the editor lookup below
            // runs only inside this branch.
            if (twitterPostLayout != null) {
                twitterPostLayout.setVisibility(View.VISIBLE);
                final EditText twitterPostEditor = (EditText) mParent.findViewById(R.id.twitter_post_editor);
                twitterPostEditor.setText(template);
                // The selection calls end with the cursor at position 0, ahead of the link, so
                // typed text goes in front of it.
                twitterPostEditor.setSelection(1);
                twitterPostEditor.extendSelection(0);
                twitterPostEditor.setSelection(0);
                // Forces the keyboard when the editor gains focus, and the requestFocus call below
                // triggers that right away.
                twitterPostEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            InputMethodManager mgr = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });
                twitterPostEditor.requestFocus();
            }
        }
    }

    /**
     * Fetches a login URI in the background, then, on the main thread, arms and registers the
     * receiver and shows the web view dialog that loads that URI.
     */
    class TwitterLoginTask extends AsyncTask<Void, Void, Void> {

        FragmentActivity mActivity;
        String mPendingTweet;
        Uri mLoginUri;

        /**
         * Leaves the pending tweet null, so the receiver will not post anything after
         * authorization.
         */
        public TwitterLoginTask(FragmentActivity activity) {
            mActivity = activity;
        }

        public TwitterLoginTask(FragmentActivity activity, String pendingTweet) {
            mActivity = activity;
            mPendingTweet = pendingTweet;
        }

        protected Void doInBackground(Void... params) {
            // Uses the enclosing fragment's activity, not mActivity.
            mLoginUri = TwitterMgr.authorize(getActivity());
            return null;
        }

        protected void onPostExecute(Void result) {
            // A null URI shows nothing, and the pending tweet is dropped.
            if (mLoginUri != null) {
                // Setup comes before registration so the receiver already holds the activity and
                // tweet when the auth broadcast arrives.
                twitterAuthCompleteReceiver.setup(mActivity, mPendingTweet);
                DialogFragment newFragment = DialogFactory.newInstance(mLoginUri);
                mActivity.registerReceiver(twitterAuthCompleteReceiver,
                    new IntentFilter(Const.INTENT_ACTION_TWITTER_AUTH_COMPLETE));

                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

                newFragment.show(fragmentManager, "authorize_twitter_dialog");
            }
        }
    }

    /**
     * Handles the auth-complete broadcast. It removes the auth dialog, unregisters itself, and
     * posts the pending tweet once, then tracks the share and asks the handler to close the share
     * dialog.
     */
    class TwitterAuthCompleteReceiver extends BroadcastReceiver {

        FragmentActivity mActivity;
        String mPendingTweet;
        boolean mTweetWhenAuthorized;

        public void setup(FragmentActivity activity, String pendingTweet) {
            mActivity = activity;
            mPendingTweet = pendingTweet;
            // Each setup arms a single post, and the flag is cleared after the tweet goes out.
            mTweetWhenAuthorized = true;
        }

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Const.INTENT_ACTION_TWITTER_AUTH_COMPLETE)) {
                try {
                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    Fragment dlg_fragment = fragmentManager.findFragmentByTag("authorize_twitter_dialog");
                    if (dlg_fragment != null) {
                        ft.remove(dlg_fragment);
                    }
                    // The removal is added to the back stack and committed with state loss
                    // allowed, so it can run after state has been saved.
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();

                    // Unregisters from the activity it was registered on. The
                    // IllegalArgumentException that unregisterReceiver throws for a receiver that
                    // is not registered is caught below and ignored.
                    mActivity.unregisterReceiver(twitterAuthCompleteReceiver);

                    if (mTweetWhenAuthorized && (mPendingTweet != null)) {
                        TwitterMgr.setTokenWithSecret();
                        TwitterMgr.post(mPendingTweet);
                        mTweetWhenAuthorized = false;

                        MainFragmentActivity main = (MainFragmentActivity) mActivity;
                        ArrayList<DataCache> arDataCache = main.getData();
                        // Takes the shared link from the activity's data at mIndex. For example,
                        // an index of 2 tracks the third item's link.
                        String url = arDataCache.get(mIndex).mLink;
                        Const.trackShare(mActivity.getApplication(), url, "twitter");

                        Handler h = getHandler();
                        if (h != null) {
                            // Sends what=MESSAGE_DISMISS_DLG with the tag "share_dialog" as obj.
                            // The handler decides what dismissal means, and nothing is sent if
                            // there is no handler.
                            Message m = Message.obtain(h,
                                Const.Msg.MESSAGE_DISMISS_DLG.ordinal(),
                                "share_dialog");
                            h.sendMessage(m);
                        }
                    }

                } catch (IllegalArgumentException e) {
                    // Ignore on failure
                }
            }
        }

    }


    /**
     * Holds a media scanner connection for this dialog.
     */
    MediaScannerConnection mMediaScanner;

    /**
     * On connect, hands the file path to a handler as a MESSAGE_SCAN_PHOTO message, so the scan
     * itself is started from the handler side.
     */
    class PhotoScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        Handler mHandler;
        String mFileToScan;

        public PhotoScannerClient(String fileToScan, Handler h) {
            mFileToScan = fileToScan;
            mHandler = h;
        }

        public void onMediaScannerConnected() {
            // The path goes in obj, and both integer arguments are 0.
            Message msg = Message.obtain(mHandler,
                Const.Msg.MESSAGE_SCAN_PHOTO.ordinal(),
                0, 0, mFileToScan);
            mHandler.sendMessage(msg);
        }

        /**
         * Scan results are not acted on.
         */
        public void onScanCompleted(String path, Uri uri) {

        }
    }
}
