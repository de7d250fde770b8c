package cn.com.brivotia.mobile.android.framework.crypto;

/**
 * What IHSM.wrapPrivKeyByUserPubKey returns: a private key wrapped under a user's public key. No
 * implementation makes one yet (SoftImpl answers "Not support"), so it has no members.
 */
public class WrapedEncKeyByUser {
}
