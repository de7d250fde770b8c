/*
 * Declarations only: every method is native, and @Keep holds them through code shrinking so the
 * library's bindings still match. Calls that use a held key take an alias and a PIN, while the
 * external variants take a certificate or private key as text instead. hashAlg and
 * symmetricAlgorithm name their algorithms as strings. openEnvelope returns raw bytes rather than
 * text.
 */
package cn.com.brivotia.mobile.android.sign;

import android.support.annotation.Keep;

import cn.com.brivotia.mobile.android.Jointer;

/**
 * Signatures, verification and envelopes with the keys and certificates held natively, per alias.
 * Signatures and envelopes are Base64 text.
 */
@Keep
public class InfosecSign {

    @Keep
    public native String signNative(byte[] plain, String alias, String PIN, String hashAlg);

    @Keep
    public native String signHashNative(byte[] hash, String alias, String PIN, String hashAlg);

    /**
     * Both calls take a signature made beforehand and the signer's certificate rather than an
     * alias, so no PIN is needed.
     */
    @Keep
    public native String makeAttachedSignNative(byte[] plain, String cert, String signature, String hashAlg);

    @Keep
    public native String makeDetachedSignNative(String cert, String signature, String hashAlg);

    /**
     * Unlike the p7 checks, this one gets the certificate and the signature separately, plus an
     * issuer.
     */
    @Keep
    public native boolean rawVerifyNative(byte[] plain, String cert, String signature, String issuer);

    /**
     * @return non-empty when the signature is valid
     */
    @Keep
    public native String detachedVerifyNative(byte[] plain, String p7);

    /**
     * @return non-empty when the signature is valid
     */
    @Keep
    public native String attachedVerifyNative(String p7);

    @Keep
    public native String makeEnvelopeNative(String alias, String symmetricAlgorithm, byte[] plain, boolean isSignCert);

    @Keep
    public native String externalMakeEnvelopeNative(String encCert, String symmetricAlgorithm, byte[] plain);

    /**
     * Opening takes a PIN and an alias where making an envelope takes no PIN, and the same
     * isSignCert flag chooses the certificate.
     */
    @Keep
    public native byte[] openEnvelopeNative(String PIN, String alias, String envelope, boolean isSignCert);

    @Keep
    public native byte[] externalOpenEnvelopeNative(String privateKey, String PIN, String encCert, String envelope);

    @Keep
    public native String makeSignAndEnvelopeNative(String PIN, String alias, String encCert, String symmetricAlgorithm,
                                                   byte[] plain, String hashAlg);

    /**
     * Collaborative form: the signature is made with the key share of the jointer's user.
     */
    @Keep
    public native String makeXTSignAndEnvelopeNative(String PIN, String alias, String encCert, String symmetricAlgorithm,
                                                     byte[] plain, String hashAlg, Jointer jointer);
}
