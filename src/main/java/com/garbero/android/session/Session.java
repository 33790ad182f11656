/*
 * Runs one logging session: messages handed to putMessage are filtered by the current
 * configuration, written to Storage, and the packet files Storage produces are queued for a daemon
 * upload thread started in the constructor. The upload thread (run) drains that queue with
 * PacketSender and, once the session is no longer the client's active one or an end is requested,
 * removes or finishes it. Login (login, switchToOnlineMode) sends a device/login request, maps the
 * status to a LoginResult and, on success, replaces bootstrap, configuration and session key and
 * clears the offline flag. The packet queue, offlineMode and the volatile ending flag are shared
 * between caller threads and the upload thread; most mutators are synchronized on the session.
 */
package com.garbero.android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Log;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.device.conditions.Condition;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.Constants;
import com.garbero.android.messages.BaseMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single logging session. Manages the upload thread and takes care of the
 * uploading mechanism. Packets of data are retrieved from the Storage class and are uploaded
 * to the server one after another; if a packet fails to upload, the upload loop stops
 * until it is run again.
 */

public final class Session implements Runnable {

    public static final String TAG = Session.class.getSimpleName();
    /**
     * Marks keys generated locally while offline; switchToOnlineMode logs in again only when the
     * key is missing or carries this prefix, and then moves stored data to the server key.
     */
    public static final String SESSION_LOCAL_PREFIX = "$local$";
    /**
     * In seconds; serves both as the poll wait of the upload thread and as the minimum gap between
     * packet cuts in putMessage (60 s, compared as 60000 ms).
     */
    private static final long PACKET_POLL_TIMEOUT = 60L;
    private Client client;
    private boolean anonymous = false;
    private String sessionKey;
    private Bootstrap bootstrap;
    private Configuration configuration;
    private Storage storage;
    private Thread thread;
    /**
     * Filled from "ut_test_cycles" in a login response; stays null until one arrives.
     */
    private TestCycle[] cycles;
    /**
     * Unbounded queue fed by putMessage, flush and switchToOnlineMode and drained only by the
     * upload thread, so put never waits for space.
     */
    private final BlockingQueue<File> packets = new LinkedBlockingQueue<File>();
    /**
     * Reset by every non-CONDITION message; getTimeSinceLastMessage measures from here.
     */
    private long lastMessageTime;
    private boolean offlineMode;
    /**
     * Time of the last packet cut; putMessage forces a cut once PACKET_POLL_TIMEOUT has passed
     * since it.
     */
    private long lastPostTime;

    /**
     * Volatile because the upload thread reads it without holding the session lock; set only by
     * scheduleEnd.
     */
    private volatile boolean ending;

    /**
     * login reads these as they are; email must be non-null before login, since a
     * valid-credentials result on the active session compares it to the anonymous address.
     */
    String email;
    String password;

    /**
     * Builds an anonymous session with no server key: the upload thread starts first,
     * switchToOfflineMode then creates a local key, and storage is opened with a SessionInfo
     * carrying the anonymous email and that local key.
     */
    public Session(Client client) {
        sessionKey = null;
        bootstrap = null;
        configuration = null;
        storage = null;
        thread = null;
        lastMessageTime = System.currentTimeMillis();
        offlineMode = true;
        lastPostTime = System.currentTimeMillis();
        ending = false;
        init(client);
        switchToOfflineMode();

        // initialize limbo session
        SharedPreferences sessPrefs = client.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        TestCycle tc = null;
        // A test cycle is restored only when "testCycleId" was saved earlier, so the fallback
        // values passed to the getters are not used here.
        if (sessPrefs.contains("testCycleId")) {
            tc = new TestCycle(sessPrefs.getInt("testCycleId", 0), sessPrefs.getString("testCycleName", ""));
        }
        SessionInfo si = new SessionInfo(Common.getCurrentTimestamp(), Constants.ANONYMOUS_EMAIL, "", null, null, (String) null, sessionKey, null, tc);
        storage = new Storage(client, si);


    }

