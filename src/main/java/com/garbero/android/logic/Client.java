/*
 * Drives one embedding app's use of the library: it keeps the app identity, a status bar notifier,
 * the shake detector and a synchronized list of sessions, and one session in that list is the
 * active one. Startup runs scheduleLogin or login, then identify, then the login handler, and
 * finalizeLogin finishes the sequence. The identify listener stores the response, releases a latch
 * that retrieveIdentifyResponse may be blocked on, and then either shows the login screen or logs
 * in anonymously. Reports of issues, logs, conditions, crashes and shake-triggered problems all
 * become messages on the active session. Stored, crashed and completed sessions found by Storage
 * are re-attached for upload or passed to the cleaner, and finish tears all of it down.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.messages.ConditionMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.Session;
import com.garbero.android.session.Storage;
import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.ui.TestCycleActivity;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Screenshots;
import com.garbero.android.util.Strings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Client {
    private static final int PROBLEM_TIMEOUT = 10000;
    private static final int CRASH_TIMEOUT = 5000;
    private static final String TAG = "GarberoClient";

    /**
     * Cleared by cancelLogin and read on each tick of the scheduleLogin countdown, which then
     * stops short of logging in.
     */
    private boolean shouldLogin = true;

    private Context context;
    private AppInfo appInfo;
    private Notifier notifier;

    /**
     * Holds the active session plus any stored or crashed sessions re-attached for upload; keys
     * are compared against the active session's key so it is never added twice.
     */
    private List<Session> sessions;

    private ConditionWatcher conditionWatcher;
    private SessionCleaner sessionCleaner;

    private ShakeDetector shakeDetector;

    private LoginHandler loginHandler;
    private IdentifyHandler identifyHandler;

    private boolean emulatorOrDebug=false;

    private ResourceManager resourceManager;

    private Session activeSession;

    /**
     * Set by the identify listener; it stays null until the first identify answer arrives, which
     * is why readers go through retrieveIdentifyResponse.
     */
    private AtomicReference<IdentifyResponse> identifyResponse = new AtomicReference<IdentifyResponse>();

    /**
     * Count of one, so only the first identify answer opens it; later answers only replace the
     * reference and waiters are not blocked again.
     */
    private CountDownLatch identifyRequestLatch = new CountDownLatch(1);


    /**
     * Index-aligned with overlayPathList: each screenshot path has an overlay entry at the same
     * position, null when there is none.
     */
    private List<String> screenshotPathList = new ArrayList<String>();
    private List<String> overlayPathList = new ArrayList<String>();

	private static final String TEST_CYCLE = "testCycle";

    public Context getContext() {
        return context;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public ShakeDetector getShakeDetector() {
        return shakeDetector;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public ConditionWatcher getConditionWatcher() {
        return conditionWatcher;
    }

    public SessionCleaner getSessionCleaner() {
        return sessionCleaner;
    }

    public boolean isOnEmulatorOrDebugged() {
        return emulatorOrDebug;
    }

    public Collection<Session> getSessions() {
        return sessions;
    }

    public Session getActiveSession() {
        return activeSession;
    }

    /**
     * Strings are read from the "ui" values loaded here, so this load must come before any
     * notification or toast text is built.
     */
    public Client(Context context) {
        this.context = context;
        resourceManager = new ResourceManager(context, null);
        resourceManager.loadValues("ui");

        // Each add or remove is atomic, but walking the list still needs care, which
        // uploadStoredSessions handles by iterating over a copy.
        sessions = Collections.synchronizedList(new ArrayList<Session>());

        // True only when the configuration asks for the check and the device is an emulator or a
        // debugger is attached.
        emulatorOrDebug = ClientConfig.get().checkForEmulator() && (DeviceUtils.isEmulator(context) || Debug.isDebuggerConnected());

        identifyHandler = new IdentifyHandler(context);
        identifyHandler.addOnIdentifyFinishedListener(identifyFinishedListener);
        loginHandler = new LoginHandler(context);

        conditionWatcher = new ConditionWatcher(this);
        sessionCleaner = new SessionCleaner(this);

        shakeDetector = new ShakeDetector(context);
        // Shake reporting is wired only when feedback is allowed; resumeShakeDetector applies the
        // same condition when it re-adds the listener.
        if (ClientConfig.get().allowsFeedback()) shakeDetector.addOnDeviceShakenListener(deviceShakenListener);

        // A fresh session is created and made active at once, so the active session is non-null
        // from construction until finish.
        Session session = new Session(this);
        sessions.add(session);
        activeSession = session;
    }

    private IdentifyHandler.OnIdentifyFinishedListener identifyFinishedListener = new IdentifyHandler.OnIdentifyFinishedListener() {
        @Override
        public void onIdentifyFinished(IdentifyResponse response) {
            // The response is stored and the latch released before any UI is started, so a thread
            // blocked in retrieveIdentifyResponse is not held up by the login screen.
            identifyResponse.set(response);
            identifyRequestLatch.countDown();

            if (!ClientConfig.get().isInAnonymousMode()) {
                addLoginNotification();
                displayLoginActivity();
            } else {
                // In anonymous mode no login screen is shown and the login goes straight through
                // with the saved key and version.
                login(appInfo.getApiKey(), appInfo.getVersion());
            }
        }

		private void displayLoginActivity() {
			String email = "";
			String password = "";
			// The login screen opens with empty email and password fields, and appInfo must
			// already be set, which scheduleLogin does before it starts identify.
			Intent intent = LoginActivity.compose(context, email, password, appInfo.getApiKey(), appInfo.getVersion());
			context.startActivity(intent);
		}

        private void addLoginNotification() {
            notifier.addStatusBarNotification();
            notifier.setText(resourceManager.getString("notification_text_login"));
            notifier.setAction(notifier.getNullAction());
        }
    };

    /**
     * The notifier is built only on the first call; later calls replace appInfo, but the notifier
     * keeps the AppInfo it was created with.
     */
    private void saveAppInfo(String apiKey, Version appVersion) {
        String appName = com.garbero.android.util.System.getApplicationName(context, context.getPackageName());
        appInfo = new AppInfo(appName, appVersion, apiKey);
        if (notifier == null) {
            notifier = new Notifier(this, context, appInfo);
        }
    }

    private boolean isFirstLogin() {
        // Uses a sentinel default that no real stored email would equal, so any stored email, even
        // an empty one, counts as a prior login.
        return uncacheValue("email", "0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail").equals("0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail");
    }

    /**
     * Shows a countdown and then logs in with cached credentials. On a first run it only starts
     * identify and shows a toast, and the login then comes from the identify listener.
     */
    public void scheduleLogin(final String apiKey, final Version appVersion, final long delay) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        if (appVersion == null) {
            throw new IllegalArgumentException("App version must be supplied");
        }

        saveAppInfo(apiKey, appVersion);

        // Identify runs even on a first run, because the first-run path returns below and the
        // later login relies on the identify listener.
        identifyHandler.identify(apiKey);

        if (isFirstLogin()) {
            if (ClientConfig.get().allowsFeedback()) {
                String toastText = resourceManager.getString("toast_first_run");
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
            }
            return;
        }

        String email = uncacheValue("email", Constants.ANONYMOUS_EMAIL);
        final String userName = Strings.getNameFromEmail(email);

        if (ClientConfig.get().allowsFeedback()) {
            notifier.addStatusBarNotification();
            String text = resourceManager.getString("notification_text_prelogin", userName, delay);
            notifier.setText(text);
        }

        // The timestamp is captured now, so the eventual login carries the scheduling time rather
        // than the time the countdown ends.
        final double timestamp = Common.getCurrentTimestamp();
        final Handler handler = new Handler();
        // Each tick runs one second after the last. With delay 3 the ticks see 2, then 1, then 0,
        // so login happens about 3 seconds later; a delay of 0 or 1 logs in on the first tick.
        handler.postDelayed(new Runnable() {
            private long secsRemaining = delay;

            @Override
            public void run() {
                // After cancelLogin the notification switches to the plain login text and no
                // further tick is posted, so login never runs.
                if (!shouldLogin) {
                    notifier.setText(resourceManager.getString("notification_text_login"));
                    notifier.setAction(notifier.getNullAction());
                } else if (--secsRemaining > 0) {
                    String notificationText = resourceManager.getString("notification_text_prelogin", userName, secsRemaining);
                    notifier.setText(notificationText);
                    handler.postDelayed(this, 1000);
                } else {
                    login(timestamp, apiKey, appVersion);
                }
            }
        }, 1000);
    }

    public void cancelLogin() {
        shouldLogin = false;
    }

    /**
     * Blocks the calling thread until the identify listener has released the latch, unless a
     * response is already stored.
     */
    public IdentifyResponse retrieveIdentifyResponse() {
        IdentifyResponse response = identifyResponse.get();

        if (response == null) {
            LibLog.d(TAG, "Waiting for identify response to arrive...");
            Common.waitOnLatch(identifyRequestLatch);
            LibLog.d(TAG, "Identify response arrived");

            response = identifyResponse.get();
        }

        return response;
    }

    /**
     * Public entry that skips the countdown: it shows the notification when feedback is allowed
     * and then logs in using the current time.
     */
    public void login(final String apiKey, final Version appVersion) {
        saveAppInfo(apiKey, appVersion);

        if (ClientConfig.get().allowsFeedback()) {
            notifier.addStatusBarNotification();
            String text = resourceManager.getString("notification_text_login");
            notifier.setText(text);
        }

        login(Common.getCurrentTimestamp(), apiKey, appVersion);
    }

    void login(final double timestamp, final String apiKey, final Version appVersion) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        if (appVersion == null) {
            throw new IllegalArgumentException("App version must be supplied");
        }

        saveAppInfo(apiKey, appVersion);

        // This text is set whether or not feedback is allowed, and it relies on the notifier that
        // saveAppInfo has just created.
        notifier.setText(resourceManager.getString("notification_text_login"));
        notifier.setAction(notifier.getNullAction());

        if (ClientConfig.get().isInAnonymousMode()) {
            loginHandler.login(activeSession, Constants.ANONYMOUS_EMAIL, "", apiKey, appVersion);
        } else {
            // Without cached values this falls back to the anonymous email and an empty password.
            String cachedEmail = uncacheValue("email", Constants.ANONYMOUS_EMAIL);
            String cachedPassword = uncacheValue("password", "");
            loginHandler.login(activeSession, cachedEmail, cachedPassword, apiKey, appVersion);
        }
    }

    public void finalizeLogin() {
        // Nothing is finalized unless the active session exists and is able to log.
        if (activeSession == null || !activeSession.canLog()) return;

        if (ClientConfig.get().getWithUtest() && getActiveSession().getCycles() != null) {
            // With exactly one test cycle it is chosen and saved without asking; with none or
            // several the selection screen opens. Without a cycle list (no login answer, e.g. a
            // wrong password) there is nothing to choose.
            if(getActiveSession().getCycles().length == 1) {
				Garbero.getClient().getActiveSession().getStorage().setTestCycle(getActiveSession().getCycles()[0]);
				Garbero.getClient().getActiveSession().getStorage().updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
                Toast.makeText(context, resourceManager.getString("toast_test_cycle_auto_selected"), Toast.LENGTH_SHORT).show();
            }
            else {
				context.startActivity(TestCycleActivity.compose(context, "", "", "" , appInfo.getVersion()));
            }
        }

        // Each condition filter from the session configuration is hooked so the watcher can call
        // back into reportConditionChange.
        if (conditionWatcher != null && activeSession.getConfiguration() != null && activeSession.getConfiguration().getConditionFilter() != null)
            for (Configuration.Filter filter : activeSession.getConfiguration().getConditionFilter())
                conditionWatcher.hook(filter);

        // Stored sessions are uploaded only while online; completed sessions are cleaned in both
        // cases.
        if (!activeSession.isOffline()) uploadStoredSessions();

        cleanCompletedSessions();
    }

    public synchronized void uploadStoredSessions() {
        Map<String, Session> sessionsByKey = new HashMap<String, Session>();
        // The snapshot lets the keys be gathered without holding the list's lock while walking it.
        ArrayList<Session> sessionsCopy = new ArrayList<Session>(sessions);
        for (Session session : sessionsCopy)
            sessionsByKey.put(session.getSessionKey(), session);

        for (String key : Storage.listCurrentSessions(this)){
            // The active session's own directory is skipped, since it is still being written.
            if (activeSession == null || !key.equals(activeSession.getSessionKey())){
            	// read testcycle
            	File sessionDir = new File(key);
            	File sessionTestCycleFile = new File(sessionDir,TEST_CYCLE);
            	TestCycle testCycle = null;
            	try {
				    	// The test cycle file holds an int followed by a modified-UTF string; if
				    	// it is missing or unreadable, testCycle stays null and the session is
				    	// still attached.
				    	DataInputStream dis = new DataInputStream( new  BufferedInputStream(new FileInputStream(sessionTestCycleFile)));
				    	testCycle = new TestCycle(dis.readInt(), dis.readUTF());
				    	dis.close();
				    }
					catch (FileNotFoundException e) {
						LibLog.i(TAG, "testcycle file not found");
					} catch (IOException e) {
						LibLog.i(TAG, "failed to read testcycle file");
					}
            	// Only keys not already held get a new Session, so repeated calls do not attach
            	// the same stored session twice.
            	if (!sessionsByKey.containsKey(key)){
            		sessions.add(new Session(this, key, testCycle));
            		LibLog.d(TAG, "Starting upload of offline session " + key);
            	}
            }
        }
    }

    /**
     * Works like uploadStoredSessions, but over the crashed-session list, and it walks the live
     * list rather than a copy.
     */
    private synchronized void uploadCrashedSessions() {
        Map<String, Session> sessionsByKey = new HashMap<String, Session>();
        for (Session session : sessions)
            sessionsByKey.put(session.getSessionKey(), session);

        for (String key : Storage.listCrashedSessions(this)){
            if (activeSession == null || !key.equals(activeSession.getSessionKey())){
            	File sessionDir = new File(key);
            	File sessionTestCycleFile = new File(sessionDir,TEST_CYCLE);
            	TestCycle testCycle = null;
            	try {
				    	DataInputStream dis = new DataInputStream( new  BufferedInputStream(new FileInputStream(sessionTestCycleFile)));
				    	testCycle = new TestCycle(dis.readInt(), dis.readUTF());
				    	dis.close();
				    }
					catch (FileNotFoundException e) {
						LibLog.i(TAG, "testcycle file not found");
					} catch (IOException e) {
						LibLog.i(TAG, "failed to open testcycle file");	
					}
	           	 if (!sessionsByKey.containsKey(key)){
	           		 Session session = new Session(this, key, testCycle);
            		sessions.add(session);
            		LibLog.d(TAG, "Starting upload of crashed session " + key);
	           	 }
            }
        }
    }

    /**
     * Returns only after every session flagged as crashed has had its upload thread finish; an
     * interrupt just restarts the wait.
     */
    public void waitForCrashedSessions() {
        for (Session session : sessions) {
            if (session.getStorage().hasCrashed()) {
                while (true) {  //must wait for upload to finish
                    try {
                        LibLog.v(TAG, "Waiting for crashed session " + session.getSessionKey() + " to upload...");
                        session.getUploadThread().join();
                        LibLog.d(TAG, "Crashed session " + session.getSessionKey() + " uploaded successfully");
                        break;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Tears down in order: notification, condition hooks, then sessions. The active session is
     * removed first so that only the background uploads are interrupted.
     */
    public synchronized void finish() {
        LibLog.v(TAG, "Finishing work for Garbero client");
        // The status bar notification is removed only if it was shown, since finish can run
        // without any login having happened, and so before the notifier exists.
        if (notifier != null && notifier.isUsed()) notifier.removeStatusBarNotification();

        // The condition hooks are released only when the session had a configuration, since hooks
        // are set from that configuration in finalizeLogin.
        if (activeSession != null && activeSession.getConfiguration() != null && conditionWatcher != null)
            conditionWatcher.unhookAll();
        sessions.remove(activeSession);
        activeSession = null;

        for (Session session : sessions) session.getUploadThread().interrupt();
        sessions.clear();

        LibLog.d(TAG, "Finished work for Garbero client");
    }

    /**
     * Hands each completed session key to the cleaner, except the active session's key.
     */
    void cleanCompletedSessions() {
        for (String key : Storage.listCompletedSessions(this))
            if (activeSession == null || !key.equals(activeSession.getSessionKey()))
                sessionCleaner.clean(key);
    }

    /**
     * Ignored until an initialized active session exists. A null filter always passes; otherwise
     * the filter must belong to the session's current configuration.
     */
    public void reportConditionChange(Tree data, Configuration.Filter filter) {
        if (activeSession == null || !activeSession.isInitialized()) return;
        if (filter != null && !activeSession.getConfiguration().getConditionFilter().contains(filter)) return;

        double timestamp = Common.getCurrentTimestamp();
        putCondition(timestamp, data);
    }

    /**
     * An offline active session is switched online first. If it then turns out unable to log, its
     * notification is removed. Stored sessions are uploaded in every case.
     */
    public void onNetworkConnection() {
        LibLog.i(TAG, "garbero detected network connection.");
        if (activeSession != null && activeSession.isInitialized() && activeSession.isOffline()) {
            LibLog.d(TAG, "Active session switching to online mode");
            activeSession.switchToOnlineMode();

            if (!activeSession.canLog()) {
                LibLog.v(TAG, "Active session found out to be unable to log");
                notifier.removeStatusBarNotification();
            }
        }

        uploadStoredSessions();
    }

    public void reportProblem(double timestamp, DebugInfo info) {
        if (ClientConfig.get().isInAnonymousMode()) {
            Log.w("Garbero", "reportProblem used in silent mode and was ignored");
        } else {
            // pauseShakeDetector returns true only if it removed the listener, so while a problem
            // report is already open further reports and shakes are ignored until the listener is
            // resumed.
            if (pauseShakeDetector()) {
                Screenshots.takeScreenshot(context, new ScreenShotCallback() {
                    public void screenShotTaken(String path) {
                        getScreenshotPathList().add(path);
                        // A null overlay is added with each screenshot so the two path lists stay
                        // index-aligned for the problem screen.
                        getOverlayPathList().add(null);
                        Intent problemActivityIntent = ProblemActivity.compose(context, activeSession.isAnonymous());
                        problemActivityIntent.setFlags(problemActivityIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(problemActivityIntent);
                    }
                });
            }
        }
    }

    /**
     * Records the throwable as an issue on the active session and ends the session; an
     * AssertionError is reported as "ASSERT" and anything else as "CRASH".
     */
    public void reportCrash(Throwable e, String message) {
        if (e == null) {
            throw new IllegalArgumentException("Exception object must not be null");
        }

        // The notification is removed even when there is no active session, so a crash never
        // leaves it on screen; before any login there is no notifier and so no notification.
        if (notifier != null) notifier.removeStatusBarNotification();

        // Before any session exists there is nothing to record or end.
        if (activeSession == null) {
            return;
        }

        if (activeSession.isInitialized()) {
            Log.i(TAG, "Reporting crash to Garbero.");

            // For example, a failed assert yields type "ASSERT", while a NullPointerException
            // yields "CRASH".
            final boolean isAssert = (e instanceof AssertionError);
            final String type = (isAssert) ? "ASSERT" : "CRASH";
            final IssueMessage crash = new IssueMessage(type);
            crash.setMessage(message);
            crash.setDebugInfo(DebugInfo.fromThrowable(e));

            Screenshots.takeScreenshot(context, new ScreenShotCallback() {
                @Override
                public void screenShotTaken(String path) {
                    // The screenshot is attached only when capture produced a path. The crash flag
                    // is set before the message is queued, and the session ends at once only when
                    // online.
                    if (path != null) crash.addAttachment("screenshot", new File(path));
                    activeSession.getStorage().setCrashFlag(true);
                    activeSession.putMessage(crash);
                    activeSession.scheduleEnd();
                    if (!activeSession.isOffline()) activeSession.end();
                }
            });
        } else {
            // An uninitialized session cannot take messages, so it is only ended.
            activeSession.scheduleEnd();
            if (!activeSession.isOffline()) activeSession.end();
        }
    }

    /**
     * Throws when there is no active session. A type of exactly "CRASH" also schedules the
     * session's end and removes the notification.
     */
    public void putIssue(final double timestamp, String type, String message, final DebugInfo info) {
        if (activeSession == null) {
            throw new IllegalStateException("No active session.");
        }

        IssueMessage issue = new IssueMessage(type);
        issue.setTimestamp(timestamp);
        issue.setMessage(message);
        issue.setDebugInfo(info);
        activeSession.putMessage(issue);

        if (type.equals("CRASH")) {
            activeSession.scheduleEnd();
            notifier.removeStatusBarNotification();
        }
    }

    /**
     * Throws when there is no active session, and attaches debug info only when some is given.
     */
    public void putLog(final double timestamp, String type, String level, String message, String tag, DebugInfo info) {
        if (activeSession == null) {
            throw new IllegalStateException("No active session.");
        }

        LogMessage log = new LogMessage(type);
        log.setTimestamp(timestamp);
        log.setLevel(level);
        log.setMessage(message);
        log.setTag(tag);
        if (info != null) {
            // Below WARNING, as judged by Configuration.isLevelAtLeast, only file, line and
            // function are kept. For example, an INFO log gets a new DebugInfo made of just those
            // three values.
            if (!Configuration.isLevelAtLeast(level, "WARNING")) info = new DebugInfo(info.getFile(), info.getLine(), info.getFunction());
            log.setDebugInfo(info);
        }
        activeSession.putMessage(log);
    }

    /**
     * Wraps the tree in a condition message stamped with the given time; both an active session
     * and non-null data are required.
     */
    public void putCondition(final double timestamp, Tree data) {
        if (activeSession == null) {
            throw new IllegalStateException("No active session.");
        }

        if (data == null) {
            throw new IllegalArgumentException("Condition data cannot be null.");
        }

        ConditionMessage condition = new ConditionMessage(data);
        condition.setTimestamp(timestamp);
        activeSession.putMessage(condition);
    }

    public void cacheValue(String key, String value) {
        // All cached values live in one private preferences file named "garbero"; commit writes
        // synchronously.
        SharedPreferences preferences = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads from the same "garbero" preferences file that cacheValue writes, and returns
     * defaultValue when the key was never stored or has been deleted.
     */
    public String uncacheValue(String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Removes the key and commits synchronously, so a following uncacheValue returns its default.
     */
    public void deleteCachedValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * A new Version with a fixed numeric code and display name is built on every call.
     */
    public Version getClientVersion() {
        String verName = "Garbero client library for Android  v1.7.9";
        return new Version(1709, verName);
    }

    /**
     * Both lists are cleared together to keep screenshot and overlay entries aligned.
     */
    public void clearScreenshots() {
        getScreenshotPathList().clear();
        getOverlayPathList().clear();
    }

    public List<String> getOverlayPathList() {
        return overlayPathList;
    }

    /**
     * Replacing one list without the other breaks the index pairing with the screenshot list.
     */
    public void setOverlayPathList(List<String> overlayPathList) {
        this.overlayPathList = overlayPathList;
    }

    public List<String> getScreenshotPathList() {
        return screenshotPathList;
    }

    /**
     * The replacement should be kept the same length as the overlay list, since entries are paired
     * by position.
     */
    public void setScreenshotPathList(List<String> screenshotPathList) {
        this.screenshotPathList = screenshotPathList;
    }

    /**
     * Registered only when feedback is allowed. A shake opens the problem report only outside
     * anonymous mode and only while the active session can log.
     */
    private ShakeDetector.OnDeviceShakenListener deviceShakenListener = new ShakeDetector.OnDeviceShakenListener() {
        @Override
        public void onDeviceShaken(float speedRealFactor) {
            if (ClientConfig.get().isInAnonymousMode()) {
                Log.w("Garbero", "onDeviceShaken used in silent mode and was ignored");
            } else if (activeSession != null) {
                if (activeSession.canLog()) {
                    LibLog.v(TAG, "Device shake detected -- opening window for reporting problems");
                    double timestamp = Common.getCurrentTimestamp();
                    reportProblem(timestamp, null);
                }
            }
        }
    };

    /**
     * Locks on the ShakeDetector class so that adding here cannot interleave with removal in
     * pauseShakeDetector.
     */
    public void resumeShakeDetector() {
        synchronized (ShakeDetector.class) {
            if (ClientConfig.get().allowsFeedback()) shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
        }
    }

    /**
     * The returned flag tells whether the listener was registered; reportProblem uses it as a
     * one-at-a-time guard.
     */
    public boolean pauseShakeDetector() {
        synchronized (ShakeDetector.class) {
            return shakeDetector.removeOnDeviceShakenListener(deviceShakenListener);
        }
    }

    /**
     * Free-text description that starts empty, is replaced by setDescription and is read back by
     * getDescription; it is not read anywhere else in this class.
     */
    private String description = "";

    public void setDescription(String desc) {
        description = desc;
    }

    public String getDescription() {
        return description;
    }
}
