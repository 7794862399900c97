/*
 * Stand-in for the MP200 card reader, a Bluetooth device. It answers the middleware's frames on
 * the serial stream (LEN_HI LEN_LO | payload | LRC, the LRC being the XOR of the payload): it
 * keeps configuration files and answers their MD5s, answers the KSN and the device info, takes
 * file selects and writes, cancel and reboot, and refuses any other command with B3 (invalid
 * command). It reads no card.
 */
package standin.reader;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardReader extends Thread {
    private static final byte[] KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};
    private final DataInputStream fromHost;
    private final OutputStream toHost;
    private final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private String selected;

    public CardReader(InputStream fromHost, OutputStream toHost) {
        super("MP200 stand-in");
        this.fromHost = new DataInputStream(fromHost);
        this.toHost = toHost;
        setDaemon(true);
    }

    /** Pairs a reader with the app under Robolectric: a bonded device whose serial socket it serves. */
    public static CardReader pair(String address) throws IOException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        ShadowBluetoothSocket socket = Shadows.shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        CardReader reader = new CardReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        reader.start();
        return reader;
    }

    /** The file's content, or null when the reader has no such file. */
    public byte[] file(String name) {
        ByteArrayOutputStream content = files.get(name);
        return content == null ? null : content.toByteArray();
    }

    /** The payloads received, oldest first. */
    public List<byte[]> received() {
        return received;
    }

    @Override
    public void run() {
        while (true) {
            try {
                int length = fromHost.readUnsignedShort();
                if (length == 0)
                    continue;
                byte[] frame = new byte[length];
                fromHost.readFully(frame);
                byte[] payload = Arrays.copyOf(frame, length - 1);
                received.add(payload);
                send(lrc(payload) == frame[length - 1] ? handle(payload) : new byte[]{(byte) 0xB0, 0x02});
            } catch (EOFException e) {
                return;
            } catch (IOException e) {
                // a pipe reports itself broken while no host thread writes to it; keep listening
            }
        }
    }

    private byte[] handle(byte[] payload) throws IOException {
        switch (payload[0] & 0xFF) {
            case 0xF6:
                return control(payload[1]);
            case 0x84:
                return ok(md5(file(text(payload, 1))));
            case 0xA1:
                selected = text(payload, 2);
                if (payload[1] == 1)
                    files.put(selected, new ByteArrayOutputStream());
                return files.containsKey(selected) ? ok() : new byte[]{(byte) 0xB0, 0x11};
            case 0xA3:
                if (selected == null || !files.containsKey(selected))
                    return new byte[]{(byte) 0xB0, 0x11};
                files.get(selected).write(payload, 3, payload.length - 3);
                return ok();
            default:
                return new byte[]{(byte) 0xB0, 0x03};
        }
    }

    private byte[] control(byte command) {
        switch (command) {
            case 0x01:
                return ok(KSN);
            case 0x02:
                return ok(deviceInfo());
            case 0x03:
            case 0x04:
                return ok();
            default:
                return new byte[]{(byte) 0xB0, 0x03};
        }
    }

    /** vendor 8, product 16, serial 16, hardware 8, software 8 bytes of text, state, battery, misc 16. */
    private static byte[] deviceInfo() {
        String text = String.format("%-8s%-16s%-16s%-8s%-8s", "STANDIN", "MP200", "SN00000001", "HW1", "16082641");
        byte[] info = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 74);
        info[57] = 100;
        return info;
    }

    private static String text(byte[] payload, int from) {
        int end = from;
        while (end < payload.length && payload[end] != 0)
            end++;
        return new String(payload, from, end - from, StandardCharsets.US_ASCII);
    }

    private static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content == null ? new byte[0] : content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[]... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        for (byte[] part : data)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte lrc(byte[] payload) {
        byte lrc = 0;
        for (byte b : payload)
            lrc ^= b;
        return lrc;
    }

    private void send(byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write((payload.length + 1) >> 8);
        frame.write(payload.length + 1);
        frame.write(payload, 0, payload.length);
        frame.write(lrc(payload));
        synchronized (toHost) {
            toHost.write(frame.toByteArray());
            toHost.flush();
        }
    }
}
