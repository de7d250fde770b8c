/*
 * Stand-in for the key and certificate store of the SDK's native library (libInfosecMSSL.so): what
 * the InfosecCert and InfosecSign natives (and Jointer's) keep per alias (the user name), in files
 * under IMSSdk.stateDir()/certstore, so that it lasts like the app's data.
 *
 * An entry holds certificates by name ("sign", "enc") and secrets by name (private keys as PKCS#8:
 * "sign", "enc"; other natives may add their own, e.g. key shares), the secrets encrypted under
 * the entry's PIN: SM4-CBC with key || IV = SM3(salt || PIN), checked against SM3(SM3(salt || PIN)).
 * Each use of the PIN counts: a wrong PIN takes one of TRIES tries, the right one gives them all
 * back, and with none left the PIN is refused even when right. A key made for a P10 waits in a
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
        e.setPIN(pin);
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

    private static Entry load(File f) {
        if (!f.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Entry(f, p);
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
            int tries = Integer.parseInt(p.getProperty("tries"));
            if (tries > 0 && pin != null && Arrays.equals(SM3.digest(pinKey(pin)), bytes("check"))) {
                p.setProperty("tries", String.valueOf(TRIES));
                save();
                return PIN_OK;
            }
            tries = Math.max(0, tries - 1);
            p.setProperty("tries", String.valueOf(tries));
            save();
            return tries;
        }

        /** The secret of that name, or null when the PIN is wrong (counted) or there is none. */
        public byte[] secret(String name, String pin) {
            String v = p.getProperty("secret." + name);
            if (v == null || checkPIN(pin) != PIN_OK) return null;
            byte[] k = pinKey(pin);
            return SM4.decrypt(k, Base64.getDecoder().decode(v));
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
                byte[] k = pinKey(pin);
                p.setProperty("secret." + name, Base64.getEncoder().encodeToString(
                        SM4.encrypt(k, value)));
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
            setPIN(newPin);
            for (int i = 0; i < names.size(); i++) secret(names.get(i), values.get(i), newPin);
            save();
            return true;
        }

        /** Writes the entry to its file (the secret and cert setters don't). */
        public void save() {
            if (file == null) return;
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private void setPIN(String pin) {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            p.setProperty("salt", Base64.getEncoder().encodeToString(salt));
            p.setProperty("check", Base64.getEncoder().encodeToString(SM3.digest(pinKey(pin))));
            p.setProperty("tries", String.valueOf(TRIES));
        }

        private byte[] pinKey(String pin) {
            return SM3.digest(bytes("salt"), pin.getBytes(StandardCharsets.UTF_8));
        }

        private byte[] bytes(String name) {
            return Base64.getDecoder().decode(p.getProperty(name));
        }
    }
}
