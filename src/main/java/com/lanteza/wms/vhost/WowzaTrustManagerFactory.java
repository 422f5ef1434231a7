/*
 * Loads the default-algorithm trust managers over the platform's default trust store once, when
 * the class initialises, and any failure makes initialisation fail.
 */
package com.lanteza.wms.vhost;

import java.security.KeyStore;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = null;

	static
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			trustManagers = tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
}
