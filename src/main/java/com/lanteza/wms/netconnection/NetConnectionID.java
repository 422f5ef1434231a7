/*
 * Counts ids up from start: the first incNetConnectionID returns start + 1 and the next returns
 * start + 2. The calls are not synchronized.
 */
package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of a vhost's outbound connections, counting up from a start value.
 */
public class NetConnectionID
{
	private int id = 0;

	public NetConnectionID(int start)
	{
		this.id = start;
	}

	public int incNetConnectionID()
	{
		return ++id;
	}
}
