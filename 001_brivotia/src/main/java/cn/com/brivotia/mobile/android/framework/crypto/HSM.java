/*
 * Maps an HSM type string to a cached IHSM instance. A null or empty type returns the shared
 * SoftImpl. A type starting with CUSTOM_HSM names its implementation class directly; any other
 * type is looked up in hsmDescriptor. New instances are created by reflection, given their GM
 * symmetric algorithm list and cached in hsms.
 */
package cn.com.brivotia.mobile.android.framework.crypto;

import cn.com.brivotia.mobile.android.framework.crypto.impl.SoftImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class HSM {

	private static IHSM defaultImpl = new SoftImpl();
	
	/**
	 * Cached under the full hsmType string, prefix included, so each type is instantiated once.
	 */
	private static Map<String,IHSM> hsms = new HashMap<String,IHSM>();

	public static final String CUSTOM_HSM = "_custom_hsm_";
	
	private static Properties hsmDescriptor = new Properties();
	
	/**
	 * Keyed by hsmType; a type with no entry passes null to setSupportedSymAlg_GM.
	 */
	private static Map<String,String[]> gmSupportedSymAlg = new HashMap<String,String[]>();
	
	/**
	 * 获取HSM实现实例。hsmType为空时返回默认软实现;
	 * 以CUSTOM_HSM开头时,其后部分为扩展实现的类名。
	 * @param hsmType
	 * @return
	 * @throws CryptoException
	 */
	public static IHSM getInst(String hsmType) throws CryptoException {
		if(hsmType == null  || hsmType.length() == 0  )
			return defaultImpl;
		if(hsms.containsKey(hsmType))
			return hsms.get(hsmType);
		String c = null;
		if(hsmType.startsWith(CUSTOM_HSM)) {
			// Example: "_custom_hsm_a.B" loads class "a.B".
			c = hsmType.substring(CUSTOM_HSM.length());
		}
		else if(hsmDescriptor.containsKey(hsmType)) {
			c = hsmDescriptor.getProperty(hsmType);
		}
		else
			throw new CryptoException("HSM [" + hsmType + "] NOT support.");
		try {
			// Needs a public no-arg constructor. Any failure becomes a CryptoException and nothing
			// is cached, so the next call tries again. init() is not called here.
			IHSM hsm = (IHSM) Class.forName(c).newInstance();
			hsm.setSupportedSymAlg_GM(gmSupportedSymAlg.get(hsmType));
			hsms.put(hsmType,hsm);
			return hsm;
		}
		catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * 获取所有支持的HSM
	 * @return
	 */
	public static String [] getSupportedHSM() {
		// Lists only hsmDescriptor keys, so custom-prefix types and the default implementation
		// never appear. The order follows the Properties iteration.
		Set keys = hsmDescriptor.keySet();
		String [] hsmTypes = new String[keys.size()];
		int i = 0;
		Iterator iterator = keys.iterator();
		while(iterator.hasNext())
			hsmTypes[i ++] = (String)iterator.next();
		return hsmTypes;
	}
}
