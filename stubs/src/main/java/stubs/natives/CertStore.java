/*
 * Stand-in for the key and certificate store of the SDK's native library (libInfosecMSSL.so): what
 * the InfosecCert and InfosecSign natives (and Jointer's) keep per alias (the user name), in files
 * under IMSSdk.stateDir()/certstore, so that it lasts like the app's data.
 *
 * An entry holds certificates by name ("sign", "enc") and secrets by name (private keys as PKCS#8:
 * "sign", "enc"; other natives may add their own, e.g. key shares), the secrets encrypted under
 * the entry's PIN: SM4-CBC with key || IV = SM3(salt || PIN), checked against SM3(SM3(salt || PIN)).
 * Each use of the PIN counts: a wrong PIN takes one of TRIES tries, the right one gives them all
 * back, and with none left the PIN is refused even when right (SeedStore keeps its seeds under a
 * PIN the same way, through lock, tryPIN and underPIN). A key made for a P10 waits in a
 * pending entry (pending/<SM3 of its public key>) until a certificate for that public key is
 * imported under an alias.
 */
package stubs.natives;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import stubs.crypto.Keys;
import stubs.crypto.SM3;
import stubs.crypto.SM4;

public final class CertStore {

    /** Tries of a PIN. */
    public static final int TRIES = 5;
    /** checkPIN's answer for the right PIN (else the tries left, 0 when none). */
    public static final int PIN_OK = 10000;

    private static final SecureRandom RANDOM = new SecureRandom();
    private final File dir;

    private CertStore(File dir) {
        this.dir = dir;
    }

    /** The store of the app (under IMSSdk.stateDir()). */
    public static CertStore open() {
        return new CertStore(new File(IMSSdk.stateDir(), "certstore"));
    }

    /** The entry of an alias, or null. */
    public Entry entry(String alias) {
        return alias == null || alias.isEmpty() ? null : load(file(alias));
    }

