/*
 * Deprecated handler that answers every openConnection call with a new InfosecHttpsURLConnection
 * for the given URL.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

@Deprecated
@Keep
public class InfosecURLStreamHandler extends URLStreamHandler {
    @Override
    public URLConnection openConnection(URL url) {
        return new InfosecHttpsURLConnection(url);
    }
}
