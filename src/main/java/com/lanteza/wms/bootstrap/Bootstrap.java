/*
 * main makes the Server, sets logging up from conf/log4j.properties under the config home, and
 * then starts the server. If the start fails, the failure is logged and the process exits with
 * status 1.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import java.io.File;

/**
 * The program's start. Its homes come from system properties: com.lanteza.wms.ServerHome (else the working directory),
 * com.lanteza.wms.ConfigHome (the home of the conf/ and content/ the vhosts use, else the server home),
 * com.lanteza.wms.ConfigURL (a base URL that serves the configuration, optional) and com.lanteza.wms.NativeLibPath
 * (else lib-native under the server home).
 */
public class Bootstrap
{
	/**
	 * Read once when the class loads, unlike the homes, which getServerHome reads afresh on each
	 * call.
	 */
	private static String configURL = System.getProperty("com.lanteza.wms.ConfigURL");

	/**
	 * Returns the config home (1) or the server home (2), as the system properties name them at the time of the call.
	 */
	public static String getServerHome(int homeType)
	{
		String serverHome = new File(System.getProperty("com.lanteza.wms.ServerHome", System.getProperty("user.dir"))).getAbsolutePath();
		// Any homeType other than 1 gives the server home. A relative ConfigHome resolves against
		// the working directory, not the server home. With neither property set, both homes are
		// the working directory.
		return homeType == 1 ? new File(System.getProperty("com.lanteza.wms.ConfigHome", serverHome)).getAbsolutePath() : serverHome;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}

	public static String getNativeLibPath()
	{
		return System.getProperty("com.lanteza.wms.NativeLibPath", getServerHome(2) + File.separatorChar + "lib-native");
	}

	public static void main(String[] args)
	{
		Server server = new Server();
		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(getServerHome(1) + File.separatorChar + "conf" + File.separatorChar + "log4j.properties"));
		try
		{
			server.startServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap.main: the server did not start: " + e.toString());
			System.exit(1);
		}
	}
}
