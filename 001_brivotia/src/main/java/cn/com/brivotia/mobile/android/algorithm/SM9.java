/*
 * Declares the native steps of a group signature, tied together by the handle that
 * groupInitParaHandle returns through its long[] argument. Each step writes into arrays the caller
 * allocates, and later steps take those arrays back. The F point and prikey_f from groupGenFvwf
 * feed groupSignGenKc1s1 and groupSignGenFinal, and the J point from groupSignGenJ feeds
 * groupSignGenKc1s1. The calls therefore go init, Fvwf, J, Kc1s1, Final.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.support.annotation.Keep;

/**
 * Group signature over the pairing library (libsm9). Every method returns 0 on success and fills
 * its output arrays in place.
 */
@Keep
public class SM9 {

    /**
     * The curve and pairing parameters go in as byte arrays; the handle array is the output the
     * other methods then take as handle.
     */
    @Keep
    public native int groupInitParaHandle(byte[] a, byte[] b, byte[] q, byte[] t, byte[] p,
                                          byte[] P1_x, byte[] P1_y, byte[] P2_x, byte[] P2_y, long[] handle);

    @Keep
    public native int groupGenFvwf(long handle, byte[] random, byte[] PK_X_x, byte[] PK_X_y, byte[] PK_Y_x, byte[] PK_Y_y,
                                   byte[] prikey_f, byte[] F_x, byte[] F_y, byte[] v, byte[] w);

    /**
     * J_x and J_y come back filled and must be passed unchanged to groupSignGenKc1s1.
     */
    @Keep
    public native int groupSignGenJ(long handle, byte[] bsn, int bsnLen, byte[] J_x, byte[] J_y);

    /**
     * bsn, nv and m each come with an explicit length, so those arrays may be longer than the data
     * they carry.
     */
    @Keep
    public native int groupSignGenKc1s1(long handle, byte[] prikey_f, byte[] F_x, byte[] F_y, byte[] bsn, int bsnLen,
                                        byte[] nv, int nvLen, byte[] m, int mLen, byte[] J_x, byte[] J_y,
                                        byte[] c1, byte[] s1, byte[] K_x, byte[] K_y);

    /**
     * The F point passed here must be the one groupGenFvwf produced for this signer.
     */
    @Keep
    public native int groupSignGenFinal(long handle, byte[] opk_Q_x, byte[] opk_Q_y, byte[] opk_V_x, byte[] opk_V_y,
                                        byte[] opk_W_x, byte[] opk_W_y, byte[] F_x, byte[] F_y,
                                        byte[] A_x, byte[] A_y, byte[] B_x, byte[] B_y, byte[] C_x, byte[] C_y, byte[] D_x, byte[] D_y,
                                        byte[] A_out_x, byte[] A_out_y, byte[] B_out_x, byte[] B_out_y,
                                        byte[] C_out_x, byte[] C_out_y, byte[] D_out_x, byte[] D_out_y,
                                        byte[] C1_x, byte[] C1_y, byte[] C2_x, byte[] C2_y, byte[] C3_x, byte[] C3_y);
}
