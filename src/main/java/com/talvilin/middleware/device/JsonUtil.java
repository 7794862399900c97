/*
 * Puts a JSON object into a new object under key, so wrap("a", x) gives {"a": x}.
 */
package com.talvilin.middleware.device;

import org.json.JSONException;
import org.json.JSONObject;

class JsonUtil {
    static JSONObject wrap(String key, JSONObject value) throws JSONException {
        return new JSONObject().put(key, value);
    }
}
