/*
 * Hosts the app's navigation list and a single content container, and swaps feed lists, article
 * pagers, tweet, web and settings fragments into that container as navigation entries and items
 * are chosen. On creation it picks a push channel (Amazon Device Messaging if present, else Google
 * Cloud Messaging), applies the stored theme, builds the shared list adapter, sets up billing and
 * ads, and shows a splash followed by an optional contest popup. Feeds are refreshed by
 * RefreshTask and parsed by FeedManager, and background tasks, timers and the connectivity
 * receiver report back through the static PSFHandler, which updates dialogs, lists and pagers on
 * the main thread. State is shared through static fields (mFeed, mAdapter, contentOf, mHandler,
 * mSpinner) and the "prefs.dat" preferences file, so initHandler must run before anything that
 * posts to the handler.
 */
package com.pelvedor.prosportsframework.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.garbero.android.Garbero;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvedor.prosportsframework.services.BackgroundService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fentario.OBSDK.Outbrain;
import com.pelvedor.inappbilling.BillingConst;
import com.pelvedor.inappbilling.BillingManager;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.billing.ProSportsBillingBroadcastReceiver;
import com.pelvedor.prosportsframework.billing.ProSportsBillingManager;
import com.pelvedor.prosportsframework.fragments.AlertDialogFactory;
import com.pelvedor.prosportsframework.fragments.BasicContentFragment;
import com.pelvedor.prosportsframework.fragments.BasicListFragment;
import com.pelvedor.prosportsframework.fragments.DialogFactory;
import com.pelvedor.prosportsframework.fragments.HorizontalListFragment;
import com.pelvedor.prosportsframework.fragments.NavFragment;
import com.pelvedor.prosportsframework.fragments.SettingsFragment;
import com.pelvedor.prosportsframework.fragments.TweetsFragment;
import com.pelvedor.prosportsframework.fragments.TwitterProfilesFragment;
import com.pelvedor.prosportsframework.fragments.WebViewFragment;
import com.pelvedor.prosportsframework.utils.BookMark;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.Const.ContentInfo;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.FacebookMgr;
import com.pelvedor.prosportsframework.utils.FeedManager;
import com.pelvedor.prosportsframework.utils.FeedManager.FeedStatus;
import com.pelvedor.prosportsframework.utils.NotificationUtils;
import com.pelvedor.prosportsframework.utils.StoreData;
import com.pelvedor.prosportsframework.utils.Utils;
import com.pelvedor.prosportsframework.view.BasicListAdapter;
import com.pelvedor.prosportsframework.view.ViewBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.json.JSONObject;

/**
 * Activity to hold all fragments.
 */
