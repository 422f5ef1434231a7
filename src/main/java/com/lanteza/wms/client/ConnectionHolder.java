/*
 * Per-connection record passed through ConnectionCounter: the client, a type code, whether it was
 * accepted, and the time since the holder was built.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	/**
	 * Set when the holder is created, so elapsed time runs from then and not from acceptance.
	 */
	private long startTime = System.currentTimeMillis();
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public boolean isAccepted()
	{
		return accepted;
	}

	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}
}
