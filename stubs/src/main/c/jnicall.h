/*
 * Stand-in for the SDK's native libraries (libInfosecMSSL.so, libsm9.so): shared helpers for their
 * JNI entry points. Each entry point is one short function that calls the static Java method of the
 * same name on the stand-in class stubs/natives/<Class>, which does the work:
 *
 *   JNIEXPORT jstring JNICALL
 *   Java_cn_com_brivotia_mobile_android_cert_InfosecCert_getPublicKeyNative(JNIEnv *env, jobject self, jstring alias)
 *   { return STUB(object, "(" O S ")" S, self, alias); }
 *
 * STUB takes the result kind (object, boolean, int, long, void), the JNI signature of the Java
 * method and its arguments: the receiver (`self`: this, or the class of a static native) first,
 * then the native's own arguments. The class and method names come from the entry point's own name
 * (its last two '_' parts), so Java names with '_' can't be used this way. In the signature, pass
 * `this`/the class and every project or Android type as Object (O); String (S), byte[] (B),
 * primitives and arrays of them keep their types.
 *
 * A Java exception thrown by the call (or a missing class or method) is printed and cleared, and
 * the entry point returns 0, false or NULL, as a failing native does.
 */
#ifndef JNICALL_H
#define JNICALL_H

#include <jni.h>

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"
#define B "[B"

#define STUB(kind, sig, ...) jc_##kind(env, __func__, sig, __VA_ARGS__)

#define JC_HIDDEN __attribute__((visibility("hidden")))

JC_HIDDEN jobject jc_object(JNIEnv *env, const char *entry, const char *sig, ...);
JC_HIDDEN jboolean jc_boolean(JNIEnv *env, const char *entry, const char *sig, ...);
JC_HIDDEN jint jc_int(JNIEnv *env, const char *entry, const char *sig, ...);
JC_HIDDEN jlong jc_long(JNIEnv *env, const char *entry, const char *sig, ...);
JC_HIDDEN void jc_void(JNIEnv *env, const char *entry, const char *sig, ...);

#endif
