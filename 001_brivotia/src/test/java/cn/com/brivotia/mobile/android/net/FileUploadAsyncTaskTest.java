/*
 * Runs a real multipart upload against a loopback HTTP server that records the request's
 * Content-Type and body and answers "ok". Callback events are collected in a list, and the test
 * idles until an event other than progress arrives, so a failure ends the wait as well. The server
 * is stopped in a finally block, and only then are the events and the recorded request checked.
 */
package cn.com.brivotia.mobile.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.SdkTestBase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Upload through IMSSdk.networkInterface to a loopback HTTP server of the test's own. */
public class FileUploadAsyncTaskTest extends SdkTestBase {

    @Test
    public void uploadSendsFileAndParamsAsMultipart() throws Exception {
        assertEquals("000000", initSdk().getResultID());
        List<String> received = new ArrayList<>();
        // The handler runs on the server's thread; received is read only after the wait for the
        // final callback.
        HttpServer http = Loopback.serve(null, exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 must equal the bytes of "ok" written below.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        File file = new File(context.getCacheDir(), "up.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        List<String> events = new ArrayList<>();
        try {
            IMSSdk.networkInterface.upload("http://127.0.0.1:" + http.getAddress().getPort() + "/up", "file", file,
                    Collections.singletonMap("user", "u1"), new NetworkInterface.NetworkUploadCallback() {
                        public void onStart() { }
                        public void onProgress(int progress, int max) {
                            // Every progress report must stay within its max.
                            assertTrue(progress + "/" + max, progress <= max);
                            events.add("progress");
                        }
                        public void onSucceed(String result) { events.add("succeed " + result); }
                        public void onFailed(String errorMsg) { events.add("failed " + errorMsg); }
                    });
            // Stops on succeed or failed; a failure then shows up in the event check below.
            idleUntil(() -> events.stream().anyMatch(e -> !e.equals("progress")));
        } finally {
            http.stop(0);
        }

        // Only the last two events are checked, because the number of progress reports is not
        // fixed.
        assertEquals(List.of("progress", "succeed ok"), events.subList(events.size() - 2, events.size()));
        assertTrue(received.get(0).startsWith("multipart/form-data; boundary="));
        String body = received.get(1);
        assertTrue(body.contains("name=\"user\"\r\n\r\nu1\r\n"));
        // The file part takes its filename from the File and is sent as application/octet-stream;
        // fields and file are separated by CRLF.
        assertTrue(body.contains("name=\"file\"; filename=\"up.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nfile content\r\n"));
    }
}
