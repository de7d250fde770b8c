/*
 * Downloads a file through IMSSdk.networkInterface, either asynchronously with the caller's
 * callback or synchronously with the outcome returned as a Result.
 */
package cn.com.brivotia.mobile.android.managers;

import android.support.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;

@Keep
public class DownloadManager {

    public void download(String url, String destFileName, File destDirectory,
                         NetworkInterface.NetworkDownloadCallback networkDownloadCallback) {
        IMSSdk.networkInterface.download(url, destFileName, destDirectory, networkDownloadCallback);
    }

    public Result download(String url, String desFilePath) {
        try {
            // A false return from the transport gives IE1016, success gives code 000000 with the
            // destination path as data, and any exception gives IE1015.
            if (!IMSSdk.networkInterface.download(url, desFilePath)) {
                return new Result("IE1016");
            }
            return new Result("000000", desFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}
