package com.fentario.OBSDK.IronDome;

public class IronDomeGetRecommendationsUrlBuilder {
    public static String getUrl(String articleUrl, String widgetId, int idx) {

        final String baseCdnUrl = "http://storage.fentario.com/";
        String params = FBKGenerator.getFBK(articleUrl) + "_" + widgetId + "_" + idx;
        return baseCdnUrl + params;

    }
}
