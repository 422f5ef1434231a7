/*
 * Returns the title, version and build number from this package's manifest attributes, or null
 * when they are absent. The build number is the specification version.
 */
package com.lanteza.wms.server;

public class ReleaseInfo
{
	private static Package pkg = ReleaseInfo.class.getPackage();

	public static String getProject()
	{
		return pkg.getImplementationTitle();
	}

	public static String getVersion()
	{
		return pkg.getImplementationVersion();
	}

	public static String getBuildNumber()
	{
		return pkg.getSpecificationVersion();
	}
}
