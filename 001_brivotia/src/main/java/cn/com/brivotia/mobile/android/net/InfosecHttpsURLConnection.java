/*
 * Adapts the HttpURLConnection API to a request object that does the real exchange. Setters store
 * timeouts, headers, the method and certificate settings in an InfosecHttpParam. getInputStream
 * then sends a GET or POST with those parameters and caches the response header text, body and
 * status code. connect and disconnect only change the connected flag, and the network call happens
 * inside getInputStream, which then marks the instance connected so that the property and
 * certificate setters throw afterwards. Header accessors parse the cached raw header text again on
 * every call.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.Permission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 封装HttpURLConnection,内部实现是基于InfosecHttpRequest的实现
 */
@Deprecated
@Keep
public class InfosecHttpsURLConnection extends HttpURLConnection implements InfosecSSLOption {
	// 支持请求方法
	private static final Set<String> METHODS = new LinkedHashSet<String>(Arrays.asList("GET", "POST"));

	// 请求参数
	private InfosecHttpParam httpParam;

	/**
	 * Performs the request and holds the raw body bytes, header text, status code and error number
	 * and message that the accessors below read.
	 */
	private InfosecHttpRequest httpRequest;// 网络请求代理
	private ByteArrayInputStream inputStream;
	/**
	 * Buffers POST data in memory; only getInputStream reads it, attaching it as the post field
	 * when it is non-empty.
	 */
	private ByteArrayOutputStream outputStream;
	/**
	 * A non-empty value means a response is cached, and getInputStream then returns a new stream
	 * over the stored body instead of sending again.
	 */
	private String responseBody;// 响应正文
	private String responseHeader;// 缓存响应头

	InfosecHttpsURLConnection(@NonNull URL url) {
		super(url);
		httpRequest = new InfosecHttpRequest();
		httpParam = new InfosecHttpParam();
		httpParam.setConnectTimeout(30 * 1000);// 默认连接超时为30秒
		httpParam.setRequestTimeout(30 * 1000);// 默认请求超时为30秒
		// The whole URL string, including any query, becomes the server address; these timeouts
		// are in milliseconds, while InfosecSocket converts its timeout to seconds.
		httpParam.setServerURL(url.toString());
	}

	/**
	 * 获取请求默认端口号
	 * @param protocol {@link #getURL()} url.getProtocol() 结果
	 * @return http 默认端口为80, 其它为443
	 */
	private int getDefaultPort(@NonNull String protocol) {
		return (TextUtils.equals("http", protocol)) ? 80 : 443;
	}

	@Override
	public void connect() {
		// Only sets the flag; no socket is opened here, because the request is sent by
		// getInputStream.
		if (!connected) connected = true;
	}

	/**
	 * 断开连接
	 */
	@Override
	public void disconnect() {
		connected = false;
	}

	/**
	 * 返回由错误码和错误信息组成的输入流
	 *
	 * @return 错误输入流
	 */
	@Override
	public InputStream getErrorStream() {
		// Built fresh on each call from the request's last error number, a colon, then its
		// message, encoded with the platform default charset.
		String msg = httpRequest.getErrNo() + ":" + httpRequest.getErrMsg();
		return new ByteArrayInputStream(msg.getBytes());
	}

	/**
	 * 返回指定位置的响应头字段具体值
	 *
	 * @param pos 响应头第几行字段值
	 * @return 指定字段的值
	 */
	@Override
	public String getHeaderField(int pos) {
		// pos indexes the raw header text split on CRLF, so index 0 is the status line when the
		// header starts with one. A pos past the last line, or on the blank line that ends the
		// header, gives null.
		if (TextUtils.isEmpty(responseHeader)) return null;
		String[] headLines = TextUtils.split(responseHeader, CRLF);// "\r\n"
		return pos < headLines.length && !headLines[pos].isEmpty() ? headLines[pos] : null;
	}

	@Override
	public String getHeaderFieldKey(int pos) {
		String headLine = getHeaderField(pos);
		if (headLine == null) return null;
		// Keeps the text before the first ": ", so "Accept-Ranges: bytes" gives "Accept-Ranges"; a
		// status line with no ": " is returned whole.
		return TextUtils.split(headLine, COLON_SPACE)[0];// ": "
	}

