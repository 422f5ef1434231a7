/*
 * Pending pings are keyed by response number. handleResult removes one and reports its round trip
 * in wall-clock milliseconds. checkPingTimeout expires pings by the id clock and reports them as
 * failed. Callbacks always run after the lock is released.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The pings a client sent that wait for their answer, by response number.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long id = 0;
		int responseNumber = 0;
		/**
		 * Wall-clock send time, used only by handleResult to measure the round trip.
		 */
		long sentTime = 0;
		IModulePingResult pingResult = null;
	}

	private Map<Integer, PendingPing> pings = new HashMap<Integer, PendingPing>();

	public synchronized boolean exists(int responseNumber)
	{
		return pings.containsKey(new Integer(responseNumber));
	}

	public synchronized void add(long id, int responseNumber, IModulePingResult pingResult)
	{
		PendingPing ping = new PendingPing();
		ping.id = id;
		ping.responseNumber = responseNumber;
		ping.sentTime = System.currentTimeMillis();
		ping.pingResult = pingResult;
		// A response number that is already pending is replaced, and the earlier ping never gets a
		// callback.
		pings.put(new Integer(responseNumber), ping);
	}

	public void handleResult(IClient client, int responseNumber, boolean valid)
	{
		PendingPing ping = null;
		synchronized(this)
		{
			ping = pings.remove(new Integer(responseNumber));
		}
		// A ping with no callback is simply dropped.
		if (ping != null && ping.pingResult != null)
			ping.pingResult.onResult(client, System.currentTimeMillis() - ping.sentTime, responseNumber, valid);
	}

	/**
	 * Fails the pings sent longer than the client's ping timeout before id (ms since the client connected).
	 */
	public void checkPingTimeout(IClient client, long id)
	{
		long timeout = client.getPingTimeout();
		List<PendingPing> expired = new ArrayList<PendingPing>();
		synchronized(this)
		{
			Iterator<PendingPing> iter = pings.values().iterator();
			while (iter.hasNext())
			{
				PendingPing ping = iter.next();
				// The test is strictly greater: with a 5000 timeout, a ping with id 1000 expires
				// at id 6001 but not at 6000, and is reported with an elapsed time of 5001.
				if (id - ping.id > timeout)
				{
					expired.add(ping);
					iter.remove();
				}
			}
		}
		for (PendingPing ping : expired)
		{
			if (ping.pingResult != null)
				ping.pingResult.onResult(client, id - ping.id, ping.responseNumber, false);
		}
	}
}
