package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBRecommendation;

/**
 * Gives the URL a paid recommendation opens: the server's own redirect for it.
 */
public class RecommendationsHasher {

    /**
     * Returns the document's "url" field unchanged.
     */
    public String getUrlForRecommendation(OBRecommendation recommendation) {
        return recommendation.getUrl();
    }
}
