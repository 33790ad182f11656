/*
 * Factory that only constructs a FetchRecommendationsThread. Calling createTask with an index-0
 * request already clears the shared session flag, even if the thread is never started.
 */
package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

public class RecommendationsAsyncTaskGenerator {
    public static FetchRecommendationsThread createTask(
            OBRequest request,
            OBLocalSettings localSettings,
            RecommendationsListener recommendationsListener,
            OBCookieSyncer cookieSyncer) {

        return  new FetchRecommendationsThread(request, localSettings, recommendationsListener, cookieSyncer);
    }

}
