/*
 * Wraps a native HTTP client handle created in the constructor. Each of get, post, postForm and
 * downloadFile first passes an InfosecHttpParam through setConfigNative and initConnectNative,
 * then runs the transfer on the same context. Multipart fields are collected beforehand through
 * formAddBuffer and formAddFile, which chain the native form handle. The @Keep methods
 * progressCallback and verifyhostCallback forward progress to the registered ProgressCallback and
 * look up hosts in a static ip-to-host map. close frees the context once and sets it to 0.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@Keep
public class InfosecHttpRequest {
    /**
     * Handle returned by createContextNative; close sets it to 0, which is how repeated close
     * calls are told apart.
     */
    private long context;
    private byte[] header;
    /**
     * Assigned by get and post only; postForm and downloadFile leave it unchanged.
     */
    byte[] body;// the last body as received
    @Keep
    private int errNo;
    @Keep
    private String errMsg;
    @Keep
    protected int responseCode = -1;
    @Keep
    private String contentType;   //CONTENT-TYPE
    /**
     * 0 means no form yet; each formAdd call passes the current handle and stores the returned
     * one, so fields accumulate in call order.
     */
    private long formHandle = 0;
    private ProgressCallback progressCallback;
    @Keep
    private String debugLog;
    @Keep
    private int enableVerifyHostCallback;

    /**
     * Static, so setIpHost on any instance changes what verifyhostCallback returns on every
     * instance.
     */
    private static final Map<String,String> ipHostMap = new HashMap<>();

    public void setEnableVerifyHostCallback(int val){
        this.enableVerifyHostCallback = val;
    }

    public InfosecHttpRequest() {
        context = createContextNative();
    }

    public String get(@NonNull InfosecHttpParam param) {
        // The int results of setConfigNative and initConnectNative are not checked; failure shows
        // only through the return value and errNo/errMsg.
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] result = body = performGetNative(context, null);
        // An empty body and a null result both give null, so the return value alone cannot tell
        // them apart.
        if (null != result && result.length > 0) {
            // new String(byte[]) decodes with the platform default charset; the same holds for
            // getHeader.
            return new String(result);
        } else {
            return null;
        }
    }

    public String post(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] result = body = performPostNative(context, 0, null);
        if (null != result && result.length > 0) {
            return new String(result);
        } else {
            return null;
        }
    }

    public String postForm(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        // Sends the fields collected in formHandle; unlike get and post, the result is not stored
        // in body.
        byte[] result = performPostNative(context, formHandle, null);
        if (null != result && result.length > 0) {
            return new String(result);
        } else {
            return null;
        }
    }

    public boolean downloadFile(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        int result = performDownloadNative(context, null);
        // Only a native result of 0 counts as success; any other code returns false.
        return result == 0;
    }

    public void formAddBuffer(String fieldName, byte[] content, String type, String name) {
        formHandle = formAddBufferNative(formHandle, fieldName, content, type, name);
    }

    public void formAddFile(String fieldName, String filePath, String contentType) {
        formHandle = formAddFileNative(formHandle, fieldName, filePath, contentType);
    }

    /**
     * Returns the native result; this instance's formHandle field is not reset by the call.
     */
    public long formFree(long formHandle) {
        return formFreeNative(formHandle);
    }

    public void setIpHost(String ip,String host){
        // A later call with the same ip replaces the host stored earlier.
        ipHostMap.put(ip,host);
    }

    public void close() {
        // Guarded by the zero check, so only the first close reaches the native calls.
        if (0 != context) {
            closeConnectNative(context);
            deleteContextNative(context,this);
            context = 0;
        }
    }

    @Keep
    public void progressCallback(long total, long now, float rate) {
        // Progress is dropped while no ProgressCallback is set.
        if (progressCallback != null) {
            progressCallback.onProgress(total, now, rate);
        }
    }

    @Keep
    public String verifyhostCallback(String ip) {
        // Returns null for an ip never passed to setIpHost.
        return ipHostMap.get(ip);
    }

    public String getHeader() {
        if (null == header) {
            return null;
        }
        return new String(header);
    }

    public int getErrNo() {
        return errNo;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public String getClientIP(){
        return getGMSSLClientIPNative(context);
    }

    @Keep
    private native long createContextNative();

    @Keep
    private native int setConfigNative(long context, InfosecHttpParam param);

    @Keep
    private native int initConnectNative(long context);

    @Keep
    private native byte[] performGetNative(long context, InfosecHttpInfo info);

    @Keep
    private native byte[] performPostNative(long context, long formHandle, InfosecHttpInfo info);

    @Keep
    private native int performDownloadNative(long context, InfosecHttpInfo info);

    @Keep
    private static native long formAddBufferNative(long formHandle, String fieldName, byte[] content, String type, String name);

    @Keep
    private static native long formAddFileNative(long formHandle, String fieldName, String filePath, String contentType);

    @Keep
    private static native long formFreeNative(long formHandle);

    @Keep
    private static native int closeConnectNative(long context);

    @Keep
    private static native String getGMSSLClientIPNative(long context);

    @Keep
    private static native void deleteContextNative(long context,InfosecHttpRequest req);

    @Keep
    public interface ProgressCallback {
        void onProgress(long total, long now, float rate);
    }
}
