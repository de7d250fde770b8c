/*
 * Builds and opens PKCS#7 enveloped-data messages. To encrypt, each encrypt overload makes a fresh
 * symmetric key and wraps it with RSA/ECB/PKCS1Padding under a recipient certificate's public key.
 * It then encrypts the payload and writes the result as DER using the cn.com.brivotia.asn1
 * classes. To decrypt, decrypt reads the message with FastPkcs7, checks the first recipient's
 * issuer and serial against the given certificate, unwraps the key with the private key and
 * decrypts the content. Integer algorithm codes, algorithm names and OIDs are translated through
 * algArray, algArray2 and algmap, which share one 1-based numbering.
 */
package cn.com.brivotia.jce;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERSet;
import cn.com.brivotia.asn1.DERTaggedObject;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.exception.DecryptDataException;
import cn.com.brivotia.jce.exception.DecryptKeyException;
import cn.com.brivotia.jce.exception.EncryptAlgException;
import cn.com.brivotia.jce.exception.EncryptDataException;
import cn.com.brivotia.jce.exception.EncryptKeyException;
import cn.com.brivotia.jce.exception.WriteEnvDataException;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.jce.provider.fastparser.DerUtil;
import cn.com.brivotia.jce.provider.fastparser.EncryptedContentInfo;
import cn.com.brivotia.jce.provider.fastparser.EnvelopedData;
import cn.com.brivotia.jce.provider.fastparser.FastPkcs7;
import cn.com.brivotia.jce.provider.fastparser.IssuerAndSerialNumber;
import cn.com.brivotia.jce.provider.fastparser.Item;
import cn.com.brivotia.jce.provider.fastparser.RecipientInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PKCS7EnvelopedData implements PKCSObjectIdentifiers {

    public static SecretKey key;

    /**
     * The public codes 1 to 3 reuse the values of MD5, MD2 and SHA1 below, so encrypt(byte[],
     * Certificate, int) remaps them to DESEDE, DES and RC2 before any lookup.
     */
    public static final int TRIPLE_DES_CBC = 1;

    public static final int DES_CBC = 2;

    public static final int RC2_CBC = 3;

    /**
     * Each internal code is its 1-based position in algArray and algArray2, so code n maps to
     * element n-1; for example DESEDE (12) maps to algArray[11], "DESEDE".
     */
    static final int MD5 = 1;
    static final int MD2 = 2;
    static final int SHA1 = 3;
    static final int RSA = 4;
    static final int DSA = 5;
    static final int SHA224 = 6;
    static final int SHA256 = 7;
    static final int SHA384 = 8;
    static final int SHA512 = 9;
    static final int RC4 = 10;
    static final int DES = 11;
    static final int DESEDE = 12;
    static final int RC2 = 13;
    static final int AES = 14;

    /**
     * getAlgorithmIdentifier uses this length for every IV it generates, whatever the cipher.
     */
    public static final int IV_LENGTH = 8;

    /**
     * Written as the outer ContentInfo content type by every encrypt overload.
     */
    private static final String OID_ENVELOPEDDATATYPE = "1.2.840.113549.1.7.3";

    /**
     * Written as the content type inside EncryptedContentInfo.
     */
    private static final String OID_ENCRYPTCONTENT = "1.2.840.113549.1.7.1";

    /**
     * Key-encryption algorithm written into each RecipientInfo, with no parameters.
     */
    private static final String OID_RSA_ECB_PKCS1PADDING = "1.2.840.113549.1.1.1";

    /**
     * These OIDs are the keys of algmap, which decrypt uses to turn the content-encryption OID
     * back into a JCA name; ID_RSA holds the same string as OID_RSA_ECB_PKCS1PADDING.
     */
    static final String ID_MD5 = "1.2.840.113549.2.5";
    static final String ID_MD2 = "1.2.840.113549.2.2";
    static final String ID_SHA1 = "1.3.14.3.2.26";
    static final String ID_RSA = "1.2.840.113549.1.1.1";
    static final String ID_DSA = "1.2.840.10040.4.1";
    static final String ID_SHA224 = "2.16.840.1.101.3.4.2.4";
    static final String ID_SHA256 = "2.16.840.1.101.3.4.2.1";
    static final String ID_SHA384 = "2.16.840.1.101.3.4.2.2";
    static final String ID_SHA512 = "2.16.840.1.101.3.4.2.3";
    static final String ID_RC4 = "1.2.840.113549.3.4";
    static final String ID_DES = "1.3.14.3.2.7";
    static final String ID_DESEDE = "1.2.840.113549.3.7";
    static final String ID_RC2 = "1.2.840.113549.3.2";
    static final String ID_AES = "2.16.840.1.101.3.4.2";

    /**
     * JCA names indexed by internal code minus one; getAlgName(int) reads this array, and its
     * names are passed straight to KeyGenerator and Cipher.
     */
    static String[] algArray = {"MD5","MD2","SHA1","RSA","DSA","SHA224","SHA256","SHA384","SHA512",
    	"RC4","DES","DESEDE","RC2","AES"
    };

    /**
     * Same order as algArray except at index 11, where it has "3DES". getAlgID searches only this
     * array, so callers pass "3DES" for triple DES, and "DESEDE" matches nothing.
     */
    static String[] algArray2 = {"MD5","MD2","SHA1","RSA","DSA","SHA224","SHA256","SHA384","SHA512",
    	"RC4","DES","3DES","RC2","AES"
    };

    /**
     * Maps an OID string to the algorithm name. It is filled once in the static block and only
     * read afterwards.
     */
    static HashMap algmap=new HashMap();

    static{

    	algmap.put(ID_MD5,"MD5");
    	algmap.put(ID_MD2,"MD2");
    	algmap.put(ID_SHA1,"SHA1");
    	algmap.put(ID_RSA,"RSA");
    	algmap.put(ID_DSA,"DSA");
    	algmap.put(ID_SHA224,"SHA224");
    	algmap.put(ID_SHA256,"SHA256");
    	algmap.put(ID_SHA384,"SHA384");
    	algmap.put(ID_SHA512,"SHA512");
    	algmap.put(ID_RC4,"RC4");
    	algmap.put(ID_DES,"DES");
    	algmap.put(ID_DESEDE,"DESEDE");
    	algmap.put(ID_RC2,"RC2");
    	algmap.put(ID_AES,"AES");

    }
    

    byte[] bsPKCS7 = null;

    /**
     * Replaced by a fresh parser on every decrypt call, so the parser state of one call is never
     * reused by the next.
     */
    FastPkcs7 fxPKCS7 = null;


    public PKCS7EnvelopedData() {
        fxPKCS7 = new FastPkcs7();
    }

    // builds the content encryption algorithm identifier, with a random IV for block ciphers
    private static AlgorithmIdentifier getAlgorithmIdentifier(int intalgid){
        DEROctetString iv=null;
        String algid=null;
        boolean isIvNeed=false;
        // RC4 gets no parameters. RC2, DESEDE, DES and AES get an IV. Any other code leaves algid
        // null and isIvNeed false.
        if(intalgid==RC4){
            algid=ID_RC4;
        }else if(intalgid==RC2){
            algid=ID_RC2;
            isIvNeed=true;
        }else if(intalgid==DESEDE){
            algid=ID_DESEDE;
            isIvNeed=true;
        }else if(intalgid==DES){
            algid=ID_DES;
            isIvNeed=true;
        }else if(intalgid==AES){
        	algid=ID_AES;
        	isIvNeed=true;
        }
        // The IV is carried as an OCTET STRING in the algorithm parameters. The encrypt methods
        // read the same bytes back to build their IvParameterSpec, so the stored IV and the one
        // used for encryption are identical.
        if(isIvNeed){
            byte[] iv_d=new byte[IV_LENGTH];
            SecureRandom random=new SecureRandom();
            random.nextBytes(iv_d);
            iv=new DEROctetString(iv_d);
        }
        // iv stays null for RC4, so the identifier is written without parameters, and the encrypt
        // methods then call Cipher.init with a null IvParameterSpec.
        return new AlgorithmIdentifier(new DERObjectIdentifier(algid),iv);
    }


    /**
     * Accepts the public codes (TRIPLE_DES_CBC, DES_CBC, RC2_CBC) plus the internal RC4 code 10,
     * and returns an empty string for anything else.
     */
    private static String getKeyGenAlgName(int alg) {
        String name = "";
        if ((alg == RC4)) {
            name = "RC4";
        } else if ((alg == RC2_CBC)) {
            name = "RC2";
        } else if ((alg == DES_CBC)) {
            name = "DES";
        } else if ((alg == TRIPLE_DES_CBC)) {
            name = "DESEDE";
        }
        return name;
    }


    /**
     * Returns null for an OID that is not in algmap; decrypt then passes that null name on to
     * Cipher.getInstance.
     */
    private static String getAlgName(String id){
    	String alg=null;
    	if(algmap.containsKey(id)){
    		alg=algmap.get(id).toString();
    	}		
    	
    	return alg;
    }


    /**
     * Expects an internal code from 1 to 14; for example 10 returns "RC4". Code 0, which getAlgID
     * returns for unknown names, would index -1 and throw ArrayIndexOutOfBoundsException.
     */
    private static String getAlgName(int alg) {
    	
    	return algArray[alg-1];
        
    }

    /**
     * Case-insensitive linear search of algArray2 returning position+1, so "3des" gives 12 and
     * "rc4" gives 10. It returns 0 when nothing matches.
     */
    private static int getAlgID(String algName){
    	int alg=0;
    	int len=algArray2.length;
    	
    	for(int i=0;i<len;i++){
    		if(algName.equalsIgnoreCase((algArray2[i]))){
    			alg=i+1;
    			break;
    		}
    	}
    	
    	return alg;
    }
    
    

    /**
     * Demo driver: loads a PKCS12 keystore through the INFOSEC provider, takes a key entry's
     * certificate, times 100 RC4 encryptions of a short string, and writes the last envelope to a
     * file.
     */
    public static void main(String[] args) {

        Security.addProvider(new InfosecProvider());
        try {
            PKCS7EnvelopedData pkcs7 = new PKCS7EnvelopedData();

            FileInputStream fis = new FileInputStream("d:\\ttt.pfx");
            char[] nPassword = new char[8];
            nPassword[0] = '1';
            nPassword[1] = '1';
            nPassword[2] = '1';
            nPassword[3] = '1';
            nPassword[4] = '1';
            nPassword[5] = '1';
            nPassword[6] = '1';
            nPassword[7] = '1';
            KeyStore keystoreime = KeyStore.getInstance("PKCS12", "INFOSEC");
            keystoreime.load(fis, nPassword);
            Enumeration enum_e = keystoreime.aliases();
            String keyAlias = null;
            // Each key entry overwrites keyAlias, so the last key alias in enumeration order is
            // the one used.
            while (enum_e.hasMoreElements()) {
                String alias = (String) enum_e.nextElement();

                // does alias refer to a private key?
                if (keystoreime.isKeyEntry(alias))
                    keyAlias = alias;

                // does alias refer to a trusted certificate?
                keystoreime.isCertificateEntry(alias);
            }

            fis.close();

            X509Certificate xcert = (X509Certificate) keystoreime
                    .getCertificate(keyAlias);
            // The private key is fetched with an empty key password but is not used further in
            // this driver.
            PrivateKey pk = (PrivateKey) keystoreime.getKey(keyAlias, "".toCharArray());

            byte[] ssContent = "This is a Test".getBytes();

            System.out.println("====================");
            long x1 = System.currentTimeMillis();
            byte[] out = null;

            // Each iteration builds a complete envelope with a new random key, so only the last
            // output is kept and written.
            for (int i = 0; i < 100; i++)
                out = pkcs7.encrypt(ssContent, xcert, PKCS7EnvelopedData.RC4);

            long x2 = System.currentTimeMillis();
            System.out.println("time=" + (x2 - x1));
            FileOutputStream fos = new FileOutputStream("d:\\testenv.dat");
            fos.write(out);
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares a DN rebuilt from the message (nsDN) with the certificate's issuer DN (jksDN). It
     * returns false if either is null and true on an exact match. Otherwise it retries after
     * removing spaces around each comma-separated part of jksDN.
     */
    public static boolean compereDN(String nsDN, String jksDN) {

        if (nsDN == null || jksDN == null) {
            return false;
        }

        if (nsDN.equals(jksDN))
            return true;

        // rebuild the DN with each component trimmed
        String[] x = jksDN.split(",");

        // Example: jksDN "CN=A, O=B" splits into "CN=A" and " O=B", which are trimmed and rejoined
        // as "CN=A,O=B". Commas inside attribute values are split too, but they come back in the
        // same places.
        String dest = x[0].trim();
        for (int i = 1; i <= x.length - 1; i++) {
            dest = dest + "," + x[i].trim();
        }

        if (nsDN.equals(dest))
            return true;

        return false;
    }

    /**
     * Opens an envelope addressed to cert, which must be an X509Certificate. Only the first
     * RecipientInfo is checked, and a mismatch of issuer DN or serial throws
     * CertificateNotMatchException. RSA/ECB/PKCS1Padding unwrap failures become
     * DecryptKeyException and content decryption failures become DecryptDataException; both JCA
     * calls use the given provider.
     */
    public byte[] decrypt(byte[] cipherText, Certificate cert, PrivateKey prik, String provider)
            throws CertificateNotMatchException, DecryptDataException,
            DecryptKeyException {
        fxPKCS7 = new FastPkcs7();
        // pkcs7SignedData is the parse entry point here. A false result, or a message with no
        // enveloped data, ends in SecurityException.
        if (fxPKCS7.pkcs7SignedData(cipherText)) {
            EnvelopedData ed = fxPKCS7.getEnvelopedData();
            if (ed != null) {
                // get recipient info; only the first recipient is used
                RecipientInfo ri = (RecipientInfo) ed.getVRecipientInfo()
                        .get(0);

                Item x = ri.getIssuerAndSerialNumber();
                // The fast parser returns Items that locate fields within cipherText, so field
                // bytes are always read back out of the original array.
                IssuerAndSerialNumber ret = new IssuerAndSerialNumber(
                        cipherText, x);
                Item issuer = ret.getIssuer();
                // The issuer is taken with its tag so ASN1InputStream can decode it as a full
                // SEQUENCE for X509Name.
                byte[] re1 = DerUtil.getItemDataAndTag(cipherText, issuer);
                ASN1InputStream asn1stream = new ASN1InputStream(re1);
                ASN1Sequence asn1sequence_dec;
                String dn = "";
                // If the DN cannot be decoded, the error is only printed and dn stays empty. The
                // certificate check below then passes only when the issuer DN string is also empty
                // after trimming.
                try {
                    asn1sequence_dec = ASN1Sequence.getInstance(asn1stream
                            .readObject());
                    X509Name xname = new X509Name(asn1sequence_dec);
                    dn = xname.toString();
                    asn1stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Serials are compared as base-10 strings on both sides, so leading-zero encodings
                // of the same integer still match.
                String sn = ret.getSerialNumber().getSerialNumber()
                        .toString(10);

                X509Certificate x509Cert = (X509Certificate) cert;
                String issuerDNString = x509Cert.getIssuerDN().toString();
                String serialNumberString = x509Cert.getSerialNumber()
                        .toString(10);
                boolean dbl = compereDN(dn, issuerDNString);
                if (dbl && serialNumberString.equals(sn)) {

                } else {
                    throw new CertificateNotMatchException(
                            "Certification is not match");
                }

                // get encrypted data
                // 1 encrypted key
                byte[] en_key = ri.getEncKey();
                // 2 encryptedContentInfo
                EncryptedContentInfo encContentInfo = ed
                        .getEncryptedContentInfoObject();
                // 2.1 encryption algorithm id
                Item algIdItem = encContentInfo
                        .getContentEncryptionAlgorithm();
                // The AlgorithmIdentifier bytes are copied from cipherText by offset and length,
                // then decoded so the OID can be mapped through algmap.
                byte[] algIdByte = new byte[algIdItem.length];

                System.arraycopy(cipherText, algIdItem.offset, algIdByte,
                        0, algIdByte.length);

                ASN1InputStream algasn1stream = new ASN1InputStream(
                        algIdByte);
                String algName = "";
                try {
                    // A decode failure is only printed and leaves algName empty, so the later
                    // Cipher.getInstance call fails and is reported as DecryptDataException.
                    DERObject derob=algasn1stream.readObject();
                    AlgorithmIdentifier algasn1seq = AlgorithmIdentifier
                            .getInstance(derob);
                    String algNameId=algasn1seq.getObjectId().getId();
                    algName = PKCS7EnvelopedData.getAlgName(algNameId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 2.2 iv from the algorithm parameters (absent or NULL means no iv)
                Item ivItem = encContentInfo.getIvParameter();
                byte[] iv;

                // iv holds the raw parameter with its tag and length bytes, and is empty when the
                // parameters are absent.
                iv = DerUtil.getItemDataAndTag(cipherText, ivItem);
                IvParameterSpec ivSpec = null;

                if (iv.length != 0) {
                    // Tag 5 with length 0 is an ASN.1 NULL, meaning no IV. Otherwise iv[1] is read
                    // as a single length byte; for example 04 08 followed by 8 bytes yields an
                    // 8-byte IV copied from offset 2.
                    if (!(iv[0] == 5 && iv[1] == 0)) {
                        byte[] iv1 = new byte[0xff & iv[1]];
                        System.arraycopy(iv, 2, iv1, 0, iv1.length);
                        ivSpec = new IvParameterSpec(iv1);
                    }
                }

                // 2.3 encrypted content
                Item encContentItem = encContentInfo.getEncryptedContent();
                byte[] encContentByte = new byte[encContentItem.length];
                System.arraycopy(cipherText, encContentItem.offset,
                        encContentByte, 0, encContentByte.length);

                byte[] sym_key;
                try {
                    Cipher c;
                    // The symmetric key must be unwrapped first because its bytes feed the
                    // SecretKeySpec below.
                    c = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                            provider);
                    c.init(Cipher.DECRYPT_MODE, prik);
                    sym_key = c.doFinal(en_key);
                } catch (Exception e) {
                    throw new DecryptKeyException(e.getMessage());
                }

                byte[] content;

                try {
                    // A bare algorithm name such as "DES" is passed as the transformation, so the
                    // provider's default mode and padding apply. This must match what encrypt
                    // used, and it does, because encrypt also passes the bare name.
                    Cipher cc = Cipher.getInstance(algName, provider);
                    cc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sym_key, algName),
                            ivSpec);

                    content = cc.doFinal(encContentByte);
                } catch (Exception e) {
                    throw new DecryptDataException(e.getMessage());
                }

                return content;

            } else {
                // Reached when the parser succeeded but produced no enveloped data.
                throw new SecurityException(
                        "Not a valid PKCS#7 envloped-data object - wrong header"
                                + fxPKCS7.getContentType());
            }

        } else {
            throw new SecurityException(
                    "can't decode PKCS7EnvlopedData object");
        }

    }

    /**
     * Same as the four-argument decrypt, using the INFOSEC provider.
     */
    public byte[] decrypt(byte[] cipherText, Certificate cert, PrivateKey prik)
            throws CertificateNotMatchException, DecryptDataException,
            DecryptKeyException {
        return this.decrypt(cipherText, cert, prik, "INFOSEC");
    }

    /**
     * Variant that wraps the content key with pubk rather than the certificate's own key; the
     * certificate only supplies the issuer and serial for the RecipientInfo. algStr is resolved
     * through getAlgID, so it must match an algArray2 entry. It writes numbered progress markers
     * to standard output.
     */
    public byte[] encrypt(byte[] plainText, Certificate cert, String algStr, String provider, PublicKey pubk)
            throws EncryptAlgException, EncryptDataException,
            EncryptKeyException, WriteEnvDataException {
    	int alg=getAlgID(algStr);
    	System.out.println("alg is:"+alg);
    	System.out.println("1111111111111111111111111111111111111111111");
        // da31 is the EnvelopedData version and da32 the RecipientInfo version, and both are 0.
        DERInteger da31 = new DERInteger(0);

        DERInteger da32 = new DERInteger(0);

        X509Certificate x509Cert = (X509Certificate) cert;
        // The issuer name is rebuilt by parsing the string form of the issuer DN, so decrypt must
        // compare DNs as strings (compereDN) rather than as bytes.
        X509Name name = new X509Name(x509Cert.getIssuerDN().toString());
        DERInteger da33 = new DERInteger(x509Cert.getSerialNumber());
        cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber da3 = new cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber(
                name, da33);

        DERObjectIdentifier da34 = new DERObjectIdentifier(
                OID_RSA_ECB_PKCS1PADDING);
		AlgorithmIdentifier da35 = new AlgorithmIdentifier(da34, null);
        // RecipientInfo order is version, IssuerAndSerialNumber, key-encryption algorithm,
        // encrypted key; the key octet string is appended only after wrapping succeeds.
        DERConstructedSequence da41 = new DERConstructedSequence();
        da41.addObject(da32);
        da41.addObject(da3);
        da41.addObject(da35);

        // get encrypted key
        KeyGenerator kgen = null;

        System.out.println("222222222222222222222222222222222222222222222");

        try {
            // The generated key's algorithm matches the content cipher below because both use
            // getAlgName(alg).
            kgen = KeyGenerator.getInstance(PKCS7EnvelopedData.getAlgName(alg),
                    provider);
        } catch (NoSuchProviderException ne) {
        } catch (NoSuchAlgorithmException nae) {
            throw new EncryptAlgException("AlgException");
        }
        System.out.println("333333333333333333333333333333333333333333333333");
        SecretKey skey = kgen.generateKey();

        System.out.println("444444444444444444444444444444444444444444444444");
        byte[] skbyte = skey.getEncoded();
        System.out.println("5555555555555555555555555555555555555555555555555");
        byte[] out;
        try {
            // The raw encoded key bytes are wrapped. decrypt passes the unwrapped bytes straight
            // into a SecretKeySpec, so no other key encoding is involved.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
            c.init(Cipher.ENCRYPT_MODE, pubk);
            out = c.doFinal(skbyte);

        } catch (Exception e) {
            throw new EncryptKeyException("enc key exception");
        }
        byte[] encryptedKey = out;
        System.out.println("6666666666666666666666666666666666666666666666666");

        DEROctetString da42 = new DEROctetString(encryptedKey);
        da41.addObject(da42);

        System.out.println("77777777777777777777777777777777777777777777777777");
        // da41 is the recipient info holding the encrypted key
        DERSet da5 = new DERSet(da41);
        // get encrypted data
        DERObjectIdentifier da61 = new DERObjectIdentifier(OID_ENCRYPTCONTENT);
        // A random IV is generated inside the identifier. It is then read back from the identifier
        // so the written parameters and the cipher's IV stay the same.
        AlgorithmIdentifier da62 = getAlgorithmIdentifier(alg);
        // with particular parameters as iv
        DERObject o = (DERObject) da62.getParameters();
        IvParameterSpec ivSpec = null;
        if (o != null) {
            DEROctetString deroctetstring = (DEROctetString) o;
            byte[] iv = deroctetstring.getOctets();

            ivSpec = new IvParameterSpec(iv);
        }
        System.out.println("888888888888888888888888888888888888888888888888888");
        byte[] cipherText;
        try {
            // Bare algorithm name with the provider's default mode and padding, the same
            // transformation that decrypt uses.
            Cipher c = Cipher.getInstance(PKCS7EnvelopedData.getAlgName(alg), provider);
            c.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
            cipherText = c.doFinal(plainText);

        } catch (Exception e) {
            throw new EncryptDataException("encrypt data error");
        }
        System.out.println("9999999999999999999999999999999999999999999999999999");
        DEROctetString da72 = new DEROctetString(cipherText);

        // Explicit [0] tag around the ciphertext octet string, which is the last element of the
        // EncryptedContentInfo after the content type and algorithm.
        DERTaggedObject da7 = new DERTaggedObject(true, 0, da72);
        DERConstructedSequence da6 = new DERConstructedSequence();
        da6.addObject(da61);
        da6.addObject(da62);
        da6.addObject(da7);

        // EnvelopedData body: version 0, the set holding the single RecipientInfo, then the
        // EncryptedContentInfo.
        DERConstructedSequence da7_last = new DERConstructedSequence();
        da7_last.addObject(da31);
        da7_last.addObject(da5);
        da7_last.addObject(da6);

        // Outer ContentInfo: OID_ENVELOPEDDATATYPE followed by the body under an explicit [0] tag.
        DERConstructedSequence da8_last = new DERConstructedSequence();
        da8_last.addObject(new DERObjectIdentifier(OID_ENVELOPEDDATATYPE));
        da8_last.addObject(new DERTaggedObject(true, 0, da7_last));

        System.out.println("00000000000000000000000000000000000000000000000000");
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        try {
            dOut.writeObject(da8_last);
        } catch (IOException ioe) {
            throw new WriteEnvDataException("write Envelop Data Error!");
        }
        // The result is held in a local; the instance field of the same name is not touched.
        byte[] bsPKCS7 = bOut.toByteArray();
        try {
            bOut.close();
        } catch (IOException e) {
        }
        return bsPKCS7;
    }

    /**
     * Same envelope layout as the five-argument encrypt, but the content key is wrapped with the
     * recipient certificate's own public key and no progress output is written. algStr is resolved
     * through getAlgID, so "3DES" selects triple DES.
     */
    public byte[] encrypt(byte[] plainText, Certificate cert, String algStr, String provider)
            throws EncryptAlgException, EncryptDataException,
            EncryptKeyException, WriteEnvDataException {
    	int alg=PKCS7EnvelopedData.getAlgID(algStr);
        DERInteger da31 = new DERInteger(0);

        DERInteger da32 = new DERInteger(0);

        X509Certificate x509Cert = (X509Certificate) cert;
        X509Name name = new X509Name(x509Cert.getIssuerDN().toString());
        DERInteger da33 = new DERInteger(x509Cert.getSerialNumber());
        cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber da3 = new cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber(
                name, da33);

        DERObjectIdentifier da34 = new DERObjectIdentifier(
                OID_RSA_ECB_PKCS1PADDING);
		AlgorithmIdentifier da35 = new AlgorithmIdentifier(da34, null);
        DERConstructedSequence da41 = new DERConstructedSequence();
        da41.addObject(da32);
        da41.addObject(da3);
        da41.addObject(da35);

        // get encrypted key
        KeyGenerator kgen = null;

        try {
            kgen = KeyGenerator.getInstance(getAlgName(alg),
                    provider);
        } catch (NoSuchProviderException ne) {
        } catch (NoSuchAlgorithmException nae) {
            throw new EncryptAlgException("AlgException");
        }
        SecretKey skey = kgen.generateKey();
        byte[] skbyte = skey.getEncoded();
        // The key comes from the same certificate whose issuer and serial name the recipient, so
        // the matching private key can open the envelope with decrypt.
        PublicKey pk = cert.getPublicKey();

        byte[] out;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
            c.init(Cipher.ENCRYPT_MODE, pk);
            out = c.doFinal(skbyte);
        } catch (Exception e) {
            throw new EncryptKeyException("enc key exception");
        }
        byte[] encryptedKey = out;

        DEROctetString da42 = new DEROctetString(encryptedKey);
        da41.addObject(da42);


        // da41 is the recipient info holding the encrypted key
        DERSet da5 = new DERSet(da41);
        // get encrypted data
        DERObjectIdentifier da61 = new DERObjectIdentifier(OID_ENCRYPTCONTENT);
        AlgorithmIdentifier da62 = getAlgorithmIdentifier(alg);
        // with particular parameters as iv
        DERObject o = (DERObject) da62.getParameters();
        IvParameterSpec ivSpec = null;
        if (o != null) {
            DEROctetString deroctetstring = (DEROctetString) o;
            byte[] iv = deroctetstring.getOctets();

            ivSpec = new IvParameterSpec(iv);
        }

        byte[] cipherText;
        try {
            Cipher c = Cipher.getInstance(getAlgName(alg), provider);
            c.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
            cipherText = c.doFinal(plainText);

        } catch (Exception e) {
            throw new EncryptDataException("encrypt data error");
        }

        DEROctetString da72 = new DEROctetString(cipherText);

        DERTaggedObject da7 = new DERTaggedObject(true, 0, da72);
        DERConstructedSequence da6 = new DERConstructedSequence();
        da6.addObject(da61);
        da6.addObject(da62);
        da6.addObject(da7);

        DERConstructedSequence da7_last = new DERConstructedSequence();
        da7_last.addObject(da31);
        da7_last.addObject(da5);
        da7_last.addObject(da6);

        DERConstructedSequence da8_last = new DERConstructedSequence();
        da8_last.addObject(new DERObjectIdentifier(OID_ENVELOPEDDATATYPE));
        da8_last.addObject(new DERTaggedObject(true, 0, da7_last));

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        try {
            dOut.writeObject(da8_last);
        } catch (IOException ioe) {
            throw new WriteEnvDataException("write Envelop Data Error!");
        }
        byte[] bsPKCS7 = bOut.toByteArray();
        try {
            bOut.close();
        } catch (IOException e) {
        }
        return bsPKCS7;
    }

    /**
     * Same as the four-argument string encrypt, using the INFOSEC provider.
     */
    public byte[] encrypt(byte[] plainText, Certificate cert, String algStr)
            throws EncryptAlgException, EncryptDataException,
            EncryptKeyException, WriteEnvDataException {
        return this.encrypt(plainText, cert, algStr, "INFOSEC");
    }

    /**
     * Integer-code variant that always uses the INFOSEC provider and the certificate's public key.
     * It accepts the public *_CBC codes or an internal code such as RC4.
     */
    public byte[] encrypt(byte[] plainText, Certificate cert, int alg)
            throws EncryptAlgException, EncryptDataException,
            EncryptKeyException, WriteEnvDataException {
        // Example: TRIPLE_DES_CBC (1) becomes DESEDE (12) and DES_CBC (2) becomes DES (11), while
        // RC4 (10) passes through. After this step the codes 1 to 3 can no longer reach getAlgName
        // as MD5, MD2 or SHA1.
        alg = alg == TRIPLE_DES_CBC ? DESEDE : alg == DES_CBC ? DES : alg == RC2_CBC ? RC2 : alg;
        DERInteger da31 = new DERInteger(0);

        DERInteger da32 = new DERInteger(0);

        X509Certificate x509Cert = (X509Certificate) cert;
        X509Name name = new X509Name(x509Cert.getIssuerDN().toString());
        DERInteger da33 = new DERInteger(x509Cert.getSerialNumber());
        cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber da3 = new cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber(
                name, da33);

        DERObjectIdentifier da34 = new DERObjectIdentifier(
                OID_RSA_ECB_PKCS1PADDING);
		AlgorithmIdentifier da35 = new AlgorithmIdentifier(da34, null);
        DERConstructedSequence da41 = new DERConstructedSequence();
        da41.addObject(da32);
        da41.addObject(da3);
        da41.addObject(da35);

        // get encrypted key
        KeyGenerator kgen = null;

        try {
            // Key generation, key wrapping and content encryption are all fixed to INFOSEC here,
            // whatever providers are installed.
            kgen = KeyGenerator.getInstance(getAlgName(alg),
                    "INFOSEC");
        } catch (NoSuchProviderException ne) {
        } catch (NoSuchAlgorithmException nae) {
            throw new EncryptAlgException("AlgException");
        }
        SecretKey skey = kgen.generateKey();
        byte[] skbyte = skey.getEncoded();
        PublicKey pk = cert.getPublicKey();

        byte[] out;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
            c.init(Cipher.ENCRYPT_MODE, pk);
            out = c.doFinal(skbyte);
        } catch (Exception e) {
            throw new EncryptKeyException("enc key exception");
        }
        byte[] encryptedKey = out;

        DEROctetString da42 = new DEROctetString(encryptedKey);
        da41.addObject(da42);


        // da41 is the recipient info holding the encrypted key
        DERSet da5 = new DERSet(da41);
        // get encrypted data
        DERObjectIdentifier da61 = new DERObjectIdentifier(OID_ENCRYPTCONTENT);
        AlgorithmIdentifier da62 = getAlgorithmIdentifier(alg);
        // with particular parameters as iv
        DERObject o = (DERObject) da62.getParameters();
        IvParameterSpec ivSpec = null;
        if (o != null) {
            DEROctetString deroctetstring = (DEROctetString) o;
            byte[] iv = deroctetstring.getOctets();

            ivSpec = new IvParameterSpec(iv);
        }

        byte[] cipherText;
        try {
            Cipher c = Cipher.getInstance(PKCS7EnvelopedData.getAlgName(alg),
                    "INFOSEC");
            c.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
            cipherText = c.doFinal(plainText);

        } catch (Exception e) {
            throw new EncryptDataException("encrypt data error");
        }

        DEROctetString da72 = new DEROctetString(cipherText);

        DERTaggedObject da7 = new DERTaggedObject(true, 0, da72);
        DERConstructedSequence da6 = new DERConstructedSequence();
        da6.addObject(da61);
        da6.addObject(da62);
        da6.addObject(da7);

        DERConstructedSequence da7_last = new DERConstructedSequence();
        da7_last.addObject(da31);
        da7_last.addObject(da5);
        da7_last.addObject(da6);

        DERConstructedSequence da8_last = new DERConstructedSequence();
        da8_last.addObject(new DERObjectIdentifier(OID_ENVELOPEDDATATYPE));
        da8_last.addObject(new DERTaggedObject(true, 0, da7_last));

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        try {
            dOut.writeObject(da8_last);
        } catch (IOException ioe) {
            throw new WriteEnvDataException("write Envelop Data Error!");
        }
        byte[] bsPKCS7 = bOut.toByteArray();
        try {
            bOut.close();
        } catch (IOException e) {
        }
        // The output has the same layout the other overloads write and can be opened with decrypt
        // using the recipient's certificate and private key.
        return bsPKCS7;
    }
}
