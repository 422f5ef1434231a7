/*
 * Holds only the lock object handed in through setLock.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data encode state of one destination of a transcoding session.
 */
public class TranscoderSessionDataEncode
{
	private Object lock = null;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
