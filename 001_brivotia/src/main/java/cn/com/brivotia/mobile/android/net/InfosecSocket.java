/*
 * Presents a Socket whose connection and SSL traffic go through native calls on
 * InfosecSocketRequest, addressed by the long handle mSSLContext. Host, timeout and certificate
 * setters fill an InfosecSocketParam and must run before connect. connect creates the native SSL
 * context from those parameters and then connects it to the stored host and port. The input and
 * output streams are inner classes that share the outer handle and check the request's errNo after
 * every native call to decide whether to retry, return or throw. close releases the native context
 * and zeroes the handle, after which the stream getters throw.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * 封装Socket, 基于SSL连接进行读写
 */
@Keep
@Deprecated
public class InfosecSocket extends Socket implements InfosecSSLOption {
    // RetCode
    private static final int ISECE_SUCCESS = 0;//操作正常运行
    /**
     * Of these codes, the streams below compare only success, want-read, want-write, want-syscall
     * and zero-return against socketRequest.errNo; read(byte[]) and write throw IOException
     * carrying any other code.
     */
    private static final int ISECE_ERROR_UNKNOWN = 1;//未知错误
    private static final int ISECE_INVALID_PARAM = 2;//参数错误
    private static final int ISECE_FAILED_INIT = 3;//初始化失败
    private static final int ISECE_FAILED_RANDOM = 4;//生成随机数失败
    private static final int ISECE_FAILED_CERTINFO = 5;//读取证书信息失败
    private static final int ISECE_NULL_CERT = 6;//证书不存在
    private static final int ISECE_INVALID_KEY = 7;//密钥错误
    private static final int ISECE_ERROR_PUBKEY = 8;//获取证书公钥错误
    private static final int ISECE_BASE_DECODE = 9;//BASE64解码错误
    private static final int ISECE_BASE_ENCODE = 10;//BASE64编码错误
    private static final int ISECE_PUBKEY_DIFFERENT = 11;//当前公钥与上次公钥不一致
    private static final int ISECE_ERROR_GEN_KEYPAIR = 12;//生成密钥对错误
    private static final int ISECE_ERROR_ENCRYPT = 13;//加密错误
    private static final int ISECE_ERROR_DECRYPT = 14;//解密错误
    private static final int ISECE_ERROR_VERIFY_PIN = 15;//PIN码校验错误
    private static final int ISECE_ERROR_SIGN = 16;//签名错误
    private static final int ISECE_ERROR_DATABASE = 17;//操作数据库时出错
    private static final int ISECE_INVALID_HASH = 18;//HASH校验失败
    private static final int ISECE_ERROR_GEN_P10 = 19;//生成P10错误
    private static final int ISECE_BUFFER_TOO_SMALL = 20;//预设的缓冲区太小
    private static final int ISECE_NEW_CERT_UPDATE = 21;//新证书更新
    private static final int ISECE_ERROR_KEY_EXIST = 22;
    private static final int ISECE_INVALID_SIGN_CERT = 23;//签名证书错误
    private static final int ISECE_INVALID_ENC_CERT = 24;//加密证书错误
    private static final int ISECE_INVALID_BASE64 = 25;//无效base64
    private static final int ISECE_INVALID_ASN1 = 26;//无效ASN1
    private static final int ISECE_UNSUPPORT = 27;//不支持
    private static final int ISECE_SIGN_NO_PLAIN = 28;//无明文
    private static final int ISECE_SIGN_VERIFY_SM2 = 29;//签名验证错误
    private static final int ISECE_SIGN_VERIFY_RSA = 30;//签名验证错误
    private static final int ISECE_ERROR_MEMORY = 31;//内存错误
    private static final int ISECE_INVALID_SOCKET = 32;//Scoket连接错误
    private static final int ISECE_ERROR_SSL_ROOT = 33;//信任的根证书错误
    private static final int ISECE_ERROR_HANDLE = 34;//无效句柄
    private static final int ISECE_ERROR_SSL = 35;//SSL错误
    private static final int ISECE_ERROR_WANT_READ = 36;//应用层数据接收不完全，请手动再次读取
    private static final int ISECE_ERROR_WANT_WRITE = 37;//应用层数据发送不完全，请手动再次发送
    private static final int ISECE_ERROR_WANT_X509_LOOKUP = 38;
    private static final int ISECE_ERROR_WANT_SYSCALL = 39;//系统错误
    private static final int ISECE_ERROR_ZERO_RETURN = 40;//链路关闭，无数据
    /************************* 缓存网络请求 **************************/
    private InfosecSocketParam socketParam;// 请求参数
    private InfosecSocketRequest socketRequest;// 网络请求代理
    private boolean connected;// 是否已连接成功
    /**
     * Zero means no native context exists; connect sets it, close resets it to zero, and both
     * stream getters refuse a zero handle.
     */
    private long mSSLContext;// C层请求句柄
    /**
     * Created only when the SDK is collaborative at construction time, otherwise null; it is
     * passed to native init and receives the user name from setClientCert.
     */
    private Jointer jointer;

