/*
 * Stand-in for the natives of cn.com.brivotia.mobile.android.algorithm.SM9 in libsm9.so (SM9 group
 * signatures): the Java side that its entry points (stubs/src/main/c/sm9/SM9.c) call. It is not SM9:
 * it computes the stand-in scheme of stubs.crypto.GroupSig, which the server checks. As in the
 * library, a handle stands for the group's parameters in this process only; every call returns 0 on
 * success and fills its output arrays in place.
 */
package stubs.natives;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.crypto.GroupSig;

public final class SM9 {

    /** A failed call: an argument the scheme can't take (e.g. other group parameters). */
    private static final int BAD_ARGUMENT = 1;
    /** A failed call: the handle is not one this process made. */
    private static final int BAD_HANDLE = 2;

    private static final Set<Long> HANDLES = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SM9() {
    }

    /** What an app restart does to the library: every handle made so far is gone. */
    public static void restart() {
        HANDLES.clear();
    }

    public static int groupInitParaHandle(Object self, byte[] a, byte[] b, byte[] q, byte[] t, byte[] p,
                                          byte[] P1_x, byte[] P1_y, byte[] P2_x, byte[] P2_y, long[] handle) {
        byte[][] given = {a, b, q, t, p, P1_x, P1_y, P2_x, P2_y};
        int i = 0;
        for (byte[] want : GroupSig.params().values()) {
            if (!Arrays.equals(want, given[i++])) return BAD_ARGUMENT;
        }
        long h;
        do h = RANDOM.nextLong(); while (h == 0 || !HANDLES.add(h));
        handle[0] = h;
        return 0;
    }

    public static int groupGenFvwf(Object self, long handle, byte[] random, byte[] PK_X_x, byte[] PK_X_y, byte[] PK_Y_x,
                                   byte[] PK_Y_y, byte[] prikey_f, byte[] F_x, byte[] F_y, byte[] v, byte[] w) {
        if (!HANDLES.contains(handle)) return BAD_HANDLE;
        return fill(() -> GroupSig.join(random, PK_X_x, PK_X_y, PK_Y_x, PK_Y_y), prikey_f, F_x, F_y, v, w);
    }

    public static int groupSignGenJ(Object self, long handle, byte[] bsn, int bsnLen, byte[] J_x, byte[] J_y) {
        if (!HANDLES.contains(handle)) return BAD_HANDLE;
        return fill(() -> GroupSig.basePoint(Arrays.copyOf(bsn, bsnLen)), J_x, J_y);
    }

    public static int groupSignGenKc1s1(Object self, long handle, byte[] prikey_f, byte[] F_x, byte[] F_y, byte[] bsn, int bsnLen,
                                        byte[] nv, int nvLen, byte[] m, int mLen, byte[] J_x, byte[] J_y,
                                        byte[] c1, byte[] s1, byte[] K_x, byte[] K_y) {
        if (!HANDLES.contains(handle)) return BAD_HANDLE;
        return fill(() -> GroupSig.prove(prikey_f, F_x, F_y, Arrays.copyOf(bsn, bsnLen), Arrays.copyOf(nv, nvLen),
                Arrays.copyOf(m, mLen), J_x, J_y), c1, s1, K_x, K_y);
    }

    public static int groupSignGenFinal(Object self, long handle, byte[] opk_Q_x, byte[] opk_Q_y, byte[] opk_V_x, byte[] opk_V_y,
                                        byte[] opk_W_x, byte[] opk_W_y, byte[] F_x, byte[] F_y,
                                        byte[] A_x, byte[] A_y, byte[] B_x, byte[] B_y, byte[] C_x, byte[] C_y, byte[] D_x, byte[] D_y,
                                        byte[] A_out_x, byte[] A_out_y, byte[] B_out_x, byte[] B_out_y,
                                        byte[] C_out_x, byte[] C_out_y, byte[] D_out_x, byte[] D_out_y,
                                        byte[] C1_x, byte[] C1_y, byte[] C2_x, byte[] C2_y, byte[] C3_x, byte[] C3_y) {
        if (!HANDLES.contains(handle)) return BAD_HANDLE;
        byte[][] opk = {opk_Q_x, opk_Q_y, opk_V_x, opk_V_y, opk_W_x, opk_W_y};
        byte[][] cred = {A_x, A_y, B_x, B_y, C_x, C_y, D_x, D_y};
        return fill(() -> GroupSig.finish(opk, F_x, F_y, cred), A_out_x, A_out_y, B_out_x, B_out_y,
                C_out_x, C_out_y, D_out_x, D_out_y, C1_x, C1_y, C2_x, C2_y, C3_x, C3_y);
    }

    private interface Values {
        byte[][] get();
    }

    /** Copies the 32-byte values into the output arrays: 0, or BAD_ARGUMENT when they can't be made. */
    private static int fill(Values values, byte[]... out) {
        byte[][] v;
        try {
            v = values.get();
        } catch (RuntimeException e) {
            IMSSdk.log("SM9: " + e);
            return BAD_ARGUMENT;
        }
        for (int i = 0; i < out.length; i++) {
            if (out[i] == null || out[i].length < v[i].length) return BAD_ARGUMENT;
            System.arraycopy(v[i], 0, out[i], 0, v[i].length);
        }
        return 0;
    }
}
