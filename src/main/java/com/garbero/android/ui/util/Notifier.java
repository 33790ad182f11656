package com.garbero.android.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.System;

import java.util.Random;

/**
 * Abstraction on the Android notification mechanism.
 * 
 */
public final class Notifier {

    private static final String TAG = Notifier.class.getSimpleName();

    /**
     * Broadcast actions for the status bar notification; the PendingIntents and the receiver
     * filters both use the package name as category, and the two must match.
     */
    private static final String PROBLEM_ACTION = "com.garbero.android.PROBLEM_FROM_STATUSBAR";
    private static final String CLEAR_ACTION = "com.garbero.android.NOTIFICATION_CLEARED";
    private static final String LOGIN_ACTION = "com.garbero.android.INTERRUPT_LOGIN";

    private NotificationManager notificationManager;
    /**
     * -1 means no status bar notification is posted.
     */
    private int notificationId = -1;
    private Notification notification;

    ResourceManager resourceManager;

    private Client client;
    private Context context;

    AppInfo appInfo;

    /**
     * @param context Context used for all notification-related operations.
     */
    public Notifier(Client client, Context context, AppInfo appInfo) {
        this.client = client;
        this.context = context;
        this.appInfo = appInfo;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.resourceManager = new ResourceManager(context, null);
        resourceManager.loadValues("ui");
    }

    /**
     * @return True if an Garbero notification is already in the status bar.
     */
    public boolean isUsed() {
        return notificationId >= 0;
    }

    /**
     * Creates a notification that opens the given URL.
     * 
     * @param latestVersion Version information of the new version.
     * @param downloadUrl Download URL for the new version.
     */
    public Notification createUpdateNotification(Version latestVersion, String downloadUrl) {
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Network.getUri(downloadUrl));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        CharSequence contentTitle = resourceManager.getString("notification_update_title", appInfo.getName());
        CharSequence contentText = resourceManager.getString("notification_update_text",
                latestVersion.getNumber(), latestVersion.getName());

        // A separate object, so the status bar notification held in the notification field is left
        // as it is.
        Notification updateNotification = createNotificationObject();
        updateNotification.tickerText = resourceManager.getString("notification_update_ticker");
        // Tapping the update notification dismisses it.
        updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

        updateNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // The update notification gets its own ID, which is not kept, so pause, resume and remove
        // leave it alone.
        int updateNotificationId = generateNotificationId();
        notificationManager.notify(updateNotificationId, updateNotification);

