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

	public static boolean isValidIPv4(String IP) {
		if (IP.length() == 0)
			return false;

		int colons = 0;

		// The added dot closes the last segment; an empty segment, as in "1..2.3" or "1.2.3.4.",
		// is not a number and fails.
		String ipnocom = new java.lang.StringBuilder(IP).append(".")
				.toString();

		for (int i = 0, j = 0; i < ipnocom.length()
				&& (j = ipnocom.indexOf('.', i)) >= i; i = j + 1) {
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

	public static boolean isValidIPv6(String IP) {
		if (IP.length() == 0)
			return false;

		int colons = 0;

		// Only eight full hex groups, each 0 to ffff, pass; the empty group of "::" or of a
		// trailing ":" is not a number and fails.
		String ipnocom = new java.lang.StringBuilder(IP).append(":")
				.toString();

		for (int i = 0, j = 0; i < ipnocom.length()
				&& (j = ipnocom.indexOf(':', i)) >= i; i = j + 1) {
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

	/**
	 * An IPv4 address, a slash and a mask given as an IPv4 address or as a prefix length 0 to 32
	 * (called by the relocated Bouncy Castle's GeneralName).
	 */
	public static boolean isValidIPv4WithNetmask(String IP) {
		int index = IP.indexOf("/");
		if (index <= 0)
			return false;
		String mask = IP.substring(index + 1);
		return isValidIPv4(IP.substring(0, index)) && (isValidIPv4(mask) || isMaskValue(mask, 32));
	}

	/**
	 * An IPv6 address, a slash and a mask given as an IPv6 address or as a prefix length 0 to 128
	 * (called by the relocated Bouncy Castle's GeneralName).
	 */
	public static boolean isValidIPv6WithNetmask(String IP) {
		int index = IP.indexOf("/");
		if (index <= 0)
			return false;
		String mask = IP.substring(index + 1);
		return isValidIPv6(IP.substring(0, index)) && (isValidIPv6(mask) || isMaskValue(mask, 128));
	}

	private static boolean isMaskValue(String mask, int max) {
		try {
			int value = Integer.parseInt(mask);
			return value >= 0 && value <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