    public InfosecSocket() {
        jointer = IMSSdk.isCollaborative() ? new Jointer() : null;
        socketParam = new InfosecSocketParam();
        socketRequest = new InfosecSocketRequest();
    }

    /**
     * Only records the host, through setHostIP, and the port; no connection is attempted until
     * connect() is called.
     */
    public InfosecSocket(String hostName, int hostPort) {
        this();
        socketParam.setHostIP(hostName);
        socketParam.setHostPort(hostPort);
    }

    /**
     * Socket连接
     *
     * @param hostName         服务器IP
     * @param hostPort         服务器端口号
     * @param timeout          超时 （connectTimeout和responseTimeout）
     * @return 连接成功true,连接失败false
     */
    public boolean connect(String hostName, int hostPort, int timeout) {
        socketParam.setHostIP(hostName);
        socketParam.setHostPort(hostPort);
        // The timeout must be set before connect() sets the flag, since setSoTimeout throws once
        // connected.
        setSoTimeout(timeout);
        return connect();
    }

    /**
     * Socket连接
     *
     * @return 连接成功true,连接失败false
     */
    public boolean connect() {
        // The native call builds the SSL context from the parameters set so far, so certificates
        // and timeouts must already be in place; 0 signals failure, with the reason in errNo.
        mSSLContext = socketRequest.initSSLClientNative(socketParam,jointer);
        if (0L == mSSLContext) {
            IMSSdk.mLogger.log(Level.SEVERE, "初始化SSL句柄失败:" + socketRequest.errNo);
            connected = false;
            return false;
        }
        // Socket连接
        int errNo = socketRequest.connectWithIPNative(mSSLContext, socketParam.getHostIP(), socketParam.getHostPort());
        // Any non-zero return counts as failure; the log shows socketRequest.errNo rather than the
        // returned value.
        if (errNo != 0) {// 网络连接失败
            IMSSdk.mLogger.log(Level.SEVERE, "Socket连接失败:" + socketRequest.errNo);
            connected = false;
            return false;
        }
        connected = true;
        return true;
    }

    /**
     * 判断是否连接
     */
    @Override
    public boolean isConnected() {
        // Reports only this class's own flag, set by connect and cleared by close.
        return connected;
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Hands the native context to the native release call; the released handle is not kept.
        socketRequest.releaseSSLNative(mSSLContext);
        // Zeroing the handle makes later getInputStream and getOutputStream calls throw; streams
        // obtained earlier read mSSLContext from the outer instance on each call and so see the
        // zero value.
        mSSLContext = 0;
        connected = false;
    }

    /**
     * 创建对象输入流
     *
     * @return 返回对象输入流
     */
    @Override
    public InputStream getInputStream() {
        if (!connected || 0 == mSSLContext) {
            throw new IllegalStateException("Cannot get InputStream when there is no connection or connection fails");
        }
        return new InfosecSSLInputStream();
    }

    /**
     * 创建对象输出流
     *
     * @return 返回对象输出流
     */
    @Override
    public OutputStream getOutputStream() {
        if (!connected || 0 == mSSLContext) {
            throw new IllegalStateException("Cannot get OutputStream when there is no connection or connection fails");
        }
        return new InfosecSSLOutputStream();
    }

    @Override
    public synchronized void setSoTimeout(int milliSeconds) {
        if (connected) {
            throw new IllegalStateException("Cannot set timeout after connection is set");
        }
        if (milliSeconds < 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        }
        // Integer division truncates, so 1500 ms gives 1 second and anything below 1000 gives 0;
        // the same value serves as both the connect and response timeout.
        int seconds = milliSeconds / 1000;// 转换成秒
        socketParam.setConnectTimeout(seconds);// 连接超时
        socketParam.setResponseTimeout(seconds);// 响应超时
    }

