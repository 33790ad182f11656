/*
 * Runs a session login on a background thread and brings the outcome back through this Handler.
 * run calls session.login, puts the result name and test cycles into a Bundle and posts it.
 * handleMessage then runs on the looper the handler is bound to, rebuilds the result and branches
 * into failure or success handling before notifying weakly held listeners. login must be called
 * first, because run reads the session, app key and version that login stores. Failures show
 * toasts and, unless an interactive retry is possible, finish the client and end the session;
 * successes adjust the status bar notification and announce updates.
 */
package com.garbero.android.session;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the communication with the server when logging into a session.
 *
 */
public class LoginHandler extends Handler implements Runnable {

    private static final String TAG = LoginHandler.class.getSimpleName();
    private ResourceManager resourceManager;
    private final Context context;

    /**
     * When true, a wrong-credentials result shows no toast and keeps the session open so the user
     * can try again.
     */
    private boolean interactiveLogin = false;
    private String appKey;
    private Version appVersion;
    /**
     * Listeners are held weakly, so registering does not keep them alive; cleared references are
     * pruned during dispatch.
     */
    private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners;
    private Session session;

    public boolean isInteractive() {
        return interactiveLogin;
    }

    public void setInteractive(boolean interactive) {
        interactiveLogin = interactive;
    }

    public LoginHandler(Context context) {
        loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();
        this.context = context;
        // Loads the ui value set that supplies every toast, dialog and notification string looked
        // up below.
        resourceManager = new ResourceManager(context, null);
        resourceManager.loadValues("ui");

    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(LoginResult loginResult);
    }

