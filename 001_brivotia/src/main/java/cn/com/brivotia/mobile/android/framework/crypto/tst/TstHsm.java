/*
 * Registers the InfosecProvider with the JCA provider list when run as a program.
 */
package cn.com.brivotia.mobile.android.framework.crypto.tst;

import cn.com.brivotia.jce.provider.InfosecProvider;

import java.security.Security;

public class TstHsm {

	public static void main(String[] args) {
		Security.addProvider(new InfosecProvider());
	}

}
