package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.xlog.XLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.logging.Level;

import org.junit.Test;

import stubs.server.StartPaths;
import stubs.server.StubServer;

public class IMSSdkTest extends SdkTestBase {

    @Test
    public void initializationRegistersTheDevice() {
        assertEquals("000000", initSdk().getResultID());
        assertTrue(server.area(StartPaths.class).devices().containsKey(IMSSdk.deviceIdentifier()));
    }

    @Test
    public void initializationWithListener() {
        Result[] got = new Result[1];
        IMSSdk.initialization(context, host(), "", server.get("appId"), server.get("appSecret"), r -> got[0] = r);
        assertEquals("000000", got[0].getResultID());
    }

    @Test
    public void initializationWithAppIndexTakesTheServersIndex() {
        set("A25", "07");
        Result[] got = new Result[1];
        IMSSdk.initializationWithAppIndex(context, host(), "", server.get("appId"), server.get("appSecret"), r -> got[0] = r);
        assertEquals("000000", got[0].getResultID());
        assertEquals("07", IMSSdk.appIndex);
    }

    @Test
    public void initializationWithNetworkImplReadsTheSwitches() {
        set("A02", "0");
        set("A11", "1");
        set("A24", "2");
        set("A27", "8");
        IMSDefaultNetworkImpl network = new IMSDefaultNetworkImpl(context, host(), "");
        assertEquals("000000", IMSSdk.initialization(context, network, server.get("appId"), server.get("appSecret")).getResultID());
        assertFalse(IMSSdk.isCertAvailable());
        assertTrue(IMSSdk.isCollaborative());
        assertTrue(IMSSdk.isTokenAvailable());
        assertEquals(2, IMSSdk.getSignAndTokenMode());
        assertEquals(8, IMSSdk.getOTPLength());
    }

    @Test
    public void wrongAppSecretIsRefused() {
        set("A14", "2");
        Result result = IMSSdk.initialization(context, host(), "", server.get("appId"), "d3Jvbmctc2VjcmV0");
        assertEquals("RS9000", result.getResultID());
    }

    @Test
    public void emptyServerAddressGivesIE1013() {
        assertEquals("IE1013", IMSSdk.initialization(context, "", "", "app", "secret").getResultID());
    }

    @Test
    public void noServerGivesIE1015() throws Exception {
        // a port held by a socket that does not listen: refused, and no other program can take it
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress("127.0.0.1", 0));
            Result result = IMSSdk.initialization(context, "127.0.0.1:" + socket.getLocalPort(), "", server.get("appId"), server.get("appSecret"));
            assertEquals("IE1015", result.getResultID());
        }
    }

    @Test
    public void versionJoinsJavaAndNativeVersions() {
        String[] parts = IMSSdk.version().split(":");
        assertEquals(2, parts.length);
        assertEquals(stubs.natives.IMSSdk.getVersionNative(null), parts[1]);
    }

    @Test
    public void deviceIdentifierIsStable() {
        initSdk();
        String id = IMSSdk.deviceIdentifier();
        assertFalse(id.isEmpty());
        assertEquals(id, IMSSdk.deviceIdentifier());
    }

    @Test
    public void deleteLogRemovesTheLogFolder() {
        initSdk();
        File logDir = new File(IMSSdk.getLogPath());
        XLog.d("deleteLog");
        idleUntil(logDir::exists);
        assertTrue(IMSSdk.deleteLog());
        assertFalse(logDir.exists());
        assertFalse(IMSSdk.deleteLog());
    }

    @Test
    public void logRecordsReachTheServer() {
        initSdk();
        IMSSdk.mLogger.info("record to the server");
        IMSSdk.mLogger.log(Level.SEVERE, "record with a null parameter", new String[]{"alice", null});
        idleUntil(() -> received("record to the server") && received("record with a null parameter"));
    }

    @Test
    public void logRecordsOfAStoppedServerAreSentAtTheNextInitialization() {
        initSdk();
        server.stop();
        File backup = new File(context.getCacheDir(), IMSSdk.BACKUP_LOG_FILE_NAME);
        IMSSdk.mLogger.info("first kept record");
        IMSSdk.mLogger.info("second kept record");
        idleUntil(() -> backup.length() > 0 && read(backup).contains("second kept record"));
        server = StubServer.start(0);
        assertEquals("000000", initSdk().getResultID());
        idleUntil(() -> received("first kept record") && received("second kept record"));
        assertFalse(backup.exists());
    }

    /** Whether the server got a log record holding the text (read under the list's lock, as the server adds to it). */
    private static boolean received(String text) {
        List<String> logs = server.area(StartPaths.class).logs();
        synchronized (logs) {
            return logs.stream().anyMatch(l -> l.contains(text));
        }
    }

    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
