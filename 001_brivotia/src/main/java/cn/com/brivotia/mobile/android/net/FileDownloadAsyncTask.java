/*
 * Downloads one file on a background thread and reports start, progress and outcome to a
 * NetworkInterface.NetworkDownloadCallback. execute takes three strings: the server URL, the file
 * name to create inside destDirectory, and the CA file path. doInBackground encodes the query
 * values of the URL, fills an InfosecHttpParam, runs InfosecHttpRequest.downloadFile and returns
 * either the written File or an error String. onPostExecute then picks onSucceed or onFailed from
 * the type of that result.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 用来异步下载文件
 */
public class FileDownloadAsyncTask extends AsyncTask<String, Integer, Object> {
    /**
     * Created with mkdirs when absent, just before each download; the file name passed to execute
     * is resolved inside it.
     */
    private File destDirectory;
    private NetworkInterface.NetworkDownloadCallback downloadCallback;

    public FileDownloadAsyncTask(File destDirectory, NetworkInterface.NetworkDownloadCallback downloadCallback) {
        this.destDirectory = destDirectory;
        this.downloadCallback = downloadCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // AsyncTask runs onPreExecute before doInBackground starts, so onStart always comes before
        // any onProgress call.
        downloadCallback.onStart();
    }

    @Override
    protected Object doInBackground(String... strings) {
        // Index 0 is the URL, 1 the file name and 2 the CA file; fewer than three strings throws
        // ArrayIndexOutOfBoundsException.
        String serverURL = strings[0];
        URL url = null;
        try {
            url = new URL(serverURL);
            String query = url.getQuery();
            // Each query value is URL-encoded in place, for example "q=a b" becomes "q=a+b". A
            // pair without '=' gives indexOf -1, so the whole pair is encoded. Only the text after
            // the '?' is changed.
            if (!TextUtils.isEmpty(query)) {
                String[] split = query.split("&");
                int start = serverURL.indexOf('?');
                if (split != null && split.length > 0) {
                    for (String s : split) {
                        String v = s.substring(s.indexOf('=') + 1, s.length());
                        serverURL = serverURL.substring(0, start) + serverURL.substring(start).replace(s, s.replace(v, URLEncoder.encode(v)));
                    }
                }
            }
        } catch (MalformedURLException e) {
            // After a MalformedURLException the URL string is used as given, without any encoding.
            e.printStackTrace();
        }
        String filename = strings[1];
        String caFile = strings[2];
        InfosecHttpParam param = new InfosecHttpParam();
        param.setServerURL(serverURL);
        param.setCaFile(caFile);
        if (!destDirectory.exists()) {
            destDirectory.mkdirs();
        }
        File file = new File(destDirectory, filename);
        param.setFilePath(file.getPath());
        InfosecHttpRequest httpRequest = new InfosecHttpRequest();
        httpRequest.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
            @Override
            public void onProgress(long total, long now, float rate) {
                // The callback receives (total, now, rate), but progress is published as (now,
                // total) and the rate is dropped; onProgressUpdate reads the values back in that
                // order.
                publishProgress((int) now, (int) total);
            }
        });
        boolean succeeded = httpRequest.downloadFile(param);
        if (!succeeded) {
            // The failure text has the form "errNo:errMsg"; for example errNo 5 with errMsg "x"
            // gives "5:x".
            return String.valueOf(httpRequest.getErrNo()).concat(":").concat(httpRequest.getErrMsg());
        }

        // A successful request is still checked against the disk, so a missing or zero-length file
        // becomes an error string instead of a File.
        if (!file.exists()) {
            return "文件不存在，下载失败";
        }
        if (file.length() <= 0) {
            return "文件大小错误，下载失败";
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        downloadCallback.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A File means success; a String is the error text, which goes unchanged to onFailed.
        if (o instanceof File) {
            downloadCallback.onSucceed((File) o);

        } else if (o instanceof String) {
            downloadCallback.onFailed((String) o);
        } else if (o instanceof Exception) {
            downloadCallback.onFailed(((Exception) o).getMessage());
        }
    }

}
