package com.talvilin.middleware.device;

import java.util.HashMap;

/**
 * Receives the gateway's answer on the request thread: parsed, or null when the gateway could not
 * be reached, or raw for direct requests.
 */
interface ResponseHandler {
    void onRawResponse(String raw);
    void onResponse(HashMap<String, String> parsed, String raw);
}
