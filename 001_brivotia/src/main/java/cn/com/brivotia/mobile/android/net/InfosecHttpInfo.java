/*
 * Holds status, timing, size and address figures about one HTTP transfer as public fields. @Keep
 * on the class and on each field stops code shrinking from removing or renaming them.
 * InfosecHttpRequest's native perform methods take an instance as their info argument, though its
 * own Java methods pass null there.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;

@Keep
public class InfosecHttpInfo{

    @Keep
    public String effectiveURL; //最后一个有效URL地址
    @Keep
    public long responseCode;   //HTTP状态码
    @Keep
    public long verifyResult;   //SSL证书验证结果
    @Keep
    public long headerSize;     //http头的大小
    @Keep
    public long requestSize;    //发送的请求大小
    @Keep
    public long redirectCount;  //跳转次数
    @Keep
    public double totalTime;    // 传输时间（秒）
    @Keep
    public double namelookupTime;   //域名解析时间（秒）
    @Keep
    public double connectTime;      //远程服务器TCP连接时间（秒）
    @Keep
    public double appconnectTime;   //客户端连接服务端建立SSL的时间（秒）
    @Keep
    public double pretransferTime;  //POST和PUT时，从开始建立连接到准备传输的时间（秒）
    @Keep
    public double starttransferTime;    //第一个字节即将传输的时间（包含服务器准备数据的时间）（秒）
    @Keep
    public double redirectTime;     //跳转时间，包含所有域名解析时间、连接时间、准备传输时间等（秒）
    @Keep
    public double sizeUpload;       //HTTP请求大小（字节）
    @Keep
    public double sizeDownload;     //HTTP应答包大小（字节）
    @Keep
    public double speedUpload;      //发送的速度（字节/秒）
    @Keep
    public double speedDownload;    //下载速度（字节/秒）
    @Keep
    public double contentLengthDownload;      //下载文件大小（若小于0，则为未知）
    @Keep
    public long connectCode;        //CONNECT请求返回的状态码
    @Keep
    public String contentType;      //CONTENT-TYPE
    @Keep
    public String primaryIP;        //服务端IP
    @Keep
    public String localIP;          //客户端IP
    @Keep
    public long primaryPort;        //服务端端口
    @Keep
    public long localPort;          //客户端端口
    /**
     * The Java classes here only pass instances of this class along and never write this or any
     * other field.
     */
    @Keep
    public String redirectURL;
}