	/**
	 * 返回响应头字段的指定字段值
	 *
	 * @param key 响应头字段
	 * @return 指定字段的值
	 */
	@Override
	public String getHeaderField(@NonNull String key) {
		// Lookup ignores case because getHeaderFields builds its map with a case-insensitive
		// TreeMap.
		Map<String, List<String>> headers = getHeaderFields();
		if (headers != null && headers.size() > 0) {
			List<String> strings = headers.get(key);
			if (strings != null && strings.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String str : strings)
					sb.append(str + SEMICOLON);// ";"
				String header = sb.toString();
				// Values were split on ";" by getHeaderFields, so joining them with ";" and
				// dropping the final one restores the text: "text/html; charset=utf-8" splits into
				// "text/html" and " charset=utf-8" and comes back unchanged.
				if (header.endsWith(";")) {
					header = header.substring(0, header.length() - 1);
				}
				return header;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * 返回HTTP响应头
	 *
	 * @return 表示键值的值与集合
	 */
	@Override
	public Map<String, List<String>> getHeaderFields() {
		// Returns null, not an empty map, when no header is cached, for example before
		// getInputStream has run.
		if (TextUtils.isEmpty(responseHeader)) return null;
		Map<String, List<String>> headers = null;
		// 解析响应首部
		String[] headLines;
		if (null != (headLines = TextUtils.split(responseHeader, CRLF)) &&// "\r\n"
				headLines.length > 0) {
			// Header names match regardless of case; a name that repeats keeps its last line.
			headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (String headLine : headLines) {
				// 取键值对
				if (!TextUtils.isEmpty(headLine)
						// HTTP/1.1 200 OK
						&& !headLine.startsWith("HTTP/")) {
					// 例如：Accept-Ranges: bytes
					String[] titles = TextUtils.split(headLine, COLON_SPACE);// ": "
					String title = titles[0];
					String content = titles[1];
					// Values are split on ";" without trimming, so parameter parts keep their
					// leading space.
					String[] split = TextUtils.split(content, SEMICOLON);// ";"
					List<String> elements = new ArrayList<String>(split.length);
					elements.addAll(Arrays.asList(split));
					headers.put(title, elements);
				}
			}
		}
		return headers;
	}

	/**
	 * 返回连接前设置的请求属性
	 *
	 * @return 表示请求属性的值与集合
	 */
	@Override
	public Map<String, List<String>> getRequestProperties() {
		// Request headers can only be read before getInputStream marks the connection as made.
		if (connected)
			throw new IllegalStateException("Cannot access request header fields after connection is set");
		HashMap<String, String> headers = httpParam.getHeaders();// 请求首部
		if (headers != null && headers.size() > 0) {
			// Each stored header has one value, so every list holds a single element; null is
			// returned when no headers were set.
			HashMap<String, List<String>> httpHeaders = new HashMap<>(headers.size());
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				List<String> strings = new ArrayList<>();
				strings.add(entry.getValue());
				httpHeaders.put(entry.getKey(), strings);
			}
			return httpHeaders;
		}
		return null;
	}

	/**
	 * 获取正文数据
	 * @return 正文数据
	 */
	@Override
	public InputStream getInputStream() {
		try {
			// A cached response is replayed without a new request; the stream wraps the raw body
			// bytes, not the decoded string.
			if (!TextUtils.isEmpty(responseBody)) {
				inputStream = new ByteArrayInputStream(httpRequest.body);
				return inputStream;
			}
			if (!doInput)// 是否允许输入
				throw new ProtocolException("This protocol does not support input");
			// POST data reaches the request only here, so everything must be written to the output
			// stream before this call.
			if (null != outputStream && outputStream.size() > 0)// 存在POST输出数据
				httpParam.setPostField(outputStream.toByteArray());
			// 网络请求
			responseBody = null;
			// method defaults to "GET" in HttpURLConnection, and setRequestMethod accepts only GET
			// and POST.
			if ("GET".equalsIgnoreCase(method)) {// 默认方法为“GET”
				responseBody = httpRequest.get(httpParam);
			} else if ("POST".equalsIgnoreCase(method)) {
				responseBody = httpRequest.post(httpParam);
			}
			// 缓存响应头
			responseHeader = httpRequest.getHeader();
			// 设置响应码
			responseCode = httpRequest.responseCode;
			if (TextUtils.isEmpty(responseHeader) && TextUtils.isEmpty(responseBody)) {
				// 断开网络连接，以便重新请求
				disconnect();
			}
			// From here on, setters and request-property getters that check connected throw
			// IllegalStateException.
			connect();
			if (!TextUtils.isEmpty(responseBody)) {
				inputStream = new ByteArrayInputStream(httpRequest.body);
			} else {
				// An empty body gives an empty stream rather than null and leaves responseBody
				// empty, so the next call sends the request again.
				inputStream = new ByteArrayInputStream(new byte[0]);
			}
			return inputStream;
		} catch (Throwable e) {
			// Rethrows any failure, including a checked IOException from the request, unwrapped,
			// even though this override declares none.
			throw InfosecHttpsURLConnection.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * 将字节数据输出流
	 * @return POST发送数据流
	 */
	@Override
	public OutputStream getOutputStream() {
		// Each call starts a new buffer, so bytes written to an earlier stream are dropped.
		outputStream = new ByteArrayOutputStream();
		return outputStream;
	}

	/**
	 * 连接并解析URL主机及端口所需的Socket权限
	 */
	@Override
	public Permission getPermission() throws IOException {
		// The superclass result is discarded. A port of -1 means the URL names none, so the
		// default applies, for example host:443 for an https URL.
		super.getPermission();
		URL url = getURL();
		String hostname = url.getHost();
		int hostPort = url.getPort();
		if (hostPort == -1) {
			hostPort = getDefaultPort(url.getProtocol());
		}
		return new SocketPermission(hostname + ":" + hostPort, "connect, resolve");
	}

	@Override
	public String getRequestProperty(@NonNull String key) {
		if (connected) {
			throw new IllegalStateException("Cannot access request header fields after connection is set");
		}
		return httpParam.getHeaders() == null ? null : httpParam.getHeaders().get(key);
	}

	@Override
	public void setRequestProperty(@NonNull String field, @NonNull String newValue) {
		if (this.connected)
			throw new IllegalStateException("Cannot add request property after connection is made");
		httpParam.addHeader(field, newValue);
	}

	@Override
	public void addRequestProperty(@NonNull String field, @NonNull String newValue) {
		// Behaves exactly like setRequestProperty; whether a repeated field replaces or adds a
		// value depends on InfosecHttpParam.addHeader.
		this.setRequestProperty(field, newValue);
	}

	/**
	 * 设置连接超时
	 * @param connectTimeout 连接超时
	 */
	@Override
	public void setConnectTimeout(int connectTimeout) {
		httpParam.setConnectTimeout(connectTimeout);
	}

	@Override
	public int getConnectTimeout() {
		return httpParam.getConnectTimeout();
	}

	/**
	 * 设置读取超时
	 * @param readTimeout 读取超时
	 */
	@Override
	public void setReadTimeout(int readTimeout) {
		// The read timeout is stored as the request timeout, in milliseconds.
		httpParam.setRequestTimeout(readTimeout);
	}
	
	@Override
	public int getReadTimeout() {
		return httpParam.getRequestTimeout();
	}

	/**
	 * 设置证书验证方式
	 *
	 * @param verifyHost 证书验证方式
	 */
	public void setVerifyHost(int verifyHost) {
		httpParam.setVerifyHost(verifyHost);
	}

	public void setIpHost(String hostIP, String hostName) {
		httpRequest.setIpHost(hostIP, hostName);
	}

	public void setEnableVerifyHostCallback(int mode) {
		httpRequest.setEnableVerifyHostCallback(mode);
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public void setIfModifiedSince(long ifmodifiedsince) {
		super.setIfModifiedSince(ifmodifiedsince);
		// super stores the value in ifModifiedSince. A non-zero value is formatted as an HTTP date
		// in GMT with US English names, so 86400000 gives "Fri, 02 Jan 1970 00:00:00 GMT"; zero
		// removes the header.
		if (ifModifiedSince != 0) {
			DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setLenient(false);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			httpParam.addHeader("If-Modified-Since", format.format(new Date(ifModifiedSince)));
		} else {
			httpParam.getHeaders().remove("If-Modified-Since");
		}
	}

	// 匹配以回车换行为分割的字符串
	private static final Pattern CRLF = Pattern.compile("\r\n");
	private static final Pattern SEMICOLON = Pattern.compile(";");
	private static final Pattern COLON_SPACE = Pattern.compile(": ");


	@Override
	public void setRequestMethod(@NonNull String method) throws ProtocolException {
		// The match is case-sensitive, so "post" is rejected even though getInputStream compares
		// methods ignoring case.
		if (METHODS.contains(method)) {
			this.method = method;
		} else {
			throw new ProtocolException("Expected one of " + METHODS + " but was " + method);
		}
	}

	/**
	 * 设置双向SSL所需信任的根证书
	 *
	 * @param trustCert 信任根证书（用于服务器证书验证）
	 */
	@Override
	public void setTrustCert(@NonNull String trustCert) {
		if (connected) {
			throw new IllegalStateException("Cannot set trustCert after connection is made");
		}
		httpParam.setCaFile(trustCert);
	}

	/**
	 * 获取信任的根证书
	 *
	 * @return 信任根证书（用于服务器证书验证）
	 */
	@Override
	public String getTrustCert() {
		return httpParam.getCaFile();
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
			throw new IllegalStateException("Cannot set trustCert after connection is made");
		}
		// Only the signing pair is required; the encryption certificate, key and password are
		// stored as given.
		if (TextUtils.isEmpty(signCert) || TextUtils.isEmpty(signKey)) {
			throw new IllegalArgumentException("signCert is empty");
		}
		httpParam.setSignCert(signCert);
		httpParam.setSignKey(signKey);
		httpParam.setEncCert(encCert);
		httpParam.setEncKey(encKey);
		httpParam.setSslPasswd(keyPass);
	}

	/**
	 * 设置基于密码认证的双向SSL
	 *
	 * @param certAlias 密码认证别名
	 * @param certPIN   密码
	 */
	@Override
	public void setClientCert(@NonNull String certAlias, @NonNull String certPIN) {
		if (connected) {
			throw new IllegalStateException("Cannot set trustCert after connection is made");
		}
		if (TextUtils.isEmpty(certAlias) || TextUtils.isEmpty(certPIN)) {
			throw new IllegalArgumentException("certAlias or certPIN is empty");
		}
		// In collaborative mode a Jointer carrying the alias as its user is also attached to the
		// request parameters.
		if (IMSSdk.isCollaborative()) {
			Jointer jointer = new Jointer();
			jointer.setUser(certAlias);
			httpParam.setJointer(jointer);
		}
		httpParam.setCertAlias(certAlias);
		httpParam.setCertPIN(certPIN);
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions pass the
		// compiler; the return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
