/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.otp.InfosecOTP in libInfosecMSSL.so:
 * each calls the method of the same name on stubs.natives.InfosecOTP (see jnicall.h).
 */
#include "jnicall.h"

JNIEXPORT jstring JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_getOTPNative(JNIEnv *env, jobject self, jstring name, jstring pin,
                                                                jstring algorithm, jlong time, jstring challenge,
                                                                jint digits, jint step)
{ return STUB(object, "(" O S S S "J" S "II)" S, self, name, pin, algorithm, time, challenge, digits, step); }

JNIEXPORT jboolean JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_changePINNative(JNIEnv *env, jobject self, jstring name, jstring oldPin,
                                                                   jstring newPin)
{ return STUB(boolean, "(" O S S S ")Z", self, name, oldPin, newPin); }

JNIEXPORT jboolean JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_checkSeedNative(JNIEnv *env, jobject self, jstring name)
{ return STUB(boolean, "(" O S ")Z", self, name); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_verifyPINNative(JNIEnv *env, jobject self, jstring name, jstring pin)
{ return STUB(int, "(" O S S ")I", self, name, pin); }

JNIEXPORT jboolean JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_writeSeedNative(JNIEnv *env, jobject self, jstring name, jstring encSeed,
                                                                   jstring pin)
{ return STUB(boolean, "(" O S S S ")Z", self, name, encSeed, pin); }

JNIEXPORT jstring JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_getPubKeyNative(JNIEnv *env, jobject self, jstring name)
{ return STUB(object, "(" O S ")" S, self, name); }

JNIEXPORT jboolean JNICALL
Java_cn_com_brivotia_mobile_android_otp_InfosecOTP_clearDataNative(JNIEnv *env, jobject self, jstring name)
{ return STUB(boolean, "(" O S ")Z", self, name); }
