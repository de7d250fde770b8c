/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.cert.InfosecCert in libInfosecMSSL.so:
 * each calls the method of the same name on stubs.natives.InfosecCert (see jnicall.h).
 */
#include "jnicall.h"

#define SA "[Ljava/lang/String;"
#define F(name) Java_cn_com_brivotia_mobile_android_cert_InfosecCert_##name

JNIEXPORT jstring JNICALL
F(createP10Native)(JNIEnv *env, jobject self, jstring dn, jstring pin, jstring alg, jint len, jboolean ukey)
{ return STUB(object, "(" O S S S "IZ)" S, self, dn, pin, alg, len, ukey); }

JNIEXPORT jobjectArray JNICALL
F(createP10DoubleNative)(JNIEnv *env, jobject self, jstring dn, jstring pin, jstring alg, jint len, jboolean ukey)
{ return STUB(object, "(" O S S S "IZ)" SA, self, dn, pin, alg, len, ukey); }

JNIEXPORT jboolean JNICALL
F(importCertNative)(JNIEnv *env, jobject self, jstring cert, jstring alias)
{ return STUB(boolean, "(" O S S ")Z", self, cert, alias); }

JNIEXPORT jboolean JNICALL
F(importDoubleCertNative)(JNIEnv *env, jobject self, jstring sign, jstring enc, jstring key, jstring secret, jstring alias, jstring pin)
{ return STUB(boolean, "(" O S S S S S S ")Z", self, sign, enc, key, secret, alias, pin); }

JNIEXPORT jobjectArray JNICALL
F(getCertNative)(JNIEnv *env, jobject self, jstring alias, jint type)
{ return STUB(object, "(" O S "I)" SA, self, alias, type); }

JNIEXPORT jobjectArray JNICALL
F(getCertsNative)(JNIEnv *env, jobject self)
{ return STUB(object, "(" O ")" SA, self); }

JNIEXPORT jobjectArray JNICALL
F(getAliasNative)(JNIEnv *env, jobject self)
{ return STUB(object, "(" O ")" SA, self); }

JNIEXPORT jboolean JNICALL
F(checkCertExistNative)(JNIEnv *env, jobject self, jstring alias)
{ return STUB(boolean, "(" O S ")Z", self, alias); }

JNIEXPORT jstring JNICALL
F(getPublicKeyNative)(JNIEnv *env, jobject self, jstring alias)
{ return STUB(object, "(" O S ")" S, self, alias); }

JNIEXPORT jstring JNICALL
F(getEncryptCertNative)(JNIEnv *env, jobject self, jstring alias)
{ return STUB(object, "(" O S ")" S, self, alias); }

JNIEXPORT jboolean JNICALL
F(deleteCertNative)(JNIEnv *env, jobject self, jstring alias)
{ return STUB(boolean, "(" O S ")Z", self, alias); }

JNIEXPORT jboolean JNICALL
F(clearDataNative)(JNIEnv *env, jobject self, jstring alias)
{ return STUB(boolean, "(" O S ")Z", self, alias); }

JNIEXPORT jint JNICALL
F(checkPINNative)(JNIEnv *env, jobject self, jstring alias, jstring pin)
{ return STUB(int, "(" O S S ")I", self, alias, pin); }

JNIEXPORT jboolean JNICALL
F(changePINNative)(JNIEnv *env, jobject self, jstring alias, jstring oldPin, jstring newPin)
{ return STUB(boolean, "(" O S S S ")Z", self, alias, oldPin, newPin); }

JNIEXPORT jstring JNICALL
F(getCertInfoNative)(JNIEnv *env, jobject self, jstring cert, jint field)
{ return STUB(object, "(" O S "I)" S, self, cert, field); }

JNIEXPORT jbyteArray JNICALL
F(getPublicKeyWithCertNative)(JNIEnv *env, jobject self, jstring cert)
{ return STUB(object, "(" O S ")" B, self, cert); }

JNIEXPORT jbyteArray JNICALL
F(certEncryptDataNative)(JNIEnv *env, jobject self, jstring cert, jbyteArray plain)
{ return STUB(object, "(" O S B ")" B, self, cert, plain); }

JNIEXPORT jbyteArray JNICALL
F(certDecryptCipherNative)(JNIEnv *env, jobject self, jstring alias, jstring pin, jbyteArray cipher, jboolean sign)
{ return STUB(object, "(" O S S B "Z)" B, self, alias, pin, cipher, sign); }
