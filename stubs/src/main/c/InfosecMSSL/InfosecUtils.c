/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.InfosecUtils in libInfosecMSSL.so:
 * each calls the method of the same name on stubs.natives.InfosecUtils (see jnicall.h).
 */
#include "jnicall.h"

JNIEXPORT jbyteArray JNICALL
Java_cn_com_brivotia_mobile_android_InfosecUtils_deriveKeyFromPlainNative(JNIEnv *env, jclass self, jbyteArray plain, jint keySize)
{ return STUB(object, "(" O B "I)" B, self, plain, keySize); }
