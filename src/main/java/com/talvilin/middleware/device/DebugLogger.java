package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;

/**
 * Writes to logcat and to the app's OnLog, and keeps the recent lines for getLogStream().
 */
class DebugLogger {
    private static final StringBuffer stream = new StringBuffer();
    private final OnLog onLog;

    DebugLogger(OnLog onLog) {
        this.onLog = onLog;
    }

    void debug(String tag, String msg) {
        Log.d(tag, msg);
        keep(tag, msg);
    }

    void info(String tag, String msg) {
        Log.i(tag, msg);
        keep(tag, msg);
    }

    void logError(String tag, String msg) {
        Log.e(tag, msg);
        keep(tag, msg);
    }

    private void keep(String tag, String msg) {
        String line = tag + ": " + msg;
        if (onLog != null)
            onLog.onLog(line);
        stream.append(line).append('\n');
        if (stream.length() > 65536)
            stream.delete(0, stream.length() - 32768);
    }

    static String stream() {
        return stream.toString();
    }
}
