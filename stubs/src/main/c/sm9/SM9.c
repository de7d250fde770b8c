/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.algorithm.SM9 in libsm9.so (SM9 group
 * signatures; the stand-in is not SM9): each calls the method of the same name on stubs.natives.SM9
 * (see jnicall.h).
 */
#include "jnicall.h"

typedef jbyteArray bytes;

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_algorithm_SM9_groupInitParaHandle(JNIEnv *env, jobject self, bytes a, bytes b, bytes q,
    bytes t, bytes p, bytes P1_x, bytes P1_y, bytes P2_x, bytes P2_y, jlongArray handle)
{ return STUB(int, "(" O B B B B B B B B B "[J)I", self, a, b, q, t, p, P1_x, P1_y, P2_x, P2_y, handle); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_algorithm_SM9_groupGenFvwf(JNIEnv *env, jobject self, jlong h, bytes random,
    bytes PK_X_x, bytes PK_X_y, bytes PK_Y_x, bytes PK_Y_y, bytes f, bytes F_x, bytes F_y, bytes v, bytes w)
{ return STUB(int, "(" O "J" B B B B B B B B B B ")I", self, h, random, PK_X_x, PK_X_y, PK_Y_x, PK_Y_y, f, F_x, F_y, v, w); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_algorithm_SM9_groupSignGenJ(JNIEnv *env, jobject self, jlong h, bytes bsn, jint bsnLen,
    bytes J_x, bytes J_y)
{ return STUB(int, "(" O "J" B "I" B B ")I", self, h, bsn, bsnLen, J_x, J_y); }

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_algorithm_SM9_groupSignGenKc1s1(JNIEnv *env, jobject self, jlong h, bytes f, bytes F_x,
    bytes F_y, bytes bsn, jint bsnLen, bytes nv, jint nvLen, bytes m, jint mLen, bytes J_x, bytes J_y,
    bytes c1, bytes s1, bytes K_x, bytes K_y)
{
    return STUB(int, "(" O "J" B B B B "I" B "I" B "I" B B B B B B ")I",
                self, h, f, F_x, F_y, bsn, bsnLen, nv, nvLen, m, mLen, J_x, J_y, c1, s1, K_x, K_y);
}

JNIEXPORT jint JNICALL
Java_cn_com_brivotia_mobile_android_algorithm_SM9_groupSignGenFinal(JNIEnv *env, jobject self, jlong h,
    bytes Q_x, bytes Q_y, bytes V_x, bytes V_y, bytes W_x, bytes W_y, bytes F_x, bytes F_y,
    bytes A_x, bytes A_y, bytes B_x, bytes B_y, bytes C_x, bytes C_y, bytes D_x, bytes D_y,
    bytes Ao_x, bytes Ao_y, bytes Bo_x, bytes Bo_y, bytes Co_x, bytes Co_y, bytes Do_x, bytes Do_y,
    bytes C1_x, bytes C1_y, bytes C2_x, bytes C2_y, bytes C3_x, bytes C3_y)
{
    return STUB(int, "(" O "J" B B B B B B B B B B B B B B B B B B B B B B B B B B B B B B ")I",
                self, h, Q_x, Q_y, V_x, V_y, W_x, W_y, F_x, F_y, A_x, A_y, B_x, B_y, C_x, C_y, D_x, D_y,
                Ao_x, Ao_y, Bo_x, Bo_y, Co_x, Co_y, Do_x, Do_y, C1_x, C1_y, C2_x, C2_y, C3_x, C3_y);
}
