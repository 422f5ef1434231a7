/*
 * Tells whether a host name or literal resolves to a multicast address; any resolution failure
 * gives false.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String host)
	{
		try
		{
			return InetAddress.getByName(host).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
