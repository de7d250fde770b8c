package cn.com.brivotia.asn1.util;

import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DEREncodable;
import cn.com.brivotia.asn1.DERObjectIdentifier;

public class SubjectDNUtil {
    private static final DERObjectIdentifier CN = new DERObjectIdentifier(
            "2.5.4.3");
    /** 系统属性取值：CN 排在 SubjectDN 首位 */
    private static final String SORTDN_CN_FIRST = "cnfirst";
    /** 系统属性取值：CN 排在 SubjectDN 末位 */
    private static final String SORTDN_CN_LAST = "cnlast";

    /**
     * Orders the DN according to the system property named pName
     * ("cnfirst" or "cnlast"); otherwise the DN is returned unchanged.
     */
    public static DEREncodable sortDN(ASN1Sequence subjectDN, String pName) {
        String value;
        if ((value = System.getProperty(pName)) != null
                && !value.equals("")) {
            // Assumes a non-empty DN whose first RDN is a SET holding a SEQUENCE that starts with
            // an OID; any other shape fails the casts.
            if (((DERObjectIdentifier) ((ASN1Sequence) ((ASN1Set) subjectDN
                    .getObjectAt(0)).getObjectAt(0)).getObjectAt(0))
                    .equals(CN)) { // start with cn
                if (value.toLowerCase().equals(SORTDN_CN_FIRST)) {
                    // cn first do nothing
                } else if (value.toLowerCase().equals(SORTDN_CN_LAST)) {
                    return turnDN(subjectDN);
                }
            } else { // do not start with cn
                if (value.toLowerCase().equals(SORTDN_CN_FIRST)) {
                    // Reversing assumes that a DN not starting with CN ends with it; otherwise CN
                    // still won't come first.
                    return turnDN(subjectDN);
                }
            }
        }
        return subjectDN;
    }

    /**
     * Reverses RDN order, e.g. [C, O, CN] becomes [CN, O, C].
     */
    private static DEREncodable turnDN(ASN1Sequence subjectDN) {
        DERConstructedSequence dcs = new DERConstructedSequence();
        int length = subjectDN.size();
        for (int i = 0; i < length; i++) {
            dcs.addObject(subjectDN.getObjectAt(length - i - 1));
        }
        return dcs;
    }
}
