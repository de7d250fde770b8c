/*
 * The contract for a crypto backend, either software or card, USB key or built-in HSM. It covers
 * signing, verification, key-pair and KEK generation, wrapping and re-wrapping private keys, and
 * public-key export, and also holds the algorithm names and OIDs shared with CipherUtil. Instances
 * come from HSM.getInst, which calls setSupportedSymAlg_GM before returning one. Keys are
 * addressed by keyIndex together with a PIN.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

import java.security.PublicKey;

/**
 * CipherUtil.certValid and checkRevoke rely on verify, passing TBS bytes, signature, issuer key,
 * signature OID and SM2Id.getVerifyId("CERT"). genEncKeyPair's raw [0]/[1] output is what
 * CipherUtil.packageKeyPair re-encodes.
 */
public interface IHSM {

	/**
	 * CipherUtil.packageKeyPair compares RSA and SM2 with equalsIgnoreCase, so "sm2" also matches.
	 */
	public static final String RSA = "RSA";
	public static final String SM2 = "SM2";
	/**
	 * Key-usage values. CipherUtil.pkcs1Padding selects block type 01 only when this same text, in
	 * any case, is passed.
	 */
	public static final String SIGN = "SIGN";
	public static final String ENC = "ENC"; 
	public static final String EC = "EC"; 
	public static final String SM3 = "SM3"; 
	public static final String SM1 = "SM1"; 
	public static final String SM4 = "SM4"; 
	public static final String RC4 = "RC4"; 
	public static final String SHA256 = "SHA256"; 
	public static final String SHA1 = "SHA1"; 
	/**
	 * CipherUtil passes this provider name as the literal "INFOSEC" to KeyFactory, KeyGenerator,
	 * Cipher, MessageDigest and CertificateFactory.
	 */
	public static final String INFOSEC = "INFOSEC";// provider name
	public static final String SHA1withRSA = "SHA1withRSA";
	
	public static final String SHA256withRSA = "SHA256withRSA"; 	

	public static final String SM3withSM2 = "SM3withSM2";
	
	public static final String MD5withRSA="MD5withRSA";
	
	
	public static final String SM3withSM2Oid = "1.2.156.10197.1.501";
	/**
	 * CipherUtil.packageKeyPair builds the SM2 public-key AlgorithmIdentifier from these two:
	 * SM2PublickOid as the algorithm and SM2PublicSpecOid as its parameters.
	 */
	public static final String SM2PublickOid = "1.2.840.10045.2.1";
	public static final String SM2PublicSpecOid = "1.2.156.10197.1.301";
	public static final String SM1Oid = "1.2.156.10197.1.102";
	public static final String SM3Oid = "1.2.156.10197.401";


	/**
	 * 初始化HSM USBKEY等
	 */
	public void init();
	
	/**
	 * 释放占用的Card/USBKEY资源
	 */
	public void release();
	
	/**
	 * 设置支持的国密对称算法
	 * @param symAlgs 支持的国密对称算法(SM1,SM4)
	 */
	public void setSupportedSymAlg_GM(String[] symAlgs);

	
	/**
	 * 返回支持的国密对称算法名称
	 * @return
	 */
	public String [] getSupportedSymAlg_GM();
	
	/**
	 * 私钥签名
	 * @param hashAlgOID 摘要算法
	 * @param keyIndex 密钥所在物理Card(USBKEY/内置HSM)位置
	 * @param pin 私钥容器保护PIN(PBE密钥)
	 * @param data 待签数据
	 * @param sigAlgOID 签名算法OID "1.2.156.10197.1.501" SM3withSM2
	 * @param usage 密钥用途
	 * @return
	 * @throws CryptoException
	 */
	public byte[] sign(String hashAlgOID, int keyIndex, char[] pin, byte[] data, String sigAlgOID,
					   String usage) throws CryptoException;
	
	
	
