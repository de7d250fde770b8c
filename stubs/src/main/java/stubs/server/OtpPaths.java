/*
 * Stand-in for the server's OTP token paths (seeds handed out to a device, SM2-encrypted to the
 * public key it sends, alone or with a certificate): part of the stand-in server (StubServer). It keeps each user's seeds, one
 * per seed id: the device id ("imei") for a device's own seed, a PC's id for the seed of a PC bound
 * to the user (PcPaths keeps the bindings), or another id an area chooses (e.g. "COLLABORATIVE_OTP_SEED"). Other areas issue
 * seeds with seedFor and check OTPs with check.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.crypto.OTP;
import stubs.crypto.SM2;

public final class OtpPaths implements StubServer.Area {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** user -> seed id -> seed */
    private final Map<String, Map<String, byte[]>> seeds = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.path("/otp/getOptKey", this::optKey);
        server.path("/otp/updateOptKey", this::optKey);
        server.path("/cert/requestCertAndGetOptKey", r -> certAndOptKey(r, false));
        server.path("/cert/updateCertAndUpdateOptKey", r -> certAndOptKey(r, true));
    }

    /** Refuses RS8887 unless tokens are licensed (setting A04 = 1). */
    public static void checkLicence(StubServer server) {
        if (!"1".equals(server.get("A04"))) throw new StubServer.Refusal("RS8887", "未授权令牌功能，请重新申请licence");
    }

    /**
     * A new seed for the device (seed id = imei), and the seed of each PC bound to the user, each
     * encrypted to sm2pubkey.
     */
    private Map<String, ?> optKey(StubServer.Request r) {
        checkLicence(r.server());
        String user = r.require("username");
        String pub = r.require("sm2pubkey");
        String imei = r.require("imei");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("seed", seedFor(user, imei, pub, true));
        reply.put("seedId", imei);
        List<Map<String, String>> pcseeds = new ArrayList<>();
        for (String pc : r.server().area(PcPaths.class).pcs(user).keySet()) {
            pcseeds.add(Map.of("seed", seedFor(user, pc, pub, false), "seedId", pc));
        }
        if (!pcseeds.isEmpty()) reply.put("pcseeds", pcseeds);
        return reply;
    }

    /**
     * A certificate for the P10 (CertPaths.issue) and a new seed for the device, encrypted to
     * sm2pubkey.
     */
    private Map<String, ?> certAndOptKey(StubServer.Request r, boolean renew) {
        checkLicence(r.server());
        String pub = r.require("sm2pubkey");
        Map<String, Object> reply = new LinkedHashMap<>(r.server().area(CertPaths.class).issue(r, renew));
        String imei = r.require("imei");
        reply.put("seed", seedFor(r.require("username"), imei, pub, true));
        reply.put("seedId", imei);
        return reply;
    }

    /**
     * The user's seed of that id, as the SDK takes it: Base64 of its SM2 encryption
     * (04||X||Y||C3||C2) to the public key text (Base64 of 04||X||Y).
     *
     * @param renew true: a new seed replaces the one kept; false: the one kept (made if none)
     */
    public String seedFor(String user, String seedId, String sm2pubkey, boolean renew) {
        Map<String, byte[]> own = seeds.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        byte[] seed = renew ? null : own.get(seedId);
        if (seed == null) {
            seed = new byte[32];
            RANDOM.nextBytes(seed);
            own.put(seedId, seed);
        }
        return Base64.getEncoder().encodeToString(SM2.encrypt(SM2.fromText(sm2pubkey), seed));
    }

    /** 0: the user holds no seed; 2: the user's token is in force. */
    public int netpassstate(String user) {
        return seeds.getOrDefault(user, Map.of()).isEmpty() ? 0 : 2;
    }

    /**
     * The "GUOMI" OTP of the user's seed of that id (the challenge as UTF-8 bytes), as the SDK's
     * native library computes it; null when there is no such seed.
     */
    public String otp(String user, String seedId, long timeSec, String challenge, int digits, int step) {
        byte[] seed = seeds.getOrDefault(user, Map.of()).get(seedId);
        return seed == null ? null : OTP.guomi(seed, timeSec, step, challenge == null ? null : challenge.getBytes(StandardCharsets.UTF_8), digits);
    }

    /**
     * Whether otp is the OTP (its own length of digits, step 60 s) of the user's seed of that id
     * over the challenge (null for none), at this step or the previous one.
     */
    public boolean check(String user, String seedId, String otp, String challenge) {
        long now = System.currentTimeMillis() / 1000;
        return otp != null && !otp.isEmpty()
                && (otp.equals(otp(user, seedId, now, challenge, otp.length(), 60)) || otp.equals(otp(user, seedId, now - 60, challenge, otp.length(), 60)));
    }
}
