/*
 * Runs inside the target application's process and watches it through two paths. onCreate reads
 * which activities and services the target package declares. If that package holds GET_TASKS, it
 * then starts the instrumentation thread. That thread polls every 1500 ms through the ps listing,
 * running tasks and running services, and ends Garbero and finishes once the application is gone.
 * Separately, each resumed activity outside the Garbero packages is stored in an atomic reference,
 * and weakly held listeners hear about each change. The manifest flags are written in onCreate
 * before the thread starts, and the thread only reads them afterwards.
 */
package com.garbero.android.instrumentations;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.garbero.android.Garbero;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for Garbero instrumentation. It contains all common stuff for
 * instrumentation needed during initialization of our SDK.
 */
public abstract class BaseInstrumentation extends Instrumentation {

	/**
	 * The ms interval in which the thread monitoring presence of monitored
	 * application will run.
	 */
	private static final int APPLICATION_CHECK_INTERVAL = 1500;

	private static final String TAG = BaseInstrumentation.class.getSimpleName();

	/**
	 * Set by parseApplicationManifest and left false when package info cannot be found, in which
	 * case isApplicationRunning depends on the ps check alone.
	 */
	protected boolean appHasActivities;
	protected boolean appHasServices;

	/**
	 * Holds the most recently resumed non-Garbero activity; getAndSet lets the old and new values
	 * be swapped and read in one atomic step.
	 */
	protected AtomicReference<Activity> currentActivity = new AtomicReference<Activity>();

	private String appPackageName;
	private PackageManager packageManager;

	/**
	 * Weak references keep this list from holding listeners reachable; entries whose referent was
	 * collected are pruned during dispatch.
	 */
	private List<WeakReference<OnActivityChangedListener>> activityChangedListeners = new ArrayList<WeakReference<OnActivityChangedListener>>();

