package com.dalvavan.android.util;

import org.json.JSONException;

/**
 * The platform's lenient JSON object, under the name the app's parsing code imports.
 */
public class JSONObject extends org.json.JSONObject {

    /**
     * Only the string constructor; invalid JSON throws JSONException.
     */
    public JSONObject(String json) throws JSONException {
        super(json);
    }
}
