/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.net.InfosecHttpRequest in
 * libInfosecMSSL.so that the SDK's jobs call: each calls the method of the same name on
 * stubs.natives.InfosecHttpRequest (see jnicall.h).
 */
#include "jnicall.h"

JNIEXPORT jlong JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_createContextNative(JNIEnv *env, jobject self)
{ return STUB(long, "(" O ")J", self); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_setConfigNative(JNIEnv *env, jobject self, jlong context, jobject param)
{ return STUB(int, "(" O "J" O ")I", self, context, param); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_initConnectNative(JNIEnv *env, jobject self, jlong context)
{ return STUB(int, "(" O "J)I", self, context); }

JNIEXPORT jbyteArray JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_performGetNative(JNIEnv *env, jobject self, jlong context, jobject info)
{ return STUB(object, "(" O "J" O ")" B, self, context, info); }

JNIEXPORT jbyteArray JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_performPostNative(JNIEnv *env, jobject self, jlong context, jlong form, jobject info)
{ return STUB(object, "(" O "JJ" O ")" B, self, context, form, info); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_performDownloadNative(JNIEnv *env, jobject self, jlong context, jobject info)
{ return STUB(int, "(" O "J" O ")I", self, context, info); }

JNIEXPORT jlong JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_formAddBufferNative(JNIEnv *env, jclass self, jlong form, jstring field, jbyteArray content, jstring type, jstring name)
{ return STUB(long, "(" O "J" S B S S ")J", self, form, field, content, type, name); }

JNIEXPORT jlong JNICALL
Java_cn_com_brivotia_mobile_android_net_InfosecHttpRequest_formAddFileNative(JNIEnv *env, jclass self, jlong form, jstring field, jstring path, jstring type)
{ return STUB(long, "(" O "J" S S S ")J", self, form, field, path, type); }
