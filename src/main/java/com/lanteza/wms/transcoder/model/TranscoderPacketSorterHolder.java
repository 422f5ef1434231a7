/*
 * Holds one output packet as byte fragments, along with its sender, type and timecode. The sorter
 * orders holders by packetTimecode and later calls sender.addSorterPacket with the holder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * An output packet waiting in the packet sorter: its type (8 audio, 9 video, 18 data), time, bytes and the
 * encoder that publishes it.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	/**
	 * Each call adds a slice of buffer, starting at offset and len bytes long.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}
}
