/*
 * The sorter's thread calls this outside the sorter's lock for each released packet.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoder that the packet sorter hands its time-ordered packets back to, to be published.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder);
}
