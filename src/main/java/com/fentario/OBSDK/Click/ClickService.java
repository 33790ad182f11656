/*
 * Turns a click on a recommendation into the URL the caller should open. For a paid recommendation
 * it queues a background ClickThread on the shared executor, which reports the click and syncs
 * cookies, and takes the URL from the hasher. For an unpaid one it returns the recommendation's
 * own URL with no network work. The caller gets the URL at once and never waits for the report.
 */
package com.fentario.OBSDK.Click;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsHasher;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import java.util.concurrent.ExecutorService;

public class ClickService {

    private final RecommendationsHasher recommendationsHasher;
    private final ExecutorService recommendationsTasksQueueManager;
    private final OBCookieSyncer cookieSyncer;

    public ClickService(RecommendationsHasher recommendationsHasher, ExecutorService recommendationsTasksQueueManager, OBCookieSyncer cookieSyncer) {
        this.recommendationsHasher = recommendationsHasher;
        this.recommendationsTasksQueueManager = recommendationsTasksQueueManager;
        this.cookieSyncer = cookieSyncer;
    }

    public String click(OBRecommendation recommendation) {
        String urlForRecommendation;

        if(recommendation.isPaid()) {
            ClickThread task = new ClickThread(recommendation, cookieSyncer);
            // The task is queued before the URL lookup, so the click is reported even if the
            // hasher call then throws.
            recommendationsTasksQueueManager.submit(task);
            urlForRecommendation = recommendationsHasher.getUrlForRecommendation(recommendation);
        }
        else {
            urlForRecommendation = recommendation.getUrl();
        }
        return urlForRecommendation;
    }
}
