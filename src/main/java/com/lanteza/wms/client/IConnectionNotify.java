/*
 * Callbacks that ConnectionCounter makes after each accept, reject and disconnect, once its counts
 * are updated, with the holder, the server date and the holder's elapsed time.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder ci, Date serverDate, long elapsedTime);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder ci, int rejectedReason, Date serverDate, long elapsedTime);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder ci, boolean rejected, Date serverDate, long elapsedTime);
}
