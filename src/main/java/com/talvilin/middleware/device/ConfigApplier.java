package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the user's terminal config against the merchant capabilities wrapped under "mp200".
 */
class ConfigApplier {
    void apply(TerminalConfig user, JSONObject wrapped) throws MP200Exception, JSONException {
        JSONObject capabilities = wrapped.getJSONObject("mp200");
        JSONObject emv = capabilities.optJSONObject("emv");
        if (user.isEnable_emv() && emv == null)
            throw new MP200Exception(ErrorCode.INVALID_PARAMETER, "EMV is not available to this merchant");
        if (user.isEnable_tip_adjust() && (emv == null || !emv.optBoolean("tip_adjust")))
            throw new MP200Exception(ErrorCode.INVALID_PARAMETER, "Tip adjust is not available to this merchant");
        if (user.isEnable_debit_msr() && !capabilities.optBoolean("pin_debit"))
            throw new MP200Exception(ErrorCode.INVALID_PARAMETER, "PIN debit is not available to this merchant");
    }
}
