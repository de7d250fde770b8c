/*
 * Checks DNItemReverseUtil's two orderings of a distinguished name, its rejection of malformed
 * names, and what its main prints. bigEnding puts the items in a fixed order starting with title
 * and common name, and smallEnding gives the reverse. Both shorten title to t and s to st, drop
 * the spaces after commas, and keep an escaped comma inside its value.
 */
package cn.com.brivotia.mobile.android.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.PkiMaker;

import org.junit.Test;

public class DNItemReverseUtilTest {

	@Test
	public void namesAreCheckedAndOrdered() throws Exception {
		String dn = "title=boss, cn=a\\,b, ou=dev, O=infosec, s=BJ, c=CN";
		assertEquals("t=boss,cn=a\\,b,ou=dev,O=infosec,st=BJ,c=CN", DNItemReverseUtil.bigEnding(dn));
		assertEquals("c=CN,st=BJ,O=infosec,ou=dev,cn=a\\,b,t=boss", DNItemReverseUtil.smallEnding(dn));
		// Input order is not kept: c before cn is reordered so that cn comes first.
		assertEquals("cn=a,c=CN", DNItemReverseUtil.bigEnding("c=CN,cn=a"));
		// An unknown key, a three-letter country and an empty value are each rejected with a
		// message starting with invalid DN.
		for (String bad : new String[] {"cn=a,x=b", "cn=a,c=CHN", "cn=,o=b"}) {
			try {
				DNItemReverseUtil.bigEnding(bad);
				throw new AssertionError(bad);
			} catch (Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("invalid DN"));
			}
		}
	}

	@Test
	public void mainPrintsBothOrders() throws Exception {
		// The trailing empty string makes the expected text end with a line separator, as the last
		// printed line does.
		assertEquals(String.join(System.lineSeparator(),
				"be: CN=!@@#$%^&*()_\\+,ou=administrators,o=infosec",
				"se: o=infosec,ou=administrators,CN=!@@#$%^&*()_\\+",
				"O=infosec,OU=administrators,CN=!@@#$%^&*()_\\+", ""),
				PkiMaker.stdout(() -> DNItemReverseUtil.main(new String[0])));
	}
}
