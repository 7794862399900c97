package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Talks to the reader for the update: sends its requests through the Md5Store, waits for the
 * answers that ConnectionHandler hands to this controller, and passes them to the waiting task.
 */
abstract class ReaderBase implements ReaderController {
    /** Second byte of the reader's F6 control commands. */
    static final byte KSN = 0x01, DEVICE_INFO = 0x02, CANCEL = 0x03, REBOOT = 0x04;
    private static final int BLOCK = 1024;

    protected boolean aborted;
    protected Object deviceHandle;
    protected boolean waitingKsn;
    private final Md5Store md5Store;
    private final ConnectionListener listener;
    private TaskCallback taskCallback;
    private boolean retried;
    private DebugLogger logger;

    ReaderBase(Md5Store md5Store, ConnectionListener listener) {
        this.md5Store = md5Store;
        this.listener = listener;
    }

    /** Asks the reader for the KSN or the device info; the answer goes to callback. */
    void request(TaskCallback callback, TaskType type) {
        taskCallback = callback;
        if (type == TaskType.GET_KSN_INFO)
            waitingKsn = true;
        else
            DeviceState.expectingDeviceInfo = true;
        md5Store.add(Mp200PayloadBuilder.wrapWithHeader(type == TaskType.GET_KSN_INFO ? KSN : DEVICE_INFO));
    }

    /** Hands the reader's answer to the task that asked for it and ends waitForTask. */
    void deliver(TaskType type, Object result) {
        if (taskCallback != null) {
            taskCallback.onTaskResult(type, result);
            taskCallback.onTaskFinished();
        }
        md5Store.answer();
    }

    /** Blocks until the reader answers the last command, or gives up after the socket timeout. */
    void waitForTask() {
        try {
            if (!md5Store.await())
                logInfo("The reader did not answer");
        } catch (InterruptedException e) {
            aborted = true;
        }
    }

    /** Selects the file for writing and writes it in numbered blocks, each answered by the reader. */
    void writeMd5File(String name, byte[] data) {
        try {
            md5Store.add(Mp200PayloadBuilder.buildFileSelect(name, false));
            waitForTask();
            for (int block = 0; block * BLOCK < data.length && !aborted; block++) {
                byte[] part = Arrays.copyOfRange(data, block * BLOCK, Math.min(data.length, (block + 1) * BLOCK));
                md5Store.add(Mp200PayloadBuilder.buildWriteFile(part, String.format("%04X", block)));
                waitForTask();
            }
        } catch (MiddlewareException e) {
            reportError(e.errorCode);
        }
    }

    static void writeCacheFile(String dir, String name, String data) throws MP200Exception {
        if (dir == null)
            throw new MP200Exception(ErrorCode.GENERAL_IO_EXCEPTION, "No folder for " + name);
        try (FileWriter out = new FileWriter(new File(dir, hashName(SessionState.filesKey, name)))) {
            out.write(data);
        } catch (IOException e) {
            throw new MP200Exception(ErrorCode.GENERAL_IO_EXCEPTION, e.getMessage());
        }
    }

    /** The cache file's name on disk, keyed so that each key keeps its own files. */
    static String hashName(String key, String name) {
        return UUID.nameUUIDFromBytes((key + "/" + name).getBytes()).toString();
    }

    /** Takes the user's terminal config, once it fits the merchant capabilities. */
    void applyTerminalConfig() {
        TerminalConfig config = SessionState.userTerminalConfig;
        SessionState.emvEnabled = config.isEnable_emv();
        SessionState.msrDebitEnabled = config.isEnable_debit_msr();
        SessionState.tipAdjustEnabled = config.isEnable_tip_adjust();
        SessionState.contactlessEnabled = config.isEnable_contactless();
    }

    void reportError(ErrorCode error) {
        listener.onError(error, false);
    }

    /** Sends a refused file command once more; when it is refused again the update goes on. */
    void retryFileUpdate() {
        retried = !retried;
        if (retried)
            md5Store.resend();
        else
            md5Store.answer();
    }

    /** Reports key slot index's KSN to the task that asked for it. */
    void sendKeyRequest(int index, String key, boolean waiting) {
        waitingKsn = waiting;
        HashMap<String, String> ksn = new HashMap<>();
        ksn.put("KSN", key);
        ksn.put("keyIndex", String.valueOf(index));
        deliver(TaskType.GET_KSN_INFO, ksn);
    }

    /** A reader that is not ready forgets the answers it was waiting for. */
    void setReaderState(boolean ready) {
        if (!ready) {
            waitingKsn = false;
            DeviceState.expectingDeviceInfo = false;
        }
    }

    void restartKsnRequest() {
        request(taskCallback, TaskType.GET_KSN_INFO);
    }

    @Override
    public void setReadResult(int readCode, String rawData, boolean bypass) {
        if (waitingKsn) {
            sendKeyRequest(readCode, rawData, false);
            return;
        }
        // the MD5s come back in the order they were asked for
        if (!SessionState.md5Files.isEmpty())
            SessionState.md5Map.put(SessionState.md5Files.remove(0), rawData);
        md5Store.answer();
    }

    @Override
    public void setWriteResult(boolean ok) {
        if (!ok)
            logInfo("The reader refused the command");
        md5Store.answer();
    }

    @Override
    public void retryCommand() {
        md5Store.resend();
    }

    /** The reader is restarting: stop the update and release whoever waits for it. */
    @Override
    public void resetDevice() {
        aborted = true;
        md5Store.answer();
    }

    void log(String message) {
        logDebug(getClass().getSimpleName(), message);
    }

    void logInfo(String message) {
        logTagged(getClass().getSimpleName(), message);
    }

    void logTagged(String tag, String message) {
        logger().info(tag, message);
    }

    void logDebug(String tag, String message) {
        logger().debug(tag, message);
    }

    private DebugLogger logger() {
        if (logger == null)
            logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
        return logger;
    }
}
