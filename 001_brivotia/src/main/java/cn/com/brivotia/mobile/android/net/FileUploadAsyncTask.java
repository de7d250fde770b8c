/*
 * Uploads one file as a multipart form on a background thread and reports to a
 * NetworkInterface.NetworkUploadCallback. execute takes the server URL, the form field name for
 * the file and the CA file path. The entries of params become text fields ahead of the file part,
 * and the form is posted with InfosecHttpRequest.postForm. The response, or an "errNo:errMsg"
 * text, is packed into a map whose "isSucceed" value decides between onSucceed and onFailed.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 用来异步上传文件
 */
public class FileUploadAsyncTask extends AsyncTask<String,Integer,Object> {

    private File srcFile;
    /**
     * Each value is sent as the bytes of String.getBytes() in the default charset; a null value
     * throws at getBytes().
     */
    private Map<String,String> params;
    private NetworkInterface.NetworkUploadCallback uploadCallback;

    public FileUploadAsyncTask(File srcFile, Map<String,String> params, NetworkInterface.NetworkUploadCallback uploadCallback){
        this.params = params;
        this.srcFile = srcFile;
        this.uploadCallback = uploadCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        uploadCallback.onStart();
    }

    @Override
    protected Object doInBackground(String... strings) {
        String serverURL = strings[0];
        String fileKey = strings[1];
        String caFile = strings[2];
        InfosecHttpParam param = new InfosecHttpParam();
        param.setServerURL(serverURL);
        param.setCaFile(caFile);
        // This check runs before any form is built, so a missing file yields a plain String
        // instead of the result map.
        if(!srcFile.exists()){
            return "文件不存在，上传失败";
        }
        InfosecHttpRequest httpRequest = new InfosecHttpRequest();
        httpRequest.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
            @Override
            public void onProgress(long total, long now, float rate) {
                publishProgress((int)now,(int)total);
            }
        });
        //先添加其他参数
        for (Map.Entry<String,String> stringStringEntry : params.entrySet()) {
            httpRequest.formAddBuffer(stringStringEntry.getKey(),stringStringEntry.getValue().getBytes(),null,null);
        }
        // The file part is added after all the text fields; the third argument passes no content
        // type.
        httpRequest.formAddFile(fileKey,srcFile.getPath(),null);
        String post = httpRequest.postForm(param);
        Map<String,String> rt = new HashMap<>();
        // A null or empty response body counts as failure, and the error number and message of the
        // request take its place.
        if(TextUtils.isEmpty(post)){
            rt.put("isSucceed","false");
            rt.put("data",String.valueOf(httpRequest.getErrNo()).concat(":").concat(httpRequest.getErrMsg()));
        }else{
            rt.put("isSucceed","true");
            rt.put("data",post);
        }
        return rt;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        uploadCallback.onProgress(values[0],values[1]);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // 源文件不存在时返回的是错误信息字符串
        if (o instanceof String) {
            uploadCallback.onFailed((String) o);
            return;
        }
        // Any result that is not a String is the map built in doInBackground; only the exact text
        // "true" in isSucceed leads to onSucceed.
        Map<String,String> rt = (Map<String, String>) o;
        String data = rt.get("data");
        if(TextUtils.equals("true",rt.get("isSucceed"))){
            uploadCallback.onSucceed(data);
        }else{
            uploadCallback.onFailed(data);
        }
    }
}
