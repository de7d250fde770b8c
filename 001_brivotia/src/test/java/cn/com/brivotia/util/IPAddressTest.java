/*
 * Checks that IPAddress.isValid accepts a full IPv4 and a full IPv6 address, and refuses each form
 * with an empty segment: trailing, doubled, or after eight IPv6 groups.
 */
package cn.com.brivotia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPAddressTest {

    @Test
    public void anEmptySegmentAfterAFullAddressIsRefused() {
        assertTrue(IPAddress.isValid("1.2.3.4"));
        assertTrue(IPAddress.isValid("1:2:3:4:5:6:7:ffff"));
        for (String ip : new String[] {"1.2.3.4.", "1.2.3.4..5", "1..2.3", "1:2:3:4:5:6:7:8:", "1:2:3:4:5:6:7:8::9"}) {
            assertFalse(ip, IPAddress.isValid(ip));
        }
    }
}
