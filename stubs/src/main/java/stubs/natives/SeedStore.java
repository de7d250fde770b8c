/*
 * Stand-in for the OTP seed store of the SDK's native library libInfosecMSSL.so (used by the
 * stand-in InfosecOTP natives, and by any other native stand-in that needs a user's OTP): one entry
 * per name ("user", "user_<seedId>", "user_COLLABORATIVE_OTP_SEED"), each a properties file under
 * otp/ in the state directory (IMSSdk.stateDir()). An entry holds the SM2 key pair that seeds
 * arrive encrypted to, and the seed itself under the PIN as CertStore keeps its secrets (SM4-CBC,
 * key and IV from SM3(salt || PIN), a check value of the PIN and a retry counter): CertStore.TRIES
 * wrong PINs in a row lock the entry until a new seed is written.
 */
package stubs.natives;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import stubs.crypto.OTP;
import stubs.crypto.SM2;

public final class SeedStore {

    private SeedStore() {
    }

    /**
     * Base64 of the entry's SM2 public key (04||X||Y); the key pair is made on first use.
     */
    public static synchronized String pubKey(String name) {
        Properties e = load(name);
        if (e.getProperty("pub") == null) {
            SM2.KeyPair pair = SM2.generate();
            e.setProperty("pri", b64(pair.privateKey()));
            e.setProperty("pub", SM2.toText(pair.publicKey()));
            save(name, e);
        }
        return e.getProperty("pub");
    }

    /**
     * Decrypts the seed (Base64 of an SM2 ciphertext 04||X||Y||C3||C2) with the entry's key pair
     * and keeps it under the PIN, with a full retry count. A seed that the entry's own key pair
     * doesn't open ("user_<seedId>" written from a reply encrypted to "user") is tried with the
     * key pairs of the names it extends by "_...", longest first.
     *
     * @return false when no key pair opens the seed
     */
    public static synchronized boolean write(String name, String encSeed, String pin) {
        byte[] seed = null;
        for (String owner = name; seed == null && owner != null; owner = owner.lastIndexOf('_') > 0 ? owner.substring(0, owner.lastIndexOf('_')) : null) {
            String pri = load(owner).getProperty("pri");
            if (pri == null) continue;
            try {
                seed = SM2.decrypt(Base64.getDecoder().decode(pri), Base64.getDecoder().decode(encSeed));
            } catch (IllegalArgumentException wrongKey) {
                // try the owner's key pair
            }
        }
        if (seed == null || pin == null || pin.isEmpty()) return false;
        Properties e = load(name);
        keep(e, seed, pin);
        save(name, e);
        return true;
    }

    /**
     * Checks the PIN: CertStore.PIN_OK when right (the retry count is full again), the tries left
     * when wrong, 0 when none are left (right or wrong), -1 when the entry holds no seed.
     */
    public static synchronized int verifyPIN(String name, String pin) {
        Properties e = load(name);
        if (e.getProperty("seed") == null) return -1;
        int r = CertStore.tryPIN(e, pin);
        save(name, e);
        return r;
    }

    /** The seed, or null when the PIN is not right (which counts as a try) or there is none. */
    public static synchronized byte[] seed(String name, String pin) {
        if (verifyPIN(name, pin) != CertStore.PIN_OK) return null;
        Properties e = load(name);
        return CertStore.underPIN(e, pin, false, Base64.getDecoder().decode(e.getProperty("seed")));
    }

    /**
     * The OTP of the entry's seed ("GUOMI", see stubs.crypto.OTP; the challenge as UTF-8 bytes),
     * or null when the algorithm is another, the PIN is not right or there is no seed.
     */
    public static String otp(String name, String pin, String algorithm, long timeSec, String challenge, int digits, int step) {
        if (!"GUOMI".equalsIgnoreCase(algorithm) || step <= 0 || digits <= 0) return null;
        byte[] seed = seed(name, pin);
        return seed == null ? null : OTP.guomi(seed, timeSec, step, challenge == null ? null : challenge.getBytes(StandardCharsets.UTF_8), digits);
    }

    /** Keeps the seed under the new PIN when the old one is right. */
    public static synchronized boolean changePIN(String name, String oldPin, String newPin) {
        byte[] seed = seed(name, oldPin);
        if (seed == null || newPin == null || newPin.isEmpty()) return false;
        Properties e = load(name);
        keep(e, seed, newPin);
        save(name, e);
        return true;
    }

    public static synchronized boolean exists(String name) {
        return load(name).getProperty("seed") != null;
    }

    /** Removes the entry (key pair and seed); true when nothing of it is left. */
    public static synchronized boolean clear(String name) {
        File f = file(name);
        return !f.exists() || f.delete();
    }

    private static void keep(Properties e, byte[] seed, String pin) {
        CertStore.lock(e, pin);
        e.setProperty("seed", b64(CertStore.underPIN(e, pin, true, seed)));
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static File file(String name) {
        return new File(new File(IMSSdk.stateDir(), "otp"), "seed-" + HexFormat.of().formatHex(name.getBytes(StandardCharsets.UTF_8)));
    }

    private static Properties load(String name) {
        return CertStore.read(file(name));
    }

    private static void save(String name, Properties e) {
        CertStore.write(file(name), e);
    }
}