    /**
     * 设置双向SSL所需信任的根证书
     *
     * @param trustCert 信任根证书（用于服务器证书验证）
     */
    @Override
    public void setTrustCert(@NonNull String trustCert) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is set");
        }
        // Only one trust certificate is kept, wrapped in a one-element array, and getTrustCert
        // returns that first element.
        socketParam.setCaFile(new String[]{trustCert});
    }

    /**
     * 获取信任根证书
     *
     * @return 信任根证书（用于服务器证书验证）
     */
    @Override
    public String getTrustCert() {
        return socketParam.getCaFile()[0];
    }

    /**
     * 设置SSL设置客户端证书及密钥
     *
     * @param signCert 客户端签名证书
     * @param signKey  客户签名密钥
     * @param encCert  客户端加密证书
     * @param encKey   客户端加密密钥
     * @param keyPass  客户端密钥密码
     */
    @Override
    public void setClientCert(@NonNull String signCert, @NonNull String signKey, String encCert, String encKey, String keyPass) {
        if (connected) {
            throw new IllegalStateException("Cannot set clientCert after connection is set");
        }
        socketParam.setSignCert(signCert);
        socketParam.setSignKey(signKey);
        socketParam.setEncCert(encCert);
        socketParam.setEncKey(encKey);
        socketParam.setSslPasswd(keyPass);
    }

    /**
     * 设置基于密码认证的双向SSL
     *
     * @param userName 密码认证别名
     * @param certPIN  密码
     */
    @Override
    public void setClientCert(@NonNull String userName, @NonNull String certPIN) {
        if (connected) {
            throw new IllegalStateException("Cannot set clientCert after connection is set");
        }
        if (IMSSdk.isCollaborative()) {
            // jointer exists only if the SDK was collaborative when this socket was built.
            jointer.setUser(userName);
        }
        socketParam.setCertAlias(userName);
        socketParam.setCertPIN(certPIN);
    }

    /**
     * 服务器输入流输入
     */
    private final class InfosecSSLInputStream extends InputStream {
        @Override
        public int read() {
            // Requests one byte and repeats the call while errNo reports want-read; a null or
            // empty result is reported as end of stream whatever the code.
            byte[] bytes = socketRequest.readSSLDataNative(mSSLContext,1);
            while(socketRequest.errNo ==ISECE_ERROR_WANT_READ ){
                bytes = socketRequest.readSSLDataNative(mSSLContext,1);
            }
            if (null == bytes || bytes.length <= 0) {
                return -1;
            }
            // Masking returns the byte as 0 to 255, so a byte of -1 becomes 255 instead of looking
            // like end of stream.
            return bytes[0] & 0xFF;
        }

        /**
         * 读取报文数据
         *
         * @param bytes 缓冲区
         * @return 读取的字节数
         * @throws IOException 抛出
         */
        @Override
        public int read(@NonNull byte[] bytes) throws IOException {
            // An empty buffer returns 0 without a native call, as the InputStream contract
            // requires.
            if (bytes.length == 0) {
                return bytes.length;
            }
            // 接收返回数据
            int readCount = 0;
            // Asks for a full buffer; the loop below then decides from errNo whether to keep the
            // data, read more or stop.
            byte[] readData = socketRequest.readSSLDataNative(mSSLContext,bytes.length);
            while (true) {
                if (socketRequest.errNo == ISECE_SUCCESS) {
                    if(null != readData){
                    System.arraycopy(readData, 0, bytes, readCount, readData.length);
                    readCount  += readData.length;
                    }
                    if(readCount>=bytes.length){
                        return readCount;
                    }else{
                        // After a successful but short read, only data the SSL layer already holds
                        // is fetched, so the call does not wait for more. For example, a 100-byte
                        // buffer gets 60 bytes, 30 are pending and are read for a total of 90,
                        // nothing more is pending, so 90 is returned.
                        int sslPending = socketRequest.sslPendingNative(mSSLContext);
                        if(sslPending > 0) {
                            int len = bytes.length - readCount;
                            readData = socketRequest.readSSLDataNative(mSSLContext,Math.min(sslPending, len));
                            continue;
                        }else{
                            return readCount;
                        }
                    }
                } else if (socketRequest.errNo == ISECE_ERROR_WANT_READ || socketRequest.errNo == ISECE_ERROR_WANT_SYSCALL) {
                    // On want-read or want-syscall any partial data is kept and the remaining
                    // space is requested again, repeating until another code arrives.
                    if (null != readData) {
                        System.arraycopy(readData, 0, bytes, readCount, readData.length);
                        readCount += readData.length;
                    }
                    readData = socketRequest.readSSLDataNative(mSSLContext, bytes.length - readCount);
                } else if (socketRequest.errNo == ISECE_ERROR_ZERO_RETURN) {// 链路关闭，流结束
                    // A closed link ends the stream: bytes already gathered are returned first,
                    // and -1 is returned only when none were read.
                    return readCount > 0 ? readCount : -1;
                }else{
                    throw new IOException("read Data Failed, C/C++ retCode " + socketRequest.errNo);
                }
            }
        }

        /**
         * 读取数据，应该是要分段读取，不一定这个字节数组一下给填满 该方法可以起到缓冲的作用
         * 真正到socket的读操作，分段读进字节组数据后，将你想要的长度数据截取出来
         * @param b   缓冲器
         * @param off 写入数据的起始位置
         * @param len 最大读取字节数
         * @return int
         * @throws IOException 抛出
         */
        @Override
        public int read(@NonNull byte[] b, int off, int len) throws IOException {
            // 越界保护
            if (off < 0 || len < 0 || len > b.length - off) {
                // Follows the InputStream.read bounds rules; for example, off 8 with len 4 on a
                // 10-byte array throws.
                throw new IndexOutOfBoundsException();
            }
            // 避免调用native层浪费资源
            if (len == 0) { //当参数为0时直接返回为0不需要再读取了
                return 0;
            }
            // Reads into a temporary array of len bytes through read(byte[]) and copies only what
            // arrived; -1 and 0 pass through unchanged.
            byte[] temp = new byte[len];
            int readCount = read(temp);
            if (readCount > 0) System.arraycopy(temp, 0, b, off, readCount);
            return readCount;
        }
    }

    /**
     * 服务器输出流输出byte[]
     */
    private final class InfosecSSLOutputStream extends OutputStream {

        @Override
        public void write(int i) throws IOException {
            byte[] bytes = new byte[1];
            // Only the low eight bits of i are sent, so 0x141 becomes 0x41.
            bytes[0] = (byte) i;
            // 把incoming的数据给socket的输出流
            write(bytes);
        }

        @Override
        public void write(@NonNull byte[] bytes) throws IOException {
            write(bytes, 0, bytes.length);
        }

        /**
         * 写数据给socket通道
         *
         * @param bytes  数据缓冲器
         * @param offset 写入数据的起始位置
         * @param count  要写入的字节数
         * @throws IOException 抛出
         */
        @Override
        public void write(@NonNull byte[] bytes, int offset, int count) throws IOException {
            // The endIndex < 0 test catches int overflow of offset + count, which would otherwise
            // pass the length check.
            int endIndex = offset + count;
            // 越界保护
            if (offset < 0 || offset > bytes.length || count < 0 || endIndex > bytes.length || endIndex < 0) {
                throw new IndexOutOfBoundsException();
            }
            // 避免调用native层浪费资源
            if (count == 0) {
                return;
            }
            // 把incoming的数据给socket的输出流
            byte[] temp = new byte[count];
            // Copies the slice so the retry logic can trim it without touching the caller's array.
            System.arraycopy(bytes, offset, temp, 0, count);
            int writeCount=socketRequest.writeSSLDataNative(mSSLContext,temp);
            while (true) {
                if (socketRequest.errNo == ISECE_SUCCESS) {
                    // Success on the latest attempt ends the loop; every other handled code sends
                    // again.
                    break;
                }else if(socketRequest.errNo ==ISECE_ERROR_WANT_SYSCALL || socketRequest.errNo ==ISECE_ERROR_WANT_READ){
                    // Want-syscall or want-read sends the whole current chunk again.
                    writeCount=socketRequest.writeSSLDataNative(mSSLContext,temp);
                } else if(socketRequest.errNo ==ISECE_ERROR_WANT_WRITE){//剩余未写成功再次发送
                    // On want-write the native call accepted only writeCount bytes, so those are
                    // dropped and the rest is sent again: 100 bytes with 40 written leaves 60 to
                    // send.
                    temp = Arrays.copyOfRange(temp,writeCount,temp.length);
                    writeCount=socketRequest.writeSSLDataNative(mSSLContext,temp);
                }else {
                    throw new IOException("Write Data Failed, C/C++ retCode " + socketRequest.errNo);
                }
            }
        }
    }
}
