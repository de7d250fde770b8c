package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.net.Loopback;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Downloads through the SDK's network interface from a loopback HTTP server of the test's own. */
public class DownloadManagerTest extends SdkTestBase {

    private static final byte[] CONTENT = new byte[20_000];
    private HttpServer http;

    @Before
    public void startHttp() throws Exception {
        assertEquals("000000", initSdk().getResultID());
        CONTENT[1] = (byte) 0xFF;
        http = Loopback.serve(null, exchange -> {
            exchange.sendResponseHeaders(200, CONTENT.length);
            exchange.getResponseBody().write(CONTENT);
            exchange.close();
        });
    }

    @After
    public void stopHttp() {
        http.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/a.bin";
    }

    @Test
    public void syncDownloadWritesTheFile() throws Exception {
        File file = new File(context.getCacheDir(), "sync.bin");
        Result result = new DownloadManager().download(url(), file.getPath());

        assertEquals("000000", result.getResultID());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void asyncDownloadReportsStartProgressAndFile() throws Exception {
        List<Object> events = new ArrayList<>();
        new DownloadManager().download(url(), "async.bin", new File(context.getCacheDir(), "dl"),
                new NetworkInterface.NetworkDownloadCallback() {
                    public void onStart() { events.add("start"); }
                    public void onProgress(int progress, int max) {
                        assertTrue(progress + "/" + max, progress <= max);
                        events.add(progress + "/" + max);
                    }
                    public void onSucceed(File result) { events.add(result); }
                    public void onFailed(String errorMsg) { events.add("failed " + errorMsg); }
                });
        idleUntil(() -> events.get(events.size() - 1) instanceof File || events.get(events.size() - 1).toString().startsWith("failed"));

        assertEquals("start", events.get(0));
        assertTrue(events.contains(CONTENT.length + "/" + CONTENT.length));
        assertArrayEquals(CONTENT, Files.readAllBytes(((File) events.get(events.size() - 1)).toPath()));
    }
}
