/*
 * Exercises IMSSdk initialization against the server that SdkTestBase starts. It covers success,
 * refused app ids and secrets, empty or unreachable addresses, the switches the server returns,
 * log handling and the device identifier. Settings are changed through set, which SdkTestBase
 * restores after each test. Asynchronous work is awaited with idleUntil, which runs the main
 * looper. "000000" is the success code.
 */
package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;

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
        // The server keeps registered devices by identifier, so its map must hold the key that
        // IMSSdk.deviceIdentifier returns.
        assertTrue(server.area(StartPaths.class).devices().containsKey(IMSSdk.deviceIdentifier()));
    }

    @Test
    public void initializationWithListener() {
        // A one-element array lets the lambda store the result; it is read right after the call,
        // so the listener must have been called before initialization returns.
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
        // The network implementation is built directly and passed in, in place of a host string.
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
        // With A14 set to 2 and a secret other than the server's, initialization must fail with
        // RS9000.
        Result result = IMSSdk.initialization(context, host(), "", server.get("appId"), "d3Jvbmctc2VjcmV0");
        assertEquals("RS9000", result.getResultID());
    }

    @Test
    public void emptyServerAddressGivesIE1013() {
        // An empty server address fails with IE1013.
        assertEquals("IE1013", IMSSdk.initialization(context, "", "", "app", "secret").getResultID());
    }

    @Test
    public void noServerGivesIE1015() throws Exception {
        // a port held by a socket that does not listen: refused, and no other program can take it
        try (Socket socket = new Socket()) {
            // Port 0 lets the system pick a free port, and try-with-resources keeps it bound until
            // the check is done.
            socket.bind(new InetSocketAddress("127.0.0.1", 0));
            Result result = IMSSdk.initialization(context, "127.0.0.1:" + socket.getLocalPort(), "", server.get("appId"), server.get("appSecret"));
            assertEquals("IE1015", result.getResultID());
        }
    }

    /** A refused registration listens for the network once; a retry that succeeds stops listening. */
    @Test
    public void aRetryThatSucceedsStopsListeningForTheNetwork() {
        // Two refusals of an unknown app id must leave a single connectivity receiver, so a
        // repeated refusal does not register a second one.
        for (int i = 0; i < 2; i++) {
            Result[] got = new Result[1];
            IMSSdk.initializationWithAppIndex(context, host(), "", "other-app", server.get("appSecret"), r -> got[0] = r);
            assertEquals("RS0061", got[0].getResultID());
        }
        assertEquals(1, connectivityReceivers());
        set("appId", "other-app");
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> connectivityReceivers() == 0);
    }

    private long connectivityReceivers() {
        // Counts the receivers Robolectric records on the application whose filter includes the
        // connectivity action.
        return shadowOf((Application) context).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    @Test
    public void withoutExternalStorageTheLogsGoToTheCacheDir() {
        // A context whose external cache directory is null, so the log path must fall back to the
        // internal cache directory.
        Context noExternalStorage = new ContextWrapper(context) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertEquals("000000", IMSSdk.initialization(noExternalStorage, host(), "", server.get("appId"), server.get("appSecret")).getResultID());
        assertTrue(IMSSdk.getLogPath().startsWith(context.getCacheDir().getPath()));
    }

    @Test
    public void versionJoinsJavaAndNativeVersions() {
        // The version string must have exactly one colon, with the native stub's version after it.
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
        // Writing a record is what creates the log folder, in the background, hence the wait. Then
        // deleteLog returns true, and a second call returns false because there is nothing left to
        // remove.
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
        // A parameter array holding a null element must still produce a record that reaches the
        // server.
        IMSSdk.mLogger.log(Level.SEVERE, "record with a null parameter", new String[]{"alice", null});
        idleUntil(() -> received("record to the server") && received("record with a null parameter"));
    }

    @Test
    public void logRecordsOfAStoppedServerAreSentAtTheNextInitialization() {
        initSdk();
        // With the server stopped, records are kept in the backup file; the wait lasts until the
        // second record is in it.
        server.stop();
        File backup = new File(context.getCacheDir(), IMSSdk.BACKUP_LOG_FILE_NAME);
        IMSSdk.mLogger.info("first kept record");
        IMSSdk.mLogger.info("second kept record");
        idleUntil(() -> backup.length() > 0 && read(backup).contains("second kept record"));
        // Replaces the static server, so later tests and stopServer use the new one;
        // initialization then sends the kept records and removes the backup file.
        server = StubServer.start(0);
        assertEquals("000000", initSdk().getResultID());
        idleUntil(() -> received("first kept record") && received("second kept record"));
        assertFalse(backup.exists());
    }

    /** Whether the server got a log record holding the text (read under the list's lock, as the server adds to it). */
    private static boolean received(String text) {
        List<String> logs = server.area(StartPaths.class).logs();
        // Holding the list's own lock while streaming prevents a concurrent add from breaking the
        // iteration.
        synchronized (logs) {
            return logs.stream().anyMatch(l -> l.contains(text));
        }
    }

    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so idleUntil keeps polling instead of
            // failing.
            return "";
        }
    }
}
