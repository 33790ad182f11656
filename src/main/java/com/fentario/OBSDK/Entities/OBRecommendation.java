package com.fentario.OBSDK.Entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recommended document.
 */
public class OBRecommendation {

    private final String url;
    private final String content;
    private final String sourceName;
    private final boolean paid;
    private final boolean sameSource;
    private final Thumbnail thumbnail;
    private final String clickUrl;

    /**
     * Every field is required. A missing key, or a "thumbnail" without "url", throws
     * JSONException, so one bad document fails the whole answer.
     */
    public OBRecommendation(JSONObject json) throws JSONException {
        url = json.getString("url");
        content = json.getString("content");
        sourceName = json.getString("source_name");
        // getBoolean also accepts the strings "true" and "false", in any case.
        paid = json.getBoolean("paid");
        sameSource = json.getBoolean("same_source");
        thumbnail = new Thumbnail(json.getJSONObject("thumbnail").getString("url"));
        clickUrl = json.getString("click_url");
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isSameSource() {
        return sameSource;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    /**
     * Where a click on this document is reported.
     */
    public String getClickUrl() {
        return clickUrl;
    }

    public static class Thumbnail {
        private final String url;

        Thumbnail(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
