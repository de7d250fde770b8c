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
