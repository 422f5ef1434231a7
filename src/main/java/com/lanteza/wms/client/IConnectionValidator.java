/*
 * Decides whether ConnectionCounter admits a new connection, given the caller's check bytes.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder ci, byte[] data);
}
