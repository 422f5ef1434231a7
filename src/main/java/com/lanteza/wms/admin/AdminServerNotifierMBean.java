/*
 * Exposes only the sequence counter to JMX, as a getter with no setter.
 */
package com.lanteza.wms.admin;

/**
 * The management interface of AdminServerNotifier.
 */
public interface AdminServerNotifierMBean
{
	public long getSequenceNumber();
}
