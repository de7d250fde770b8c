/*
 * Declares the Java side of a native SSL client, with no Java logic of its own. Calls pass native
 * handles around as long values: a context returned by initSSLClientNative and taken as ctx,
 * socket descriptors taken as fd, and select sets created by socketNewFdsetNative and released by
 * socketDeleteFdsetNative.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;

import cn.com.brivotia.mobile.android.Jointer;

/**
 * 加密socket连接包装类
 */
@Keep
public class InfosecSocketRequest{
    /**
     * Public and never assigned by Java code in this class; callers read errNo and errMessage
     * directly.
     */
    @Keep
    public int errNo;
    @Keep
    public String errMessage;

    //*******************************************jni调用**********************************************
    // socket初始化
    @Keep
    public native long initSSLClientNative(InfosecSocketParam param, Jointer jointer);
    //连接到服务器
    public native int connectWithIPNative(long fd, String hostIP, int hostPort);
    public native int connectWithAsynSocketNative(long ctx,long fd);
    // SSL通道写入数据
    @Keep
    public native int writeSSLDataNative(long ctx,byte[] data);
    // SSL通道读取数据
    @Keep
    public native byte[] readSSLDataNative(long ctx,long timeout);
    //获取ssl连接的文件描述符
    @Keep
    public native long getSocketNative(long ctx);
    @Keep
    public native int sslPendingNative(long ctx);
    //SSL通道关闭
    @Keep
    public native int sslShutdownNative(long ctx);
    //连接销毁
    @Keep
    public native int releaseSSLNative(long ctx);
    //创建新的select集合
    @Keep
    public native long socketNewFdsetNative(long fd);
    //删除select集合
    @Keep
    public native int socketDeleteFdsetNative(long fdset);
    /**
     * Takes three fdset handles for read, write and error sets, such as those from
     * socketNewFdsetNative, plus an int timeout.
     */
    @Keep
    public native int socketSelectNative(long read_fdset, long write_fdset, long error_fdset, int timeout);
    @Keep
    public native boolean socketCanReadWriteNative(long fd,long fdset);

    @Keep
    public native String getSocketAddressNative(long fd,int type);
    @Keep
    public native String getLocalAddressNative(int type);
    @Keep
    public native String sslGetClientIPNative(long ctx);

    private native int connectWithSynSocketNative(long ctx,long fd);

}
