/*
 * Gives the Cupertino packetizer its own block type and adds nothing: the buffer, offset and
 * length go straight to LiveStreamingSanJoseBlock, which holds the slice.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

/**
 * A slice of a byte array that is part of a TS chunk.
 */
public class LiveStreamingCupertinoBlock extends LiveStreamingSanJoseBlock
{
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
