/*
 * Turns server reply text into entities. parse passes the JSON "response" object to
 * OBRecommendationsResponse, and parseError first strips a wrapper and then does the same for
 * OBError. Both throw JSONException when the text is not JSON or has no "response" object.
 */
package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBError;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsParser {
    public static OBRecommendationsResponse parse(String result) throws JSONException {
        JSONObject jsonResponse = new JSONObject(result);

        OBRecommendationsResponse recommendations = new OBRecommendationsResponse(jsonResponse.getJSONObject("response"));

        return recommendations;
    }

    public static OBError parseError(String result) throws JSONException {
        String fixed = quickFix(result);
        JSONObject jsonResponse = new JSONObject(fixed);

        OBError error = new OBError(jsonResponse.getJSONObject("response"));

        return error;
    }

    /**
     * Removes every "outbrain.returnedError(" and turns every "})" into "}" anywhere in the text.
     * For example, outbrain.returnedError({"response":{}}) becomes {"response":{}}.
     */
    private static String quickFix(String text) {
        return text.replace("outbrain.returnedError(", "").replace("})", "}");
    }
}
