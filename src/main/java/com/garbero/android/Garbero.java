package com.garbero.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.Constants;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;

/**
 * The SDK's entry point: starts, holds and ends the one Client of the process.
 */
public final class Garbero {

    private static final String TAG = "Garbero";

    public enum Mode {
        QA, Silent, Market
    }

    /**
     * Told when a login has finished and when a problem report has been queued.
     */
    public interface Listener {
        void onLoginFinished(boolean ok);

        void onProblemReported(String message);
    }

    /**
     * Volatile, because the crash handler and Log read it from any thread without the lock.
     */
    private static volatile Client client;
    private static volatile Listener listener;
    private static volatile WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    /**
     * Touched only from startNewSession, under the class lock.
     */
    private static Application trackedApplication;
    private static boolean crashHandlerInstalled;

    private Garbero() {
    }

    /**
     * Loads the configuration, builds the Client (call it on the main thread: its handlers bind to
     * the calling thread's Looper), enables the shake detector and schedules the login. Does
     * nothing while a client exists, e.g. when the host activity is created again.
     */
    public static synchronized void startNewSession(Context context, String appKey, Mode mode) {
        // A second call while a client exists is ignored, even with another key or mode.
        if (client != null) {
            return;
        }
        ClientConfig.get().load(context);
        ClientConfig.get().setMode(mode);
        // When disabled, no client is built, so the next call loads the configuration again.
        if (ClientConfig.get().isGarberoDisabled()) {
            LibLog.i(TAG, "Garbero is disabled by configuration");
            return;
        }
        trackActivities(context);
        client = new Client(context);
        client.getShakeDetector().enable();
        installCrashHandler();
        client.scheduleLogin(appKey, com.garbero.android.util.System.getApplicationVersion(context), Constants.LOGIN_DELAY);
    }

    /**
     * Without the instrumentation, the resumed activity of the app (not the SDK's own screens) is
     * what a screenshot draws.
     */
    private static void trackActivities(Context context) {
        // A context that is itself an Activity becomes current at once, before any resume
        // callback.
        if (context instanceof Activity) {
            currentActivity = new WeakReference<Activity>((Activity) context);
        }
        Application app = (Application) context.getApplicationContext();
        // Callbacks are registered once per Application; a new session reuses them instead of
        // adding a second set.
        if (app == trackedApplication) {
            return;
        }
        trackedApplication = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // Matched by the SDK's package prefix, so every class under it counts as one of
                // the SDK's screens.
                if (!activity.getClass().getName().startsWith("com.garbero.android.")) {
                    currentActivity = new WeakReference<Activity>(activity);
                }
            }

            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the current one, so destroying an
                // earlier activity keeps a later one's reference.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<Activity>(null);
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }

    /**
     * The app's activity that a screenshot shows when no instrumentation runs, or null.
     */
    public static Activity getCurrentActivity() {
        // Null before the first tracked resume and after that activity is destroyed.
        return currentActivity.get();
    }

    /**
     * An uncaught exception is reported as a crash, then handed on to the handler found before.
     * Installed once; it reports to whichever client is current.
     */
    private static void installCrashHandler() {
        if (crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        // Captured before replacing it, so the former handler still gets the exception afterwards.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Read once into a local, because end() may set client to null from another thread
                // in the meantime.
                Client c = client;
                if (c != null) {
                    try {
                        c.reportCrash(e, String.valueOf(e));
                    } catch (Throwable t) {
                        LibLog.e(TAG, "Could not report crash: " + t);
                    }
                }
                // With no former handler, the exception ends here.
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public static Client getClient() {
        return client;
    }

    public static GarberoInstrumentation getInstrumentation() {
        // Null when the configuration ignores instrumentation, or when no instrumentation has been
        // created.
        return ClientConfig.get().ignoresInstrumentation() ? null : GarberoInstrumentation.getInstance();
    }

    /**
     * The listener is not tied to a session; it stays set across end() and a new start.
     */
    public static void setListener(Listener l) {
        listener = l;
    }

    /**
     * Ends the session: sends what is pending, removes the notification, stops shake detection,
     * condition watching, and has the session cleaner stop after its current poll. getClient() is
     * null afterwards.
     */
    public static synchronized void end() {
        Client c = client;
        if (c == null) {
            return;
        }
        // Cleared first, so Log and the crash handler stop using this client while it shuts down.
        client = null;
        // The last messages are queued, and the session's upload thread sends them if online.
        if (c.getActiveSession() != null) {
            c.getActiveSession().flush();
        }
        c.finish();
        c.getShakeDetector().disable();
        c.getSessionCleaner().scheduleEnd();
    }

    public static void dispatchLoginFinish(boolean ok) {
        // Read once so that a concurrent setListener(null) cannot land between the check and the
        // call.
        Listener l = listener;
        if (l != null) {
            l.onLoginFinished(ok);
        }
    }

    public static void dispatchProblemReport(String message) {
        // Read once, as in dispatchLoginFinish.
        Listener l = listener;
        if (l != null) {
            l.onProblemReported(message);
        }
    }
}
