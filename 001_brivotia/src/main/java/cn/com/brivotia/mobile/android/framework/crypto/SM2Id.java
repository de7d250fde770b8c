/*
 * Returns the same fixed identifier string for signing and for verifying, whatever purpose is
 * given.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

import java.util.Properties;

public class SM2Id
{
	private static Properties p = new Properties();

	public static String getSignId(String purpose)
	{
		return "1234567812345678";
	}

	public static String getVerifyId(String purpose) {
		return "1234567812345678";
	}
}
