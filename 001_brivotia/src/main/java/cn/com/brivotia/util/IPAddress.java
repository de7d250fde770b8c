package cn.com.brivotia.util;

import java.math.BigInteger;

public class IPAddress {
	private static final BigInteger ZERO = BigInteger.valueOf(0);

	public static boolean isValid(String IP) {
		if (isValidIPv4(IP) || isValidIPv6(IP))
			return true;
		else
			return false;
	}

	private static boolean isValidIPv4(String IP) {
		if (IP.length() == 0)
			return false;

		int colons = 0;

		// The added dot closes the last segment; the loop stops at the first empty segment, so
		// "1..2.3" counts too few and fails.
		String ipnocom = new java.lang.StringBuilder(IP).append(".")
				.toString();

		for (int i = 0, j = 0; i < ipnocom.length()
				&& (j = ipnocom.indexOf('.', i)) > i; i = j + 1) {
			if (colons == 4)
				return false;
			BigInteger s1 = null, s2 = null;
			try {
				s1 = s2 = new BigInteger(ipnocom.substring(i, j));
			} catch (NumberFormatException e) {
				return false;
			}
			if (s1.compareTo(ZERO) == -1 || s2.compareTo(BigInteger.valueOf(255)) == 1)
				return false;
			colons++;
		}
		if (colons == 4)
			return true;
		else
			return false;
	}

	private static boolean isValidIPv6(String IP) {
		if (IP.length() == 0)
			return false;

		int colons = 0;

		// Only eight full hex groups, each 0 to ffff, pass; "::" leaves an empty group that stops
		// the count short.
		String ipnocom = new java.lang.StringBuilder(IP).append(":")
				.toString();

		for (int i = 0, j = 0; i < ipnocom.length()
				&& (j = ipnocom.indexOf(':', i)) > i; i = j + 1) {
			if (colons == 8)
				return false;
			BigInteger s1 = null, s2 = null; 
			try {
				s1 = s2 = new BigInteger(ipnocom.substring(i, j), 16);
			} catch (NumberFormatException e) {
				return false;
			}
			if (s1.compareTo(ZERO) == -1 || s2.compareTo(BigInteger.valueOf(65535)) == 1)
				return false;

			colons++;
		}
		if (colons == 8)
			return true;
		else
			return false;
	}

}
