/*
 * Checks AppManager.checkIntegratorVersion against the stub server through SdkTestBase. When the
 * server's advertised version is above the installed versionCode, the callback form reports
 * success with the download URL. When the versions are equal, the direct form returns IE1017.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;

import cn.com.brivotia.mobile.android.SdkTestBase;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AppManagerTest extends SdkTestBase {

    @Test
    public void checkIntegratorVersionGivesTheUrlOfANewerVersion() throws Exception {
        assertEquals("000000", initSdk().getResultID());
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        set("appVersion", String.valueOf(installed + 1));
        AppManager apps = new AppManager(context);
        AtomicReference<Result> r = new AtomicReference<>();
        apps.checkIntegratorVersion(r::set);
        // The result arrives through the callback, so the test waits until the callback has stored
        // it.
        idleUntil(() -> r.get() != null);
        assertEquals("000000", r.get().getResultID());
        assertEquals("http://" + host() + server.get("appUrl"), r.get().getResultDesc());

        set("appVersion", String.valueOf(installed));
        // With equal versions the overload without a callback returns IE1017.
        assertEquals("IE1017", apps.checkIntegratorVersion().getResultID());
    }
}
