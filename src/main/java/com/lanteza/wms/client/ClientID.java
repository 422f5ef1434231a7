/*
 * Holds a first id, fixed by its constructor.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int firstId = 0;

	public ClientID(int firstId)
	{
		this.firstId = firstId;
	}
}
