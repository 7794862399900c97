/*
 * Runs a sale through UEMiddleware against a local gateway serving stubs/server/data and a paired
 * CardReader. A proxy plays the app: it records each callback and starts a cc:sale once
 * onConnected arrives. The test thread runs the main looper until an onError is seen, then checks
 * the files the reader received and the final error.
 */
package com.talvilin.middleware.publicclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvilin.middleware.struct.UE_ERROR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;
import standin.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class UEMiddlewareSaleTest {

    /** Connects to the paired reader, syncs its files from the gateway and starts a sale as the app does. */
    @Test
    public void saleSyncsTheReaderAndStopsAtTheStartCommand() throws Exception {
        Path data = Paths.get("stubs/server/data");
        StandIn gateway = StandIn.start(0, data, null);
        CardReader reader = CardReader.pair("00:11:22:33:44:55");
        // Callbacks append to this list while the polling loop reads it, which
        // CopyOnWriteArrayList allows without a ConcurrentModificationException.
        List<String> calls = new CopyOnWriteArrayList<>();
        // A one-slot array lets the lambda reach the middleware, which can only be built after the
        // proxy it takes.
        UEMiddleware[] middleware = new UEMiddleware[1];
        UEMiddlewareInterface app = (UEMiddlewareInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UEMiddlewareInterface.class}, (proxy, method, args) -> {
                    // onError is logged with its first argument so the last assertion can match
                    // the error code.
                    calls.add(method.getName() + (method.getName().equals("onError") ? " " + args[0] : ""));
                    if (method.getName().equals("onConnected")) {
                        HashMap<String, String> sale = new HashMap<>();
                        sale.put("command", "cc:sale");
                        sale.put("amount", "12.50");
                        middleware[0].startTransaction(sale, "ep-key-100", "ep-pin-100", false, false);
                    }
                    return null;
                });
        middleware[0] = new UEMiddleware("MP200", RuntimeEnvironment.getApplication(), app, null);
        middleware[0].setTerminalConfig(new TerminalConfig("", true, false, false, true));
        middleware[0].connect("BT", "ep-key-100", "ep-pin-100", "http://127.0.0.1:" + gateway.httpPort());
        // Runs at most 500 rounds, each running the queued main-looper tasks and then sleeping 20
        // ms, for some ten seconds of sleep. The loop stops at the first onError.
        for (int i = 0; i < 500 && !calls.toString().contains("onError"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        gateway.stop();

        // 0x84 leads a file-name command, as the frames in ReaderFramesTest show, so one is
        // expected for each of the four synced files.
        assertEquals(4, reader.received().stream().filter(payload -> payload[0] == (byte) 0x84).count());
        for (String file : new String[]{"UDOL_Config.txt", "emv_config.xml", "emvcl_config.xml", "disp_config.txt"})
            assertArrayEquals(file, Files.readAllBytes(data.resolve("readerConfigs").resolve(file)), reader.file(file));
        // the start command's blanked terminal id cannot be parsed (Mp200PayloadBuilder.buildTerminalId)
        assertEquals("onError " + UE_ERROR.UNHANDLED_EXCEPTION, calls.get(calls.size() - 1));
        // onConnected was seen, so the error came after the connection.
        assertEquals(true, calls.contains("onConnected"));
    }
}
