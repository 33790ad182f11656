package com.fentario.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Click.ClickService;
import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsAsyncTaskGenerator;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsHasher;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point: register once with the app's context, then fetch recommendations and
 * report clicks.
 */
public class Outbrain {

    private static final String CONFIG_FILE = "OBConfig.json";

    private static OBLocalSettings localSettings;
    private static OBCookieSyncer cookieSyncer;
    private static ClickService clickService;
    // One thread, so fetches and clicks run in order and share the page-view flag safely.
    private static ExecutorService recommendationsTasksQueueManager;

    /**
     * Reads the settings from the OBConfig.json asset and starts the SDK's task queue.
     */
    public static synchronized void register(Context context) throws OutbrainException {
        // Any failure to open or parse the settings is wrapped as the cause of the SDK's
        // exception. A failed call leaves the earlier settings, queue and click service as they
        // were.
        try {
            localSettings = OBLocalSettings.fromAssets(context, CONFIG_FILE);
        } catch (Exception e) {
            throw new OutbrainException(e);
        }
        // Registering again reuses the queue, so tasks already submitted still run in order on the
        // same thread.
        if (recommendationsTasksQueueManager == null) {
            recommendationsTasksQueueManager = Executors.newSingleThreadExecutor();
        }
        // The syncer reads the shared client's cookie store, the one that the client's requests
        // fill.
        cookieSyncer = new OBCookieSyncer(context, OBHttpClient.getInstance().getCookieStore());
        clickService = new ClickService(new RecommendationsHasher(), recommendationsTasksQueueManager, cookieSyncer);
    }

    /**
     * Fetches recommendations in the background; the listener is called on the main thread.
     */
    public static void fetchRecommendations(OBRequest request, final RecommendationsListener listener) {
        // Before register(), the failure is still posted to the main thread, because the listener
        // expects every result there.
        if (localSettings == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onOutbrainRecommendationsFailure(new OutbrainException("Outbrain is not registered"));
                }
            });
            return;
        }
        recommendationsTasksQueueManager.submit(RecommendationsAsyncTaskGenerator.createTask(request, localSettings, listener, cookieSyncer));
    }

    /**
     * Reports a click on a recommendation and returns the URL to open for it.
     */
    public static String getUrl(OBRecommendation recommendation) {
        // Needs register() first: clickService is null until then.
        return clickService.click(recommendation);
    }
}
