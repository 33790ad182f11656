package com.garbero.android;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.session.Session;
import com.garbero.android.util.Common;

import java.util.Arrays;

/**
 * Drop-in for android.util.Log: each line goes to logcat and, while a session can log, to the
 * session as a LOG message. The protocol has no DEBUG level, so d() is sent as VERBOSE.
 */
public final class Log {

    private Log() {
    }

    public static int v(String tag, String msg) {
        send("VERBOSE", tag, msg);
        // Returns logcat's result, so callers get android.util.Log's value whatever the session
        // does.
        return android.util.Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        send("VERBOSE", tag, msg);
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        send("INFO", tag, msg);
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        send("WARNING", tag, msg);
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        send("ERROR", tag, msg);
        return android.util.Log.e(tag, msg);
    }

    /**
     * The debug info starts at the caller of v/d/i/w/e: frames 0 and 1 are this method and that one.
     */
    private static void send(String level, String tag, String msg) {
        Client client = Garbero.getClient();
        Session session = client == null ? null : client.getActiveSession();
        // Nothing is queued before the session is initialized or while it may not log.
        if (session != null && session.isInitialized() && session.canLog()) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            // Skips two frames: a trace [send, d, caller, ...] becomes [caller, ...]. Math.min
            // keeps the range valid for a shorter trace.
            DebugInfo info = DebugInfo.fromStacktrace(Arrays.copyOfRange(trace, Math.min(2, trace.length), trace.length));
            // Sent with category "DEBUG"; the level travels in its own field.
            client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, msg, tag, info);
        }
    }
}
