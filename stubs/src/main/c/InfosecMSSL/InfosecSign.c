/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.sign.InfosecSign in libInfosecMSSL.so:
 * each calls the method of the same name on stubs.natives.InfosecSign (see jnicall.h).
 */
#include "jnicall.h"

#define F(name) Java_cn_com_brivotia_mobile_android_sign_InfosecSign_##name

JNIEXPORT jstring JNICALL
F(makeEnvelopeNative)(JNIEnv *env, jobject self, jstring alias, jstring alg, jbyteArray plain, jboolean sign)
{ return STUB(object, "(" O S S B "Z)" S, self, alias, alg, plain, sign); }

JNIEXPORT jstring JNICALL
F(externalMakeEnvelopeNative)(JNIEnv *env, jobject self, jstring cert, jstring alg, jbyteArray plain)
{ return STUB(object, "(" O S S B ")" S, self, cert, alg, plain); }

JNIEXPORT jbyteArray JNICALL
F(openEnvelopeNative)(JNIEnv *env, jobject self, jstring pin, jstring alias, jstring envelope, jboolean sign)
{ return STUB(object, "(" O S S S "Z)" B, self, pin, alias, envelope, sign); }

JNIEXPORT jbyteArray JNICALL
F(externalOpenEnvelopeNative)(JNIEnv *env, jobject self, jstring key, jstring pin, jstring cert, jstring envelope)
{ return STUB(object, "(" O S S S S ")" B, self, key, pin, cert, envelope); }

JNIEXPORT jstring JNICALL
F(signNative)(JNIEnv *env, jobject self, jbyteArray plain, jstring alias, jstring pin, jstring hashAlg)
{ return STUB(object, "(" O B S S S ")" S, self, plain, alias, pin, hashAlg); }

JNIEXPORT jstring JNICALL
F(signHashNative)(JNIEnv *env, jobject self, jbyteArray hash, jstring alias, jstring pin, jstring hashAlg)
{ return STUB(object, "(" O B S S S ")" S, self, hash, alias, pin, hashAlg); }

JNIEXPORT jstring JNICALL
F(makeAttachedSignNative)(JNIEnv *env, jobject self, jbyteArray plain, jstring cert, jstring signature, jstring hashAlg)
{ return STUB(object, "(" O B S S S ")" S, self, plain, cert, signature, hashAlg); }

JNIEXPORT jstring JNICALL
F(makeDetachedSignNative)(JNIEnv *env, jobject self, jstring cert, jstring signature, jstring hashAlg)
{ return STUB(object, "(" O S S S ")" S, self, cert, signature, hashAlg); }

JNIEXPORT jboolean JNICALL
F(rawVerifyNative)(JNIEnv *env, jobject self, jbyteArray plain, jstring cert, jstring signature, jstring issuer)
{ return STUB(boolean, "(" O B S S S ")Z", self, plain, cert, signature, issuer); }

JNIEXPORT jstring JNICALL
F(detachedVerifyNative)(JNIEnv *env, jobject self, jbyteArray plain, jstring p7)
{ return STUB(object, "(" O B S ")" S, self, plain, p7); }

JNIEXPORT jstring JNICALL
F(attachedVerifyNative)(JNIEnv *env, jobject self, jstring p7)
{ return STUB(object, "(" O S ")" S, self, p7); }

JNIEXPORT jstring JNICALL
F(makeSignAndEnvelopeNative)(JNIEnv *env, jobject self, jstring pin, jstring alias, jstring encCert, jstring alg, jbyteArray plain, jstring hashAlg)
{ return STUB(object, "(" O S S S S B S ")" S, self, pin, alias, encCert, alg, plain, hashAlg); }

JNIEXPORT jstring JNICALL
F(makeXTSignAndEnvelopeNative)(JNIEnv *env, jobject self, jstring pin, jstring alias, jstring cert, jstring alg, jbyteArray plain,
                               jstring hash, jobject jointer)
{ return STUB(object, "(" O S S S S B S O ")" S, self, pin, alias, cert, alg, plain, hash, jointer); }
