package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

/**
 * Gets the outcome of a fetch, on the main thread.
 */
public interface RecommendationsListener {

    void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendations);

    /**
     * Also called, with a not-registered error, when a fetch comes before register().
     */
    void onOutbrainRecommendationsFailure(Exception ex);
}
