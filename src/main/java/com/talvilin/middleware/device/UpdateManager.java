/*
 * Drives the reader's configuration update and connection handshake. It reads KSN and device info,
 * fetches merchant capabilities or gateway info on background threads, and asks the reader for
 * checksums of its configuration files. It then compares those checksums with the ones listed in
 * the merchant capabilities and has absent or differing files fetched from the gateway and written
 * to the reader. State is shared through static SessionState fields and the inherited aborted
 * flag, which every loop checks so cancelUpdate can stop work. Task results come back through the
 * inner TaskResultHandler, and each finishing branch of the checksum flow ends in notifyConnected.
 */
package com.talvilin.middleware.device;

import android.os.Looper;

import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles updating MP200
 */
class UpdateManager extends ReaderBase {
    private final SettingsStore settings;
    private final Md5Store md5Store;
    private final ConnectionListener deviceInfoListener;
    /**
     * Creates tasks through its TaskRunner and receives their results; it is built with this
     * manager as owner, so result callbacks reach this manager's methods such as writeMd5Files.
     */
    private final TaskResultHandler taskFactory;
    /**
     * The fetch threads are kept so isThreadAlive can refuse a second capabilities or gateway-info
     * request while one is still running.
     */
    private Thread capabilitiesThread;
    private Thread gatewayInfoThread;
    private Thread updateThread;
    private Thread md5Thread;
    /**
     * Set when computeMd5s starts; onMd5Finished subtracts it from md5FinishedTime to log the
     * elapsed milliseconds.
     */
    long md5StartTime;
    long md5FinishedTime;
    private String tag = UpdateManager.class.getSimpleName();
    private final UEMiddlewareInterface callback;
    /**
     * Set to true by notifyConnected once a connect path finishes.
     */
    private boolean connected;

    /**
     * Constructor
     * @param settings - SettingsStore
     * @param md5Store - receives the MD5 requests for the reader
     * @param deviceInfoListener - ConnectionListener: listens for device info
     * @param uiCallback - UEMiddlewareInterface: receives status changes, errors and results
     */
    protected UpdateManager(SettingsStore settings, Md5Store md5Store, ConnectionListener deviceInfoListener, UEMiddlewareInterface uiCallback) {
        super(md5Store, deviceInfoListener);
        this.settings = settings;
        this.md5Store = md5Store;
        this.deviceInfoListener = deviceInfoListener;
        this.callback = uiCallback;
        taskFactory = new TaskResultHandler(this);
    }

    /**
     * preps list of md5 files for delivery to MP200
     * @param md5FileHashMap - HashMap<String, byte[]>: represents the md5 filenames mapped to the file bytes, to be transmitted
     */
    private void writeMd5Files(HashMap<String, byte[]> md5FileHashMap) {
        // Writes files in HashMap iteration order, which is unspecified, so no file order can be
        // relied on.
        logInfo("writeMD5FilesFromGatewayToMP200");
        for (String fileName : md5FileHashMap.keySet()) {
            // Checking aborted before each file lets cancelUpdate stop between writes; the
            // connected notice below is still sent after an early break.
            if (aborted) break;
            writeMd5File(fileName, md5FileHashMap.get(fileName));
        }
        notifyConnected();
    }

    /**
     * Determines if a specific thread is alive
     * @param thread - Thread: the thread in question
     * @return boolean indicating status
     */
    private boolean isThreadAlive(Thread thread)
    {
        // The null check covers a thread that was never created, so a first request is always
        // allowed.
        return thread != null && thread.isAlive();
    }

    /**
     * checks terminal config and applies it to sessionstate
     * @param merchantCapabilities
     */
    private void applyMerchantCapabilities(JSONObject merchantCapabilities) {
        // ConfigApplier checks the user's terminal config against the capabilities wrapped under
        // the "mp200" key. Success applies the config and returns, and an MP200Exception means the
        // two are incompatible, which turns EMV off.
        TerminalConfig terminalConfig = SessionState.userTerminalConfig;
        boolean debitEnabled = false;
        try {
            new ConfigApplier().apply(terminalConfig, JsonUtil.wrap("mp200", merchantCapabilities));
            applyTerminalConfig();
            logInfo("User settings are compatible with merchant capabilities");
            return;
        } catch (MP200Exception e) {
            logTagged(tag, "User requested terminal configuration settings which are not compatible with processing capabilities, EMV disabled: " + e.getDetail());
            SessionState.emvEnabled = false;
            // EMV is off, but set the msrDebitEnabled if we can
            try {
                // True only when the user config enables MSR debit, the capabilities contain the
                // "pin_debit" key, and getBoolean("pin_debit") returns true; if the value is not
                // a boolean, getBoolean throws and the catch below sets false.
                debitEnabled = terminalConfig.isEnable_debit_msr()
                        && merchantCapabilities.has("pin_debit")
                        && merchantCapabilities.getBoolean("pin_debit");
                SessionState.msrDebitEnabled = debitEnabled;
            } catch (JSONException jsonException) {
                logTagged(tag, "failed to set msrDebitEnabled due to JSONException, setting to false");
                SessionState.msrDebitEnabled=false;
                jsonException.printStackTrace();
            }
        } catch (JSONException e) {
            logInfo("UpdateCheck failed. Disabling EMV");
            SessionState.emvEnabled = false;
            e.printStackTrace();
        }
    }

