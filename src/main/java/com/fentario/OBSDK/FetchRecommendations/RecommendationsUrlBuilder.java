package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBLocalSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the recommendations request from the settings' address and the request; the page-view
 * flag of earlier answers goes back with it.
 */
public class RecommendationsUrlBuilder {

    private final OBLocalSettings localSettings;

    public RecommendationsUrlBuilder(OBLocalSettings localSettings) {
        this.localSettings = localSettings;
    }

    public String getUrl(OBRequest request) throws UnsupportedEncodingException {
        // url and widgetId are percent-encoded as UTF-8; for example, "a b&c" is sent as
        // "a+b%26c". idx and apv go in as they are. recommendationsUrl must not already hold a
        // query, because "?url=" is appended.
        return localSettings.getRecommendationsUrl()
                + "?url=" + URLEncoder.encode(request.getUrl(), "UTF-8")
                + "&widgetId=" + URLEncoder.encode(request.getWidgetId(), "UTF-8")
                + "&idx=" + request.getIdx()
                + "&apv=" + FetchRecommendationsThread.SESSION_ADS_PAGE_VIEW;
    }
}
