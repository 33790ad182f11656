/*
 * Builds the request URL by appending the article URL's MD5 hex, then "_", the widget id, "_" and
 * the index to the configured base URL.
 */
package com.fentario.OBSDK.IronDome;

import com.fentario.OBSDK.Entities.OBLocalSettings;

public class IronDomeGetRecommendationsUrlBuilder {
    public static String getUrl(String articleUrl, String widgetId, int idx) {

        final String baseCdnUrl = OBLocalSettings.ironDomeUrl;
        String params = FBKGenerator.getFBK(articleUrl) + "_" + widgetId + "_" + idx;
        return baseCdnUrl + params;

    }
}
