package com.talvilin.middleware.publicclasses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talvilin.middleware.struct.UE_ERROR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class UEMiddlewareSaleTest {

    /** Connects to the paired reader, syncs its files from the gateway and starts a sale as the app does. */
    @Test
    public void saleSyncsTheReaderAndStopsAtTheStartCommand() throws Exception {
        byte[] emvConfig = "<emv/>".getBytes();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(emvConfig)));
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/gate", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes());
            byte[] answer = (request.contains("UMcommand=merchant%3Acapabilities")
                    ? "{\"emv\":{\"configs\":{\"allcvm\":[{\"file\":\"emv_config.xml\",\"md5\":\"" + md5 + "\"}]}}}"
                    : String.format("%x", new BigInteger(1, emvConfig))).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gate.start();
        CardReader reader = CardReader.pair("00:11:22:33:44:55");
        List<String> calls = new CopyOnWriteArrayList<>();
        UEMiddleware[] middleware = new UEMiddleware[1];
        UEMiddlewareInterface app = (UEMiddlewareInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UEMiddlewareInterface.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (method.getName().equals("onError") ? " " + args[0] : ""));
                    if (method.getName().equals("onConnected")) {
                        HashMap<String, String> sale = new HashMap<>();
                        sale.put("command", "cc:sale");
                        sale.put("amount", "12.50");
                        middleware[0].startTransaction(sale, "key", "pin", false, false);
                    }
                    return null;
                });
        middleware[0] = new UEMiddleware("MP200", RuntimeEnvironment.getApplication(), app, null);
        middleware[0].setTerminalConfig(new TerminalConfig("", true, false, false, true));
        middleware[0].connect("BT", "key", "pin", "http://127.0.0.1:" + gate.getAddress().getPort());
        for (int i = 0; i < 500 && !calls.toString().contains("onError"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        gate.stop(0);

        assertEquals(4, reader.received().stream().filter(payload -> payload[0] == (byte) 0x84).count());
        assertEquals("<emv/>", new String(reader.file("emv_config.xml")));
        // the start command's blanked terminal id cannot be parsed (Mp200PayloadBuilder.buildTerminalId)
        assertEquals("onError " + UE_ERROR.UNHANDLED_EXCEPTION, calls.get(calls.size() - 1));
        assertEquals(true, calls.contains("onConnected"));
    }
}
