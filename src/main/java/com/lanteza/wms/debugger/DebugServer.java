/*
 * Wraps one WMSProperties instance that is created with the object and handed out by the getter,
 * never replaced.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Holds the debugger settings that DebuggerUtils.loadConfigFile reads.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