    /**
     * Sets the connected flag, then tells the UI callback it is connected and sets the status text
     * to "Connected".
     */
    private void notifyConnected() {
        setConnected(true);
        callback.onConnected();
        callback.onStatusChanged("Connected");
    }

    /**
     * gets ksn info and device info from the reader and caches the device info
     * @param notify boolean indicating if we should perform a call to the deviceInfoListener
     * @return hashmap representing all of the deviceinfo keys / values
     */
    protected HashMap<String, String> fetchDeviceInfo(boolean notify) {
        // Clearing ksnInfo first matters because onTaskResult ignores null results, so a stale
        // value would otherwise survive a KSN task that returned nothing.
        SessionState.ksnInfo = null;
        Task ksnTask = taskFactory.requestKsnInfo(deviceHandle);
        log("Got KSN Task, executing");
        ksnTask.execute();
        log("Waiting for ksnTask to complete");
        // The tasks run one after another: waitForTask blocks until the KSN task completes before
        // the device-info task is created.
        waitForTask();
        log("ksnTask completed");
        Task deviceInfoTask = taskFactory.requestDeviceInfo(deviceHandle);
        log("Got KSN Task, executing deviceInfoTask");
        deviceInfoTask.execute();
        waitForTask();
        log("deviceInfoTask completed");
        // Device info is cached as deviceinfo.json under devicePath. Entries that fail to go into
        // the JSON are skipped, and a failed write is only logged.
        if (SessionState.deviceInfo != null) {
            JSONObject deviceInfoJson = new JSONObject();
            for (String key : SessionState.deviceInfo.keySet()) {
                try {
                    deviceInfoJson.put(key, SessionState.deviceInfo.get(key));
                } catch (JSONException e) {
                    // entries that can't be stored are left out of the cache
                }
                log("Key = " + key + "   |  Value = " + SessionState.deviceInfo.get(key));
            }

            try {
                writeCacheFile(SessionState.devicePath, "deviceinfo.json", deviceInfoJson.toString());
            } catch (MP200Exception e) {
                log("Failed to write device info cache: " + e.getDetail());
            }
        }

        // The listener hears only when notify is true and info exists; the returned map may be
        // null if the device-info task produced no result.
        if (SessionState.deviceInfo != null) {
            log("Calling back deviceInfo = " + SessionState.deviceInfo.toString());
            if (notify) {
                deviceInfoListener.onDeviceInfo(SessionState.deviceInfo);

            }
        }
        return SessionState.deviceInfo;
    }

