/*
 * Receives what an update task produces: results, exceptions, public errors, and the capabilities
 * or gateway info it fetched.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import org.json.JSONObject;

interface TaskCallback {
    void onTaskFinished();
    void onTaskResult(TaskType type, Object result);
    void onTaskException(MP200Exception e, boolean emvDisabled);
    void onError(UE_ERROR error);
    void onCapabilitiesReceived(JSONObject capabilities);
    void onGatewayInfoReceived(JSONObject gatewayInfo);
}