    public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
    }

    public boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        return Common.removeFromReferencesList(loginFinishedListeners, lfl);
    }

    /**
     * Logs into a session and processes the server response.
     *
     * @param appKey
     *            Application key.
     * @param appVersion
     *            Application version.
     *
     */
    public void login(Session session, String email, String password, String appKey, Version appVersion) {

        // All checks run before any field is written, so a rejected call leaves the previous
        // session and settings untouched; email and password are not checked.
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null");
        }

        if (appKey == null || appKey.length() == 0) {
            throw new IllegalArgumentException("App key must not be empty");
        }

        if (appVersion == null) {
            throw new IllegalArgumentException("App version must be supplied");
        }

        LibLog.v(TAG, "Logging in as " + email);

        this.session = session;

        // Credentials are written onto the session itself; PacketSender later reads these same
        // fields for each request it sends.
        this.session.email = email;
        this.session.password = password;

        this.appKey = appKey;
        this.appVersion = appVersion;

        // Each call starts a new thread running this object's run, which reads the session, appKey
        // and appVersion fields as they stand at that moment.
        Thread loginThread = new Thread(this);
        loginThread.setName("GarberoLogin");
        loginThread.setPriority(Thread.MIN_PRIORITY);
        loginThread.start();

    }

    @Override
    public void run() {

        // Runs on the background thread; the result crosses threads as its enum name and is
        // rebuilt with valueOf in handleMessage.
        LoginResult res = session.login(Common.getCurrentTimestamp(), appKey, appVersion);
        Message msg = obtainMessage();
        Bundle b = new Bundle();
        b.putString("result", res.toString());
        // The cycles travel as a Serializable and are cast back to TestCycle[] in handleMessage.
        b.putSerializable("test_cycles", session.getCycles());
        msg.setData(b);
        // Posting to the handler's looper moves all result handling, including toasts and dialogs,
        // off the login thread.
        sendMessage(msg);
    }

    @Override
    public final void handleMessage(Message msg) {
        String resultString = msg.getData().getString("result");
        LoginResult res = LoginResult.valueOf(resultString);
        TestCycle[] cycles = (TestCycle[]) msg.getData().get("test_cycles");

        handleLoginResult(res, cycles);
    }

    /**
     * Processes the server response to a login request.
     *
     * @param loginResult
     *            Login result status, as returned by the server.
     */
    private void handleLoginResult(LoginResult loginResult, TestCycle[] cycles) {

        // isFailure excludes OK, OFFLINE, CANT_LOG and CANT_RUN, so the restricted results take
        // the success path; for example, CANT_RUN reaches handleLoginSuccess, where it can block
        // the app.
        if (loginResult.isFailure())
            handleLoginFailure(loginResult);
        else
            handleLoginSuccess(loginResult);

        // Listeners are notified only after the result has been handled, so they observe any
        // finishing, toasts or notification changes already applied.
        dispatchLoginFinished(loginResult);
    }

    private void dispatchLoginFinished(LoginResult loginResult) {

        // An explicit iterator lets cleared weak references be removed in place during the loop
        // without a ConcurrentModificationException.
        for (Iterator<WeakReference<OnLoginFinishedListener>> it = loginFinishedListeners.iterator(); it.hasNext();) {
            WeakReference<OnLoginFinishedListener> lflRef = it.next();
            OnLoginFinishedListener lfl = lflRef.get();
            if (lfl != null)
                lfl.onLoginFinished(loginResult);
            else
                it.remove();
        }
    }

    private void handleLoginFailure(LoginResult loginResult) {

        switch (loginResult) {
        case WRONG_CREDENTIALS:
            // Only a non-interactive login shows this toast, but the stored credentials are
            // dropped in both cases.
            if (!interactiveLogin)
                Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
            forgetStoredCredentials();
            break;
        case WRONG_APPLICATION:
            Toast.makeText(context, resourceManager.getString("toast_wrong_application"), Toast.LENGTH_LONG).show();
            break;
        case TOO_MANY_DEVICES:
            Toast.makeText(context, resourceManager.getString("toast_too_many_devices"), Toast.LENGTH_LONG).show();
            break;
        case APPLICATION_INACTIVE:
            Toast.makeText(context, resourceManager.getString("toast_application_inactive"), Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }

        // For example, an interactive WRONG_CREDENTIALS result keeps the client running for
        // another attempt; a non-interactive one, or any other failure, finishes the client and
        // schedules the session end.
        boolean canRetry = interactiveLogin && loginResult == LoginResult.WRONG_CREDENTIALS;
        if (!canRetry) {
            session.getClient().finish();
            session.scheduleEnd();

        }
    }

    private void forgetStoredCredentials() {
        session.getClient().deleteCachedValue("email");
        session.getClient().deleteCachedValue("password");
    }

    private void handleLoginSuccess(LoginResult loginResult) {

        // skip update handling when the client is configured to ignore updates
        if (!ClientConfig.get().ignoresUpdates())
            handlePossibleUpdates(loginResult);
    }

    private void handlePossibleUpdates(LoginResult loginResult) {

        Bootstrap bs = session.getBootstrap();

        // cantRun marks a blocked version; knownUpdate also needs an update link, and
        // recommendedUpdate covers only updates for a version that may still run. For example, OK
        // with hasUpdate true and no link gives the unknown-recommended toast.
        boolean cantRun = loginResult == LoginResult.CANT_RUN;
        boolean update = bs != null && bs.hasUpdate();
        boolean knownUpdate = update && bs.getUpdateLink() != null;
        boolean recommendedUpdate = update && !cantRun;

        // The regular notification is adjusted first, whether or not an update exists, and any
        // update notification is added after it.
        adjustRegularNotification(loginResult);

        if (knownUpdate) {
            Version updateTarget = bs.getCurrentVersion();
            String updateUrl = bs.getUpdateLink();
            addUpdateNotification(updateTarget, updateUrl);
        }

        // The version shown to the user comes from the client's app info, not from the appVersion
        // passed to login.
        Version applicationVersion = Garbero.getClient().getAppInfo().getVersion();

        String toast = null;
        // A blocked version with a known link gets a mandatory-update toast next to the update
        // notification; without a link, a dialog that cannot be cancelled is shown instead, and
        // its OK button kills the process.
        if (cantRun) {
            if (knownUpdate) {
                toast = "toast_mandatory_update";
            }
            else {
                Dialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(resourceManager.getString("toast_application_blocked",
                            applicationVersion.toString()))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .create();
                dialog.show();
            }
        }
        else if (recommendedUpdate) {
            if (knownUpdate)
                toast = "toast_recommended_update";
            else
                toast = "toast_unknown_recommended_update";
        }

        // toast holds a resource key, not text; the chosen string is formatted with the current
        // application version.
        if (toast != null) {
            String toastText = resourceManager.getString(toast, applicationVersion.toString());
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void addUpdateNotification(Version updateTarget, String updateUrl) {

        Notifier notifier = Garbero.getClient().getNotifier();
        notifier.createUpdateNotification(updateTarget, updateUrl);
    }

    /**
     * Decides which actions should be associated with status bar icon notification,
     * based on the login outcome.
     *
     * @param loginResult
     *            Login result status
     */
    private void adjustRegularNotification(LoginResult loginResult) {
        Notifier notifier = Garbero.getClient().getNotifier();

        // This method is reached only for non-failure results, so the else branch handles just OK
        // and OFFLINE.
        if (loginResult.isRestricted()) {
            // restricted session - remove the status bar icon notification.
            notifier.removeStatusBarNotification();
        }
        else {
            // the status bar icon notification offers the report action.
            notifier.setAction(notifier.getReportProblemAction());
            notifier.setText(resourceManager.getString("notification_text_report"));
        }
    }

    public Session getSession() {
        return session;
    }

    /**
     * Replaces the session used by run and the result handlers; the next login call overwrites it
     * again.
     */
    public void setSession(Session session) {
        this.session = session;
    }


}
