package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

public class RecommendationsAnalyzer {

    /**
     * True when the answer holds no documents; response must not be null.
     */
    public static boolean isEmpty(OBRecommendationsResponse response) {
        return response.getAll().isEmpty();
    }
}
