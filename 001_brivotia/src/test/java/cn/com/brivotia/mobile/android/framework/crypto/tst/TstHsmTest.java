/*
 * Runs TstHsm.main and checks that a security provider named INFOSEC is registered afterwards.
 */
package cn.com.brivotia.mobile.android.framework.crypto.tst;

import static org.junit.Assert.assertNotNull;

import java.security.Security;

import org.junit.Test;

public class TstHsmTest {

	@Test
	public void mainRegistersTheInfosecProvider() {
		// Removed first so the check cannot pass on a registration left by another test class in
		// the same JVM.
		Security.removeProvider("INFOSEC");
		TstHsm.main(new String[0]);
		assertNotNull(Security.getProvider("INFOSEC"));
	}
}
