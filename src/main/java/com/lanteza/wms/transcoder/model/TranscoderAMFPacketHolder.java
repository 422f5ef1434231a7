/*
 * Pairs a queued source packet with the wall-clock millisecond at which the holder was
 * constructed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder, with the time it arrived.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = System.currentTimeMillis();

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
