/*
 * Each constructor fills one kind of item and leaves the other reference fields null, so a
 * consumer tells the kind by which field is set. The timecode and the data-frame flag belong only
 * to the onMetaData kind.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One item of an encoder's queue: a decoded frame to encode, a packet to pass through, an onMetaData packet or a
 * time-ordered packet back from the sorter.
 */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Stays -1 unless the item carries onMetaData.
	 */
	public long timecode = -1;
	public boolean isSetDataFrame = false;
	public TranscoderPacketSorterHolder sorterHolder = null;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}

	public TranscoderEncodeFrameHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		this.sorterHolder = sorterHolder;
	}
}
