/*
 * sortDN reads the order from the system property whose name it is passed. cnfirst or cnlast, in
 * any letter case, moves CN to the front or back whatever the input order. With the property
 * unset, the input sequence itself comes back.
 */
package cn.com.brivotia.asn1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.x509.X509Name;

import org.junit.After;
import org.junit.Test;

public class SubjectDNUtilTest {
    /**
     * Cleared after each test, so one test's order can't leak into the next.
     */
    static final String PROPERTY = "subjectdnutiltest.order";

    static String sort(String dn, String order) {
        System.setProperty(PROPERTY, order);
        ASN1Sequence seq = (ASN1Sequence) new X509Name(dn).getDERObject();
        // Rebuilt as an X509Name so the result can be compared as text.
        return new X509Name((ASN1Sequence) SubjectDNUtil.sortDN(seq, PROPERTY)).toString();
    }

    @After
    public void clear() {
        System.clearProperty(PROPERTY);
    }

    @Test
    public void putsCnFirstOrLastAsThePropertySays() {
        assertEquals("CN=User,O=Test,C=CN", sort("C=CN,O=Test,CN=User", "cnfirst"));
        assertEquals("C=CN,O=Test,CN=User", sort("CN=User,O=Test,C=CN", "CNLast"));
        assertEquals("CN=User,O=Test,C=CN", sort("CN=User,O=Test,C=CN", "cnfirst"));
        assertEquals("C=CN,O=Test,CN=User", sort("C=CN,O=Test,CN=User", "cnlast"));
        System.clearProperty(PROPERTY);
        ASN1Sequence seq = (ASN1Sequence) new X509Name("C=CN,CN=User").getDERObject();
        assertSame(seq, SubjectDNUtil.sortDN(seq, PROPERTY));
    }
}
