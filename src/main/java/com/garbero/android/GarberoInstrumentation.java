package com.garbero.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbero.android.instrumentations.ScreenshotInstrumentation;

/**
 * The instrumentation that the manifest may name to run the app under the SDK; Garbero finds the
 * running instance through it.
 */
public class GarberoInstrumentation extends ScreenshotInstrumentation {

    /**
     * Set by onCreate of the running instrumentation; null when the app runs without it.
     */
    private static GarberoInstrumentation instance;

    static GarberoInstrumentation getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        instance = this;
    }

    public Activity getCurrentActivity() {
        // currentActivity is inherited from ScreenshotInstrumentation.
        return currentActivity.get();
    }

    /**
     * Returns to the host app: its running task when one is found, else its launcher activity.
     */
    public static void invokeOriginalEntryPoint(Activity activity) {
        String pkg = activity.getPackageName();
        Intent intent = com.garbero.android.util.System.createSwitchbackIntent(activity, pkg);
        // Falls back to the launcher intent when no switchback intent is made; when neither
        // exists, nothing starts.
        if (intent == null) {
            intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        }
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
