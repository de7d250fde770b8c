/*
 * Drives one user through the SDK against a local server. The server's port, appId and appSecret
 * feed IMSSdk.initialization, which runs before CertManager and SignManager are built on the same
 * Robolectric application context. The sign Result's description and the certificate getCert
 * returns for the same user are then handed to rawVerifyOnLine, so each later step takes what the
 * earlier ones produced. The server is stopped in finally, and main turns the JUnit outcome into
 * the process exit code.
 */
package example;

import android.content.Context;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * One short example of an app using the SDK: it initializes IMSSdk against the server, applies for
 * a certificate for a user, signs a text and verifies the signature online, printing each Result.
 * The server is the stand-in stubs.server.StubServer, started here on a free port. Robolectric is
 * the Android host: it runs code through JUnit's runner, so main hands {@link #app} to it. It tests
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        org.junit.runner.Result run = new JUnitCore().run(Example.class);
        run.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void app() {
        // Started with 0, so the address for initialization is built from the port read back
        // through server.port(), not from this argument.
        StubServer server = StubServer.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            String user = "alice", pin = "1234", text = "text to sign";
            print("initialization", IMSSdk.initialization(context, "127.0.0.1:" + server.port(), "",
                    server.get("appId"), server.get("appSecret")));
            CertManager certs = new CertManager(context);
            print("requestCert", certs.requestCert(user, pin));
            SignManager signs = new SignManager(context);
            Result signed = signs.sign(user, pin, text.getBytes(StandardCharsets.UTF_8), 0);
            print("sign", signed);
            print("rawVerifyOnLine", signs.rawVerifyOnLine(signed.getResultDesc(), text, certs.getCert(user)));
        } finally {
            server.stop();
        }
    }

    private static void print(String step, Result result) {
        System.out.println(step + " -> " + result);
    }
}