        return updateNotification;
    }

    /**
     * Adds an Garbero notification to the status bar. If this notification is
     * already present, does nothing.
     */
    public void addStatusBarNotification() {
        // Receivers are registered only here, once per posted notification, and unregistered in
        // removeStatusBarNotification.
        if (notificationId < 0) {
            LibLog.i(TAG, "Adding status bar notification");
            notification = createNotificationObject();

            // Fires when the user clears the notification; notificationClearedReceiver then posts
            // it again.
            notification.deleteIntent = getOnClearAction();
            String packageName = client.getContext().getPackageName();
            registerReceiver(notificationClearedReceiver, CLEAR_ACTION, packageName);
            registerReceiver(statusBarLoginReceiver, LOGIN_ACTION, packageName);
            registerReceiver(statusBarProblemReceiver, PROBLEM_ACTION, packageName);
            notification.setLatestEventInfo(context, appInfo.getName(), "", getInterruptLoginAction());
            notificationId = generateNotificationId();
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Creates a new notification object with the application icon.
     */
    private Notification createNotificationObject() {
        int iconId = System.getApplicationIconId(context, context.getPackageName());
        return new Notification(iconId, appInfo.getName(), java.lang.System.currentTimeMillis());
    }

    /**
     * @return Newly generated notification ID.
     */
    private int generateNotificationId() {
        // Yields 0 to Integer.MAX_VALUE - 2, never -1, so the result cannot be mistaken for "no
        // notification".
        return Math.abs(new Random().nextInt(Integer.MAX_VALUE - 1));
    }

    /**
     * Temporarily removes any Garbero notifications from the status bar.
     */
    public void pauseStatusBarNotification() {
        // Keeps notificationId and the notification object so resume can post the same ones again.
        if (notificationId >= 0) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Resumes any Garbero notifications present in previous calls to
     * pauseStatusBarNotification().
     */
    public void resumeStatusBarNotification() {
        if (notificationId >= 0) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Removes any status bar notifications belonging to Garbero.
     */
    public void removeStatusBarNotification() {
        if (notificationId >= 0) {
            LibLog.i(TAG, "Removing status bar notification");
            notificationManager.cancel(notificationId);
            // Resetting lets a later addStatusBarNotification post and register again.
            notificationId = -1;
            System.unregisterReceiverSafely(context, notificationClearedReceiver);
            System.unregisterReceiverSafely(context, statusBarLoginReceiver);
            System.unregisterReceiverSafely(context, statusBarProblemReceiver);
        }
    }

    /**
     * Sets the text to be displayed on the status bar item.
     * 
     * @param text Status bar text.
     * @throws IllegalStateException If notification object has not yet been
     *             created.
     */
    public void setText(CharSequence text) {
        // Both setters do nothing while no notification is posted, including their argument
        // checks.
        if (notificationId >= 0) {
            if (notification == null) {
                throw new IllegalStateException("Notification not created");
            }
            // Keeps the current tap action and shows the full application name.
            notification.setLatestEventInfo(context, appInfo.getFullName(), text, notification.contentIntent);
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Sets the action to perform when the notification is tapped.
     * 
     * @param intent Pending intent.
     * @throws IllegalStateException If notification object has not yet been
     *             created.
     */
    public void setAction(PendingIntent intent) {
        if (notificationId >= 0) {
            if (notification == null) {
                throw new IllegalStateException("Notification not created");
            }
            if (intent == null) {
                throw new IllegalArgumentException("Intent must not be null");
            }
            notification.contentIntent = intent;
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Filters on the package name as category, matching the category the get...Action methods add
     * to their intents.
     */
    private void registerReceiver(BroadcastReceiver br, String action, String category) {
        IntentFilter ifilter = new IntentFilter(action);
        ifilter.addCategory(category);
        context.registerReceiver(br, ifilter);
    }

    /**
     * Shows the notification again when the user clears it while it is still
     * in use.
     */
    private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isUsed()) {
                notificationManager.notify(notificationId, notification);
            }
        }
    };

    /**
     * Opens a login activity when the user taps the notification.
     */
    private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            client.cancelLogin();
            // Unregisters itself, so further taps do nothing until the notification is removed and
            // added again.
            System.unregisterReceiverSafely(context, this);
            // Previously cached credentials prefill the login form, with empty strings as the
            // fallback.
            String oldEmail = client.uncacheValue("email", "");
            String oldPassword = client.uncacheValue("password", "");
            Intent activity = LoginActivity.compose(context, oldEmail, oldPassword, appInfo.getApiKey(),
                    appInfo.getVersion());
            context.startActivity(activity);
        }
    };

    /**
     * Lets the user report a problem from the status bar, if it exists.
     */
    private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            double time = Common.getCurrentTimestamp();
            client.reportProblem(time, null);
        }
    };

    /**
     * Returns an intent for the "feedback" status bar action.
     */
    public PendingIntent getReportProblemAction() {
        // Request code 0 and flags 0 are shared; the distinct actions keep these PendingIntents
        // separate.
        Intent intent = new Intent(PROBLEM_ACTION);
        intent.addCategory(client.getContext().getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Returns an intent for the "onclear" status bar action.
     */
    public PendingIntent getOnClearAction() {
        Intent intent = new Intent(CLEAR_ACTION);
        intent.addCategory(client.getContext().getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Returns an intent that opens the login activity when the user taps the
     * notification.
     */
    public PendingIntent getInterruptLoginAction() {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.addCategory(client.getContext().getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Returns a pending intent that does nothing.
     */
    public PendingIntent getNullAction() {
        Intent intent = new Intent();
        // An empty intent names no action, so none of the receivers registered here matches it.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

}
