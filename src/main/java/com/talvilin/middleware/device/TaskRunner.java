/*
 * createTask() chooses a Task by type. Capabilities or gateway-info fetches and configuration-file
 * fetches become inner tasks. Every other type becomes a task that calls owner.request(), and its
 * answer later comes back through the owner's deliver(). The gateway tasks call ask(), which runs
 * the request on the current thread and returns the raw text. Capabilities and gateway info are
 * also stored in SessionState.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the update's tasks: reader requests answered through the owner, and gateway fetches of the
 * merchant capabilities, the gateway info and the reader's configuration files. A gateway fetch
 * is a signed POST to /gate whose answer is read raw: JSON, or a file as hex.
 */
class TaskRunner {
    private final ReaderBase owner;

    TaskRunner(ReaderBase owner) {
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    Task createTask(final TaskCallback callback, final TaskType type, Object arg, boolean notify) {
        switch (type) {
            case GET_MERCHANT_CAPABILITIES:
                // This one type covers both fetches; arg[0] chooses between them.
                return new CapabilitiesTask(callback, (boolean[]) arg, notify);
            case GET_MD5_FILE_FROM_GATEWAY:
                return new Md5GatewayTask(callback, (LinkedHashMap<String, String>) arg, notify);
            default:
                return new Task() {
                    void execute() {
                        owner.request(callback, type);
                    }
                };
        }
    }

    /** Asks the gateway, signing the request as GatewayClient signs its own, and returns its raw answer. */
    private static String ask(String command, String parameters) {
        // A one-element array lets the anonymous handler store the answer. It stays "" if neither
        // handler method is called.
        final String[] answer = {""};
        GatewayClient client = GatewayClient.create(new ResponseHandler() {
            public void onRawResponse(String raw) {
                answer[0] = raw;
            }

            public void onResponse(HashMap<String, String> parsed, String raw) {
                answer[0] = raw;
            }
        }, DeviceState.getInstance().getLogConfig());
        // run() is invoked directly on this thread, so answer[0] is read only after the request
        // returns.
        client.new RequestThread(signed(client, command) + parameters, null, true).run();
        return answer[0];
    }

    static String signed(GatewayClient client, String command) {
        // The query starts with the key, a hash built from the command and pin, and the command.
        // Parameters that the caller appends must therefore begin with "&".
        return "UMkey=" + GatewayClient.formEncode(DeviceState.apiKey) + "&UMhash=" + client.buildHashedPath(command, null, null, DeviceState.pin)
                + "&UMcommand=" + GatewayClient.formEncode(command);
    }

    /** Fetches the merchant capabilities (what[0] true) or the gateway info, and keeps them. */
    class CapabilitiesTask extends Task {
        private final TaskCallback callback;
        private final boolean capabilities, notify;

        CapabilitiesTask(TaskCallback callback, boolean[] what, boolean notify) {
            this.callback = callback;
            // Only the first element is read; true selects the capabilities and false the gateway
            // info.
            this.capabilities = what[0];
            this.notify = notify;
        }

        void execute() {
            String raw = ask(capabilities ? "merchant:capabilities" : "gateway:info", "");
            try {
                // An answer that is not a JSON object, including the "" left when nothing
                // answered, throws here and is handled by the catch below.
                JSONObject json = new JSONObject(raw);
                if (capabilities)
                    SessionState.merchantCapabilitiesJson = json.toString();
                else
                    SessionState.gatewayInfo = json;
                // Both kinds of result are reported under GET_MERCHANT_CAPABILITIES. The extra
                // notify callback is what tells them apart.
                callback.onTaskResult(TaskType.GET_MERCHANT_CAPABILITIES, json);
                if (notify && capabilities)
                    callback.onCapabilitiesReceived(json);
                else if (notify)
                    callback.onGatewayInfoReceived(json);
            } catch (JSONException e) {
                // The raw answer becomes the exception's detail, so the caller sees what the
                // gateway returned.
                callback.onTaskException(new MP200Exception(ErrorCode.GENERAL_IO_EXCEPTION, raw), true);
            }
        }
    }

    /** Fetches each file and keeps those whose MD5 is the one the capabilities list. */
    class Md5GatewayTask extends Task {
        private final TaskCallback callback;
        private final LinkedHashMap<String, String> files;

        Md5GatewayTask(TaskCallback callback, LinkedHashMap<String, String> files, boolean notify) {
            this.callback = callback;
            this.files = files;
        }

        void execute() {
            // Holds only the files whose content matched its expected MD5.
            HashMap<String, byte[]> fetched = new HashMap<>();
            for (Map.Entry<String, String> file : files.entrySet()) {
                // The key is the file name; the value is the MD5 it must have.
                String hex = ask("config:file", "&UMfile=" + GatewayClient.formEncode(file.getKey())).trim();
                // The answer counts as hex only when it is an even number of hex digits. "0aFF"
                // becomes the bytes 0x0A, 0xFF, while "abc" or error text becomes an empty array.
                byte[] data = hex.matches("([0-9A-Fa-f]{2})*") ? ByteUtils.hexToBytes(hex) : new byte[0];
                // The comparison ignores case, so upper- and lower-case hex digests compare equal.
                if (md5Hex(data).equalsIgnoreCase(file.getValue()))
                    fetched.put(file.getKey(), data);
                else
                    callback.onTaskException(new MP200Exception(ErrorCode.INVALID_FILE, file.getKey()), false);
            }
            // Called once after the loop, even when files failed; each failure was already
            // reported on its own.
            callback.onTaskResult(TaskType.GET_MD5_FILE_FROM_GATEWAY, fetched);
        }
    }

    /**
     * Every Java platform must provide MD5, so the checked exception is only rethrown unchecked.
     */
    static String md5Hex(byte[] data) {
        try {
            return HexUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