public class MainFragmentActivity extends FragmentActivity implements BasicListFragment.OnItemSelectedListener
                                                   , DialogFactory.OnDismissListener 
                                                   , HorizontalListFragment.OnItemSelectedListener
                                                   , NavFragment.OnNavItemSelectedListener
                                                   , TwitterProfilesFragment.OnTwitterProfileSelectedListener {
    // TODO - try to move internal classes in different class files

    static final String NOTIFYTAG = "MainFragmentActivityNotifications";
    /**
     * Set in onCreate when Play services pass the check, or lazily inside the background
     * registration task when still null.
     */
    GoogleCloudMessaging gcm;
    /**
     * Application context assigned in onCreate before registerGCMInBackground can start, because
     * the background task reads it to get the messaging instance and to store the registration.
     */
    Context context; 
    /**
     * Key in "prefs.dat" for the push registration ID; getRegistrationId pairs it with
     * PROPERTY_APP_VERSION to decide whether the ID is still usable.
     */
    public static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play services error dialog; onActivityResult has no case for it
     * and only forwards every result to FacebookMgr.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    final boolean DEBUG = false;
    public static boolean mShowRedirect = true;
    
    /**
     * The four mSaved* fields hold navigation and content state taken either from the saved bundle
     * or, after a theme restart, from preferences; resumeNavigation, resumeContent and resumeHome
     * consume them and reset them to their sentinels.
     */
    protected boolean mSavedIsListVisible;
    protected boolean mSavedIsContent;
    protected int mSavedItemIndex;
    /**
     * Counts splashes shown by this activity instance, so showSplash opens the splash dialog at
     * most once per instance even though onCreate and onResume both call it.
     */
    private int splashShown = 0;
    /**
     * -1 means no saved navigation selection; resumeNavigation treats any value of 0 or more as a
     * row to restore.
     */
    protected int mSavedNavIndex = -1;
    AdView adView;
    /**
     * Static so PSFHandler and the refresh code can update the list without a reference to the
     * current activity instance.
     */
    public static BasicListAdapter mAdapter;
    /**
     * The feed that lists, pagers and refreshes work on; static, so it survives activity
     * recreation and setup only fills it when still null.
     */
    public static Const.Feed mFeed;
    /**
     * Incremented on each real navigation tap and each item selection; emulated navigation clicks
     * do not count.
     */
    public static int mUseCount;
    /**
     * Set by forceRefresh; PSFHandler clears it on parse completion or after showing the
     * up-to-date toast, so the toast appears only for a user-forced refresh.
     */
    boolean mForceRefresh;
    /**
     * closeNavMenu only simulates a home-button click while this is true.
     */
    static boolean mMenuOut;
    /**
     * Title shown in the heading bar; setupHeading(null) reuses it, and it is written to the saved
     * bundle and, by changeTheme, to preferences.
     */
    static String mHeading = "Home";
    /**
     * One spinner dialog shared by every instance; showSpinner creates it on first use and
     * dismissSpinner is static so handler code can hide it.
     */
    static DialogFactory mSpinner;
    private static String mStorageDir;
    /**
     * Single handler reused across activity recreations; initHandler rebinds it to the newest
     * instance instead of creating another.
     */
    protected static PSFHandler mHandler;
    // A Broadcast Receiver for getting notified on connectivity changes
    public static ConnectionChangeReceiver mConnectionReceiver = new ConnectionChangeReceiver();
    private ProSportsBillingBroadcastReceiver mBillingBroadcastReceiver;
    private boolean notificationsOn;
    static BillingManager mBillingManager;
    SharedPreferences prefs;
    
    /**
     * Content entries for bookmark mode, set by loadFeedContent(ArrayList, int); while the stored
     * feed value is 1, getData and refresh walk this list instead of mFeed alone.
     */
    public static ArrayList<ContentInfo> contentOf;
    /**
     * Stays 0 until the first home-button click, which forces the nav list to GONE before toggling
     * so that first click always opens the list whatever its initial visibility.
     */
    private static int navSelect; 
    static ScheduledThreadPoolExecutor mDrawerCloser = new ScheduledThreadPoolExecutor(1);
    /**
     * True only for the duration of emulateNavClick, telling OnNavItemSelected to skip closing the
     * menu, hiding the nav list and counting a use.
     */
    protected static boolean mEmulateNavClick = false;
    /**
     * Built by setupNotificationStatus and passed to NotificationUtils.getNotificationStatus, both
     * in onCreate and from the background registration task.
     */
    private ResponseHandler handler;

    /**
     * Returns the same "prefs.dat" file that onCreate stores in prefs, so the registration ID and
     * app version sit next to the app's other settings.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences("prefs.dat",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when Play services report SUCCESS; a user-recoverable error shows the
     * platform's error dialog, any other error finishes the activity, and both failures return
     * false so onCreate skips messaging setup.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(NOTIFYTAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the installed versionCode as the marker that ties a stored registration ID to one
     * build; looking up the app's own package is not expected to fail, so a failure becomes an
     * unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "" when no ID is stored or when the stored app version differs from the installed
     * one; for example stored version 5 and installed version 6 yields "", which makes onCreate
     * register again in the background.
     */
    private String getRegistrationId(Context context, SharedPreferences prefs) {
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Saves the ID together with the current versionCode so getRegistrationId can later detect an
     * app update; commit writes synchronously before returning.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(NOTIFYTAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Registration blocks on the network, so it runs in an AsyncTask; on success it posts the
     * token, requests the notification status with the shared response handler and stores the ID,
     * while any exception is caught and turned into the returned message so the task never throws.
     */
    private void registerGCMInBackground() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Without a sender ID no registration is attempted and nothing is stored, so
                    // the next launch tries again.
                    if(Const.NOTIFICATION_GCM_SENDER_ID != null){
                        String regid = gcm.register(Const.NOTIFICATION_GCM_SENDER_ID);
                        msg = "Device registered, registration ID=" + regid;
                        NotificationUtils.postNotificationToken(regid, false);
                        NotificationUtils.getNotificationStatus(regid, handler);
                        storeRegistrationId(context, regid);
                    }else{
                        msg = "Couldn't get GCM Sender";
                    }
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

        }.execute(null, null, null);
    }
    
    /**
     * Checks by reflection whether the Amazon messaging class exists at runtime, so the ADM branch
     * in onCreate runs only on devices that provide it.
     */
    public static boolean isADMAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Order matters here: the theme must be set before setup inflates the layout, the handler must
     * exist before init triggers navigation and refreshes, and setup must have chosen mFeed before
     * getData builds the adapter.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before anything else because it builds the response handler that is passed to
        // getNotificationStatus below. The handler reads prefs only when a response arrives, and by
        // then prefs has been assigned below.
        setupNotificationStatus();
        // Registers the SDK only when OBConfig.json is among the root assets; any exception from
        // listing assets or registering is swallowed so startup continues.
        try { if (Arrays.asList(getResources().getAssets().list("")).contains("OBConfig.json")) Outbrain.register(this); } catch (Exception e) {}    	
        // Assigned here, after setupNotificationStatus, because the response handler built there
        // dereferences prefs when a response arrives.
        prefs = getSharedPreferences("prefs.dat", 0);
        String theme = prefs.getString("prefs_theme", Const.THEME_DEFAULT);
        context = getApplicationContext();
        // Amazon messaging wins when available; an existing ADM ID is reposted with the flag true,
        // while the Play services path posts a stored GCM ID with false or registers in the
        // background when none is valid.
        if (isADMAvailable()) {
            Log.i("Amazon Notifications Available", "Yes");
            ADM adm = new ADM(this);
            if (adm.getRegistrationId() == null)
                adm.startRegister();
            else
                NotificationUtils.postNotificationToken(adm.getRegistrationId(), true);
        } else if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            String regid = getRegistrationId(context, prefs);        
            if (regid.isEmpty()) {
                registerGCMInBackground();            
            } else {
                NotificationUtils.postNotificationToken(regid, false);
            }
        } else {
            Log.i(NOTIFYTAG, "No valid Google Play Services APK found.");
        }
        // Requests the status for the saved token whichever push branch ran above; the response
        // handler stores the result in notificationsOn.
        NotificationUtils.getNotificationStatus(NotificationUtils.savedNotifyToken, handler);

        // Any stored theme other than the dark one, including the default, falls back to the light
        // theme.
        if (theme.equals(Const.THEME_DARK)){
            setTheme(R.style.DarkTheme);
        }
        else{
            setTheme(R.style.LightTheme);
        }
        

        // Resolves the article text colour from the theme just applied and stores it as a string
        // in Const for article rendering.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.article_text_color, typedValue, true);
        Const.COLOR_ARTICLE_TEXT = (String) typedValue.coerceToString();

        Const.RESOURCE_ID_FIRST_ARTICLE_ITEM_BG = R.drawable.first_selector_item_bg;

        // Inflates the layout and makes sure mFeed is set; getData, findViewById and the fragment
        // lookups below all depend on this having run.
        setup();

        // CONNECTIVITY_ACTION broadcasts reach ConnectionChangeReceiver, which forwards them to
        // mHandler; initHandler runs further down in this method.
        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Static adapter built from the current data; refresh and PSFHandler update it later
        // through updateDataCache and notify calls.
        mAdapter = new BasicListAdapter(this,getData());
        
        Const.configureOmniture(getApplication());

        SharedPreferences.Editor editor = prefs.edit();

        // A FREE license type counts as licensed and persists that flag; otherwise the flag stored
        // earlier decides, defaulting to false.
        Const.IS_LICENSED = (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.FREE);

        if(Const.IS_LICENSED)
        {
        	
        	editor.putBoolean("prefs_key_licensed", true);
            editor.commit();
        }
        else            
        {
        	Const.IS_LICENSED = prefs.getBoolean("prefs_key_licensed", false);
        }
        // Height and reduced width are handed to ViewBuilder below as the view dimensions.
        int height = Utils.getContentHeight(this);
        int width = getWindowManager().getDefaultDisplay().getWidth() - 200;

        // Creates the app's folder on external storage on first run; getStorageDir hands this path
        // to other code, and the mkdirs result is not checked.
        mStorageDir = Environment.getExternalStorageDirectory() 
                +File.separator +getPackageName();
        File f =new File(mStorageDir);
        if (f.exists() == false) {
            f.mkdirs();
        }
        // Keeps only the size bucket bits of screenLayout before passing them to Utils.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Utils.setScreenSize(screenSize);

        ViewBuilder.setViewDimensions(width, height, 7.f);

        Intent intent = getIntent();
        String action = null;
        // The flag is true only after a configuration change, so the settings dialog from a
        // SHOW_SETTINGS intent is not reopened on rotation.
        boolean orientationChange = prefs.getBoolean("prefs_key_orientaiton_change", false);
        if(intent != null && !orientationChange){
            action = intent.getAction();
            if(action != null && action.equals(Const.INTENT_ACTION_SHOW_SETTINGS)){
                DialogFragment newFragment = DialogFactory.newInstance();
                newFragment.setRetainInstance(true);
                newFragment.show(getSupportFragmentManager(), "settings_dialog");
            }
        }
        

        // First call in this instance shows the splash (unless restarted for a theme change); the
        // call from onResume then returns false because splashShown is already 1.
        showSplash();      

        // Must precede init and billing setup, since emulated navigation, refreshes and receivers
        // post to the handler returned by getHandler.
        initHandler();
        initInAppBilling();

        // Keys match onSaveInstanceState; "isListVisible" is never written there, so it always
        // restores as false.
        if (savedInstanceState != null) {
            mSavedNavIndex = savedInstanceState.getInt("navIndex");
            mSavedItemIndex = savedInstanceState.getInt("contenItemIndex");
            mSavedIsContent = savedInstanceState.getBoolean("isContent");
            mSavedIsListVisible = savedInstanceState.getBoolean("isListVisible");
        }
        boolean isOption = false;
        if (action != null && action.equals(Const.INTENT_ACTION_CHANGE_THEME)) {
            isOption = true;
        }
        
        // A theme restart reads the values changeTheme wrote to preferences, overriding anything
        // restored from the bundle.
        if (isOption) {
            mSavedNavIndex = prefs.getInt("navIndex", 0);
            mSavedItemIndex = prefs.getInt("contenItemIndex", 0);
            mSavedIsContent = prefs.getBoolean("isContent", false);
            mSavedIsListVisible = prefs.getBoolean("isListVisible", false);
        }

        init();
        // The ad is attached and loaded only when the layout contains ad_container; otherwise the
        // AdView exists but is never shown.
        adView = new AdView(this);
        adView.setAdUnitId(Const.DFP_ADUNIT);
        AdSize adSize = new AdSize (320, 53);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder()
        .build();
        FrameLayout mAdLayout = (FrameLayout) findViewById(R.id.ad_container);
        
        if (mAdLayout != null){
        	mAdLayout.addView(adView);
        	adView.loadAd(adRequest);
        }


        // Null keeps mHeading, which is "Home" on a fresh start or the value restored by the
        // static field.
        setupHeading(null);
        // Asks BackgroundService to check the contest RSS feed in the background.
        startService(new Intent(this, BackgroundService.class).setAction(Const.INTENT_ACTION_CHECK_CONTEST_RSS));

        // Starts a QA session only when the debug flag in Const is on.
        if(Const.DEBUG_GARBERO) {
            Garbero.startNewSession(this, Const.GARBERO_APP_KEY, Garbero.Mode.QA);    
        }

	}
	/**
	 * When getFeedValue is 1 and contentOf is set, bookmark ii is the one item of the ii-th feed of
	 * contentOf, left out while that feed is not read yet. This requires contentOf to hold at least
	 * as many entries as there are bookmarks. In any other mode the current feed's data is
	 * returned, or null when no feed is set.
	 */
	public ArrayList<DataCache> getData()
	{
		ArrayList<DataCache> data = null;
		// Bookmark mode is recognised by a stored feed value of 1, which OnNavItemSelected sets
		// when the Bookmarks entry is chosen with a stored bookmark list.
		StoreData storeData = new StoreData(MainFragmentActivity.this);
		if(storeData != null){
			int value = storeData.getFeedValue();
			if(value == 1 && contentOf != null)
			{
				data = new ArrayList<DataCache>();
				ArrayList<BookMark> arrSource =  storeData.getData();
				// Example: three bookmarks whose second feed is still empty give a list of two
				// items, so positions in the pager no longer match bookmark indexes until that
				// feed is read.
				for(int ii = 0;ii< arrSource.size();ii++)
				{
					ArrayList<DataCache> list = contentOf.get(ii).mFeed.getData();
					if(list.size() > 0)
						data.add(list.get(0));
				}
	
			}
			else{
				if(mFeed != null){
					data = mFeed.getData();
				}
			}
		}
			return data;
		}
	
    /**
     * Override to configure with different layouts 
     * 
     */
    protected void setup() {
        setContentView(R.layout.basic_list);
        if (mFeed == null)
            mFeed = Const.CONTENT_LIST.getFeed(Const.FeedType.ARTICLES);
    }

    /**
     * Runs after onCreate and state restore, so the next-game check starts only once the activity
     * is fully built.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        completeCreate();        
    }

    protected void completeCreate() {
        CheckNextGameTask task = new CheckNextGameTask();
        task.execute();
    }
    
    /**
     * The orientation switches to sensor after pausing and back to portrait in onResume, so only a
     * paused activity follows the device sensor.
     */
    @Override
    protected void onPause() {
       if (adView != null) adView.pause();
       super.onPause(); 
       setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Each resume warns when offline, syncs the left icon with the nav list's visibility,
     * refreshes the current feed and, if no splash is up, may show the contest popup.
     */
    @Override
    protected void onResume() {
    	super.onResume();
        if (adView != null) adView.resume();
    	if (!Utils.isConnected(this)) {
            AlertDialogFactory connectionDlg = new AlertDialogFactory();
            connectionDlg.show(getSupportFragmentManager(), "connection_dialog");
    	}
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// Assumes the layout has a fragment with id nav_list_fragment and a created view; the icon
    	// is the menu icon when the list is hidden and the back arrow when it is shown.
    	Fragment navlist = getSupportFragmentManager().findFragmentById(R.id.nav_list_fragment);
    	ImageView left_arrow = (ImageView) findViewById(R.id.left_arrow);
        Drawable myDrawable;
        if (navlist.getView().getVisibility() == View.GONE){
        	myDrawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);	
        } else {
        	myDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        }
        
        left_arrow.setImageDrawable(myDrawable);
        
        if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.AMAZON_APPSTORE) {
            // getPreferences reads the activity-private preferences file, not "prefs.dat"; a
            // stored userID triggers an Amazon purchase update.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            String userID = settings.getString("userID", null);
            if (userID != null) {
                BillingManager.updateAmazon();
            }
        }

        refresh();
        SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);

        // If the splash dialog is currently displayed - don't allow contest popup to display
        boolean showSplash = showSplash();
        if ( !showSplash)
        {
            DialogFactory splashDlg = (DialogFactory)getSupportFragmentManager().findFragmentByTag("primary_splash_dialog");
            if (splashDlg == null)
            {
   	            // The URL is stored by CheckContestTask; until it has run, no popup is offered
   	            // here.
   	            String contestRssUrl = prefs.getString("prefs_key_contest_url", null);
   	            if (contestRssUrl != null)
   	                showContestPopup();
            }
        }
     }

    // A utility function for show/hide of splash page on relauch
    boolean showSplash()
    {
        // Shows the splash dialog at most once per activity instance, never when one is already
        // attached and never on a theme-change restart, then records the launch time.
        boolean showSplash = false;
        SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
        Calendar calendar = Calendar.getInstance();
        long currTime = calendar.getTimeInMillis();

        long lastLaunchTime = 0;
        DialogFactory splashDlg = (DialogFactory)getSupportFragmentManager().findFragmentByTag("primary_splash_dialog");
        if (splashDlg == null)
        {
	        	lastLaunchTime = 0;
	            // lastLaunchTime was just set to 0, so only splashShown decides: the first call in
	            // this instance gets true and bumps the counter to 1, and later calls get false.
	            if (lastLaunchTime == 0 && splashShown < 1)
	            {
	                showSplash = true;
	                ++splashShown;
	            }
	            else
	            {
	            	showSplash = false;
	            }
            if(showSplash){                
                boolean optionChange = false;
                String action = null;
                Intent intent = getIntent();
                if(intent != null){
                    action = intent.getAction();
                }
                // A restart caused by changeTheme keeps the splash hidden so switching theme does
                // not replay the intro.
                if (action != null && action.equals(Const.INTENT_ACTION_CHANGE_THEME)) {
                    optionChange = true;                
                } 
                if (optionChange) {
                    showSplash = false;
                }
                else  {
                    showSplash = true;
                }
            }    
            if (showSplash)
            {
                // Shows the splash and schedules setupTimedSplash, which after the splash time
                // either swaps the image or dismisses the dialog through the handler.
                splashDlg = DialogFactory.newInstance();
                splashDlg.show(getSupportFragmentManager(), "primary_splash_dialog");
                setupTimedSplash();
            }
        }
        // lastLaunchTime is 0 on every path, so the current time is written to
        // prefs_last_launch_time on each call.
        if (showSplash || lastLaunchTime == 0)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("prefs_last_launch_time", currTime);
            prefsEditor.commit();
        }

        return showSplash;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, including the Play services resolution request, is forwarded so
        // FacebookMgr can finish authorisation.
        FacebookMgr.authorizeCallback(requestCode, resultCode, data);
        
    }

    /**
     * After a rotation the nav fragment only has its row reselected, since the content fragment is
     * kept; on other restarts the saved row is replayed as an emulated click. Clearing the index
     * and the orientation flag afterwards makes a second call do nothing.
     */
    public void resumeNavigation() {
        SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
        
        if(mSavedNavIndex >= 0){
            boolean orientationChange = prefs.getBoolean("prefs_key_orientaiton_change", false);
            if(orientationChange){
                NavFragment navDisplay = (NavFragment) getSupportFragmentManager().findFragmentByTag("nav");
                if (navDisplay != null)
                    navDisplay.setSelection(mSavedNavIndex);
            }
            else{
               
                // TODO Remove OnNavItemSelected - is symetrical with OnHomeItemSelected
                emulateNavClick(mSavedNavIndex);
            }
        }else if(mSavedNavIndex == -1 && mSavedIsContent){
            // With no saved navigation row, saved content cannot be reopened, so the saved content
            // state is dropped.
            mSavedIsContent = false;
            mSavedItemIndex = 0;
        }

        mSavedNavIndex = -1;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Clears the flag set by onRetainCustomNonConfigurationInstance so later launches are not
        // treated as rotations.
        prefsEditor.putBoolean("prefs_key_orientaiton_change", false);
        prefsEditor.commit();
    }

    /**
     * Reopens the saved pager page once, then resets to the sentinels; because it sets
     * mSavedItemIndex to -1, calling it before resumeHome stops resumeHome from opening that item.
     */
    public void resumeContent() {
        if (mSavedIsContent)
            OnItemSelected(mSavedItemIndex);
        mSavedItemIndex = -1;
        mSavedIsContent = false;
    }

    /**
     * Only a theme-change restart with a saved item index of 0 or more reopens the home item; the
     * menu bar is then reset to its default and the feed refreshed.
     */
    public void resumeHome() {   
        boolean theme = false;
        String action = null;
        Intent intent = getIntent();
        if(intent != null){
            action = intent.getAction();
        }
        if (action != null && action.equals(Const.INTENT_ACTION_CHANGE_THEME)) {
            theme = true;
        } 
        if(theme && mSavedItemIndex >= 0)
            OnHomeItemSelected(mSavedItemIndex, false);
        setupMenuBar(null);
        refresh();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
        
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("prefs_key_orientaiton_change", true);
        prefsEditor.commit();
        return null;
    }

    /**
     * Receivers registered in onCreate are removed here; the billing receiver removal tolerates a
     * receiver that was never registered.
     */
    @Override
    public void onDestroy() {
       adView.destroy();
       super.onDestroy();
        unregisterBilling();
        unregisterReceiver(mConnectionReceiver);
	}

    @Override
    public void onBackPressed() {
    	Fragment navlist = getSupportFragmentManager().findFragmentById(R.id.nav_list_fragment);
    	if (navlist.getView().getVisibility() == View.VISIBLE){
        	ImageView left_arrow = (ImageView)findViewById(R.id.left_arrow);
            Drawable myDrawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
            left_arrow.setImageDrawable(myDrawable);
            navlist.getView().bringToFront();
    		navlist.getView().setVisibility(View.GONE);
    	} else {
    		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
    			}    	
    		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the nav row, and the pager page when content is a BasicContentFragment;
        // "isContent" is not written otherwise, so it restores as false.
        Fragment navDisplay = getSupportFragmentManager().findFragmentByTag("nav");
        if (navDisplay != null)
            outState.putInt("navIndex", ((NavFragment)navDisplay).getSelection());
        Fragment contentDisplay = getSupportFragmentManager().findFragmentByTag("content");
        if(contentDisplay != null && contentDisplay instanceof BasicContentFragment){
            outState.putBoolean("isContent", true);
            outState.putInt("contenItemIndex", ((BasicContentFragment) contentDisplay).getCurrentPage());

        }

        outState.putString("heading", mHeading);
        super.onSaveInstanceState(outState);
    }



    /**
     * Stores the current nav row and page, flips the theme, then finishes and restarts this class
     * with INTENT_ACTION_CHANGE_THEME so onCreate, showSplash and resumeHome take their
     * theme-restart paths.
     */
    public void changeTheme() {
        SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        
        NavFragment navDisplay = (NavFragment) getSupportFragmentManager().findFragmentByTag("nav");
        if (navDisplay != null)
            editor.putInt("navIndex", navDisplay.getSelection());
        
        Fragment contentDisplay = getSupportFragmentManager().findFragmentByTag("content");
        // Only a visible pager counts; otherwise -1 is stored, which resumeHome treats as nothing
        // to reopen.
        if (contentDisplay != null && contentDisplay instanceof BasicContentFragment && contentDisplay.isVisible()){
            editor.putBoolean("isContent", true);
            editor.putInt("contenItemIndex", ((BasicContentFragment) contentDisplay).getCurrentPage());
        }
        else {
            editor.putBoolean("isContent", false);
            editor.putInt("contenItemIndex", -1);        	
        }
        TypedValue typedValue = new TypedValue();
        // Reads theme_name from the active theme; a dark theme stores the light one and any other
        // value stores dark.
        getTheme().resolveAttribute(R.attr.theme_name, typedValue, true);

        if(Const.THEME_DARK.equals(typedValue.string)){
            editor.putString("prefs_theme", Const.THEME_LIGHT);
        }
        else{
            editor.putString("prefs_theme", Const.THEME_DARK);
        }
        editor.commit();

        // Stop current activity instance
        this.finish();
        
        // Restart activity with different theme
        Intent newIntent = new Intent(this, this.getClass());
        newIntent.setAction(Const.INTENT_ACTION_CHANGE_THEME);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(newIntent);
        // The heading is written after the restart is requested; commit is synchronous, so the
        // value is on disk when this call returns.
        editor.putString("heading", mHeading);
        editor.commit();
    }
    
    /**
     * A fresh start (no "content" fragment) opens nav row 0; a restored web view whose URL is null
     * or points at game time is sent back to the game-time entry when the content list has one.
     */
    private void init() {
        Fragment contentDisplay = getSupportFragmentManager().findFragmentByTag("content");
        if (contentDisplay == null){
        	emulateNavClick(0);
        }

        initMenuBar();
        setupMenuBar(null);

        if (contentDisplay != null && contentDisplay instanceof WebViewFragment){
            String url = ((WebViewFragment) contentDisplay).getUrl();
            if( url == null || url.contains(Const.URL_KEY_GAMETIME)){
                int index = Const.CONTENT_LIST.getGameTimeIndex();
                if(index >= 0)
                    emulateNavClick(index);
            }
        }

        View home_button = findViewById(R.id.home_button);
        if (home_button != null){
        	home_button.setOnClickListener(new View.OnClickListener() {
            	
	            @Override
	            public void onClick(View v) {
	            	Fragment navlist = getSupportFragmentManager().findFragmentById(R.id.nav_list_fragment);
	            	ImageView left_arrow = (ImageView)findViewById(R.id.left_arrow);
	            	// First click only: hides the list so the toggle below always opens it,
	            	// whatever visibility the layout started with.
	            	if (navSelect == 0){
	            		navSelect = 1;
	            		navlist.getView().setVisibility(View.GONE);
	            	}
	        		if (navlist.getView().getVisibility() == View.GONE){
		            	navlist.getView().bringToFront();
		        		Drawable myDrawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
		                left_arrow.setImageDrawable(myDrawable);
	    	    		navlist.getView().setVisibility(View.VISIBLE);
	        		} else {
	        			navlist.getView().setVisibility(View.GONE);
	        	    	Drawable myDrawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
	    	            left_arrow.setImageDrawable(myDrawable);
	        		}    	            
	            }                    
	        });	    
        }
    }

    /**
     * The popup needs a contest URL in Const, a completed first run (cleared by CheckContestTask),
     * no pending rotation, the show-popup preference left at true, and no contest dialog already
     * showing; the stored URL wins over Const.URL_CONTEST.
     */
    void showContestPopup()
    {
        if (Const.URL_CONTEST != null)
        {
            SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
            boolean isFirstRun = prefs.getBoolean("prefs_key_first_run", true);
            boolean isOrientationChange = prefs.getBoolean("prefs_key_orientaiton_change", false);
            if (!isFirstRun && !isOrientationChange)
            {
                FragmentManager fm = getSupportFragmentManager();
                DialogFactory contestPopup = null;
                if (fm != null)
                    contestPopup = (DialogFactory)fm.findFragmentByTag("contest_dialog");

                boolean showPopup = prefs.getBoolean("prefs_key_contest_show_popup", true);
                if (showPopup && ((contestPopup == null || !contestPopup.isShowing())))
                {
                    Bundle bundle = new Bundle();
                    String contestUrl = prefs.getString("prefs_key_contest_url", Const.URL_CONTEST);
                    bundle.putString("uri", contestUrl);
                    contestPopup = DialogFactory.newInstance(bundle);
                    contestPopup.show(getSupportFragmentManager(), "contest_dialog");
                }
            }
        }
    }

    /**
     * Builds billing constants for this package before registering the broadcast receiver and
     * initialising the billing manager singleton; the receiver is created once per activity
     * instance.
     */
    void initInAppBilling()
    {
        BillingConst.initConstants(getPackageName());
        if (mBillingBroadcastReceiver == null) {
            mBillingBroadcastReceiver = new ProSportsBillingBroadcastReceiver(this);
        }
        registerReceiver(mBillingBroadcastReceiver, BillingConst.INTENT_FILTER_BILLING);
        mBillingManager = ProSportsBillingManager.getInstance();
        mBillingManager.init(this);
        ProSportsBillingManager.getInstance().init(this);
    }


    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver not registered, which is
     * ignored so onDestroy still unbinds the billing service.
     */
    private void unregisterBilling()
    {
        try
        {
            unregisterReceiver(mBillingBroadcastReceiver);
        }
        catch (IllegalArgumentException e)
        {}

        if (mBillingManager != null)
            mBillingManager.doUnbindService();
    }

    /**
     * After TIME_PRIMARY_SPLASH seconds, picks one of three splash images for the current
     * orientation and posts MESSAGE_SHOW_SPLASH with that resource; for example num 2 in portrait
     * gives SPLASH_3 and num 0 in landscape gives SPLASH_4.
     */
    private void setupTimedSplash() {
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
        timer.schedule(new Runnable(){
            @Override
            public void run(){
                Resources resources = getResources();
                Configuration config = resources.getConfiguration();
                Random r = new Random();
                int num = r.nextInt(3);
                int screenRes = Const.RESOURCE_ID_SPLASH_1;
                if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    screenRes = Const.RESOURCE_ID_SPLASH_4;
                    switch(num){
                        case 1:
                            screenRes = Const.RESOURCE_ID_SPLASH_5;
                            break;
                        case 2:
                            screenRes = Const.RESOURCE_ID_SPLASH_6;
                            break;
                    }
                }
                else{
                    switch(num){
                        case 1:
                            screenRes = Const.RESOURCE_ID_SPLASH_2;
                            break;
                        case 2:
                            screenRes = Const.RESOURCE_ID_SPLASH_3;
                            break;
                    }
                }

                // The timer runs on its own thread, so the choice is sent through mHandler to
                // reach the main thread; the dialog tag travels as obj and the image as arg1.
                Message showSplash = Message.obtain(mHandler, Const.Msg.MESSAGE_SHOW_SPLASH.ordinal(), screenRes, 0, "primary_splash_dialog");
                mHandler.sendMessage(showSplash);
            }
        }, Const.TIME_PRIMARY_SPLASH, TimeUnit.SECONDS);
    }

    /**
     * Builds the HTTP response handler used for notification status requests; only a 200 response
     * with a "data" key changes anything, storing notificationsOn in the field and as the string
     * "true" or "false" in prefs.
     */
    public void setupNotificationStatus(){
    	handler = new ResponseHandler() {
    	    public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
    	    	Editor editor = prefs.edit();
    	        boolean success = false;
    	        String strResponse = response.getStatusLine().getReasonPhrase();
    	        int code = response.getStatusLine().getStatusCode();

    	        if(code == 200)
    	        {
    	        	JSONObject outJSONObj = NotificationUtils.entityToJSON(response.getEntity());
    	        	Log.i("JSON",outJSONObj + " ");
    	        	if(outJSONObj != null)
    	        	{
    	        	    
    	        		if(outJSONObj.has("data"))
    	        		{
    	        		  // optBoolean yields false when "data" is not a boolean, so notifications
    	        		  // then read as off.
    	        		  notificationsOn = outJSONObj.optBoolean("data");
    	        		  if(notificationsOn){	
    	        			  editor.putString("notificationsOn", "true").commit();
    	        				}
    	        			else {
    	        				editor.putString("notificationsOn", "false").commit();
    	        				}
    	        		}
    	        	}    	        	
    	        	editor.commit();
    	        }
    	        return null;
    	    }
    	};
    }
    
    /**
     * A feed entry shows the list fragment and refreshes the new mFeed; Twitter and web view
     * entries show the spinner first and replace the content; any other type leaves the screen
     * unchanged.
     */
    private void smallScreenNavOnClick(int position, ContentInfo contentInfo) {
        if(contentInfo.mType == Const.ContentType.CONTENTTYPE_FEED) {
            BasicListFragment articles = new BasicListFragment();
            articles.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, articles, "content").addToBackStack(null).commit();
            mFeed = contentInfo.mFeed;
            refresh();
        }
        
        else if((contentInfo.mType == Const.ContentType.CONTENTTYPE_TWITTER))
        {
            showSpinner();
            TweetsFragment tweets = new TweetsFragment();
            tweets.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_container, tweets, "content").commitAllowingStateLoss();
        }
        else if (contentInfo.mType == Const.ContentType.CONTENTTYPE_WEBVIEW) {
            showSpinner();
            WebViewFragment webFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", contentInfo.mUrl);
            webFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_container, webFragment, "content").commitAllowingStateLoss();
        }
    }
    /**
     * Both buttons start hidden; setupMenuBar decides which one shows for the current content
     * type.
     */
    public void initMenuBar() {
        ImageButton share_button = (ImageButton) findViewById (R.id.share_button);
        share_button.setVisibility (View.GONE);
        share_button.setOnClickListener(new View.OnClickListener () {
            @Override public void onClick(View v) {
                if (Utils.isConnected(MainFragmentActivity.this)) {
	            	FragmentManager fm = getSupportFragmentManager();
	        		Fragment contentDisplay = getSupportFragmentManager().findFragmentByTag("content");
	        		// Assumes the content is a pager and that getData returns the same list it
	        		// pages, so the current page indexes straight into the data.
	        		int position = ((BasicContentFragment) contentDisplay).getCurrentPage ();
	        		ArrayList<DataCache> data = getData();
	            	DataCache dataCache = data.get(position);
	            	Bundle bundle = new Bundle ();
	                bundle.putString("url", dataCache.mLink);
	                bundle.putString("title", dataCache.mTitle);
	                bundle.putString("description", dataCache.mDescription);
	                bundle.putString("wss", dataCache.mWss);
	                bundle.putString("guid", dataCache.mGuid);
	                DialogFactory shareDialog = DialogFactory.newInstance ();
	                shareDialog.setArguments(bundle);
	                shareDialog.show (fm,"share_dialog");
               } else {
            	   String msg = getResources().getString(R.string.msg_no_connection);
                   Toast.makeText(MainFragmentActivity.this, msg, Toast.LENGTH_LONG).show();
               }
            }
        });
        ImageButton edit_button = (ImageButton) findViewById(R.id.edit_button);
        edit_button.setVisibility(View.GONE);
        // The edit button swaps in the Twitter profiles list as a back-stack entry.
        edit_button.setOnClickListener(new View.OnClickListener () {
            @Override public void onClick(View v) {
            	FragmentManager fm = getSupportFragmentManager ();
            	FragmentTransaction fragmentTransaction = fm.beginTransaction();
            	TwitterProfilesFragment profiles = new TwitterProfilesFragment ();
                fragmentTransaction.replace(R.id.content_container, profiles, "content");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss ();
            }
        });
    }
    /**
     * Null is treated as a web view, which hides both buttons; feeds show share, Twitter shows
     * edit, and home and every other type hide both.
     */
    public void setupMenuBar (Const.ContentType type) {
        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        ImageButton edit_button = (ImageButton) findViewById(R.id.edit_button);
        if (type == null)
            type = Const.ContentType.CONTENTTYPE_WEBVIEW;
        
        
        switch (type) {
	        case CONTENTTYPE_HOME:
	            share_button.setVisibility(View.GONE);
	            edit_button.setVisibility(View.GONE);
	            break;
	        case CONTENTTYPE_FEED:
	            share_button.setVisibility(View.VISIBLE);
	            edit_button.setVisibility(View.GONE);
	            break;
	        case CONTENTTYPE_TWITTER:
	            share_button.setVisibility(View.GONE);
	            edit_button.setVisibility(View.VISIBLE);
	            break;
	        default:
	            share_button.setVisibility(View.GONE);
	            edit_button.setVisibility(View.GONE);
	            break;
        }
    }
    /**
     * A non-null title is shown and remembered in mHeading; null re-shows the remembered heading.
     * The headline font is loaded from assets on each call.
     */
    public void setupHeading (String title)
    {

        TextView articleHeading = (TextView) findViewById(R.id.heading);
        if (articleHeading != null) {
            if (title != null) {
                articleHeading.setText(title);
                mHeading = title;
            }
            else
                articleHeading.setText(mHeading);
            Typeface tf = Typeface.createFromAsset(getAssets(),Const.FONT_HEADLINE);
            articleHeading.setTypeface(tf);
        }    	

    }
    /**
     * Show an ad, if there is an interstial ad available. Method to be implemented by inheriting class.
     */
    public void showInterstitialAd (){
        
    }

    /**
     * These overloads set mFeed, and for bookmarks contentOf, before delegating to
     * loadFeedContent(int), which reads mFeed.
     */
    public void loadFeedContent() {
        loadFeedContent(0);
    }
    
    public void loadFeedContent (Const.Feed feed) {
        mFeed = feed;
        loadFeedContent(0);
    }
    
    /**
     * Switches to bookmark mode data: mFeed becomes the chosen entry's feed and contentOf the
     * whole bookmark list that getData and refresh walk.
     */
    public void loadFeedContent (ArrayList<ContentInfo> content, int position) {
    	mFeed = content.get(position).mFeed;
    	contentOf = content;
        loadFeedContent(position);
    }
    
    public void loadFeedContent (Const.Feed feed, int position) {
        mFeed = feed;
        loadFeedContent(position);
    }
    /**
     * launch the next fragment.
     * @param position Positon of item in cache
     */
    public void loadFeedContent (int position){
        FragmentManager fm = getSupportFragmentManager ();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment contentFragment = null;
    	
        // Initialize fragment args
        Bundle args = new Bundle();
        args.putInt("selected", position);
        if(mFeed.getType() == Const.FeedType.PHOTO_GALLERIES) {
            args.putBoolean("forceRefresh", true);
        }

        // start the content fragment
        	contentFragment = new BasicContentFragment();
        contentFragment.setArguments(args);
        contentFragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.content_container, contentFragment, "content");
       
       fragmentTransaction.commitAllowingStateLoss();
	   		if (contentFragment != null && contentFragment instanceof BasicContentFragment)
                ((BasicContentFragment) contentFragment ).reset();

	   		refresh ();
    }
    /**
     * In bookmark mode every feed in contentOf is parsed if unparsed and refreshed unless already
     * downloading, and mFeed ends as the last entry's feed; otherwise only mFeed is handled. The
     * adapter is always rebuilt at the end.
     */
    public void refresh (){
        
        SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
        long lastModified;
        StoreData storeData = new StoreData(MainFragmentActivity.this);
        if(storeData != null){
	        int value = storeData.getFeedValue();
	        // Example: with contentOf holding three entries, up to three RefreshTasks start and
	        // mFeed is contentOf.get(2).mFeed after the loop.
	        if(value == 1 && contentOf != null)
	        {
	        	for(int ii = 0;ii < contentOf.size();ii++)
	        	{
	        		FeedStatus status = contentOf.get(ii).mFeed.getFeedStatus ();
	        		lastModified = contentOf.get(ii).mFeed.getLastModified(prefs);
	        		mFeed = contentOf.get(ii).mFeed;
	        		 if (status == FeedStatus.FEED_STATUS_UNPARSED) {
	                     FeedManager.parseFeed(this, getHandler(), mFeed);
	                 }
	        		 contentOf.get(ii).mFeed = mFeed;
	        		 if (status != FeedStatus.FEED_STATUS_NODATA_DOWNLOADING && 
		        	        		 status != FeedStatus.FEED_STATUS_PARSED_DOWNLOADING) {
	        		     RefreshTask task = new RefreshTask (this, getHandler(), mFeed, lastModified);
		        	        task.execute();
		        	        contentOf.get(ii).mFeed = mFeed;
	        		 }
	        		}
	        		
	        	}
	        	else{
         
		        // Requires mFeed to be set; setup guarantees this on creation.
		        lastModified = mFeed.getLastModified(prefs);
		        FeedStatus status = mFeed.getFeedStatus ();
		       
		        // An unparsed feed shows the spinner while FeedManager parses it; PSFHandler hides
		        // the spinner on MESSAGE_PARSE_COMPLETE.
		        if (status == FeedStatus.FEED_STATUS_UNPARSED) {
		            showSpinner ();
		            FeedManager.parseFeed(this, getHandler(), mFeed);
		        }
		        // A feed already downloading gets no second task; an empty non-article feed shows
		        // the spinner because its first download is awaited.
		        if (status != FeedStatus.FEED_STATUS_NODATA_DOWNLOADING && 
		                status != FeedStatus.FEED_STATUS_PARSED_DOWNLOADING) {
		        // check if user needs to be notified that the feed may take a long time
		        if (status == FeedStatus.FEED_STATUS_NODATA && mFeed.getType() != Const.FeedType.ARTICLES )
		            showSpinner ();
		        RefreshTask task = new RefreshTask (this, getHandler(), mFeed, lastModified);
	        task.execute();
		        }

	        	}
	        mAdapter.updateDataCache();
	        mAdapter.notifyDataSetInvalidated();
		
	    }
    }
    /**
     * Resetting the status to no data and the stored timestamp to 0 makes the next RefreshTask
     * accept any newer stamp and parse again; mForceRefresh lets the handler show the up-to-date
     * toast if nothing changed.
     */
    public void forceRefresh () {
        mForceRefresh = true;

    SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
    mFeed.setFeedStatus (FeedStatus.FEED_STATUS_NODATA);
    mFeed.setLastModified(prefs, 0);
    


    	refresh ();
        closeNavMenu();
    }
    /**
     * With force, a RefreshTask runs for mFeed with lastModified 0 and the adapter is not touched
     * here; without it, the normal refresh runs.
     */
    public void refresh (boolean force) {
        if (force == true) {
            RefreshTask task = new RefreshTask (this, mHandler, mFeed,0);
            task.execute();
        }
        
        else
            refresh ();
    }
    public static Handler getHandler()
    {
        return mHandler;
    }
    /**
     * Keeps one handler across recreations and points it at the newest activity, so messages from
     * tasks started by an old instance reach the current one.
     */
    protected void initHandler() {
        if (mHandler == null)
            mHandler = new PSFHandler(this);
        else
            mHandler.update(this);
    }

    /**
     * Shows the shared spinner only when it is neither showing nor visible; showing after state is
     * saved throws IllegalStateException, which is logged and otherwise ignored.
     */
    public void showSpinner () {
        if (mSpinner == null)
            mSpinner = DialogFactory.newInstance();
  
        if ((!mSpinner.isShowing())&&(!mSpinner.isVisible())) {
            try {
            	mSpinner.show(getSupportFragmentManager(), "spinner_dialog");
            } catch (IllegalStateException e) {
                Log.d("Exception", e.getLocalizedMessage());
            }
        }
    }
    /**
     * Does nothing before the spinner was ever created or while it has no dialog; dismiss failures
     * after state save are logged.
     */
    public static void dismissSpinner () {
        if (mSpinner == null)
            return;
        if (mSpinner.getDialog() != null) {
        	try {
        		mSpinner.dismiss();
        	} catch (IllegalStateException e) {
                Log.d("Exception", e.getLocalizedMessage());
        	}
        }
    }
    /**
     * Static so callers holding only a FragmentManager can close the splash.
     */
    public static void dismissSplashScreens (FragmentManager fm)
    {
        DialogFactory splashDlg = null;
        splashDlg = (DialogFactory)fm.findFragmentByTag("primary_splash_dialog");
        if (splashDlg != null)
        {
            splashDlg.dismiss();
        }
    }

    
    @Override
    public void OnTwitterProfileSelected(int position) {
        Fragment contentDisplay = getSupportFragmentManager().findFragmentByTag("content");
        if(contentDisplay != null && contentDisplay instanceof TweetsFragment){
            ((TweetsFragment) contentDisplay).update();
        }
        
    }
    
    /**
     * Routes through OnNavItemSelected with the flag set so the nav menu stays as it is and no use
     * is counted, then marks the row selected in the nav fragment.
     */
    public void emulateNavClick(int position) {
        mEmulateNavClick = true;
        OnNavItemSelected (position);
        NavFragment navDisplay = (NavFragment) getSupportFragmentManager().findFragmentByTag("nav");
        if (navDisplay != null)
        {
            navDisplay.setSelection(position);
            navDisplay.notifyDataSetChanged();
        }
        mEmulateNavClick = false;
    }
    
    @Override
    public void OnNavItemSelected(int position) {
        // Entries are resolved by position in Const.CONTENT_LIST; a licensable entry without a
        // license shows the billing dialog, utility entries open email or settings, and the rest
        // open content.
        ContentInfo contentInfo = Const.CONTENT_LIST.getContentInfo(position);

        if (contentInfo.mIsLicensable && (!contentInfo.mIsLicensable || !Const.IS_LICENSED))
        {
        	if (contentInfo.mIsLicensable && (!Const.IS_LICENSED)){
        		AlertDialogFactory billingDlg = AlertDialogFactory.newInstance();
        		billingDlg.show(getSupportFragmentManager(), "billing_dialog");
        	}
        }
        else if(contentInfo.mType == Const.ContentType.CONTENTTYPE_UTILITY)
        {
            // The "Contact Us" tag opens an email composer; every other utility entry opens
            // settings, passing the last known notification status.
            if (contentInfo.mTag.equals("Contact Us")) {
                Utils.sendEmail(this,"feedback@mail.example","" + Utils.getAppName(getApplicationContext()) + " for Android",null);
            }
            else {
                SettingsFragment settings = new SettingsFragment();
                Bundle args = new Bundle();
                args.putBoolean("NotificationsOn", notificationsOn);
                settings.setArguments(args);
                settings.setRetainInstance(true);
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_container, settings).commitAllowingStateLoss();
                }

        }            
        else
        {
        			StoreData storeData = new StoreData(MainFragmentActivity.this);
        			// The Bookmarks entry shows the stored bookmarks in the pager; any other entry leaves bookmark mode.
        			boolean bookmarks = contentInfo.mTag.equals("Bookmarks");
        			ArrayList<BookMark> marks = bookmarks ? storeData.getData() : null;
        			// A null bookmark list stores feed value 0 and opens nothing, so getData and
        			// refresh fall back to mFeed.
        			storeData.setFeedValue(marks != null ? 1 : 0);
        			if (!bookmarks)
                      smallScreenNavOnClick(position, contentInfo);
        			else if (marks != null)
        				loadFeedContent(Const.CONTENT_LIST.getBookmarks(marks), 0);
        }
        
        // Only real taps close the menu, hide the nav list and count a use; emulated clicks skip
        // all three.
        if (!mEmulateNavClick)
        {
            closeNavMenu();
            Fragment navlist = getSupportFragmentManager().findFragmentById(R.id.nav_list_fragment);
        	if (navlist.getView().getVisibility() == View.VISIBLE){
        		navlist.getView().setVisibility(View.GONE);
        	}
            mUseCount += 1;
        }
            
        // Tracking runs for every selection, emulated clicks and billing prompts included.
        String metric = "buttonPress:" + contentInfo.mTag;
        Const.track(getApplication(), metric);
    }
    /**
     * Closes the menu by simulating a home-button click, so the toggle logic in init also updates
     * the icon.
     */
    protected void closeNavMenu() {
        NavFragment nav = (NavFragment) getSupportFragmentManager().findFragmentByTag("nav");
        if (nav != null && nav.isVisible() && mMenuOut) {
            LinearLayout homeButton = (LinearLayout)findViewById(R.id.home_button);
            if (homeButton != null) {
                homeButton.performClick();
            }
        }
    }
    @Override
    public void onDismiss(String dlgId, boolean show) {
        if(dlgId != null){
            if(show && dlgId.equals("spinner_dialog")){
                DialogFactory errorDialog = DialogFactory.newInstance();
                errorDialog.show(getSupportFragmentManager(), "error_dialog");
            }
            else if(dlgId.equals("error_dialog")){
                if(Const.IS_LARGE_SCREEN==false){
                    finish();
                }
            }
            else if (dlgId.equals("primary_splash_dialog"))
            {
                SharedPreferences prefs = getSharedPreferences("prefs.dat", 0);
                String contestRssUrl = prefs.getString("prefs_key_contest_url", null);
                if (contestRssUrl != null)
                    showContestPopup();
                else if (Const.URL_CONTEST_RSS != null)
                {
                    //auto popup contest if data is available
                    CheckContestTask task = new CheckContestTask(this);
                    task.execute();
                }
            }
        }
    }
    @Override
    public void OnItemSelected(int position) {
        mUseCount += 1;
        FragmentManager fm = getSupportFragmentManager ();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        
        // launch the next fragment
        BasicContentFragment details = null;
        // Initialize fragment args
        Bundle args = new Bundle();
        args.putInt("selected", position);
        if(mFeed.getType() == Const.FeedType.PHOTO_GALLERIES) {
            args.putBoolean("isPhotoGallery", true);
            args.putBoolean("forceRefresh", true);
        }

        details = new BasicContentFragment();
        details.setArguments(args);
        fragmentTransaction.replace(R.id.content_container, details, "content");
        fragmentTransaction.addToBackStack (null);
        
	   fragmentTransaction.commitAllowingStateLoss ();
        showInterstitialAd();
    }

    /**
     * Gallery feed types read the gallery at the position; other content moves the pager, passing
     * false as the second argument when in portrait.
     */
    protected void setSelectedItem(int position) {
        BasicContentFragment details = (BasicContentFragment) getSupportFragmentManager().findFragmentByTag ("content");
        if (details != null && (mFeed.getType() == Const.FeedType.PHOTO_GALLERIES || mFeed.getType() == Const.FeedType.PHOTO_GALLERY)) {
            details.readGalleryFeed(position);
        }

        else if (details != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                details.setCurrentPage(position, false);
            else {
            	Log.d("themes", "setCurrentPage");
                details.setCurrentPage(position);
            }
        }
    }
    


    /**
     * Removes any "home" fragment, then opens either the game-time web view (also selecting its
     * nav row) or a pager at the position, hides the nav list and refreshes the current feed.
     */
    public void OnHomeItemSelected(int position, boolean go2GameTime) {
        Log.i("TEST","OnHeadlinesItemSelected - position: " + position);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment homeDisplay = getSupportFragmentManager().findFragmentByTag("home");
        if (homeDisplay != null)
            fragmentTransaction.remove(homeDisplay);
        
        if (go2GameTime)
        {
            Fragment webViewFragment = new WebViewFragment();
            Bundle args = new Bundle();
            args.putString("url", Const.URL_GAMETIME);
            webViewFragment.setArguments(args);
                fragmentTransaction.replace(R.id.content_container, webViewFragment, "content");
            

            NavFragment navDisplay = (NavFragment) getSupportFragmentManager().findFragmentByTag("nav");
            if(navDisplay != null){
                int index = Const.CONTENT_LIST.getGameTimeIndex();
                if(index >= 0)
                    navDisplay.setSelection(index);
            }
        }
        else
        {            
            Bundle args = new Bundle();
            args.putInt("selected", position);

            BasicContentFragment contentFragment;
                contentFragment = new BasicContentFragment();
            contentFragment.setArguments(args);
            
            fragmentTransaction.addToBackStack (null).replace(R.id.content_container, contentFragment, "content");            
        }
      
       fragmentTransaction.addToBackStack (null);
	    fragmentTransaction.commitAllowingStateLoss ();
        Fragment navlist = getSupportFragmentManager().findFragmentById(R.id.nav_list_fragment);
    	if (navlist.getView().getVisibility() == View.VISIBLE){
    		navlist.getView().setVisibility(View.GONE);
    	}

       refresh ();
    }



    public BasicListAdapter getAdapter () { return mAdapter; }
    public static String getStorageDir () { return mStorageDir; }
    /**
     * Checks the contest feed and shows the contest popup when a link is found.
     */
    
    public static class CheckContestTask extends AsyncTask<Void, Integer, Long> {
        FeedManager.RSSHandler mHandler = new FeedManager.RSSHandler();
        MainFragmentActivity mActivity;
        		
        public CheckContestTask(MainFragmentActivity activity)
        {
            mActivity = activity;
        }

        @Override
        protected Long doInBackground(Void... params) {

	            FeedManager.FeedParser.parse(null, Const.URL_CONTEST_RSS, mHandler);
            
	        return null;
	    }

        @Override
        protected void onProgressUpdate(Integer... progress) {
	        // do nothing
    }

        @Override
        protected void onPostExecute(Long result) {
            String contestUrl = mHandler.getLink();
            // The debug flag replaces the link with a fixed value so the popup path can be
            // exercised.
            if (Const.DEBUG_CONTEST)
                contestUrl = "test_link"; 
            SharedPreferences prefs = mActivity.getSharedPreferences("prefs.dat", 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("prefs_key_contest_url", contestUrl);       
            prefsEditor.putBoolean("prefs_key_first_run", false);
            prefsEditor.commit();
            if (contestUrl != null)
            	mActivity.showContestPopup();
        }
    }    
    
    /**
     * Sets Const.IS_GAME_ACTIVE from the next-game response: true only when the text contains
     * neither "nextgame" nor "null"; a null download leaves the flag unchanged.
     */
    class CheckNextGameTask extends AsyncTask<Void, Void, Integer> {
        
	     @Override
		protected Integer doInBackground(Void... params) {
	         Utils.downloadUrl(getApplicationContext(),Const.URL_NEXTGAME);
	         String nextGame = Utils.downloadUrl(getApplicationContext(),Const.URL_NEXTGAME);
             
             if(nextGame != null) {
	             Const.IS_GAME_ACTIVE = (!nextGame.contains("nextgame") && !nextGame.contains("null"));
             }
             
	         return 0;
	     }

	     @Override
		protected void onPostExecute (Integer result) {
	        
	     }

	}   
	
	/**
     * BroadcastReceiver to receive connectivity action 
     * 
     */    
    public static class ConnectionChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            final android.net.NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            final android.net.NetworkInfo mobile = connMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
            Message msg;
            if(activeNetwork == null && mobile == null){
            	msg = Message.obtain(mHandler, Const.Msg.MESSAGE_NO_CONNECTION.ordinal());
            }
            else{
                msg = Message.obtain(mHandler, Const.Msg.MESSAGE_CONNECTED.ordinal());
            }
            mHandler.sendMessage(msg);
        }
}

    /**
     * Static handler bound to whichever activity initHandler last gave it; all UI updates
     * requested by tasks, timers and receivers run in handleMessage on the main thread.
     */
    protected static class PSFHandler extends Handler 
    {
        protected MainFragmentActivity mActivity;
        /**
         * Together with updateEvery, throttles list redraws during parsing; MESSAGE_PARSE_COMPLETE
         * resets it to 0.
         */
        int lastUpdateCount;
        int updateEvery = 10;
        public PSFHandler(MainFragmentActivity activity)
        {
            mActivity = activity;
        }
        public void update(MainFragmentActivity activity) {
            mActivity = activity;
        }        
        @Override
        public void handleMessage(Message msg) {
            DialogFragment dialog;
            FragmentManager fm = mActivity.getSupportFragmentManager();
            // Messages carry the ordinal of a Const.Msg value in what, converted back with
            // int2Enum.
            switch (Const.Msg.int2Enum(msg.what))
            {
                case MESSAGE_UPDATE_VIEW_CONTENT:
                    // Only small screens react; a pager redraws for progress values below 2
                    // (galleries only reload on 0), while a list redraws when arg1 is above
                    // lastUpdateCount plus 10 and below 20.
                    if(msg.obj instanceof Const.Feed && Const.IS_LARGE_SCREEN == false){
                        Fragment contentDisplay = fm.findFragmentByTag("content");
                        if(contentDisplay != null && contentDisplay instanceof BasicContentFragment){
                            if(msg.arg1 < 2){
                            if(mFeed.getType() == Const.FeedType.PHOTO_GALLERIES){
                                    if(msg.arg1 == 0){
                                        ((BasicContentFragment)contentDisplay).readGalleryFeed(0);
                            }
                            }
                            else{
                                ((BasicContentFragment) contentDisplay).notifyDataSetChanged();
                            }
                            }
                        }
                        else if(contentDisplay != null && contentDisplay instanceof BasicListFragment){
                        	// Example: with lastUpdateCount 0, arg1 15 passes (above 10, below 20)
                        	// and sets lastUpdateCount to 15; the next pass would need above 25
                        	// and below 20, so no redraw happens until the count is reset.
                        	if(msg.arg1 > (lastUpdateCount + updateEvery) && msg.arg1 < (updateEvery * 2)){
                        		mAdapter.notifyDataSetChanged();
                        		lastUpdateCount = msg.arg1;
                    }
                    }
                    }                                     
                    break;
                case MESSAGE_UPDATE_NAVIGATION:
                    NavFragment nav = (NavFragment) fm.findFragmentByTag("nav");
                    if(nav != null)
                        nav.notifyDataSetChanged();
                    break;
                // Shows the upgrade message once while the "show_upgrade_msg" preference is true
                // and no such dialog is attached.
                case MESSAGE_UPGRADE_PURCHASED:
                    dialog = (DialogFragment) fm.findFragmentByTag("upgrade_purchased_dialog");
                    if (dialog == null) {
                        SharedPreferences prefs = mActivity.getSharedPreferences("prefs.dat", 0);

                        if (prefs.getBoolean("show_upgrade_msg", true)) {
                            dialog = AlertDialogFactory.newInstance();
                            dialog.show(fm,"upgrade_purchased_dialog");
                        }
                    }
                    break;
                // The splash tag closes the splash; a spinner tag with arg1 0 adds an error dialog
                // on the back stack instead; the error tag finishes the activity on small screens;
                // any other tag dismisses the matching dialog.
                case MESSAGE_DISMISS_DLG:
                    if (msg.obj != null && msg.obj instanceof String) {
                        String dlgId = (String)msg.obj;
                        if (dlgId.equals("primary_splash_dialog")) {
                            DialogFactory splashDlg = null;
                            splashDlg = (DialogFactory)fm.findFragmentByTag("primary_splash_dialog");
                            if (splashDlg != null)
                            {
                                splashDlg.dismiss();
                            }
                        }
                        else{
                            if(msg.arg1 == 0){
                                if(dlgId.equals("spinner_dialog")){
                                    DialogFactory errorDialog = DialogFactory.newInstance();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.add(errorDialog, "error_dialog");
                                    ft.addToBackStack(null);
                                    ft.commitAllowingStateLoss();
                                    break;
                                }
                            }
                            
                            if(dlgId.equals("error_dialog")){
                                if(Const.IS_LARGE_SCREEN==false){
                                    mActivity.finish();
                                }
                            }
                            else{
                                if (dlgId != null) {
                                    dialog = (DialogFragment) fm.findFragmentByTag(dlgId);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // With two splash screens the image is swapped on the UI thread and a dismiss is
                // scheduled after the same delay; with fewer the splash is dismissed at once; with
                // more than two the message changes nothing.
                case MESSAGE_SHOW_SPLASH:
                    if (msg.obj != null && msg.obj instanceof String) {
                        String dlgId = (String)msg.obj;
                        if (dlgId.equals("primary_splash_dialog")) {
                            if(Const.NUM_SPLASH_SCREENS == 2){
                                final int resId = msg.arg1;
                                mActivity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        DialogFactory dialog = (DialogFactory) (mActivity.getSupportFragmentManager().findFragmentByTag("primary_splash_dialog"));
                                        if(dialog != null){
                                            View v = dialog.getView();
                                            ImageView iv = (ImageView) v.findViewById(R.id.splash_image);
                                            iv.setImageResource(resId);
                                            v.invalidate();
                                        }
                                    }
                                });
                                ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
                                
                                timer.schedule(new Runnable(){
                                    @Override
                                    public void run(){
                                        Message dismiss = Message.obtain(mHandler, Const.Msg.MESSAGE_DISMISS_DLG.ordinal(),0,0, "primary_splash_dialog");
                                        mHandler.sendMessage(dismiss);
                                    }
                                }, Const.TIME_PRIMARY_SPLASH, TimeUnit.SECONDS);
                            }
                            else if(Const.NUM_SPLASH_SCREENS < 2){
                                Message dismiss = Message.obtain(mHandler, Const.Msg.MESSAGE_DISMISS_DLG.ordinal(),0,0, "primary_splash_dialog");
                                mHandler.sendMessage(dismiss);
                            }
                        }
                    }
                    break;
                // A parsed feed hides the spinner and rebuilds the list; the force flag and redraw
                // counter are reset for every completion message.
                case MESSAGE_PARSE_COMPLETE:
                    if (msg.obj != null && msg.obj instanceof Const.Feed)
                    {
                        dismissSpinner();
                        mAdapter.updateDataCache();
                        mAdapter.notifyDataSetInvalidated();
                    }
                    mActivity.mForceRefresh = false;
                    lastUpdateCount = 0;
                    break;
                // Hides the spinner, and only a refresh started by forceRefresh gets the
                // up-to-date toast.
                case MESSAGE_FEED_UPTODATE:
                    mActivity.dismissSpinner();
                    if (mActivity.mForceRefresh) {
                        Toast.makeText(mActivity, "The feed is up to date", Toast.LENGTH_LONG).show();
                        mActivity.mForceRefresh = false;
                    }
                    break;
                case MESSAGE_TWITTER_POST:
                    if (msg.obj instanceof String) {
                	    Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shows one connection dialog; showing after state is saved throws
                // IllegalStateException, which skips the dialog.
                case MESSAGE_NO_CONNECTION:
                    try {
                        dialog = (DialogFragment) fm.findFragmentByTag("connection_dialog");
                        if (dialog == null) {
                            dialog = new AlertDialogFactory();
                            dialog.show(fm,"connection_dialog");                        
                        }
                    } catch (IllegalStateException e) {
                    	break;
                	}    	
                    break;
                case MESSAGE_CONNECTED:
                    // Dismisses with state loss allowed, since connectivity can change after the
                    // activity saved its state.
                    dialog = (DialogFragment) fm.findFragmentByTag("connection_dialog");
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();                    
                    }                    
                    break;
                 default:
                    break;
            }
        }

    }
    
    /**
     * Downloads a feed only when it is not already downloading, marking it as downloading first;
     * onPostExecute parses when the server stamp is newer, otherwise restores the previous status
     * and posts MESSAGE_FEED_UPTODATE.
     */
    public static class RefreshTask extends AsyncTask<Void, Integer, Long> {
        protected FragmentActivity mActivity;
        protected Handler mHandler;
        Const.Feed mFeed;
        /**
         * Stamp returned by Utils.refreshFeed; it stays 0 when doInBackground skipped the
         * download.
         */
        protected long mModified;
        protected long mLastModified;
        /**
         * Null when doInBackground skipped the download, so onPostExecute then sends nothing and
         * leaves the status to the task already downloading.
         */
        FeedStatus mPrevStatus;

        public RefreshTask(FragmentActivity activity, Handler handler, Const.Feed feed, long lastModified)
        {
            initialize (activity, handler, feed, lastModified);
        }
        
        public void initialize (FragmentActivity activity, Handler handler, Const.Feed feed, long lastModified) {
            mActivity = activity;
            mHandler = handler;
            mFeed = feed;
            mLastModified = lastModified;
        }
        
        public Const.Feed getFeed() {
            return mFeed;
        }

        @Override
        protected Long doInBackground(Void... params) {
             
             FeedStatus status = mFeed.getFeedStatus ();
             if (status != FeedStatus.FEED_STATUS_NODATA_DOWNLOADING && 
                 status != FeedStatus.FEED_STATUS_PARSED_DOWNLOADING) {
	             mPrevStatus = mFeed.getFeedStatus ();
	             mFeed.setFeedStatus(FeedStatus.FEED_STATUS_NODATA_DOWNLOADING);
	             // Runs off the main thread and passes the previous stamp so the download can be
	             // compared against it.
	             mModified = Utils.refreshFeed(mActivity, mFeed.getUrl(), mFeed.getFilePath(), mLastModified);
             }
	        return null;
	    }

        @Override
        protected void onProgressUpdate(Integer... progress) {
	        // do nothing
    }

        @Override
        protected void onPostExecute(Long result) {

            // Example: last stamp 1000 and returned stamp 1200 stores 1200 and reparses; a
            // returned 1000 restores the old status and reports the feed as up to date.
            if (mModified > mLastModified) {
                SharedPreferences prefs = mActivity.getSharedPreferences("prefs.dat", 0);
                mFeed.setLastModified (prefs, mModified);
                FeedManager.parseFeed(mActivity, mHandler, mFeed);
            }
            else if (mPrevStatus != null) {
                mFeed.setFeedStatus (mPrevStatus); 
                Message msg = Message.obtain(mHandler, Const.Msg.MESSAGE_FEED_UPTODATE.ordinal(), 0, 0, mFeed);
                mHandler.sendMessage(msg);
            }
        }
    }

}
