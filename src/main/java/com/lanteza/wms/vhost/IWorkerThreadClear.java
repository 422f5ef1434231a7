/*
 * Declares one clear hook that takes no arguments and returns nothing.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
