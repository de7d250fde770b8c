/*
 * Normalises an X.509 distinguished name string and puts its attributes in a chosen order.
 * smallEnding and bigEnding both run format, which checks and rewrites each attribute, then ask
 * isBigEnding which way the result runs and call reverseDN to flip it when needed. Order is judged
 * only by where the first and last attribute names sit in dNorder, so every name must be in that
 * table, which format enforces.
 */
package cn.com.brivotia.mobile.android.framework.utils;

import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.asn1.x509.X509NameTokenizer;

public class DNItemReverseUtil {
	/**
	 * Allowed attribute names from most specific to broadest; a name's position is its rank in
	 * isBigEnding, and isValidOid only tests membership, both ignoring case.
	 */
	private static String[] dNorder = {
							"1.2.840.113549.1.9.8", // unstructuredAddress 
							"1.2.840.113549.1.9.2", // unstructuredName 
							"2.5.4.45",				// UniqueIdentifier
							"description",
							"emailaddress",
							"e",
							"email", 
							"uid", 
							"cn", 
							"sn", 
							"serialnumber", 
							"gn", 
							"givenname", 
							"initials", 
							"surname", 
							"t",
							"ou", 
							"o", 
							"l", 
							"st",
							"dc", 
							"c"
							};
	
	/**
	 * Characters a country value may use; format rejects a c value holding any other character.
	 */
	private static String validPrintableString = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ '()+,-./:=?";	
	
	/**
	 * Returns the broadest attribute first, so "CN=a,OU=b,O=c" becomes "O=c,OU=b,CN=a"; null gives
	 * null and blank input gives an empty string.
	 */
	public static String smallEnding(String dnStr) throws Exception{
		if(dnStr == null) return null;
		if(dnStr.trim().length() == 0) return "";
		String smallEndFormat = DNItemReverseUtil.format(dnStr);
		
		if(isBigEnding(smallEndFormat))
			smallEndFormat = reverseDN(smallEndFormat);
		
		return smallEndFormat;
		
	}
	
	public static String bigEnding(String dnStr) throws Exception{
		if(dnStr == null) return null;
		if(dnStr.trim().length() == 0) return "";
		String bigEndFormat = DNItemReverseUtil.format(dnStr);
		
		if(!isBigEnding(bigEndFormat))
			bigEndFormat = reverseDN(bigEndFormat);
		
		return bigEndFormat;
	}
	
	/**
	 * Trims names and values, maps title to t and s to st, and throws on an unknown name, an empty
	 * value or a c value that is not two allowed characters.
	 */
	private static String format(String dnStr) throws Exception{
		X509NameTokenizer xn = new X509NameTokenizer(dnStr);
		StringBuffer formatBuff = new StringBuffer();
		while(xn.hasMoreTokens()){
			String item = xn.nextToken();
			int index = item.indexOf('=');
			String dnItem = item.substring(0, index).trim();
			
			if(dnItem.equalsIgnoreCase("title"))
				dnItem = "t";
			else if(dnItem.equalsIgnoreCase("s"))
				dnItem = "st";
			else if(dnItem.equalsIgnoreCase("c")){
				String cstr = item.substring(index+1).trim();
				if(cstr.length() != 2)
					throw new Exception("invalid DN: " + dnStr);
				if(validPrintableString.indexOf(cstr.charAt(0), 0) == -1 || validPrintableString.indexOf(cstr.charAt(1), 0) == -1)
					throw new Exception("invalid DN: " + dnStr);
			}
				
			if(!isValidOid(dnItem))
				throw new Exception("invalid DN item: [" + dnItem + "] in " + dnStr);
			
			String val = item.substring(index+1).trim();
			// Commas inside a value are written as backslash-comma so the joined string does not
			// read them as item separators.
			val = val.replaceAll(",", "\\\\,");
			if(val.length() == 0)
				throw new Exception("invalid DN: " + dnStr);
			else
				formatBuff.append(dnItem).append("=").append(val).append(",");
		}
				
		// Drops the comma left after the last item.
		return formatBuff.substring(0, formatBuff.length()-1);
	}
	
	private static boolean isValidOid(String oid){
		boolean exist = false;
		
		if(oid != null && oid.length() != 0)
			for(String each : dNorder)
				if(each.equalsIgnoreCase(oid)){
					exist = true;
					break;
				}
				
		return exist;
	}
	
	/**
	 * True when the first name ranks earlier in dNorder than the last: in "CN=a,O=c" cn is at 8
	 * and o at 17, so true. A one-item DN compares an index with itself and gives false.
	 */
	private static boolean isBigEnding(String dnStr){
		X509NameTokenizer xn = new X509NameTokenizer(dnStr);
		String firstItem = null, lastItem = null;
		int i = 1;
		while(xn.hasMoreTokens()){
			lastItem = xn.nextToken();
			if(i == 1) firstItem = lastItem;
			i++;
		}
		
		String firstItemOid = firstItem.substring(0, firstItem.indexOf('='));
		String lastItemOid = lastItem.substring(0, lastItem.indexOf('='));
		
		int firstIndex = 0, lastIndex = 0;
		for(i = 0; i < dNorder.length; i++){
			if(dNorder[i].equalsIgnoreCase(firstItemOid))
				firstIndex = i;
			if(dNorder[i].equalsIgnoreCase(lastItemOid))
				lastIndex = i;
		}
		
		return firstIndex < lastIndex;
	}
	
	/**
	 * Each item is inserted at the front behind a comma, so "a=1,b=2" builds ",b=2,a=1" and
	 * substring(1) drops the leading comma.
	 */
	private static String reverseDN(String dnStr){
		StringBuffer reverseDN = new StringBuffer();
		StringBuffer itemBuff = new StringBuffer();
		X509NameTokenizer xn = new X509NameTokenizer(dnStr);
		while(xn.hasMoreTokens()){
			String DNItem = xn.nextToken();
			int index = DNItem.indexOf('=');
			String dnItemOid = DNItem.substring(0, index);
			String dnItemVal = DNItem.substring(index+1).replaceAll(",", "\\\\,");
			itemBuff.setLength(0);
			
			itemBuff.append(dnItemOid).append("=").append(dnItemVal);
			reverseDN.insert(0, itemBuff).insert(0, ",");
		}
		
		return reverseDN.substring(1);
	}
	
	/**
	 * Prints both orderings of a sample DN and parses the small-ending form with X509Name.
	 */
	public static void main(String[] params) throws Exception {
		
		String dnStr = "CN=!@@#$%^&*()_\\+,ou=administrators,o=infosec";
		String xn = DNItemReverseUtil.bigEnding(dnStr);
		
		System.out.println("be: " + xn);
		xn = DNItemReverseUtil.smallEnding(dnStr);
		System.out.println("se: " + xn);
		X509Name subjectName = new X509Name(xn);
		System.out.println(subjectName.toString());
		
	}
}
