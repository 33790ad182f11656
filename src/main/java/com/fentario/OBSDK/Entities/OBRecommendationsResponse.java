package com.fentario.OBSDK.Entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recommendations of an answer, with the settings the server sends back.
 */
public class OBRecommendationsResponse {

    private final List<OBRecommendation> recommendations = new ArrayList<OBRecommendation>();
    private final Settings settings;

    /**
     * Documents keep the server's order; an empty array gives an empty list, not an error.
     * "settings.apv" is required.
     */
    public OBRecommendationsResponse(JSONObject response) throws JSONException {
        JSONArray documents = response.getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            recommendations.add(new OBRecommendation(documents.getJSONObject(i)));
        }
        settings = new Settings(response.getJSONObject("settings").getBoolean("apv"));
    }

    /**
     * Returns the internal list itself, so changes a caller makes show here.
     */
    public List<OBRecommendation> getAll() {
        return recommendations;
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        private final boolean apv;

        Settings(boolean apv) {
            this.apv = apv;
        }

        /**
         * Whether this page view has shown paid recommendations.
         */
        public boolean getApv() {
            return apv;
        }
    }
}
