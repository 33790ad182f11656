package com.fentario.OBSDK.FetchRecommendations;

/**
 * What recommendations are asked for: the article, the widget that shows them and the page index.
 */
public class OBRequest {

    /**
     * url and widgetId start as null; set both before building a URL, as URLEncoder.encode throws
     * on null.
     */
    private String url;
    private String widgetId;
    /**
     * Only this class can set idx and none of its methods does, so it stays 0.
     */
    private int idx;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    public int getIdx() {
        return idx;
    }
}