    /**
     * Opens storage for an existing key and takes its bootstrap, which governs canRun and canLog
     * until a login replaces it; the online attempt then runs on its own thread.
     */
    public Session(Client client, String sessionKey, final TestCycle testCycle) {
        this.sessionKey = null;
        bootstrap = null;
        configuration = null;
        storage = null;
        thread = null;
        lastMessageTime = System.currentTimeMillis();
        offlineMode = true;
        lastPostTime = System.currentTimeMillis();
        ending = false;
        init(client);
        if (sessionKey == null) {
            throw new IllegalArgumentException("Invalid session key.");
        }

        this.sessionKey = sessionKey;
        storage = new Storage(client, sessionKey, testCycle);
        // bootstrap is read after storage is built, so storage must be assigned before this line.
        bootstrap = storage.getBootstrap();
        updateThreadName();

        tryToStartInOnlineMode();
    }

    public Client getClient() {
        return client;
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }

    public boolean isInitialized() {
        return sessionKey != null;
    }

    /**
     * Both constructors end with a key assigned (a local one when offline), so this throws only
     * for a session that has not finished construction.
     */
    public boolean isAnonymous() {
        if (!isInitialized()) {
            throw new IllegalStateException("Session not initialized yet");
        }
        return anonymous;
    }

    public boolean isActive() {
        // Identity comparison, so an equal but distinct Session object is not active.
        return this == getClient().getActiveSession();
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    public boolean canRun() {
        // Without a bootstrap, running is allowed only while offline; once a login delivers one,
        // its permissions decide.
        return (bootstrap != null) ? bootstrap.allowsRunning() : isOffline();
    }

    public boolean canLog() {
        return (bootstrap != null) ? bootstrap.allowsLogging() : isOffline();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Storage getStorage() {
        return storage;
    }

    public synchronized boolean isOffline() {
        return offlineMode;
    }

    public synchronized long getTimeSinceLastMessage() {
        return System.currentTimeMillis() - lastMessageTime;
    }

    public Thread getUploadThread() {
        return thread;
    }


    /**
     * Only sets the flag; the upload loop sees it at its next check, which can be up to
     * PACKET_POLL_TIMEOUT later while it waits on the queue. end() also interrupts the thread.
     */
    public void scheduleEnd() {
        ending = true;
    }

    /**
     * Starts the upload thread at once as a daemon, so it does not keep the process alive; its
     * first name shows "<unknown>" because no key exists yet.
     */
    private void init(Client client) {
        if (client == null)
            throw new IllegalArgumentException("Client must not be null");

        this.client = client;
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        updateThreadName();

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the login on a separate thread so the constructor does not wait on the network. For
     * each field it hands Common.pick this session's stored value first and the active session's
     * value second, saves the merged SessionInfo, then calls switchToOnlineMode.
     */
    private void tryToStartInOnlineMode() {
        Thread switchOnlineThread = new Thread() {
            @Override
            public void run() {
                String email = Common.pick(
                        new String[]{
                                storage.getEmail(),
                                client.getActiveSession().getStorage().getEmail()
                        }
                );
                String password = Common.pick(
                        new String[]{
                                storage.getPassword(),
                                client.getActiveSession().getStorage().getPassword()
                        }
                );
                TestCycle testCycle = Common.pick(
                        new TestCycle[]{
                                storage.getTestCycle(),
                                client.getActiveSession().getStorage().getTestCycle()
                        }
                );
                String appKey = Common.pick(
                        new String[]{
                                storage.getAppKey(),
                                client.getActiveSession().getStorage().getAppKey()
                        }
                );
                Version appVersion = Common.pick(
                        new Version[]{
                                storage.getAppVersion(),
                                client.getActiveSession().getStorage().getAppVersion()
                        }
                );
                String initialCondition = Common.pick(
                        new String[]{
                                storage.getInitialCondition(),
                                client.getActiveSession().getStorage().getInitialCondition()
                        }
                );
                SessionInfo sessionInfo = new SessionInfo(
                        storage.getTimestamp(),
                        email, password,
                        appKey, appVersion,
                        initialCondition,
                        sessionKey, bootstrap, testCycle
                );
                storage.updateSessionInfo(sessionInfo);
                switchToOnlineMode();
            }
        };
        switchOnlineThread.setName("GarberoLogin (" + sessionKey + ")");
        switchOnlineThread.start();
    }

    /**
     * Returns false when the bootstrap forbids logging, and throws when the key, the storage or
     * the message is missing. A message the configuration filters down to null is not stored, but
     * it still counts toward the packet timer and lastMessageTime.
     */
    public synchronized boolean putMessage(BaseMessage message) {
        if (!canLog())
            return false;
        if (sessionKey == null)
            throw new IllegalStateException("Session not yet initialized.");
        if (storage == null)
            throw new IllegalStateException("Storage not available.");
        if (message == null)
            throw new IllegalArgumentException("Message cannot be null");

        // Upload packet if we wish so
        File packet = null;

        Tree data = message.asDataTree();
        final String group = message.getGroup();
        // The configuration may rewrite the data tree or return null to drop it; with no
        // configuration the data passes unchanged.
        if (getConfiguration() != null)
            data = getConfiguration().filterMessage(group, data);
        if (data != null) {
            Tree msg = message.asTree();
            msg.replaceTree("data", data);
            String issueIDStr = null;
            IssueMessage issue = null;
            if (group.equals("ISSUE")) {
                issue = (IssueMessage) message;
                // A random issue id ties the stored message to its attachment files.
                if (issue.getAttachmentCount() > 0) {
                    issueIDStr = Strings.randomString();
                    // The reported count is the number of screenshots; each may have an overlay.
                    int screenshots = 0;
                    // Counts only attachments whose name starts with "screenshot"; for attachments
                    // "screenshot1", "overlay1" and "screenshot2" the message reports 2.
                    for (Pair<String, File> a : issue.getAttachments())
                        if (a.first.startsWith("screenshot")) screenshots++;
                    msg.setValue("data/num_attachments", screenshots);
                    msg.setValue("data/issue_id", issueIDStr);
                }
            }
            String jsonMessage = msg.toMinifiedJSON();
            if (issueIDStr == null) {
                packet = storage.storeMessage(jsonMessage);
            } else {
                packet = storage.storeMessage(issueIDStr, jsonMessage, issue.getAttachments());
            }
            LibLog.v(TAG, "Stored message: " + jsonMessage);
        }

        long currTime = System.currentTimeMillis();
        boolean isIssueMessage = group.equals("ISSUE");
        // With lastPostTime at t and now at t+59 s this is false; at t+60 s it is true.
        boolean enoughTimeElapsed = currTime - lastPostTime >= PACKET_POLL_TIMEOUT * 1000L;

        // If storing did not already yield a packet, an issue or an elapsed timeout forces a cut.
        // lastPostTime resets even when nextPacket returns null.
        if ((packet == null) && (isIssueMessage || enoughTimeElapsed)) {
            LibLog.v(TAG, "Issue or more than " + Long.toString(PACKET_POLL_TIMEOUT) + " secs since last upload");
            packet = storage.nextPacket();
            lastPostTime = currTime;
        }

        // While offline the packet stays only in storage; switchToOnlineMode later queues every
        // stored packet.
        if ((packet != null) && !isOffline()) {
            try {
                packets.put(packet);
            } catch (InterruptedException ignored) { // the queue is unbounded, so put does not wait for space
            }
        }

        // treat condition messages as "non-messages", i.e. reset the timer only for actual user
        // messages
        if (!group.equals("CONDITION")) {
            lastMessageTime = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Cuts a packet now regardless of the timer. The put is retried only while online; when
     * offline the packet remains in storage and is not queued.
     */
    public synchronized void flush() {
        File packet = storage.nextPacket();
        if (packet != null) {
            lastPostTime = System.currentTimeMillis();
            while (!isOffline()) {
                try {
                    packets.put(packet);
                    break;
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            LibLog.w(TAG, "Attempted to manually flush & upload empty packet");
        }
    }

    /**
     * Sends the current full device condition with the login. The session lock is held across the
     * network call, so putMessage and flush on other threads wait for it.
     */
    public synchronized LoginResult login(double timestamp, String appKey, Version appVersion) {
        Tree initialCondition = Condition.getFullCondition(client.getContext());
        JSONObject resp = performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition);

        LoginResult loginRes = processLoginResponse(resp);
        LibLog.v(TAG, "Login result: " + loginRes.toString());

        // A restricted result deletes every stored packet file and asks the session cleaner to
        // clean this key.
        if (loginRes.isRestricted()) {
            discard();
            client.getSessionCleaner().clean(sessionKey);
        } else {
            if (loginRes.isOK()) {
                LibLog.v(TAG, "Session key: " + getSessionKey());
                // Saves the credentials, condition, key and bootstrap that the login produced,
                // keeping the stored test cycle.
                SessionInfo sessionInfo = new SessionInfo(
                        timestamp,
                        email, password,
                        appKey, appVersion,
                        initialCondition,
                        getSessionKey(),
                        bootstrap, storage.getTestCycle()
                );
                storage.updateSessionInfo(sessionInfo);
                // An OFFLINE result leaves no server configuration, so the active session falls
                // back to the default one.
                if (isActive() && (loginRes == LoginResult.OFFLINE)) {
                    LibLog.d(TAG, "Offline session, using default logging configuration");
                    configuration = Configuration.getDefault(client.getContext());
                }
                // Only a full OK goes online here, which also queues the stored packets.
                if (loginRes == LoginResult.OK) {
                    switchToOnlineMode();
                }
            }
            if (isActive() && loginRes.isValidCredentials()) {
                // The anonymous flag changes only on the active session and only when the server
                // accepted the credentials.
                anonymous = email.equals(Constants.ANONYMOUS_EMAIL);
            }
        }
        // Only the active session finishes the client's login and dispatches the result. This
        // happens for every outcome, including a restricted one. finalizeLogin shows toasts,
        // starts screens and hooks listeners, so it runs on the main thread.
        if (isActive()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    client.finalizeLogin();
                }
            });
            Garbero.dispatchLoginFinish(loginRes.isOK());
        }
        return loginRes;
    }

    private JSONObject performLoginRequest(double timestamp, String email, String password, String appKey, Version appVersion, Tree initialCondition) {
        // Serializes the condition tree so the string overload can splice it into the request.
        return performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition.toMinifiedJSON());
    }

    private JSONObject performLoginRequest(double timestamp, String email, String password, String apiKey, Version appVersion, String initialCondition) {
        LibLog.v(TAG, "Logging to Garbero with email " + email + ", API key=" + apiKey);

        Tree req = new Tree();
        req.attachTree("library_version", client.getClientVersion().toTree());
        req.setValue("mode", ClientConfig.get().allowsFeedback() ? "QA_MODE" : "SILENT_MODE");
        req.setValue("application_key", apiKey);
        req.setValue("app_platform_id", client.getContext().getPackageName());
        req.attachTree("application_version", appVersion.toTree());
        // The condition is already JSON text, so a placeholder string is stored first and its
        // quoted form is then replaced with the raw JSON.
        // "initial_condition":"#INITIAL_CONDITION#" thus becomes "initial_condition":{...}, an
        // object rather than an escaped string.
        req.setValue("initial_condition", "#INITIAL_CONDITION#");
        req.setValue("timestamp", timestamp);

        String jsonReq = req.toMinifiedJSON().replace("\"#INITIAL_CONDITION#\"", initialCondition);
        JSONObject resp = null;
        try {
            // A null password is sent as an empty string. An IOException leaves resp null, which
            // processLoginResponse treats as offline.
            resp = Network.sendRequest("device/login", email, password == null ? "" : password, jsonReq);
        } catch (IOException e) {
            Log.w(TAG, e.getMessage() != null ? e.getMessage() : "network:send request failed");
        }
        return resp;
    }

    /**
     * Maps no response and INTERNAL_ERROR to OFFLINE after switching offline. Known error statuses
     * map through checkForErronousLoginResult, and any other status is parsed as a success.
     */
    private LoginResult processLoginResponse(JSONObject resp) {
        LibLog.v(TAG, "Processing login response");
        LoginResult loginRes;
        if (resp == null) {
            LibLog.d(TAG, "No response from server found");
            switchToOfflineMode();
            loginRes = LoginResult.OFFLINE;
        } else {
            String status = getLoginResponseStatus(resp);
            if (status.equals("INTERNAL_ERROR")) {
                switchToOfflineMode();
                loginRes = LoginResult.OFFLINE;
            } else {
                loginRes = checkForErronousLoginResult(status);
                if (loginRes == null) {
                    loginRes = processSuccessfulLoginResponse(resp);
                }
            }
        }
        return loginRes;
    }

    private String getLoginResponseStatus(JSONObject resp) {
        String status;
        try {
            // A response without a "status" string is treated as an internal server error.
            status = resp.getString("status");
        } catch (JSONException e) {
            LibLog.v(TAG, "Server returned internal error.");
            status = "INTERNAL_ERROR";
        }
        return status;
    }

    /**
     * Returns null for any status not listed here, which marks it as a successful response.
     * BAD_REQUEST, BAD_CONDITION, BAD_TIMESTAMP and BAD_ENVIRONMENT all degrade to OFFLINE.
     */
    private LoginResult checkForErronousLoginResult(String status) {
        LoginResult result;
        if (status.equals("BAD_REQUEST")) {
            LibLog.e(TAG, "Server returned BAD_REQUEST as login response status.");
            result = LoginResult.OFFLINE;
        } else if (status.equals("BAD_CREDENTIALS")) {
            result = LoginResult.WRONG_CREDENTIALS;
        } else if (status.equals("BAD_APPLICATION")) {
            LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
            result = LoginResult.WRONG_APPLICATION;
        } else if (status.equals("TOO_MANY_DEVICES")) {
            LibLog.e(TAG, "TOO_MANY_DEVICES status received - could not register new device with the application");
            result = LoginResult.TOO_MANY_DEVICES;
        } else if (status.equals("APPLICATION_INACTIVE")) {
            LibLog.e(TAG, "APPLICATION_INACTIVE status received - application does not have billing plan set up");
            result = LoginResult.APPLICATION_INACTIVE;
        } else if (status.equals("BAD_CONDITION")) {
            LibLog.e(TAG, "Server returned BAD_CONDITION as login response status.");
            result = LoginResult.OFFLINE;
        } else if (status.equals("BAD_TIMESTAMP")) {
            LibLog.e(TAG, "Server returned BAD_TIMESTAMP as login response status.");
            result = LoginResult.OFFLINE;
        } else if (status.equals("BAD_ENVIRONMENT")) {
            LibLog.e(TAG, "Server returned BAD_ENVIRONMENT as login response status.");
            // Toasts must be shown on the UI thread, so the message is posted to the current
            // activity.
            Garbero.getInstrumentation().getCurrentActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    Garbero.getInstrumentation().getCurrentActivity(),
                                    "Your device has not been recognized. Consult www.panel.garbero.com for more information.",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
            );
            result = LoginResult.OFFLINE;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Derives the result from the bootstrap permissions: FULL gives OK, DONT_LOG gives CANT_LOG,
     * and anything else gives CANT_RUN. A missing "session_key" keeps the current key.
     */
    private LoginResult processSuccessfulLoginResponse(JSONObject resp) {
        LoginResult loginRes;
        try {
            Configuration conf = null;
            JSONObject jsonBootstrap = resp.getJSONObject("bootstrap");
            Bootstrap bsr = Bootstrap.fromJSONObject(jsonBootstrap);
            if (bsr.getPermissions() == Bootstrap.FULL) {
                loginRes = LoginResult.OK;
            } else if (bsr.getPermissions() == Bootstrap.DONT_LOG) {
                loginRes = LoginResult.CANT_LOG;
            } else {
                loginRes = LoginResult.CANT_RUN;
            }
            JSONObject jsonConf = jsonBootstrap.optJSONObject("configuration");
            if (jsonConf != null) {
                conf = Configuration.fromJSONObject(jsonConf);
            }
            String key = resp.optString("session_key", sessionKey);
            try {
                // Test cycles are optional and parse errors here are swallowed. A missing array
                // keeps the previous cycles, and a bad entry leaves the rest of the new array
                // null.
                JSONArray cyclesJSON = resp.getJSONArray("ut_test_cycles");
                cycles = new TestCycle[cyclesJSON.length()];
                for (int i = 0; i < cyclesJSON.length(); ++i) {
                    cycles[i] = new TestCycle(cyclesJSON.getJSONObject(i).getInt("id"),
                            cyclesJSON.getJSONObject(i).getString("name"));
                }
            } catch (Exception e) {
            }
            // These fields are assigned only after all required parsing succeeded, so a
            // JSONException leaves the previous bootstrap, configuration and key in place.
            bootstrap = bsr;
            configuration = conf;
            sessionKey = key;
            // Cleared even for CANT_LOG and CANT_RUN. Callers such as switchToOnlineMode therefore
            // also check canLog.
            synchronized (this) {
                offlineMode = false;
            }
            updateThreadName();
        } catch (JSONException e) {
            LibLog.d(TAG, "Invalid server response during login.");
            switchToOfflineMode();
            loginRes = LoginResult.OFFLINE;
        }
        return loginRes;
    }

    /**
     * Keeps an existing key, whether from the server or local; a new local key is made only when
     * none exists.
     */
    public synchronized void switchToOfflineMode() {
        LibLog.v(TAG, "Switching to OFFLINE mode");
        offlineMode = true;
        if (sessionKey == null) {
            sessionKey = generateLocalSessionKey();
            updateThreadName();
        }
    }

    private String generateLocalSessionKey() {
        return SESSION_LOCAL_PREFIX + Strings.randomString();
    }

    /**
     * A missing or local key triggers a login with the stored credentials. On success, storage is
     * moved to the server key; on wrong credentials, the login is retried once as anonymous with
     * an empty password. A server key only clears the offline flag, without contacting the server.
     */
    public synchronized void switchToOnlineMode() {
        LibLog.v(TAG, "Switching to ONLINE mode");

        // we are either initialized or we have already logged in - in both suitations, a session key will be present
        if ((sessionKey == null) || sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
            if (storage != null) {

                JSONObject resp = performLoginRequest(
                        storage.getTimestamp(),
                        storage.getEmail(), storage.getPassword(),
                        storage.getAppKey(), storage.getAppVersion(),
                        storage.getInitialCondition()
                );
                LoginResult loginRes = processLoginResponse(resp);
                if (!isOffline() && canLog()) {
                    // Renames stored data to the key the server returned, so later uploads carry
                    // the real session key.
                    storage.changeSessionKey(sessionKey);
                } else if (loginRes == LoginResult.WRONG_CREDENTIALS) {
                    LibLog.v(TAG, "Could not log in with stored credentials; uploading as anonymous");
                    resp = performLoginRequest(
                            storage.getTimestamp(),
                            Constants.ANONYMOUS_EMAIL, "",
                            storage.getAppKey(), storage.getAppVersion(),
                            storage.getInitialCondition()
                    );
                    processLoginResponse(resp);
                    if (!isOffline() && canLog()) {
                        storage.changeSessionKey(sessionKey);
                    }
                }
            }
        } else {
            offlineMode = false;
        }

        // Queues every stored packet once online with logging allowed; add cannot block on the
        // unbounded queue.
        if (!isOffline() && canLog()) {
            for (File p : storage.getPackets()) {
                packets.add(p);
            }
        }
    }


    /**
     * Deletes the stored packet files only; a file that cannot be deleted is logged and skipped.
     */
    void discard() {
        LibLog.d(TAG, "Discarding session " + getSessionKey());
        File[] packetFiles = storage.getPackets();
        for (File p : packetFiles) {
            if (!p.delete()) {
                LibLog.w(TAG, "Failed to delete packet " + p.getName());
            }
        }
    }

    /**
     * Entry point of the upload thread; an interrupt, as sent by end(), ends it with a warning.
     */
    public void run() {
        try {
            executeUploadLoop();
        } catch (InterruptedException ignored) {
            LibLog.w(TAG, "Worker thread for session " + getSessionKey() + " interrupted");
        }
    }

    /**
     * After each drain round, a session that is no longer active removes itself from the client,
     * cleans its key and stops. The active session keeps draining until ending is set and then
     * finishes the client.
     */
    private void executeUploadLoop() throws InterruptedException {
        do {
            sendQueuedPackets();
            if (!isActive()) {
                LibLog.v(TAG, "Removing finished non-active session " + getSessionKey());
                client.getSessions().remove(this);
                if (isInitialized()) {
                    client.getSessionCleaner().clean(getSessionKey());
                }
                return;
            }
        } while (!ending);
        LibLog.v(TAG, "Active session ending on request");
        client.finish();
    }

    /**
     * Each wait lasts up to PACKET_POLL_TIMEOUT seconds. A timeout or a failed send ends the
     * round, and a failed packet is not put back into the queue here.
     */
    private void sendQueuedPackets() throws InterruptedException {
        while (!ending) {
            File packet = packets.poll(PACKET_POLL_TIMEOUT, TimeUnit.SECONDS);
            if (packet == null) {
                break;
            }

            LibLog.v(TAG, "Preparing to send " + packet.getName());
            PacketSender packetSender = new PacketSender(this);
            if (!packetSender.sendPacket(packet)) {
                break;
            }
            LibLog.d(TAG, "Sent packet " + packet.getName());
        }
        LibLog.d(TAG, "Upload thread loop ended for session " + getSessionKey());
    }

    /**
     * Waits one second at a time for the upload thread, interrupting it after each wait while it
     * is still alive, until it has died; interrupts of the calling thread are ignored.
     */
    public void end() {
        scheduleEnd();
        LibLog.v(TAG, "Joining upload thread for session " + sessionKey);
        do {
            try {
                thread.join(1000);
                if (thread.isAlive()) {
                    LibLog.v(TAG, "Forcing interrupt on upload thread for session " + sessionKey);
                    thread.interrupt();
                } else {
                    break;
                }
            } catch (InterruptedException ignored) {
            }
        } while (true);
        LibLog.d(TAG, "Upload thread for session " + sessionKey + " joined");
    }

    /**
     * Names the thread after the key and mode, for example "GarberoSession (<unknown>) - OFFLINE"
     * before any key exists.
     */
    private void updateThreadName() {
        if (thread != null) {
            String threadSessionKey;
            if (sessionKey == null)
                threadSessionKey = "<unknown>";
            else
                threadSessionKey = sessionKey;
            String name = "GarberoSession (" + threadSessionKey + ") - " +
                    (isOffline() ? "OFFLINE" : "ONLINE");
            thread.setName(name);
        }
    }

    /**
     * Returns the array as stored, or null if no login response has supplied test cycles.
     */
    public TestCycle[] getCycles() {
        return cycles;
    }




}
