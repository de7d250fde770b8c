/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.net.InfosecSocketRequest in
 * libInfosecMSSL.so that InfosecSocket calls: each calls the method of the same name on
 * stubs.natives.InfosecSocketRequest (see jnicall.h).
 */
#include "jnicall.h"

JNIEXPORT jlong JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecSocketRequest_initSSLClientNative(JNIEnv *env, jobject self, jobject param, jobject jointer)
{ return STUB(long, "(" O O O ")J", self, param, jointer); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecSocketRequest_connectWithIPNative(JNIEnv *env, jobject self, jlong context, jstring ip, jint port)
{ return STUB(int, "(" O "J" S "I)I", self, context, ip, port); }

JNIEXPORT jbyteArray JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecSocketRequest_readSSLDataNative(JNIEnv *env, jobject self, jlong context, jlong max)
{ return STUB(object, "(" O "JJ)" B, self, context, max); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecSocketRequest_sslPendingNative(JNIEnv *env, jobject self, jlong context)
{ return STUB(int, "(" O "J)I", self, context); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecSocketRequest_writeSSLDataNative(JNIEnv *env, jobject self, jlong context, jbyteArray data)
{ return STUB(int, "(" O "J" B ")I", self, context, data); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecSocketRequest_releaseSSLNative(JNIEnv *env, jobject self, jlong context)
{ return STUB(int, "(" O "J)I", self, context); }
