/*
 * Static crypto helpers built on the INFOSEC provider and the bundled SM2/SM3 code. They convert
 * public keys between encoded forms and repackage raw key-pair bytes into X.509 and RSA
 * private-key encodings. They also hash, compute HMAC with SM3 or a provider digest, apply
 * PKCS#5/PKCS#1 padding by hand, run RC4-based symmetric and password encryption, and check
 * certificates and CRLs. Every method is static and keeps no state between calls. Several chain:
 * SM3WithId takes the 04||X||Y point from sm2PublicKeyToByte, while certValid and checkRevoke hand
 * signature checks to the IHSM that HSM.getInst returns.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.RSAPublicKeyStructure;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.mobile.android.framework.crypto.impl.gm.SM2Util;
import cn.com.brivotia.mobile.android.framework.crypto.impl.gm.SM3Digest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
	
	/**
	 * Parses the key's encoding as a SubjectPublicKeyInfo and returns the raw contents of its
	 * public-key BIT STRING. For SM2 that is the 65-byte point starting with 0x04, which SM3WithId
	 * depends on. Any parse or cast failure becomes a CryptoException.
	 */
	public static byte[] sm2PublicKeyToByte(PublicKey pk) throws CryptoException {
		try {
			byte[] encoded = pk.getEncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
			ASN1InputStream asn1Input = new ASN1InputStream(bais);
			ASN1Sequence s = (ASN1Sequence) asn1Input.readObject();
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(s);
			DERBitString pub = info.getPublicKeyData();
			byte[] pk65 = pub.getBytes();// 04开头
			return pk65;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * For "RSA" (any case), keyData must be a bare DER SEQUENCE of modulus and exponent, not a
	 * SubjectPublicKeyInfo. Any other algorithm name is handed to the INFOSEC KeyFactory as X.509
	 * SubjectPublicKeyInfo bytes. A wrongly tagged object fails the cast at the
	 * RSAPublicKeyStructure line and surfaces as a CryptoException.
	 */
	public static PublicKey getPublicKey(String alg,byte[] keyData) throws CryptoException {
		try {
			KeyFactory kf = null;
			KeySpec spec = null;
			if("RSA".equalsIgnoreCase(alg)) {
				ASN1InputStream input = new ASN1InputStream( new ByteArrayInputStream(keyData));
				RSAPublicKeyStructure struct = new RSAPublicKeyStructure((DERSequence)input.readObject());
				spec = new RSAPublicKeySpec(struct.getModulus(), struct.getPublicExponent());
				kf = KeyFactory.getInstance("RSA","INFOSEC");
			} else {
				spec = new X509EncodedKeySpec(keyData);
				kf = KeyFactory.getInstance(alg,"INFOSEC");
			}
			return kf.generatePublic(spec);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * 将genEncKeyPair生成的密钥转换为标准编码格式。<br>
	 * @param bsKeyPair
	 * @param RSAorSM2
	 * @return 公钥为X.509 SubjectPublicKeyInfo编码,私钥SM2为0^32||d,RSA为RSAPrivateKeyStructure编码
	 */
	public static byte[][] packageKeyPair(byte[][] bsKeyPair, String RSAorSM2) throws IOException {
		// pair[0] receives the public key and pair[1] the private key. When RSAorSM2 matches
		// neither constant, both stay null.
		byte[][] pair = new byte[2][];
		if(RSAorSM2.equalsIgnoreCase(IHSM.SM2)){
			// Uncompressed point layout: 0x04, then X from bsKeyPair[0][0..31], then Y from
			// bsKeyPair[0][32..63], so bsKeyPair[0] needs at least 64 bytes.
			byte[] trunk = new byte[65];
			// 封装SM2 OID与"04||X||Y有效载荷"呈公钥结构(oid encoded)
			trunk[0] = 0x04;
			for(int i = 0; i < 32; i++){
				trunk[i + 1] = bsKeyPair[0][i];
			}
			for(int i = 0; i < 32; i++){
				trunk[i + 1+32] = bsKeyPair[0][i + 32];
			}
			//  1.2.840.10045.2.1   1.2.156.10197.1.301
			AlgorithmIdentifier identifier = new  AlgorithmIdentifier(
					new DERObjectIdentifier(IHSM.SM2PublickOid), new DERObjectIdentifier(IHSM.SM2PublicSpecOid));
			// The 65-byte point becomes the BIT STRING of the SubjectPublicKeyInfo, under the SM2
			// algorithm identifier built just above.
			SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(identifier, trunk);
			byte[] encKey = keyInfo.getEncoded();
			
			// 0^32 ||d
			byte[] prkData = new byte[64];
			for(int i = 0; i < 64; i++){
				prkData[i] = (byte) 0x00;
			}
			System.arraycopy(bsKeyPair[1], 0, prkData, 32, 32);
			pair[0] = encKey;
			pair[1] = prkData;
		}else if(RSAorSM2.equalsIgnoreCase(IHSM.RSA)){
			// The RSA branch assumes a 2048-bit key: bsKeyPair[0] carries a 4-byte header and then
			// a 256-byte modulus, read from offset 4.
			byte[] modulus = new byte[256];
			System.arraycopy(bsKeyPair[0], 4, modulus, 0, 256);
			byte[] Exponent = new byte[3];
			// Bytes 01 00 01 encode the value 65537, the same public exponent passed as
			// BigInteger.valueOf(65537) below.
			Exponent[0] = (byte) 0x01;Exponent[1] = (byte) 0x00;Exponent[2] = (byte) 0x01;
			
			// Signum 1 keeps the modulus positive even when its top bit is set, so DER does not
			// read it as negative.
			DERSequence pubKey = new DERSequence(
					new ASN1Encodable[] {
							new DERInteger(new BigInteger(1, modulus)),
							new DERInteger(Exponent) });
			AlgorithmIdentifier identifier= new  AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
			byte[] encKey = pubKey.getEncoded();
			SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(identifier, encKey);
			byte[] encPubkey = keyInfo.getEncoded();//X.509公钥
			
			byte[] tmp = new byte[4];
			// bsKeyPair[1] must hold a 4-byte header and then 1152 = 2*256 + 5*128 bytes, which
			// are split into the seven fields below. For example, q starts at 256*2+128 = 640 and
			// qInv at 256*2+128*4 = 1024.
			byte[] prvObjs = new byte[1152];
			byte[] e = new byte[256];
			byte[] d = new byte[256];
			byte[] p = new byte[128];
			byte[] q = new byte[128];
			byte[] dmp = new byte[128];
			byte[] dmq = new byte[128];
			byte[] qInv = new byte[128];
			System.arraycopy(bsKeyPair[1], 0, tmp, 0, 4);
			bytesToInt(tmp);
			System.arraycopy(bsKeyPair[1], 4, prvObjs, 0, 1152);
			System.arraycopy(prvObjs, 0, e, 0, 256);
			System.arraycopy(prvObjs, 256, d, 0, 256);
			System.arraycopy(prvObjs, 256*2, p, 0, 128);
			System.arraycopy(prvObjs, 256*2+128, q, 0, 128);
			System.arraycopy(prvObjs, 256*2+128*2, dmp, 0, 128);
			System.arraycopy(prvObjs, 256*2+128*3, dmq, 0, 128);
			System.arraycopy(prvObjs, 256*2+128*4, qInv, 0, 128);
						
			// The argument order follows the library's RSAPrivateKeyStructure: modulus, public
			// exponent, private exponent, p, q, dP, dQ, qInv. The first 256-byte field, held in e,
			// fills the modulus position. Every value is built unsigned with signum 1.
			RSAPrivateKeyStructure rsaPrvKs = new RSAPrivateKeyStructure(new BigInteger(1,e),
					BigInteger.valueOf(65537),new BigInteger(1,d),
					new BigInteger(1,p),new BigInteger(1,q),
					new BigInteger(1,dmp),new BigInteger(1,dmq),new BigInteger(1,qInv));
			byte[] encPrv = rsaPrvKs.getEncoded();
			
			pair[0] = encPubkey;
			pair[1] = encPrv;
			
		}
		return pair;
	}
	
	/**
	 * "SM3" in any case uses the bundled SM3Digest and gives 32 bytes. Any other name goes to
	 * MessageDigest.getInstance with no provider named. An unknown name becomes an unchecked
	 * RuntimeException.
	 */
	public static byte[] hash(String alg, byte[] data) {
		if(alg.equalsIgnoreCase("SM3")) {
			byte[] h = new byte[32];
			SM3Digest digest = new SM3Digest();
			digest.update(data);
			digest.digest(h);
			return h;
		}
		try {
			MessageDigest md = MessageDigest.getInstance(alg);
			md.update(data);
			return md.digest();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Computes SM3(Z || plainData), where Z comes from SM2Util.getZA over the ID and the 64-byte
	 * X||Y. The arraycopy skips byte 0 of the 65-byte point, the 0x04 prefix. The result is 32
	 * bytes.
	 */
	public static byte[] SM3WithId(byte[] plainData,byte[] sm2Id,PublicKey pk) throws CryptoException {
		byte[] keyData = CipherUtil.sm2PublicKeyToByte(pk);
		byte[] pubKeyByte = new byte[64];
		System.arraycopy(keyData, 1, pubKeyByte, 0, 64);
		byte[] dgst = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(SM2Util.getZA(sm2Id, pubKeyByte));
		sm3.update(plainData);
		sm3.digest(dgst);
		return dgst;
	}

	
	/**
	 * Always appends between 1 and bLen bytes, each equal to the number of bytes appended. Example
	 * with bLen 8: for 13 bytes, padL = (13/8+1)*8 = 16 and three 0x03 bytes are added. For 16
	 * bytes, padL = 24 and num = 8; 8 % 8 gives 0, so the check below resets it to 8.
	 */
	public static byte[] pkcs5padding(byte[] b, int bLen) {
		int len = b.length;
		int padL = len / bLen + 1;
		padL = padL * bLen;
		byte[] paded = new byte[padL];
		System.arraycopy(b, 0, paded, 0, len);
		int num = padL - len;
		byte bNum = (byte) (num % bLen);
		if (bNum == 0) {
			bNum = (byte) bLen;
		}
		for (int i = paded.length - 1; i > len - 1; i--) {
			paded[i] = bNum;
		}
		return paded;
	}

	/**
	 * Builds a block of modbits/8 bytes laid out as 00 || BT || filler || 00 || data. "SIGN" (any
	 * case) gives BT 01 with 0xFF filler; anything else gives BT 02 with nonzero random filler.
	 * Example: modbits 2048 and 20 data bytes give 256 bytes, filler at indexes 2..234, zero at
	 * 235, data from 236. plainTxt must be at most bytesVol-3 bytes.
	 */
	public static byte[] pkcs1Padding(byte[] plainTxt, int modbits,
			String signOrEnc) {

		int bytesVol = modbits / 8;

		byte[] paded = new byte[bytesVol];
		paded[0] = 0x00;

		if ("SIGN".equalsIgnoreCase(signOrEnc)) {
			paded[1] = 0x01;
			for (int i = 2; i != bytesVol - plainTxt.length - 1; i++) {
				paded[i] = (byte) 0xff;
			}

		} else {
			paded[1] = 0x02;
			byte[] b = new byte[1];
			 Random r =new SecureRandom();
			for (int i = 2; i != bytesVol - plainTxt.length - 1; i++) {
				
				// Filler bytes are redrawn until nonzero, because pkcs1UnPadding treats the first
				// zero after the header as the separator.
				while (true) {
					r.nextBytes(b);
					if (b[0] != 0)
						break;
				}
				paded[i] = b[0];
			}
		}

		paded[bytesVol - plainTxt.length -1] = 0x00;
		System.arraycopy(plainTxt, 0, paded, bytesVol - plainTxt.length,
				plainTxt.length);
		return paded;
	}
	
	/**
	 * Skips the two header bytes and returns everything after the first 0x00 found from index 2;
	 * the block type is not checked. If no zero is found, pos reaches paded.length and the array
	 * size becomes -1, which throws NegativeArraySizeException.
	 */
	public static byte[] pkcs1UnPadding(byte[] paded) {
		int pos = 2;

		while (pos < paded.length) {
			if (paded[pos] == 0) {
				break;
			}
			pos++;
		}

		byte[] plainText = new byte[paded.length - pos - 1];
		System.arraycopy(paded, pos + 1, plainText, 0, plainText.length);
		return plainText;
	}
	
	/**
	 * Serves as the algorithm name for KeyGenerator, Cipher and SecretKeySpec. In PBEencrypt and
	 * PBEdecrypt, `new RC4(...)` names a type called RC4, not this field.
	 */
	private static final String RC4 = "RC4";
	
	/**
	 * 
	 * @param keyLen 密钥长度(比特数,128,256,1024...)
	 * @return
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public static byte[] genSymKey(int keyLen) throws NoSuchAlgorithmException, NoSuchProviderException {
		// keyLen is in bits and goes to the INFOSEC RC4 KeyGenerator. The raw key bytes returned
		// are what symEncrpt and symDecrpt take.
		KeyGenerator kg = KeyGenerator.getInstance(RC4,"INFOSEC");
		kg.init(keyLen);
		SecretKey key = kg.generateKey();
		return key.getEncoded();	
	}
	
	/**
	 * 
	 * @param key 对称密钥
	 * @param data 待加密数据 
	 * @return 加密后数据（iv||data）
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] symEncrpt(byte[] key, byte[] data) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Eight bytes from java.util.Random are prepended before encryption, so the output is 8
		// bytes longer than data. symDecrpt removes them after decrypting.
		byte[] blk = new byte[8];
		Random r = new Random();
		r.nextBytes(blk);
		byte[] plaindata = new byte[blk.length + data.length];
		System.arraycopy(blk, 0, plaindata, 0, blk.length);
		System.arraycopy(data, 0, plaindata, blk.length, data.length);
		SecretKeySpec sKeySpec = new SecretKeySpec(key, RC4);
		Cipher c = Cipher.getInstance(RC4, "INFOSEC");
		c.init(Cipher.ENCRYPT_MODE, sKeySpec);
		return c.doFinal(plaindata);
	}
	
	/**
	 * 
	 * @param key 对称密钥
	 * @param cipherdata 对称密钥加密后的数据(iv||data) iv 为8字节长
	 * @return 解密数据
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] symDecrpt(byte[] key,byte[] cipherdata) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sKeySpec = new SecretKeySpec(key, RC4);
		Cipher c = Cipher.getInstance(RC4, "INFOSEC");
		c.init(Cipher.DECRYPT_MODE, sKeySpec);
		byte[] b = c.doFinal(cipherdata);
		
		// Drops the 8-byte prefix that symEncrpt added. A decrypted result shorter than 8 bytes
		// gives a negative array size.
		byte[] rs = new byte[b.length - 8];
		System.arraycopy(b, 8, rs, 0, b.length - 8);
		return rs;
	}
	
	/**
	 * 
	 * @param password
	 * @param data
	 * @return
	 */
	public static byte[] PBEencrypt(char [] password, byte[] data)  {
		// The key is SM3 of the password's chars, encoded with the platform default charset
		// through String.getBytes(). The 8 random prefix bytes are stored in the clear and do not
		// enter the key. PBEdecrypt only strips them.
		byte[] blk = new byte[8];
		Random r = new Random();
		r.nextBytes(blk);
		byte[] dgst = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update((new String(password)).getBytes());
		sm3.digest(dgst);
		
		// Encrypts a copy, because rc4.encrypt works in place and its return value is not used, so
		// the caller's data stays unchanged.
		byte[] myData = new byte[data.length];
		System.arraycopy(data, 0, myData, 0, data.length);
		RC4 rc4 = new RC4(dgst);
		rc4.encrypt(myData);
		
		byte[] rs = new byte[blk.length + myData.length];
		System.arraycopy(blk, 0, rs, 0, blk.length);
		System.arraycopy(myData, 0, rs, blk.length, myData.length);
		return rs;
	}
	
	/**
	 * 
	 * @param password
	 * @param encdata
	 * @return
	 */
	public static byte[] PBEdecrypt(char [] password,byte[] encdata)  {
		// Reverses PBEencrypt: drops the 8-byte prefix, derives the same SM3 key from the password
		// and applies the same RC4 keystream. Calling encrypt again decrypts, since RC4 XORs the
		// keystream. encdata shorter than 8 bytes gives a negative array size.
		byte[] blk = new byte[8];
		byte[] data = new byte[encdata.length - 8];
		System.arraycopy(encdata, 0, blk, 0, 8); // iv in head of data
		System.arraycopy(encdata, 8, data, 0, data.length);
		
		byte[] dgst = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update((new String(password)).getBytes());
		sm3.digest(dgst);
		
		byte[] myData = new byte[data.length];
		System.arraycopy(data, 0, myData, 0, data.length);
		RC4 rc4 = new RC4(dgst);
		rc4.encrypt(myData);
		return myData;
		
	}
	
	/**
	 * hmac
	 * @param key
	 * @param data
	 * @param digestAlg
	 * @return
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public static byte[] hmac(byte[] key, byte[] data, String digestAlg) throws NoSuchAlgorithmException, NoSuchProviderException {
		// Standard HMAC built by hand: H((K^opad) || H((K^ipad) || data)), using the INFOSEC
		// digest. A digest longer than 32 bytes selects a 128-byte block, otherwise 64; SHA-256
		// gives 32 bytes and so a 64-byte block.
		MessageDigest md = MessageDigest.getInstance(digestAlg,"INFOSEC");
		// 128-byte blocks for SHA-384/512, 64 bytes for the others
		final int BLOCK_LEN = md.getDigestLength() > 32 ? 128 : 64;
		
		byte i_pad = 0x36;
		byte o_pad = 0x5c;
		
		byte[] ipads = new byte[BLOCK_LEN];
		byte[] opads = new byte[BLOCK_LEN];
		for(int i = 0; i < BLOCK_LEN; i++) {
			ipads[i] = i_pad;
			opads[i] = o_pad;
		}
		
		byte[] realKey = null;
		// A key longer than the block is replaced by its digest. A key exactly BLOCK_LEN long is
		// used as is. Shorter keys are zero-padded to the block in _struct.
		if(key.length > BLOCK_LEN) {// 超过分组长度的密钥先做摘要
			md.update(key);
			realKey = md.digest();
		}else {
			realKey = key;
		}
		
		byte[] _struct=new byte[BLOCK_LEN];
		System.arraycopy(realKey, 0, _struct, 0, realKey.length);
		for(int i = realKey.length; i < BLOCK_LEN; i++) {
			_struct[i]=0x00;
		}//最后将密钥补齐到分组长度，与前面所生成的ipad,opad进行做异或运算，结果为ki1, ko1
		
		byte[] ki1 = new byte[BLOCK_LEN];
		for (int i = 0; i < BLOCK_LEN; i++) {
			ki1[i] = (byte) (_struct[i] ^ ipads[i]);
			ki1[i] = (byte) (ki1[i] & 0xFF);//只取ki1的前8位 
		}
		
		byte[] edData = new byte[ki1.length + data.length];
		System.arraycopy(ki1, 0, edData, 0, ki1.length);
		System.arraycopy(data, 0, edData, ki1.length, data.length);
		// Resets the digest so the inner hash starts from a clean state after it may have been
		// used to hash the key.
		md.reset();
		md.update(edData);
		byte[] digestIn = md.digest();// 获得内部的HASH结果
		

		byte[] ko1 = new byte[BLOCK_LEN];
		for (int i = 0; i < BLOCK_LEN; i++) {
			ko1[i] = (byte) (_struct[i] ^ opads[i]);
			ko1[i] = (byte) (ko1[i] & 0xFF);//只取ko1的前8位 
		}
		
		byte[] encData2 = new byte[ko1.length + digestIn.length];
		System.arraycopy(ko1, 0, encData2, 0, ko1.length);
		System.arraycopy(digestIn, 0, encData2, ko1.length, digestIn.length);
		md.reset();
		md.update(encData2);
		byte[] digestOut = md.digest();// 获得外部的HASH结果
		return digestOut;
	}
	
	/**
	 * 国密版HMAC算法
	 * @param key（任意长度）
	 * @param data
	 * @return
	 */
	public static byte[] hmac(byte[] key, byte[] data) {
		//access 64bytes data for ALL ALGO
		final int BLOCK_LEN = 64;
		// The same HMAC construction fixed to SM3, with a 64-byte block and 32-byte output. Keys
		// over 64 bytes are first hashed to 32 bytes; a 64-byte key is used unchanged.
		byte i_pad = 0x36,o_pad = 0x5c;
		SM3Digest md=new SM3Digest();
		byte[] hmac,ipads = new byte[BLOCK_LEN],opads = new byte[BLOCK_LEN],realKey = null;
		for (int i = 0; i < BLOCK_LEN; i++) {
			ipads[i] = i_pad;
			opads[i] = o_pad;
		}
		
		if (key.length > BLOCK_LEN) {//国密SM3算法输出为32字节，因此key为32字节的密钥
			realKey = new byte[32];
			md.update(key);
			md.digest(realKey);
		} else{
			realKey = key;
		}
		
		byte[] _struct=new byte[BLOCK_LEN];
		System.arraycopy(realKey, 0, _struct, 0, realKey.length);
		for(int i = realKey.length; i < BLOCK_LEN; i++) {
			_struct[i]=0x00;
		}
		
		byte[] ki1 = new byte[BLOCK_LEN];
		for (int i = 0; i < BLOCK_LEN; i++)
			ki1[i] = (byte) ((_struct[i] ^ ipads[i]) & 255);
		
		byte[] encData2 = new byte[ki1.length + data.length];
		System.arraycopy(ki1, 0, encData2, 0, ki1.length);
		System.arraycopy(data, 0, encData2, ki1.length, data.length);
		byte[] out1=new byte[32];
		md.reset();
		md.update(encData2);
		md.digest(out1);// 获得内部的HASH结果
		

		byte[] ko1 = new byte[BLOCK_LEN];
		for (int i = 0; i < BLOCK_LEN; i++)
			ko1[i] = (byte) ((_struct[i] ^ opads[i]) & 255);
		
		byte[] encData=new byte[ko1.length+out1.length];
		System.arraycopy(ko1, 0, encData, 0,ko1.length);
		System.arraycopy(out1, 0, encData, ko1.length,out1.length);
		hmac=new byte[32];
		md.reset();
		md.update(encData);
		md.digest(hmac);
		return hmac;
		
	}
	/**
	 * Little-endian, least significant byte first: 0x01020304 gives {04, 03, 02, 01}. bytesToInt
	 * reverses it.
	 */
	public static byte[] intToBytes(int i) {
		byte[] b = new byte[4]; 
		b[0] = (byte) (i & 0xff);
		b[1] = (byte) ((i >> 8) & 0xff);
		b[2] = (byte) ((i >> 16) & 0xff);
		b[3] = (byte) ((i >> 24) & 0xff);
		return b;
    }
	
	/**
	 * Reads the array little-endian, so {04, 03, 02, 01} gives 0x01020304.
	 */
	public static int bytesToInt(byte[] b) {
		int rst = 0;
		for(int i = 0; i < b.length; i++) {
			rst += (b[i] & 0xFF) << (8 * i);
		}
		return rst;
	}
	
	/**
	 * Loads the CRL file with the INFOSEC CertificateFactory, rejects it once nextUpdate has
	 * passed, and verifies its signature with caCert's key through the default HSM. It then looks
	 * sn up in the list. If sn is not listed it returns nextUpdate, which may be null; every other
	 * outcome throws.
	 */
	public static Date checkRevoke(String arlFile,X509Certificate caCert,BigInteger sn) throws Exception {
		IHSM hsm = HSM.getInst(null);
		if(arlFile == null || arlFile.length() == 0 )
			throw new Exception("ARL file NOT set");
		File f = new File(arlFile);
		if(!f.exists())
			throw new Exception("ARL file[" + arlFile + "] NOT found");
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509","INFOSEC");
		X509CRL crl = (X509CRL)certFactory.generateCRL(new FileInputStream(f));
		
		boolean verified = false;
		// A CRL without nextUpdate is treated as never expired.
		if(crl.getNextUpdate() != null &&
				crl.getNextUpdate().getTime() < System.currentTimeMillis()
				)
			throw new Exception("the ARL is EXPIRED");
		verified = hsm.verify(crl.getTBSCertList(), crl.getSignature(), 
						caCert.getPublicKey(), crl.getSigAlgOID(),SM2Id.getVerifyId("CERT")
						);
		if(verified) {
			X509CRLEntry entry = crl.getRevokedCertificate(sn);
			if(entry == null)
				return crl.getNextUpdate(); 
			else
				throw new Exception("ca is REVOKED by it's parent");
		}
		else
			throw new Exception("the ARL May NOT correct (verify signature failed)");
	}
	
	/**
	 * 校验证书toBeChecked合法性
	 * @param toBeChecked 待验证证书
	 * @param issuerCert 签发者证书（父证书）
	 * @return 0：验证通过
	 * 		  -1: 证书不在有效期内
	 * 		  -2：父证书不在有效期内
	 * 		  -3：签名验证失败
	 * @throws CryptoException
	 * @throws CertificateEncodingException
	 */
	public static int certValid(X509Certificate  toBeChecked ,X509Certificate issuerCert )
			throws CryptoException, CertificateEncodingException {
			// The validity checks are exclusive: notBefore equal to now counts as not yet valid,
			// and notAfter equal to now counts as expired. Failures report -1, -2, -3 in that
			// order. getInst("") returns the same default implementation as null.
			long now = System.currentTimeMillis();
			if ((toBeChecked.getNotBefore().getTime() >= now || toBeChecked.getNotAfter().getTime() <= now))
				return -1;
			if ((issuerCert.getNotBefore().getTime() >= now	|| issuerCert.getNotAfter().getTime() <= now))
				return -2;
			boolean verified = false;
			byte[] d = toBeChecked.getTBSCertificate();
			byte[] sign = toBeChecked.getSignature();
			PublicKey pk = issuerCert.getPublicKey();
			String algOid = toBeChecked.getSigAlgOID();
			verified = HSM.getInst("").verify(d, sign, pk, algOid,
					SM2Id.getVerifyId("CERT"));
			if (!verified)
				return -3;
			return 0;

	}
	
	/**
	 * SHA-1 (20 bytes) over the contents of the public-key BIT STRING only, leaving out the
	 * algorithm identifier; for SM2 this is the 65-byte point.
	 */
	public static byte[] publicKeyHash(PublicKey p ) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		SubjectPublicKeyInfo spkInfo =  new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(p.getEncoded())).readObject());
		MessageDigest md = MessageDigest.getInstance("SHA1","INFOSEC");
		md.update(spkInfo.getPublicKeyData().getBytes());
		return md.digest();
	}
}
