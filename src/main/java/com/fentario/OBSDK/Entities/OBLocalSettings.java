package com.fentario.OBSDK.Entities;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own settings, read from its JSON file in the app's assets.
 */
public class OBLocalSettings {

    /**
     * Base address of the IronDome storage; its URL builder is static, so this is too. The settings
     * file may set it.
     */
    public static String ironDomeUrl = "http://storage.fentario.com/";

    private final String recommendationsUrl;

    public OBLocalSettings(JSONObject json) throws JSONException {
        // "recommendationsUrl" is required; without it the constructor throws.
        recommendationsUrl = json.getString("recommendationsUrl");
        // A file without "ironDomeUrl" keeps the current value; because the field is static,
        // reading a file changes it for every instance.
        ironDomeUrl = json.optString("ironDomeUrl", ironDomeUrl);
    }

    public static OBLocalSettings fromAssets(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.getAssets().open(fileName);
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty file throws NoSuchElementException.
            return new OBLocalSettings(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } finally {
            in.close();
        }
    }

    public String getRecommendationsUrl() {
        return recommendationsUrl;
    }
}
