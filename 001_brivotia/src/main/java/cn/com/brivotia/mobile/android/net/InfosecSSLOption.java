package cn.com.brivotia.mobile.android.net;

import android.support.annotation.NonNull;

/**
 * SSL证书相关选项
 */
public interface InfosecSSLOption {
	/**
	 * 设置双向SSL所需信任的根证书
	 *
	 * @param trustCert 信任根证书（用于服务器证书验证）
	 */
	void setTrustCert(@NonNull String trustCert);

	/**
	 * 获取信任的根证书
	 *
	 * @return 信任根证书（用于服务器证书验证）
	 */
	String getTrustCert();

	/**
	 * 设置SSL设置客户端证书及密钥
	 *
	 * @param signCert 客户端签名证书
	 * @param signKey  客户签名密钥
	 * @param encCert  客户端加密证书
	 * @param encKey   客户端加密密钥
	 * @param keyPass  客户端密钥密码
	 */
	void setClientCert(@NonNull String signCert, @NonNull String signKey, String encCert, String encKey, String keyPass);

	/**
	 * 设置基于密码认证的双向SSL
	 *
	 * @param certAlias 密码认证别名
	 * @param certPIN   密码
	 */
	void setClientCert(@NonNull String certAlias, @NonNull String certPIN);
}
