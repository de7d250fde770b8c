/*
 * Implements IHSM in software and keeps keys in files named after keyIdx in the working directory:
 * keyIdx.jks holds an RSA key and certificate under the alias field, keyIdx.pri a
 * password-encrypted SM2 private key, and keyIdx.pub its DER public key. exportPublicKey is the
 * only method that creates keys, generating and writing them when the files are absent, so it must
 * run before sign or asymDec can load a private key for that keyIdx. Signing, verifying and
 * encryption pick RSA or SM2 from an algorithm string or from the public key's algorithm, then
 * hand the work to the JCA provider named in the calls or to SM2Impl. Keys are cached per keyIdx
 * in maps that clearCache empties, and nearly every failure is rethrown as a CryptoException.
 */
package cn.com.brivotia.mobile.android.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.mobile.android.framework.crypto.CipherUtil;
import cn.com.brivotia.mobile.android.framework.crypto.CryptoException;
import cn.com.brivotia.mobile.android.framework.crypto.IHSM;
import cn.com.brivotia.mobile.android.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.mobile.android.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SoftImpl
  implements IHSM
{
  /**
   * This entry name is used both when a generated RSA key is written into a .jks file and when its
   * key or certificate is read back.
   */
  private String alias = "infosec";
  /**
   * These caches are keyed by keyIdx, with the RSA and SM2 maps kept apart, so one keyIdx can have
   * entries in both. SM2 private keys are held as raw bytes rather than as PrivateKey objects.
   */
  private Map<String, PrivateKey> priMap = new HashMap();
  private Map<String, PublicKey> pubMap = new HashMap();
  private Map<String, byte[]> SM2priMap = new HashMap();
  private Map<String, PublicKey> SM2pubMap = new HashMap();

  /**
   * Starts with SM4 as the only entry; setSupportedSymAlg_GM replaces the whole array.
   */
  private String[] supportedSymAlg_GM = { "SM4" };

  // The key store is opened with pwd on every call, so a wrong password fails even once the key is cached.
  private PrivateKey getRsaPrivateKey(String keyIdx, String SIGNorENC, char[] pwd) throws CryptoException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
      PrivateKey prk = null;
      File file = new File(keyIdx + ".jks");
      if (file.exists()) {
        FileInputStream fis = new FileInputStream(file);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(fis, pwd);
        prk = (PrivateKey)ks.getKey(this.alias, pwd);
        // The cache is written and then read back, so the returned key always comes from the file
        // just loaded. A missing file throws instead of falling back to priMap.
        this.priMap.put(keyIdx, prk);
        fis.close();
      } else {
        throw new CryptoException(keyIdx + " NOT found.");
      }
    return this.priMap.get(keyIdx);
  }

  /**
   * There is nothing to set up or release, because all state lives in the caches and the key
   * files.
   */
  @Override
  public void init()
  {
  }

  public void clearCache()
  {
    // Only the in-memory copies are dropped. The files on disk stay, so the next call reloads keys
    // from them.
    this.priMap.clear();
    this.pubMap.clear();
    this.SM2priMap.clear();
    this.SM2pubMap.clear();
  }

  @Override
  public void release()
  {
  }

  @Override
  public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC, String keyIdx, int keyLen, char[] pwd)
    throws CryptoException
  {
    try
    {
      PublicKey pub = null;
      if ("RSA".equalsIgnoreCase(RSAorSM2)) {
        // A cached key takes precedence over the file, so a .jks file replaced on disk is not seen
        // until clearCache runs.
        if (!this.pubMap.containsKey(keyIdx)) {
          File file = new File(keyIdx + ".jks");
          if (file.exists())
          {
            FileInputStream fis = new FileInputStream(file);
            KeyStore ks = KeyStore.getInstance("JKS");
            // A wrong pwd makes the store load fail, and that failure ends in a CryptoException.
            // Reading the certificate needs no entry password.
            ks.load(fis, pwd);
            fis.close();
            Certificate cert = ks.getCertificate(this.alias);
            pub = cert.getPublicKey();
            this.pubMap.put(keyIdx, pub);
          } else {
            // With no key file yet, an RSA pair of keyLen bits is generated and persisted. This
            // makes the method the creator of the keyIdx as well as its reader.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "INFOSEC");
            kpg.initialize(keyLen, new SecureRandom());
            KeyPair kp = kpg.generateKeyPair();
            PrivateKey prk = kp.getPrivate();
            pub = kp.getPublic();

            // A JKS private-key entry needs a certificate chain, so a self-signed certificate with
            // subject and issuer cn=test and serial 1 is built and signed with the new private
            // key. Its start and end dates are the same instant.
            X509V3CertificateGenerator xcg = new X509V3CertificateGenerator();
            xcg.setSerialNumber(new BigInteger("1"));
            xcg.setSubjectDN(new X509Name("cn=test"));
            xcg.setIssuerDN(new X509Name("cn=test"));
            xcg.setNotBefore(new Date());
            xcg.setNotAfter(new Date());
            xcg.setPublicKey(pub);
            xcg.setSignatureAlgorithm("SHA1withRSA");
            X509Certificate cert = xcg.generate(prk);

            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            // The same pwd protects both the key entry and the store file, which matches
            // getRsaPrivateKey reading both with one password.
            ks.setKeyEntry(this.alias, prk, pwd, new Certificate[] { cert });
            FileOutputStream fos = new FileOutputStream(file);
            ks.store(fos, pwd);
            fos.close();

            this.pubMap.put(keyIdx, pub);
            this.priMap.put(keyIdx, prk);
          }
        } else {
          pub = this.pubMap.get(keyIdx);
        }
        return pub;
      }if ("SM2".equalsIgnoreCase(RSAorSM2)) {
        // For SM2, only the .pub file decides whether a key exists. A .pri file without a matching
        // .pub leads to a new pair, and that pair overwrites the .pri.
        if (!this.SM2pubMap.containsKey(keyIdx)) {
          File file = new File(keyIdx + ".pub");
          if (!file.exists())
          {
            byte[] prk = new byte[32];
            byte[] pubByte = new byte[65];
            // genKeyPair fills the 32-byte private buffer and the 65-byte public buffer in place.
            SM2Impl.genKeyPair(prk, pubByte);

            // The private key reaches disk only in PBE-encrypted form under pwd, so
            // getSM2PrivateKey must later be given the same pwd to recover it.
            byte[] bk = CipherUtil.PBEencrypt(pwd, prk);
            file = new File(keyIdx + ".pri");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bk);
            fos.close();

            // Wrapping the raw public bytes in a DER SubjectPublicKeyInfo lets the same bytes be
            // written to .pub and parsed back into a PublicKey through X509EncodedKeySpec, exactly
            // as the read branch below does.
            AlgorithmIdentifier algo = new AlgorithmIdentifier(new DERObjectIdentifier(SM2PublickOid), new DERObjectIdentifier(SM2PublicSpecOid));

            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(algo, pubByte);
            byte[] pkb = info.getEncoded();

            file = new File(keyIdx + ".pub");
            fos = new FileOutputStream(file);
            fos.write(pkb);
            fos.close();

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pkb);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "INFOSEC");

            pub = keyFactory.generatePublic(x509KeySpec);
            // Only this branch caches the private key bytes; the read branch leaves SM2priMap
            // untouched.
            this.SM2priMap.put(keyIdx, prk);
            this.SM2pubMap.put(keyIdx, pub);
          } else {
            FileInputStream fis = new FileInputStream(file);
            byte[] pubByte = new byte[fis.available()];
            fis.read(pubByte);
            fis.close();
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubByte);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "INFOSEC");

            pub = keyFactory.generatePublic(x509KeySpec);
            this.SM2pubMap.put(keyIdx, pub);
            return pub;
          }

          return pub;
        }

        return this.SM2pubMap.get(keyIdx);
      }

      // This is reached for any name other than RSA or SM2, including null. The catch below wraps
      // this CryptoException inside another one.
      throw new CryptoException(RSAorSM2 + " NOT support.");
    }
    catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Signs with caller-supplied key material and never touches key files or caches. signAlg must be
   * the name SM3withSM2 in any case, or exactly SM3withSM2Oid.
   */
  public byte[] signSM2(byte[] sm2PriKey, PublicKey pubKey, byte[] data, String signAlg, String sm2Id)
    throws CryptoException
  {
    try
    {
      if ((signAlg != null) && ((signAlg.equalsIgnoreCase("SM3withSM2")) || (signAlg.equals(SM3withSM2Oid))))
      {
        byte[] sm3;
        // With a non-empty sm2Id, the digest covers data, the ID bytes and pubKey; otherwise it is
        // a plain SM3 of data. Signer and verifier must therefore agree on whether an ID is used.
        // getBytes uses the platform default charset, so a non-ASCII ID has to encode the same way
        // on both sides.
        if ((sm2Id != null) && (sm2Id.length() > 0))
          sm3 = CipherUtil.SM3WithId(data, sm2Id.getBytes(), pubKey);
        else {
          sm3 = CipherUtil.hash("SM3", data);
        }
        return SM2Impl.signHash(sm3, sm2PriKey);
      }
      throw new CryptoException(signAlg + " NOT support.");
    }
    catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  @Override
  public byte[] sign(String keyIdx, int keySize, char[] pwd, byte[] data, String signAlg, String sm2Id)
    throws CryptoException
  {
    try
    {
      if ((signAlg != null) && ((signAlg.equalsIgnoreCase("SHA1withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) || (signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))))
      {
        String rAlg = "SHA1withRSA";
        // The RSA digest is SHA-1 unless a SHA-256 name or OID was given. For example, the
        // sha256WithRSAEncryption OID yields SHA256withRSA.
        if ((signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())))
          rAlg = "SHA256withRSA";
        Signature signature = Signature.getInstance(rAlg, "INFOSEC");
        signature.initSign(getRsaPrivateKey(keyIdx, "SIGN", pwd));
        signature.update(data);
        return signature.sign();
      }
      if ((signAlg != null) && ((signAlg.equalsIgnoreCase("SM3withSM2")) || (signAlg.equals(SM3withSM2Oid))))
      {
        byte[] sm3;
        // With an ID, the public key comes from exportPublicKey with keyLen 256, which creates a
        // new pair if keyIdx.pub is missing. The private key is then read and decrypted from
        // keyIdx.pri with the same pwd.
        if ((sm2Id != null) && (sm2Id.length() > 0))
          sm3 = CipherUtil.SM3WithId(data, sm2Id.getBytes(), exportPublicKey("SM2", "SIGN", keyIdx, 256, pwd));
        else {
          sm3 = CipherUtil.hash("SM3", data);
        }
        return SM2Impl.signHash(sm3, getSM2PrivateKey(keyIdx, "SIGN", pwd));
      }
      throw new CryptoException(signAlg + " NOT support.");
    }
    catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Needs only the given public key, with no key files or caches involved.
   */
  @Override
  public boolean verify(byte[] data, byte[] signature, PublicKey pk, String signAlg, String sm2Id)
    throws CryptoException
  {
    try
    {
      if ((signAlg != null) && ((signAlg.equalsIgnoreCase("SHA1withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) || (signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) || (signAlg.equalsIgnoreCase("MD5withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())) || (signAlg.equals("1.3.14.3.2.3"))))
      {
        // The algorithm defaults to SHA1withRSA and is then narrowed. SHA-256 names and OIDs give
        // SHA256withRSA, while MD5withRSA, its OID or the literal 1.3.14.3.2.3 give MD5withRSA.
        String rAlg = "SHA1withRSA";
        if ((signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())))
          rAlg = "SHA256withRSA";
        else if ((signAlg.equalsIgnoreCase("SHA1withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())))
          rAlg = "SHA1withRSA";
        else if ((signAlg.equalsIgnoreCase("MD5withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())) || (signAlg.equals("1.3.14.3.2.3")))
        {
          rAlg = "MD5withRSA";
        }
        Signature verifier = Signature.getInstance(rAlg, "INFOSEC");
        verifier.initVerify(pk);
        verifier.update(data);
        return verifier.verify(signature);
      }
      if (((signAlg != null) && (signAlg.equalsIgnoreCase("SM3withSM2"))) || (signAlg.equals(SM3withSM2Oid)))
      {
        // The SM2 digest must be formed exactly as it was when signing, with the same sm2Id and
        // the same public key; otherwise the digests differ. pk is turned into raw bytes for
        // SM2Impl by CipherUtil.sm2PublicKeyToByte.
        byte[] sm3;
        if ((sm2Id != null) && (sm2Id.length() > 0))
          sm3 = CipherUtil.SM3WithId(data, sm2Id.getBytes(), pk);
        else {
          sm3 = CipherUtil.hash("SM3", data);
        }
        byte[] enPub = CipherUtil.sm2PublicKeyToByte(pk);
        return SM2Impl.verifyHash(sm3, signature, enPub);
      }
      throw new CryptoException(signAlg + " NOT support.");
    }
    catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Generates a fresh symmetric key of algorithm wrapingAlg with keyLen bits and returns it only
   * encrypted under the public key of keyIdx. The matching private key, as used by asymDec,
   * recovers it.
   */
  public byte[] wrapSymKey(String wrapingAlg, int keyLen, String keyIdx, String RSAorSM2)
    throws CryptoException
  {
    try
    {
      KeyGenerator kg = KeyGenerator.getInstance(wrapingAlg, "INFOSEC");
      kg.init(keyLen);
      SecretKey sk = kg.generateKey();
      // The public key is requested with keyLen 0 and a null pwd, values the read-from-file
      // branches of exportPublicKey accept.
      PublicKey pb = exportPublicKey(RSAorSM2, "ENC", keyIdx, 0, null);

      if ((RSAorSM2 == null) || (!RSAorSM2.equalsIgnoreCase("RSA")))
      {
        if ((RSAorSM2 != null) && (RSAorSM2.equalsIgnoreCase("SM2"))) {
          byte[] enPub = CipherUtil.sm2PublicKeyToByte(pb);
          return SM2Impl.encrypt(sk.getEncoded(), enPub);
        }
        throw new CryptoException(RSAorSM2 + " NOT support.");
      }

      // This is the RSA path, using PKCS#1 v1.5 padding. The output of update is discarded, so the
      // result relies on doFinal returning all of it. The encoded key must fit one block, for
      // example at most 245 bytes with a 2048-bit key.
      Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
      cip.init(Cipher.ENCRYPT_MODE, pb);
      cip.update(sk.getEncoded());
      return cip.doFinal();
    }
    catch (Exception e)
    {
      throw new CryptoException(e);
    }
  }

  public byte[] getSM2PrivateKey(String keyIdx, String sIGNorENC, char[] pwd) throws CryptoException, IOException
  {
      // Always reads and decrypts the .pri file, even when SM2priMap already holds the key; the
      // map is refreshed and then returned.
      File file = new File(keyIdx + ".pri");
      if (file.exists()) {
        FileInputStream fis = new FileInputStream(file);
        byte[] bk = new byte[fis.available()];
        fis.read(bk);
        fis.close();
        byte[] prk = CipherUtil.PBEdecrypt(pwd, bk);
        this.SM2priMap.put(keyIdx, prk);
      } else {
        throw new CryptoException(keyIdx + " NOT found.");
      }
    return this.SM2priMap.get(keyIdx);
  }

  /**
   * This method and the three KEK operations after it always throw CryptoException with the
   * message Not support.
   */
  @Override
  public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd, String RSAorSM2)
    throws CryptoException
  {
    throw new CryptoException("Not support");
  }

  @Override
  public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize, char[] pwd, String wrapAlg, String kekAlg, String userKeyAlg, int keyLen)
    throws CryptoException
  {
    throw new CryptoException("Not support");
  }

  @Override
  public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv, byte[] encKek, String serverKekAlg, String keyIdx, String RSAorSM2, char[] pwd, PublicKey userPubKey, String usrKekAlg)
    throws CryptoException
  {
    throw new CryptoException("Not support");
  }

  @Override
  public byte[] reWrapPrivKeyByKek(String kekAlg, byte[] wrapedPrivKeyByOldKek, byte[] oldKek, byte[] newKek, String keyIdx, int keySize, String RSAorSM2, char[] pwd)
    throws CryptoException
  {
    throw new CryptoException("Not support");
  }

  @Override
  public void setSupportedSymAlg_GM(String[] algNames)
  {
    // Stores the caller's array itself, so later changes to that array show through
    // getSupportedSymAlg_GM.
    this.supportedSymAlg_GM = algNames;
  }

  @Override
  public String[] getSupportedSymAlg_GM() {
    return this.supportedSymAlg_GM;
  }

  public byte[] asymEnc(byte[] data, PublicKey pb)
    throws CryptoException
  {
    // The scheme is chosen from pb.getAlgorithm() by an exact, case-sensitive match. EC is treated
    // as SM2, since exportPublicKey builds SM2 keys with an EC KeyFactory. RSA uses PKCS#1 v1.5
    // with the same one-block limit as wrapSymKey, and anything else throws.
    if ("EC".equals(pb.getAlgorithm())) {
      try {
        byte[] enPub = CipherUtil.sm2PublicKeyToByte(pb);
        return SM2Impl.encrypt(data, enPub);
      } catch (Exception e) {
        throw new CryptoException(e);
      }
    }if ("RSA".equals(pb.getAlgorithm())) {
      try {
        Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cip.init(Cipher.ENCRYPT_MODE, pb);
        cip.update(data);
        return cip.doFinal();
      } catch (Exception e) {
        throw new CryptoException(e);
      }
    }

    throw new CryptoException("public key Alg[" + pb.getAlgorithm() + "] is NOT support");
  }

  public byte[] sm2Decrypt(byte[] data, byte[] sm2PrivateKey, String keyAlg)
    throws CryptoException
  {
    byte[] result = null;
    // keyAlg must be exactly SM2, case-sensitive, unlike exportPublicKey. A null from
    // SM2Impl.decrypt is turned into a CryptoException, so callers never receive null.
    if ("SM2".equals(keyAlg)) {
      try {
        result = SM2Impl.decrypt(data, sm2PrivateKey); } catch (Exception e) {
        throw new CryptoException(e);
      }
      if (result != null) {
        return result;
      }
      throw new CryptoException("sm2 decryption fail");
    }

    throw new CryptoException(keyAlg + " NOT support");
  }

  public byte[] asymDec(byte[] data, String idx, String keyAlg, char[] pwd)
    throws CryptoException
  {
    // The private key for idx is loaded from disk on each call: RSA from idx.jks, SM2 from
    // idx.pri, both using pwd. keyAlg is matched exactly, so a lower-case rsa is rejected.
    if ("RSA".equals(keyAlg)) {
      try {
        byte[] result = null;
        PrivateKey pvk = getRsaPrivateKey(idx, "ENC", pwd);
        Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cip.init(Cipher.DECRYPT_MODE, pvk);
        cip.update(data);
        result = cip.doFinal();
        return result;
      } catch (Exception e) {
        throw new CryptoException(e);
      }
    }if ("SM2".equals(keyAlg)) {
      byte[] result = null;
      try {
        byte[] pri = getSM2PrivateKey(idx, "ENC", pwd);
        result = SM2Impl.decrypt(data, pri); } catch (Exception e) {
        throw new CryptoException(e);
      }
      if (result != null) {
        return result;
      }
      throw new CryptoException("sm2 decryption fail");
    }

    throw new CryptoException(keyAlg + " NOT support");
  }
}
