package com.fentario.OBSDK.Entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answer: its status holds the code and the message.
 */
public class OBError {

    public final Status status;

    /**
     * Builds an error locally, without a server answer.
     */
    public OBError(int id, String content) {
        status = new Status(id, content);
    }

    /**
     * Reads the "status" of an error's "response" object.
     */
    public OBError(JSONObject response) throws JSONException {
        // Throws JSONException when "status", "id" or "content" is missing, or when "id" cannot be
        // read as an int.
        JSONObject json = response.getJSONObject("status");
        status = new Status(json.getInt("id"), json.getString("content"));
    }

    public static class Status {
        private final int id;
        private final String content;

        Status(int id, String content) {
            this.id = id;
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
