package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * State of the reader's configuration update, shared by UpdateManager, ReaderBase and the tasks.
 */
class SessionState {
    static boolean contactlessEnabled, emvEnabled, msrDebitEnabled, quickChipEnabled, tipAdjustEnabled,
            updateActive, updateCancelled, md5InProgress;
    static HashMap<String, String> deviceInfo;
    static HashMap ksnInfo;
    /** Where the cache files go, and the key their names are hashed with; clear() keeps both. */
    static String devicePath, filesKey;
    static String merchantCapabilitiesJson;
    static JSONObject gatewayInfo;
    static TerminalConfig userTerminalConfig;
    /** Files whose MD5 was asked of the reader and not yet answered, oldest first. */
    static final List<String> md5Files = Collections.synchronizedList(new ArrayList<String>());
    /** The reader's MD5 of each file. */
    static final Map<String, String> md5Map = new ConcurrentHashMap<>();
    static final LinkedHashMap<String, String> md5Missing = new LinkedHashMap<>();

    static void clear() {
        deviceInfo = null;
        ksnInfo = null;
        merchantCapabilitiesJson = null;
        gatewayInfo = null;
        md5Files.clear();
        md5Map.clear();
        md5Missing.clear();
        md5InProgress = false;
        updateActive = false;
    }
}
