package cn.com.brivotia.util;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class CertificateChainUtil {

    /**
     * This method takes an array of unsorted certificates. It will bring the
     * chain in the correct order. Besides it will search for the user
     * certificate to make sure a correct chain is present.
     * 
     * @param chain the unsorted certificates; the array is sorted in place
     * @return Returns a sorted chain where the array starts with the user
     *         certificate
     * @throws Exception if no user certificate is found, the chain is
     *         incomplete or a certificate does not verify
     */
    public static X509Certificate[] sortCertificates(X509Certificate chain[])
            throws Exception {
        // sort certificates
        X509Certificate tmpCert = null;
        Principal issuer;
        boolean found = false;
        boolean isFoundUserCert = false;

        // try to find user certificate to bring it to the first position
        int i;
        // The user certificate is the first whose subject issues nothing else; a self-signed one
        // issues itself, so it is never picked.
        for (i = 0; i < chain.length; ++i) {
            // search for subject
            Principal subject = chain[i].getSubjectDN();
            int j;
            for (j = 0; j < chain.length; ++j) {
                if (subject.equals(chain[j].getIssuerDN()))
                    break;
            }
            if (j == chain.length) {
                // we have found the subject which is not an issuer for another
                // cert
                // now this should be our userCert
                isFoundUserCert = true;
                tmpCert = chain[i];
                break;
            }
        }

        // Throws when every subject is also an issuer, as for a lone self-signed certificate.
        if (!isFoundUserCert && !found) {
            throw new Exception("Can't found a usercert in the chain");
        }

        // position the user's certificate first
        tmpCert = chain[0];
        chain[0] = chain[i];
        chain[i] = tmpCert;
        issuer = chain[0].getIssuerDN();

        // Each slot takes from the unsorted tail the issuer of the previous one; the last slot
        // keeps what remains, checked only below.
        for (int j = 1; j < chain.length - 1; j++) {
            found = false;
            for (i = j; i < chain.length; i++) {
                if (chain[i].getSubjectDN().equals(issuer)) {
                    tmpCert = chain[j];
                    chain[j] = chain[i];
                    chain[i] = tmpCert;
                    issuer = chain[j].getIssuerDN();
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new Exception(
                        "Incomplete certificate chain in reply");
            } else {
                found = false;
            }
        }

        // now verify each cert in the chain
        for (i = 0; i < chain.length - 1; i++) {
            // Each certificate must verify under the next one's key; the last one's own signature
            // is not checked.
            PublicKey pubKey = chain[i + 1].getPublicKey();
            try {
                chain[i].verify(pubKey);
            } catch (Exception e) {
                throw new Exception(
                        "Certificate in chain does not verify");
            }
        }

        return chain;
    }

    public static void main(String[] args) {

    }
}
