/*
 * Stand-in for the SDK's native libraries: the helpers of jnicall.h, built into both
 * libInfosecMSSL.so and libsm9.so.
 */
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#include "jnicall.h"

/* Finds stubs/natives/<Class>.<method> from the entry point's name Java_..._<Class>_<method>. */
static jclass find(JNIEnv *env, const char *entry, const char *sig, jmethodID *method)
{
    char cls[256] = "stubs/natives/", name[128];
    const char *m = strrchr(entry, '_'), *c = m;
    while (c > entry && c[-1] != '_')
        c--;
    if (m - c + strlen(cls) >= sizeof cls || strlen(m + 1) >= sizeof name) {
        fprintf(stderr, "jnicall: entry point name too long: %s\n", entry);
        return NULL;
    }
    strncat(cls, c, m - c);
    strcpy(name, m + 1);
    jclass k = (*env)->FindClass(env, cls);
    if (k == NULL)
        return NULL;
    *method = (*env)->GetStaticMethodID(env, k, name, sig);
    return *method == NULL ? NULL : k;
}

/* Prints and clears a pending exception; true if there was one. */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

#define CALL(type, Kind, fail)                                                   \
    {                                                                            \
        jmethodID method;                                                        \
        jclass k = find(env, entry, sig, &method);                               \
        if (k == NULL) {                                                         \
            failed(env);                                                         \
            return fail;                                                         \
        }                                                                        \
        va_list args;                                                            \
        va_start(args, sig);                                                     \
        type r = (*env)->CallStatic##Kind##MethodV(env, k, method, args);        \
        va_end(args);                                                            \
        (*env)->DeleteLocalRef(env, k);                                          \
        return failed(env) ? fail : r;                                           \
    }

jobject jc_object(JNIEnv *env, const char *entry, const char *sig, ...) CALL(jobject, Object, NULL)
jboolean jc_boolean(JNIEnv *env, const char *entry, const char *sig, ...) CALL(jboolean, Boolean, JNI_FALSE)
jint jc_int(JNIEnv *env, const char *entry, const char *sig, ...) CALL(jint, Int, 0)
jlong jc_long(JNIEnv *env, const char *entry, const char *sig, ...) CALL(jlong, Long, 0)

void jc_void(JNIEnv *env, const char *entry, const char *sig, ...)
{
    jmethodID method;
    jclass k = find(env, entry, sig, &method);
    if (k == NULL) {
        failed(env);
        return;
    }
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, k, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, k);
    failed(env);
}