    /** The aliases that have an entry. */
    public String[] aliases() {
        List<String> out = new ArrayList<>();
        File[] files = dir.listFiles(f -> f.getName().endsWith(".entry"));
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                out.add(URLDecoder.decode(name.substring(0, name.length() - 6), StandardCharsets.UTF_8));
            }
        }
        out.sort(null);
        return out.toArray(new String[0]);
    }

    /** Removes the entry of an alias; false when there was none. */
    public boolean delete(String alias) {
        return alias != null && !alias.isEmpty() && file(alias).delete();
    }

    /** A new entry (not saved) whose secrets the PIN protects. */
    public Entry create(String pin) {
        Entry e = new Entry(null, new Properties());
        lock(e.p, pin);
        return e;
    }

    /** Saves an entry as the key waiting for a certificate of that public key. */
    public void addPending(Entry e, PublicKey key) {
        e.file = pendingFile(key);
        e.save();
    }

    /** The entry of the key waiting for a certificate of that public key, or null. */
    public Entry pending(PublicKey key) {
        return load(pendingFile(key));
    }

    /**
     * Saves the entry under the alias, in place of what was there, and removes it from the
     * pending keys (if it was one).
     */
    public void put(String alias, Entry e) {
        if (e.file != null && e.file.getParentFile().getName().equals("pending")) e.file.delete();
        e.file = file(alias);
        e.save();
    }

    private File file(String alias) {
        return new File(dir, URLEncoder.encode(alias, StandardCharsets.UTF_8) + ".entry");
    }

    private File pendingFile(PublicKey key) {
        return new File(new File(dir, "pending"), HexFormat.of().formatHex(SM3.digest(Keys.bytes(key))) + ".entry");
    }

    /** Puts properties under a new PIN: a new salt, the PIN's check value, all tries. */
    static void lock(Properties p, String pin) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        p.setProperty("salt", Base64.getEncoder().encodeToString(salt));
        p.setProperty("check", Base64.getEncoder().encodeToString(SM3.digest(pinKey(p, pin))));
        p.setProperty("tries", String.valueOf(TRIES));
    }

    /** Checks the PIN and counts the try (the caller saves p): PIN_OK, else the tries left (0 when none). */
    static int tryPIN(Properties p, String pin) {
        int tries = Integer.parseInt(p.getProperty("tries"));
        if (tries > 0 && pin != null
                && Arrays.equals(SM3.digest(pinKey(p, pin)), Base64.getDecoder().decode(p.getProperty("check")))) {
            p.setProperty("tries", String.valueOf(TRIES));
            return PIN_OK;
        }
        tries = Math.max(0, tries - 1);
        p.setProperty("tries", String.valueOf(tries));
        return tries;
    }

    /** value encrypted (or decrypted) under the PIN: SM4-CBC, key || IV = SM3(salt || PIN). */
    static byte[] underPIN(Properties p, String pin, boolean encrypt, byte[] value) {
        byte[] k = pinKey(p, pin);
        return encrypt ? SM4.encrypt(k, value) : SM4.decrypt(k, value);
    }

    private static byte[] pinKey(Properties p, String pin) {
        return SM3.digest(Base64.getDecoder().decode(p.getProperty("salt")), pin.getBytes(StandardCharsets.UTF_8));
    }

    private static Entry load(File f) {
        return f.isFile() ? new Entry(f, read(f)) : null;
    }

    /** The properties kept in a file (none when there is no file). */
    static Properties read(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    /** Keeps properties in a file (its directory made if need be). */
    static void write(File f, Properties p) {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One alias's (or one pending key's) certificates and PIN-protected secrets. */
    public static final class Entry {
        private File file;
        private final Properties p;

        private Entry(File file, Properties p) {
            this.file = file;
            this.p = p;
        }

        /** The certificate of that name ("sign", "enc"), or null. */
        public X509Certificate cert(String name) {
            String v = p.getProperty("cert." + name);
            return v == null ? null : Keys.certificate(v);
        }

        /** Sets (or with null removes) a certificate; save() keeps it. */
        public void cert(String name, X509Certificate cert) {
            if (cert == null) p.remove("cert." + name);
            else p.setProperty("cert." + name, Keys.text(cert));
        }

        /**
         * Checks the PIN and counts the try (and saves the count).
         *
         * @return PIN_OK, else the tries left (0 when none are left)
         */
        public int checkPIN(String pin) {
            int r = tryPIN(p, pin);
            save();
            return r;
        }

        /** The secret of that name, or null when the PIN is wrong (counted) or there is none. */
        public byte[] secret(String name, String pin) {
            String v = p.getProperty("secret." + name);
            if (v == null || checkPIN(pin) != PIN_OK) return null;
            return underPIN(p, pin, false, Base64.getDecoder().decode(v));
        }

        /** The private key of that name ("sign", "enc"), or null as secret(). */
        public PrivateKey key(String name, String pin) {
            byte[] s = secret(name, pin);
            return s == null ? null : Keys.privateKey(s);
        }

        /** Sets (or with null removes) a secret under the PIN; false when the PIN is wrong. */
        public boolean secret(String name, byte[] value, String pin) {
            if (checkPIN(pin) != PIN_OK) return false;
            if (value == null) {
                p.remove("secret." + name);
            } else {
                p.setProperty("secret." + name, Base64.getEncoder().encodeToString(underPIN(p, pin, true, value)));
            }
            return true;
        }

        /** Puts every secret under the new PIN; false when the old one is wrong. */
        public boolean changePIN(String oldPin, String newPin) {
            if (checkPIN(oldPin) != PIN_OK) return false;
            List<String> names = new ArrayList<>();
            for (String k : p.stringPropertyNames()) if (k.startsWith("secret.")) names.add(k.substring(7));
            List<byte[]> values = new ArrayList<>();
            for (String n : names) values.add(secret(n, oldPin));
            lock(p, newPin);
            for (int i = 0; i < names.size(); i++) secret(names.get(i), values.get(i), newPin);
            save();
            return true;
        }

        /** Writes the entry to its file (the secret and cert setters don't). */
        public void save() {
            if (file != null) write(file, p);
        }
    }
}
