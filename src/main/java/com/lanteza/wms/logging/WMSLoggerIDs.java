/*
 * Constant lists of the category and event names that the access log layout can filter on.
 */
package com.lanteza.wms.logging;

/**
 * The log categories and events that the access log layout can filter on: those the code names in plain text.
 */
public class WMSLoggerIDs
{
	public static final String[] CAT_ALL = {};
	public static final String[] EVT_ALL = {"vhost-start", "vhost-stop"};
}