    /**
     * gets info on either merchant's capabilities or their gateway info
     * @param wantCapabilities - boolean indicating capabilities(true) or gatewayinfo(false)
     * @param stopFlag - second flag passed on to the capabilities task
     * @return JSONObject representing the requested info
     * @throws MiddlewareException - Thrown if this method is unable to do it's job for some reason
     */
    protected JSONObject fetchCapabilitiesOrInfo(final boolean wantCapabilities, final boolean stopFlag) throws MiddlewareException {
        // Returns a stored value at once. Otherwise it starts a background task and returns null,
        // and the result comes later through onCapabilitiesReceived or onGatewayInfoReceived; it
        // throws if a fetch of the same kind is still running.
        log("Getting " + (wantCapabilities ? "capabilities" : "info"));
        if (wantCapabilities) {
            // if capabilities are available, serve them
            if (SessionState.merchantCapabilitiesJson != null) {
                logTagged(tag,"Singleton has capabilities");
                try {
                    // A fresh JSONObject is built from the stored value on each call, so callers
                    // do not share one object for capabilities.
                    return new JSONObject(SessionState.merchantCapabilitiesJson);
                } catch (Exception e) {
                    throw new MiddlewareException("Merchant capabilities not available due to JSON error");
                }
            }
            //otherwise if not available, are we in the process of getting them?  if so, throw
            if (isThreadAlive(capabilitiesThread)) {
                throw new MiddlewareException("Merchant capabilites have already been requested, please wait for callback");
            }
            //otherwise get them
            capabilitiesThread = new Thread() {
                @Override
                public void run() {
                    Task getMerchantCapabilitiesTask =
                            taskFactory.requestCapabilities(wantCapabilities, stopFlag);
                    getMerchantCapabilitiesTask.execute();
                }
            };
            capabilitiesThread.start();
        } else {
            if (SessionState.gatewayInfo != null) {
                try {
                    // Gateway info is returned as the same JSONObject held in SessionState, so a
                    // caller changing it changes the stored one.
                    return SessionState.gatewayInfo;
                } catch (Exception e) {
                    throw new MiddlewareException("Merchant capabilities not available");
                }
            }
            if(isThreadAlive(gatewayInfoThread)){
                throw new MiddlewareException("Gateway info has already been requested, please wait for callback");
            }
            gatewayInfoThread = new Thread(){
                @Override
                public void run(){
                    Task getMerchantCapabilities = taskFactory.requestCapabilities(wantCapabilities, stopFlag);
                    getMerchantCapabilities.execute();
                }
            };
            gatewayInfoThread.start();
        }
        // Null tells the caller a fetch was started and the answer will arrive by callback.
        return null;
    }

    /**
     * starts the reader configuration update
     */
    protected void startUpdates() {
        // The update runs on its own thread. If no capabilities are stored, it first runs a
        // CapabilitiesTask with {true, true}. It then starts checksum requests for four config
        // files and asks for capabilities, which either returns them or starts a fetch.
        updateThread = new Thread() {
            @Override
            public void run() {
                callback.onStatusChanged("MP200 reader is updating");
                // Resetting aborted here keeps an earlier cancelUpdate from stopping this new run.
                aborted = false;
                logTagged(tag, "StartUpdates called");
                if (SessionState.merchantCapabilitiesJson == null) {
                    TaskRunner taskRunner = taskFactory.taskRunner;
                    taskRunner.new CapabilitiesTask(taskFactory, new boolean[]{true, true}, true).execute();
                }
                computeMd5s(new String[]{"UDOL_Config.txt", "emv_config.xml", "emvcl_config.xml", "disp_config.txt"});
                try {
                    logTagged(tag,"Getting User Capabilities");
                    fetchCapabilitiesOrInfo(true, false);
                } catch (MiddlewareException e) {
                    // A failure such as an already-running capabilities request is only logged;
                    // the checksum flow continues regardless.
                    logTagged(tag,"Exception caught: " + e.getCause());
                }
            }
        };
        updateThread.start();
    }

    /**
     * fetches md5 files from gateway and writes missing files to MP200
     * @param missingHashMap - LinkedHashMap<String, String>: Represents the files which do not match from the merchant
     */
    protected void fetchMd5sFromGateway(final LinkedHashMap<String, String> missingHashMap) {
        // The gateway task's result arrives in onTaskResult as GET_MD5_FILE_FROM_GATEWAY, which
        // passes the file bytes to writeMd5Files.
        TaskRunner taskRunner = taskFactory.taskRunner;
        Task task = taskRunner.new Md5GatewayTask(taskFactory, missingHashMap,true);
        task.execute();
    }

    /**
     * gets checksums of files from device
     * @param filesToMd5 - array of filenames from which to retrieve checksums
     */
    protected void computeMd5s(final String [] filesToMd5) {
        // For each file, it queues the null-terminated file name in md5Store, records the name in
        // md5Files, and waits for the reader's reply before the next one. onMd5Finished runs on
        // the same thread afterwards.
        md5StartTime = System.currentTimeMillis();
        md5Thread = new Thread() {
            @Override
            public void run() {
                // Prepares a Looper for this new thread so Android handler-based code created on
                // it can run; each call starts a fresh thread, so prepare runs once per thread.
                Looper.prepare();
                logTagged(tag,"Getting MD5s");
                int i = 0;
                // With an empty array nothing is requested and onMd5Finished is never called, so
                // no connected notice comes from this path.
                if (filesToMd5.length > i) {

                    for (String file : filesToMd5) {
                        // An abort returns without calling onMd5Finished, so neither the
                        // comparison nor a connected notice follows.
                        if (aborted) return;
                        SessionState.md5InProgress = true;
                        logDebug(tag,"Getting MD5 of " + file);
                        byte[] md5_command = Mp200PayloadBuilder.buildNullTerminatedString(file);
                        SessionState.md5Files.add(file);
                        md5Store.add(md5_command);
                        waitForTask();
                        log("\n");
                    }
                    onMd5Finished();
                }
            }
        };
        md5Thread.start();
    }