	/**
	 * Runs the shell ps command and scans its output line by line for the application package
	 * name; any exception while running or reading falls through to false.
	 */
	private boolean ps() {
		java.lang.Process p = null;
		try {
			p = Runtime.getRuntime().exec("ps");
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				// A plain substring test, so any line that contains the name counts as a match.
				if (line.contains(getContext().getApplicationContext().getPackageName())) {
					in.close();
					return true;
				}
			}
			in.close();
		} catch (Exception e) {
		} finally {
			// Ends the process and closes its streams, the error stream included.
			if (p != null) p.destroy();
		}
		return false;
	}

	boolean isApplicationRunning() {
		ActivityManager manager = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		String appPackageName = getTargetContext().getPackageName();

		// Short-circuit order: ps is tried first, and the task and service queries run only for
		// component kinds the manifest declared.
		return ps() || (appHasActivities && isApplicationActivityRunning(manager, appPackageName))
				|| (appHasServices && isApplicationServiceRunning(manager, appPackageName));
	}

	private boolean isApplicationActivityRunning(ActivityManager manager, String applicationPackage) {

		// Doubles before each query, so requests go 4, 8, 16 and so on; e.g. 4 requested and 4
		// returned without a match leads to asking for 8, while 8 requested and 5 returned means
		// every task was seen and the answer is false.
		int taskNumberToRetrieve = 2;
		while (true) {
			taskNumberToRetrieve *= 2;

			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(taskNumberToRetrieve);
			if (tasks == null) {
				return false;
			}
			final int tasksRetrieved = tasks.size();

			for (ActivityManager.RunningTaskInfo rti : tasks) {
				// Prefers the task's top activity and falls back to its base activity when the top
				// is null.
				ComponentName taskActivity = rti.topActivity == null ? rti.baseActivity : rti.topActivity;
				if (taskActivity != null) {
					String taskPackage = taskActivity.getPackageName();
					// The package must match and the task must have at least one running activity.
					if (taskPackage.equals(applicationPackage) && rti.numRunning > 0) {
						return true;
					}
				}
			}

			if (tasksRetrieved != taskNumberToRetrieve) {
				return false;
			}
		}
	}

	private boolean isApplicationServiceRunning(ActivityManager manager, String applicationPackage) {
		// Starts at 4, so the first request is for 8 services; the loop ends the same way as the
		// task search, when fewer entries come back than were requested.
		int serviceNumberToRetrieve = 4;

		while (true) {
			serviceNumberToRetrieve *= 2;

			List<ActivityManager.RunningServiceInfo> services = manager
					.getRunningServices(serviceNumberToRetrieve);

			if (services == null) {
				return false;
			}
			final int servicesRetrieved = services.size();
			for (ActivityManager.RunningServiceInfo rsi : services) {
				if (shouldOmitService(rsi)) {
					continue;
				}

				String servicePackage = rsi.service.getPackageName();
				if (servicePackage.equals(applicationPackage)) {
					LibLog.d(TAG, "Service " + rsi.service.getClassName() + " found running.");
					return true;
				}
			}

			if (serviceNumberToRetrieve != servicesRetrieved) {
				return false;
			}
		}
	}

	private boolean shouldOmitService(ActivityManager.RunningServiceInfo rsi) {
		return rsi.service == null
				|| (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR) && ((rsi.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0 || (rsi.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0));
		// We do not take into account services that persist or run in the system process.
	}

	@Override
	public void onCreate(Bundle arguments) {
		super.onCreate(arguments);

		// Both fields must be set before the next two calls, which use them. Parsing precedes the
		// thread start so the flags exist before the watchdog reads them.
		packageManager = getContext().getPackageManager();
		appPackageName = getTargetContext().getPackageName();

		parseApplicationManifest();
		tryToStartMonitoringThread();
	}

	private void parseApplicationManifest() {
		LibLog.v(TAG, "Analyzing application's manifest...");

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
			appHasActivities = packageInfo.activities != null && packageInfo.activities.length > 0;
			appHasServices = packageInfo.services != null && packageInfo.services.length > 0;

			if (!appHasActivities && !appHasServices) {
				LibLog.w(TAG, "Application has neither activities nor services");
			} else {
				String activitiesLogPart = appHasActivities ? " activities" : "";
				String servicesLogPart = appHasServices ? " services" : "";
				LibLog.d(TAG, "Application has" + activitiesLogPart + servicesLogPart);
			}

		} catch (PackageManager.NameNotFoundException ex) {
			LibLog.e(TAG, "Could not find package info for application");
		}
	}

	private void tryToStartMonitoringThread() {
		final String getTasksPerm = "android.permission.GET_TASKS";
		// The permission is checked for the target package, not for the instrumentation's own
		// package.
		int getTasksPermCheck = packageManager.checkPermission(getTasksPerm, appPackageName);
		if (getTasksPermCheck == PackageManager.PERMISSION_GRANTED) {
			LibLog.d(TAG, "GET_TASKS permission found - starting watchdog thread");
			start(); // we have required permission here
			// to monitor presence of
			// the monitored
			// application => start the
			// thread
		}
	}

	/**
	 * Runs on the thread created by start(). Every 1500 ms it checks the application and stops
	 * only once the application is gone while an Garbero client exists. An interrupt just
	 * restarts the wait.
	 */
	@Override
	public void onStart() {
		Thread.currentThread().setName("GarberoWatchdog");

		for (;;) {
			try {
				Thread.sleep(APPLICATION_CHECK_INTERVAL);
			} catch (InterruptedException expected) {
				continue;
			}
			// Both conditions are needed: with no Garbero client the loop keeps polling even after
			// the application is gone.
			if (!isApplicationRunning() && Garbero.getClient() != null) {
				// finish everything from instrumentation's thread
				LibLog.i(TAG, "Instrumentation found that application is not running");
				// Garbero is ended before the instrumentation finishes.
				Garbero.end();
				finish();
				return;
			}
		}
	}

	/**
	 * Returning true for an Error tells the framework the exception was handled; any other
	 * throwable is reported as unhandled.
	 */
	@Override
	public boolean onException(Object obj, Throwable e) {
		// Only errors are reported as handled.
		return e instanceof Error;
	}

	public void finish() {
		// Reports RESULT_CANCELED with an empty result bundle.
		finish(Activity.RESULT_CANCELED, new Bundle());
	}

	@Override
	public void callActivityOnResume(Activity activity) {
		// The activity is resumed by the framework before it is recorded as current.
		super.callActivityOnResume(activity);

		// Resumed activities are tracked only while an Garbero client exists.
		if (Garbero.getClient() != null) {
			if (!isGarberoActivity(activity)) {
				rememberCurrentActivity(activity);
			}
			Garbero.getClient().getNotifier();
		}
	}

	private boolean isGarberoActivity(Activity activity) {
		Class<?> activityClass = activity.getClass();

		// Matches any class whose package name contains ".garbero.".
		return activityClass.getPackage().getName().contains(".garbero.");
	}

	private void rememberCurrentActivity(Activity activity) {
		// Identity comparison means resuming the same activity instance again sets the reference
		// but dispatches nothing.
		Activity previous = currentActivity.getAndSet(activity);
		if (activity != previous) {
			final String oldClass = previous == null ? "<none>" : previous.getLocalClassName();
			final String curClass = activity == null ? "<none>" : activity.getLocalClassName();
			LibLog.d(TAG, "Current activity changed from " + oldClass + " to " + curClass);
			dispatchOnActivityChanged(activity, previous);
		}
	}

	private void resumeShakeDetecting() {
		ShakeDetector sd = (Garbero.getClient() == null) ? null : Garbero.getClient()
				.getShakeDetector();
		if (sd != null && sd.isEnabled()) {
			sd.resume();
		}
	}

	@Override
	public void callActivityOnPause(Activity activity) {
		if (Garbero.getClient() != null) {
			Garbero.getClient().getNotifier();
		}

		// The client's notifier is fetched before the framework pauses the activity.
		super.callActivityOnPause(activity);
	}

	private void pauseShakeDetecting() {
		ShakeDetector sd = (Garbero.getClient() == null) ? null : Garbero.getClient()
				.getShakeDetector();
		if (sd != null && sd.isEnabled()) {
			sd.pause();
		}
	}

	public void addOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		// No duplicate check: adding the same listener twice gives two entries and two callbacks
		// per change.
		activityChangedListeners.add(new WeakReference<OnActivityChangedListener>(acl));
	}

	public boolean removeOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		// Null is rejected here as well; the search and removal are left to the Common helper.
		return Common.removeFromReferencesList(activityChangedListeners, acl);
	}

	/**
	 * Runs on the thread that called callActivityOnResume, and removes cleared references through
	 * the iterator while walking the list.
	 */
	void dispatchOnActivityChanged(Activity current, Activity previous) {
		for (Iterator<WeakReference<OnActivityChangedListener>> iter = activityChangedListeners
				.iterator(); iter.hasNext();) {
			OnActivityChangedListener acl = iter.next().get();
			if (acl != null) {
				acl.onActivityChanged(current, previous);
			} else {
				iter.remove();
			}
		}
	}

	/**
	 * Receives the new current activity first and the previous one second; previous is null on the
	 * first change.
	 */
	public static interface OnActivityChangedListener {

		void onActivityChanged(Activity current, Activity previous);
	}
}
