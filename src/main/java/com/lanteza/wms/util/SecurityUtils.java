/*
 * Decides whether a request may pass by matching the referrer's host, or the client ip, against
 * the allowed domains.
 */
package com.lanteza.wms.util;

import java.net.URI;

public class SecurityUtils
{
	/**
	 * Returns true if the host of the referrer, or the client's ip address, is one of the allowed domains or lies below one of them.
	 */
	public static boolean checkReferrer(String referrer, String ip, String[] domains)
	{
		String host = null;
		if (referrer != null)
		{
			try
			{
				// A referrer that is not a valid URI leaves host null, so only the ip can match.
				host = new URI(referrer.trim()).getHost();
			}
			catch (Exception e)
			{
			}
		}
		for (int i = 0; i < domains.length; i++)
		{
			String domain = domains[i].toLowerCase();
			if (ip != null && ip.equals(domain))
				return true;
			if (host != null)
			{
				String h = host.toLowerCase();
				// The leading dot lets cdn.example.com match example.com while badexample.com does
				// not.
				if (h.equals(domain) || h.endsWith("." + domain))
					return true;
			}
		}
		return false;
	}
}
