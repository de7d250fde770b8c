/*
 * Shared setup for the SDK tests, run under Robolectric. The server starts once per class on a
 * port the system picks and stops after the class. Before each test, IMSSdk's static fields are
 * reset and every handler on the SDK's logger is closed and removed. After each test, each server
 * setting changed through set gets back its value from before the test. Helpers give the host
 * string, run a standard initialization and wait on the main looper.
 */
package cn.com.brivotia.mobile.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * Base of the SDK tests: one stand-in server per test class on a free loopback port, the SDK's
 * static state and the server's settings as at start before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static StubServer server;
    protected Context context;
    /**
     * Maps each key changed in the current test to the value it had before its first change.
     */
    private final Map<String, String> changed = new HashMap<>();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetSdk() {
        context = RuntimeEnvironment.getApplication();
        // These static fields outlive a test, so each test starts from the same values.
        IMSSdk.isAppIndex = false;
        IMSSdk.appIndex = "";
        IMSSdk.enablePhoneCopy = false;
        Logger logger = Logger.getLogger(IMSSdk.IMSSDK_LOG_NAME);
        // getHandlers returns an array, so removing handlers while looping over it is allowed;
        // closing each one releases what it holds before the next test adds its own.
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
            handler.close();
        }
    }

    @After
    public void resetServer() {
        // Puts every changed setting back, then empties the map for the next test.
        changed.forEach(server::set);
        changed.clear();
    }

    /** Changes a setting of the server for this test. */
    protected void set(String key, String value) {
        // putIfAbsent keeps the first original when a key is set twice; for example, set to x and
        // then y, it is later restored to its value from before x.
        changed.putIfAbsent(key, server.get(key));
        server.set(key, value);
    }

    protected static String host() {
        // server.port() is the port the system gave when the server started on 0.
        return "127.0.0.1:" + server.port();
    }

    /** Initializes the SDK against the server, with the server's app id and secret. */
    protected Result initSdk() {
        return IMSSdk.initialization(context, host(), "", server.get("appId"), server.get("appSecret"));
    }

    /**
     * Runs the main looper (where async listeners are called) until done; 60 s at most, so that a
     * busy machine's slow background work does not fail the test.
     */
    protected static void idleUntil(BooleanSupplier done) {
        // 60_000_000_000 ns is 60 s; nanoTime measures elapsed time even if the wall clock
        // changes.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (System.nanoTime() < deadline) {
            // Runs whatever is posted to the main looper before checking, so listeners called
            // there can set the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // A 20 ms pause lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The result that the listener form of a job hands on, waited for on the main looper. */
    protected static Result await(Consumer<Result.ResultListener> call) {
        // A one-element array holds the result, since the lambda cannot assign a local variable.
        Result[] got = new Result[1];
        call.accept(r -> got[0] = r);
        idleUntil(() -> got[0] != null);
        return got[0];
    }
}
