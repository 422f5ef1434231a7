/*
 * Process-wide static fields that any class can read or overwrite; nothing here synchronizes them.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Product names for version strings, and the licence data that the licence step fills (sinfo).
 */
public class MediaStreamBase
{
	public static String productName = "Lanteza Media Server";
	/**
	 * Copied from productName when the class loads, so assigning productName later leaves this
	 * unchanged.
	 */
	public static String serverName = productName;
	public static String p = productName;

	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
