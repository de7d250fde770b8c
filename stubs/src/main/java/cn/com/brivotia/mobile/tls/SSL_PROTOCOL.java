/*
 * Stand-in for SSL_PROTOCOL of the GM-TLS library (cn.com.brivotia.mobile.tls), which can't be had
 * here: the protocol families the SDK names when it builds its TLS connections.
 */
package cn.com.brivotia.mobile.tls;

public enum SSL_PROTOCOL {
    /** GM TLS (SM2/SM3/SM4). */
    GM,
    /** International TLS. */
    GJ
}
