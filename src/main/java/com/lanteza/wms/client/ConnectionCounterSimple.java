/*
 * Keeps the same counts as ConnectionCounter, but with no validator, masking or listeners. Every
 * method locks this object, and the holder, date and elapsed-time arguments are ignored.
 */
package com.lanteza.wms.client;

import java.util.Date;

public class ConnectionCounterSimple
{
	private long current = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;

	public synchronized void incrementAccept(ConnectionHolder ci, Date serverDate, long elapsedTime)
	{
		current++;
		total++;
		totalAccepted++;
	}

	public synchronized void incrementReject(ConnectionHolder ci, int rejectedReason, Date serverDate, long elapsedTime)
	{
		total++;
		totalRejected++;
	}

	public synchronized void decrement(ConnectionHolder ci, boolean rejected, Date serverDate, long elapsedTime)
	{
		// A rejected connection never raised current, so it is not taken off it.
		if (!rejected)
			current--;
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
}