    /**
     * called when md5 completes on mp200, compares the device checksums with the merchant's and fetches mismatched files from the gateway
     */
    protected void onMd5Finished() {
        // Compares the reader's checksums with the capabilities' file list for the chosen CVM set,
        // collects absent or differing files in md5Missing, and either fetches them or reports
        // connected.
        md5FinishedTime = System.currentTimeMillis();
        logTagged(tag,"onMD5Finished in " + (md5FinishedTime - md5StartTime) +"ms");
        JSONObject merchantInfo;
        if (SessionState.merchantCapabilitiesJson != null) {
            try {
                merchantInfo = new JSONObject(SessionState.merchantCapabilitiesJson);
            } catch (JSONException e) {
                log("Bad JSON, disabling EMV");
                SessionState.emvEnabled = false;
                e.printStackTrace();
                notifyConnected();
                return;
            }
            // Capabilities are applied before the file comparison; this may turn EMV off, but the
            // comparison still runs.
            applyMerchantCapabilities(merchantInfo);

            JSONObject config = new JSONObject();
            try {
                // Without an "emv" section, EMV, contactless and quick chip are all turned off and
                // no files are compared.
                config = merchantInfo.getJSONObject("emv");
            } catch (JSONException e) {
                logTagged(tag, "EMV not found in merchant capabilities.. disabling EMV, contactless and quickChip");
                SessionState.emvEnabled = false;
                SessionState.quickChipEnabled = false;
                SessionState.contactlessEnabled = false;
                notifyConnected();
                return;
            }
            boolean userWantsTipAdjust = SessionState.tipAdjustEnabled;
            logTagged(tag,"tipadjust in singelton? " + SessionState.tipAdjustEnabled);

            JSONArray merchCvmList;
            try {
                // the merchant's tip_adjust flag is only read when the user wants tip adjust
                boolean tipAdjust = userWantsTipAdjust && config.getBoolean("tip_adjust");
                merchCvmList = merchantInfo.getJSONObject("emv").getJSONObject("configs").getJSONArray(tipAdjust ? "tipadjust" : "allcvm");
            } catch (JSONException e) {
                logTagged(tag,"'configs' Parameter not found");
                notifyConnected();
                return;
            }
            try {
                // A missing "quickchip" key means quick chip is off rather than kept at its old
                // value.
                SessionState.quickChipEnabled = config.getBoolean("quickchip");
            } catch (JSONException e) {
                logTagged(tag,"'quickchip' Parameter not found");
                SessionState.quickChipEnabled = false;
            }
            // Each entry's expected checksum is compared with the reader's, ignoring case; for
            // example, "ab12" and "AB12" match and the file is skipped. A file that is absent or
            // differs is put in md5Missing as name to expected checksum.
            int j = 0;
            while (j < merchCvmList.length()) {
                // Aborting mid-scan returns with no fetch and no connected notice.
                if (aborted) return;
                try {
                    JSONObject cvm = merchCvmList.getJSONObject(j);
                    if (cvm == null) {
                        logDebug(tag,"No configObject found, continue");
                    } else {
                        String merchFile = cvm.getString("file");
                        if (merchFile == null) {
                            logDebug(tag,"No merchFile found, continue");
                        } else {
                            String merchMD5 = cvm.getString("md5");
                            if (merchMD5 == null) {
                                logDebug(tag,"No merchMD5 found, continue");
                            } else {
                                // md5Map holds the checksums the reader reported, keyed by file
                                // name.
                                String deviceMD5 = SessionState.md5Map.get(merchFile);
                                if (deviceMD5 == null) {
                                    logDebug(tag,"File not found on the device, adding to list");
                                    SessionState.md5Missing.put(merchFile, merchMD5);
                                } else {
                                    logTagged(tag,"MerchMD5: " + merchMD5.toUpperCase());
                                    logTagged(tag,"DeviceMD5: " + deviceMD5.toUpperCase());
                                    if (!merchMD5.toUpperCase().equals(deviceMD5.toUpperCase())) {
                                        logTagged(tag, "Mismatch MD5 on " + merchFile);
                                        SessionState.md5Missing.put(merchFile, merchMD5);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // An entry that lacks "file" or "md5" ends the scan.
                    logTagged(tag,"Parameter 'file' or 'md5' not found");
                    e.printStackTrace();
                    notifyConnected();
                    return;
                }
                j++;

            }
            // When files are missing, the connected notice comes later from writeMd5Files after
            // the gateway returns them.
            if (SessionState.md5Missing.size() > 0) {
                logInfo("MD5List size > 0.. starting get from gateway");
                fetchMd5sFromGateway(SessionState.md5Missing);
            } else {
                logInfo("MD5List size <= 0, up to date!");
                notifyConnected();
            }
        } else {
            log("Merchant Capabilities null");
            SessionState.emvEnabled = false;
            notifyConnected();
        }
    }

    /**
     * message handler / interpreter for events from uereader
     * @param error - ErrorCode: Represents an error state reported by the mp200
     */
    protected void onError( ErrorCode error )
    {
        log("error received: " + error);
        // INVALID_FILE retries the file update, and UPDATE_ALREADY_STARTED is passed to
        // reportError. Codes not listed here are ignored.
        switch ( error )
        {
            case INVALID_FILE:
                retryFileUpdate();
                break;

            case UPDATE_ALREADY_STARTED:
                reportError(error);
                break;

            case INVALID_KEY:
            case UNKNOWN_B_ERROR:
                // These two errors lead to a key request only while a KSN request is pending;
                // sendKeyRequest is then called with index 0 and the fixed key string shown.
                log("Got invalid key. waitingKSN: " + waitingKsn);
                if(waitingKsn){
                    sendKeyRequest(0, "FFFFFFFFFFFFFFFFFFFF",false);
                }
                break;

            case INVALID_PARAMETER:
            case INVALID_COMMAND:
                // The reader is marked not ready before the KSN request restarts.
                setReaderState(false);
                restartKsnRequest();
                break;
            default:
                break;
        }
    }

    /**
     * overrides default to send messages to our internal logging from reader base
     * @param message - String representing the log message
     */
    @Override
    void log(String message) {
        // Uses the runtime class's simple name as the tag, so a subclass would log under its own
        // name.
        logDebug(this.getClass().getSimpleName(), message);
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * cancels the update process
     */
    protected void cancelUpdate() {
        log("cancelUpdate called");
        log("emv enabled? " + SessionState.emvEnabled);
        // Setting aborted first lets running loops stop at their next check before state is
        // cleared and files are deleted.
        aborted = true;
        clearUpdateFiles();
        SessionState.updateActive = false;
        SessionState.updateCancelled = true;
       
    }

    /**
     * clears the update state and deletes the cached configuration files
     */
    void clearUpdateFiles() {
		log("Clearing update vars");
		// Session state is cleared before the cache files are looked up. Each on-disk name comes
		// from hashName with filesKey, so the files are not stored under the literal names shown,
		// and delete results are not checked.
		SessionState.clear();
        if(SessionState.devicePath != null) {
            File devicePath = new File(SessionState.devicePath);
            File cachedMP200Config = new File(devicePath, hashName(SessionState.filesKey, "cachedmp200config.json"));
            if (cachedMP200Config.exists()) {
                log("deleting CACHED_MP200_CONFIG");
                cachedMP200Config.delete();
            } else {
                log("CACHED_MP200_CONFIG does not exist");
            }
            File middleWareManifest = new File(devicePath, hashName(SessionState.filesKey, "middlware_manifest.json"));
            if (middleWareManifest.exists()) {
                log("deleting MIDDLEWARE_MANIFEST");
                middleWareManifest.delete();
            } else {
                log("CACHED_MP200_CONFIG does not exist");
            }
            File merchCapFile = new File(devicePath, hashName(SessionState.filesKey, "merchconfig.json"));
            if (merchCapFile.exists()) {
                log("deleting MERCH_CAPABILITIES_FILE");
                merchCapFile.delete();
            } else {
                log("CACHED_MP200_CONFIG does not exist");
            }
            File cachedTermConfig = new File(devicePath, hashName(SessionState.filesKey, "userterminalconfig.json"));
            if (cachedTermConfig.exists()) {
                log("deleting CACHED_VALID_CONFIG");
                cachedTermConfig.delete();
            } else {
                log("CACHED_MP200_CONFIG does not exist");
            }
            File merchInfo = new File(devicePath, hashName(SessionState.filesKey, "merchinfo.json"));
            if (merchInfo.exists()) {
                log("deleting MERCH_INFO_FILE");
                merchInfo.delete();
            } else {
                log("CACHED_MP200_CONFIG does not exist");
            }
        } else {
            logTagged(tag, "filesDir is null here. Cannot delete cached files");
        }
    }

    /**
     * Creates tasks through its TaskRunner and receives their callbacks: results are stored in
     * SessionState, while errors, capabilities and gateway info go to the UI callback.
     */
    class TaskResultHandler implements TaskCallback {
        private final ReaderBase owner;
        private TaskRunner taskRunner;
        TaskCallback self;

        protected TaskResultHandler(ReaderBase owner) {
            this.owner = owner;
            self = this;
            // Fields start null, so this check always creates the runner in the constructor; the
            // same checks in the request methods only recreate it if it has become null.
            if (taskRunner == null) {
                taskRunner = new TaskRunner(this.owner);
                self = this;
            }
        }


        Task requestKsnInfo(final Object deviceHandle) {
            if (taskRunner == null) {
                taskRunner = new TaskRunner(owner);
                self = this;
            }
            return taskRunner.createTask(self, TaskType.GET_KSN_INFO, deviceHandle, false);
        }

        Task requestCapabilities(final boolean wantCapabilities, final boolean forceLatest) {
            if (taskRunner == null) {
                taskRunner = new TaskRunner(owner);
            }
            // The two flags are packed into one boolean array that serves as the task's argument.
            return taskRunner.createTask(self, TaskType.GET_MERCHANT_CAPABILITIES, new boolean[]{wantCapabilities, forceLatest}, true);
        }


        @Override
        public void onTaskFinished() {
            log("onTaskFinished - name = ");
        }

        @Override
        public void onTaskResult(TaskType type, Object result) {
            logDebug(tag,"Got result from " + type);
            // Null results are dropped, so the SessionState field for that type keeps whatever it
            // held before.
            if (result == null) {
                logDebug(tag,"Result is null, ignoring");
                return;
            }
            logDebug(tag,"Result = " + result.toString());

            switch (type) {
                case GET_KSN_INFO:

                    // The casts are unchecked, so a result of any other type throws
                    // ClassCastException here.
                    SessionState.ksnInfo = (HashMap) result;
                    break;
                case GET_DEVICE_INFO:
                    SessionState.deviceInfo = (HashMap<String, String>) result;
                    break;
                // The capabilities themselves arrive through onCapabilitiesReceived; here the
                // finish is only logged.
                case GET_MERCHANT_CAPABILITIES:
                    logTagged(tag,"GET_MERCHANT_CAPABILITIES finished");
                    break;
                case GET_MD5_FILE_FROM_GATEWAY:
                    logTagged(tag, "Got MD5 Files from Gateway ");
                    // Writing the files ends with notifyConnected, which completes the update path
                    // started in onMd5Finished.
                    writeMd5Files((HashMap<String, byte[]>) result);
                    break;
                default:
                    logDebug(tag,"Default condition hit with" + type);
            }

        }


        @Override
        public void onTaskException(MP200Exception e, boolean emvDisabled) {

            // Task exceptions are only logged; the emvDisabled flag is not applied to SessionState
            // here.
            logDebug(tag,"Task Exception caught: " + e.getReason());
            logDebug(tag,"Exception reason: " + e.getDetail());

            logDebug(tag,"Disable EMV? " + emvDisabled);
        }
        @Override
        public void onError(UE_ERROR error) {
            // Errors from tasks go straight to the UI callback with no local handling.
            callback.onError(error);
		}

		@Override
		public void onCapabilitiesReceived(JSONObject capabilities) {
			// Capabilities fetched by a task reach the UI through this callback, matching the null
			// returned earlier by fetchCapabilitiesOrInfo.
			callback.onMerchantCapabilitiesReceived(capabilities);
		}


        Task requestDeviceInfo(Object deviceHandle) {
            if (taskRunner == null) {
                taskRunner = new TaskRunner(owner);
                self = this;
            }
            // Device info uses the same false final argument as the KSN request, unlike the
            // capabilities request.
            return taskRunner.createTask(self, TaskType.GET_DEVICE_INFO, deviceHandle, false);
        }

		@Override
		public void onGatewayInfoReceived(JSONObject gatewayInfo) {
			// Gateway info fetched in the background reaches the UI here rather than as a return
			// value.
			callback.onGatewayInfoReceived(gatewayInfo);
		}
    }
}
