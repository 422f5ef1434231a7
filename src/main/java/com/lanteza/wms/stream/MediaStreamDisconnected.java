/*
 * Overrides publish and trim with empty bodies, so calling them on this class has no effect.
 */
package com.lanteza.wms.stream;

/**
 * A stream with no client and no player: it names a file for readers and index builders.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
