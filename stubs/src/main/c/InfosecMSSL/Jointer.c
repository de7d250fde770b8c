/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.Jointer in libInfosecMSSL.so: each
 * calls the method of the same name on stubs.natives.Jointer (see jnicall.h).
 */
#include "jnicall.h"

#define SA "[Ljava/lang/String;"
#define F(name) Java_cn_com_brivotia_mobile_android_Jointer_##name

JNIEXPORT jobjectArray JNICALL
F(genHomoP10PubKeyNative)(JNIEnv *env, jobject self, jstring pin, jstring spub)
{ return STUB(object, "(" O S S ")" SA, self, pin, spub); }

JNIEXPORT jlong JNICALL
F(createHomoKeyNative)(JNIEnv *env, jobject self, jint bits)
{ return STUB(long, "(" O "I)J", self, bits); }

JNIEXPORT jboolean JNICALL
F(deleteHomoKeyNative)(JNIEnv *env, jobject self, jlong label)
{ return STUB(boolean, "(" O "J)Z", self, label); }

JNIEXPORT jbyteArray JNICALL
F(genSM2P10RequestInfoNative)(JNIEnv *env, jobject self, jstring dn, jstring pub, jboolean ukey)
{ return STUB(object, "(" O S S "Z)" B, self, dn, pub, ukey); }

JNIEXPORT jstring JNICALL
F(makeSM2P10Native)(JNIEnv *env, jobject self, jbyteArray info, jstring sig)
{ return STUB(object, "(" O B S ")" S, self, info, sig); }

JNIEXPORT jobjectArray JNICALL
F(signPlainInitNative)(JNIEnv *env, jobject self, jlong homo, jbyteArray plain, jstring pub)
{ return STUB(object, "(" O "J" B S ")[" B, self, homo, plain, pub); }

JNIEXPORT jobjectArray JNICALL
F(signHashInitNative)(JNIEnv *env, jobject self, jlong homo, jbyteArray hash)
{ return STUB(object, "(" O "J" B ")[" B, self, homo, hash); }

JNIEXPORT jstring JNICALL
F(signFinalNative)(JNIEnv *env, jobject self, jstring alias, jstring label, jlong homo, jstring pin, jbyteArray session,
                   jstring data, jboolean der)
{ return STUB(object, "(" O S S "J" S B S "Z)" S, self, alias, label, homo, pin, session, data, der); }

JNIEXPORT jstring JNICALL
F(doSignForServerNative)(JNIEnv *env, jobject self, jstring alias, jstring label, jstring pin, jstring data)
{ return STUB(object, "(" O S S S S ")" S, self, alias, label, pin, data); }

JNIEXPORT jboolean JNICALL
F(importHomoSignCertNative)(JNIEnv *env, jobject self, jstring p7b, jstring alias, jstring pin, jstring label, jstring spub)
{ return STUB(boolean, "(" O S S S S S ")Z", self, p7b, alias, pin, label, spub); }

JNIEXPORT jboolean JNICALL
F(importHomoEncCertNative)(JNIEnv *env, jobject self, jstring alias, jstring label, jstring pin, jstring p7, jstring key,
                           jbyteArray secret)
{ return STUB(boolean, "(" O S S S S S B ")Z", self, alias, label, pin, p7, key, secret); }

JNIEXPORT jbyteArray JNICALL
F(decryptCipherNative)(JNIEnv *env, jobject self, jstring alias, jstring label, jstring pin, jstring data, jbyteArray cipher)
{ return STUB(object, "(" O S S S S B ")" B, self, alias, label, pin, data, cipher); }

JNIEXPORT jstring JNICALL
F(PKCS7GetC1WithEnvelopeNative)(JNIEnv *env, jobject self, jstring alias, jstring envelope)
{ return STUB(object, "(" O S S ")" S, self, alias, envelope); }

JNIEXPORT jbyteArray JNICALL
F(PKCS7DecryptWithPINNative)(JNIEnv *env, jobject self, jstring alias, jstring pin, jstring envelope, jstring data)
{ return STUB(object, "(" O S S S S ")" B, self, alias, pin, envelope, data); }

JNIEXPORT jbyteArray JNICALL
F(cryptoEncryptWithDekNative)(JNIEnv *env, jobject self, jstring alias, jstring pin, jint type, jint mode, jint padding,
                              jboolean encrypt, jstring dek, jbyteArray data)
{ return STUB(object, "(" O S S "IIIZ" S B ")" B, self, alias, pin, type, mode, padding, encrypt, dek, data); }

JNIEXPORT jbyteArray JNICALL
F(cryptoHmacWithDekNative)(JNIEnv *env, jobject self, jstring alias, jstring pin, jstring alg, jstring dek, jbyteArray data)
{ return STUB(object, "(" O S S S S B ")" B, self, alias, pin, alg, dek, data); }
