/*
 * Synchronized counter: each call returns the current id and then adds one, starting from startId.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int startId)
	{
		this.mediaCasterId = startId;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
