/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.IMSSdk in libInfosecMSSL.so: each
 * calls the method of the same name on stubs.natives.IMSSdk (see jnicall.h).
 */
#include "jnicall.h"

JNIEXPORT jstring JNICALL
Java_cn_com_brivotia_mobile_android_IMSSdk_getVersionNative(JNIEnv *env, jclass self)
{ return STUB(object, "(" O ")" S, self); }

JNIEXPORT jboolean JNICALL
Java_cn_com_brivotia_mobile_android_IMSSdk_initializationNative(JNIEnv *env, jclass self, jobject context, jstring device)
{ return STUB(boolean, "(" O O S ")Z", self, context, device); }

JNIEXPORT void JNICALL
Java_cn_com_brivotia_mobile_android_IMSSdk_enableOutputNative(JNIEnv *env, jclass self, jboolean enable)
{ STUB(void, "(" O "Z)V", self, enable); }
