/*
 * A ping callback with the send time, the round trip in milliseconds and whether the ping
 * succeeded.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long timeStamp, int responseTime, boolean ok);
}