	/**
	 * 公钥验签
	 * @param data 待验签数据
	 * @param sign 签名值
	 * @param pk 公钥
	 * @param algName 签名算法
	 * @param M_and_GText SM2验签使用的标识,如 SM2Id.getVerifyId("CERT")
	 * @return true / false
	 * @throws CryptoException
	 */
	public boolean verify(byte[] data, byte[] sign, PublicKey pk,
			String algName, String M_and_GText) throws CryptoException;

	/**
	 * 生成KEK
	 * @param kekBits KEK 密钥比特长度
	 * @param kekAlgorithm KEK算法
	 * @param keyIndex 密钥所在物理Card(USBKEY/内置HSM)位置
	 * @param pin 私钥容器保护PIN(PBE密钥)
	 * @param usage 密钥的用途(加密/签名)
	 * @return <B><I>KEK</I></B>
	 * @throws CryptoException 
	 */
	public byte[] genKEK(int kekBits, String kekAlgorithm, int keyIndex, char[] pin,
			String usage) throws CryptoException ;
	
	
	/**
	 * 生成加密密钥对
	 * @param signHashalgOID 摘要算法
	 * @param sigAlgOID 签名算法OID(SM3withSM2/SHA1withRSA)
	 * @param keyIndex 密钥所在物理Card(USBKEY/内置HSM)位置
	 * @param pin 私钥容器保护PIN(PBE密钥)
	 * @param mgcText 系统标识,SM2使用UserId
	 * @param encAlgOID 加密算法OID (SM2/RSA)
	 * @param keyAttr 密钥属性
	 * @param keyBits 密钥比特长度
	 * @return [0] 公钥 & [1] 私钥
	 * @throws CryptoException
	 */
	public byte[][] genEncKeyPair(byte[] signHashalgOID, String sigAlgOID, int keyIndex, char[] pin,
			String mgcText, String encAlgOID,String keyAttr, int keyBits) throws CryptoException;

	/**
	 * 用目标公钥封装私钥
	 * @param digestAlgOid 摘要算法
	 * @param wrappedKeyData 密钥(密钥对产生)
	 * @param symAlg KEK算法
	 * @param destEnc RSA/SM2
	 * @param mgcText 系统标识,SM2使用UserId
	 * @param pin 私钥容器保护PIN(PBE密钥)
	 * @param pk 目标公钥
	 * @param symAlgM_and_GAlgOID 非国密模式算法
	 * @throws CryptoException
	 */
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] digestAlgOid,
			byte[] wrappedKeyData, String symAlg, String destEnc,String mgcText
			,char[] pin,PublicKey pk, String symAlgM_and_GAlgOID) throws CryptoException;
	
	/**
	 * 用平台KEK重新加密已保护的私钥
	 * @param symAlgOid 对称算法
	 * @param buildinWrappedKeyData 已保护的私钥数据
	 * @param kek 保护KEK
	 * @param iv kek iv
	 * @param mgcText 系统标识,SM2使用UserId
	 * @param keyIndex 加密密钥所在物理Card(USBKEY/内置HSM)位置
	 * @param symAlgM_and_GAlgOID 非国密密钥保护算法
	 * @param pin 私钥容器保护PIN(PBE密钥)
	 * @throws CryptoException
	 */
	public byte[] reWrapPrivKeyByKek(String symAlgOid, byte[] buildinWrappedKeyData,
			byte[] kek, byte[] iv, String mgcText,
			int keyIndex,String symAlgM_and_GAlgOID,char[] pin) throws CryptoException;
	
	/**
	 * 导出公钥
	 * @param encAlg  RSA/SM2
	 * @param mgcText 系统标识,SM2使用UserId
	 * @param usage 密钥用途
	 * @param keyIndex 密钥所在物理Card(USBKEY/内置HSM)位置
	 * @param pin 密钥容器保护PIN(PBE密钥)
	 * @return 公钥
	 * @throws CryptoException
	 */
	public PublicKey exportPublicKey(String encAlg,String mgcText,String usage,int keyIndex,char[] pin) throws CryptoException;
}
