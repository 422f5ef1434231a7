/*
 * Helper calculations for HDS output: the byte size of a bootstrap string, and the conversion of a
 * packet holder's AMF packet into FLV tag bytes through FLVUtils.writeChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class SanJoseUtilities
{
	/**
	 * The bytes a string takes in a bootstrap box: its bytes and the terminating zero.
	 */
	public static int getABSTStringLength(String str)
	{
		// "abc" counts 4, and null counts 1, the terminator alone; the byte count uses the
		// platform default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The packet of a holder as an FLV tag: 11-byte tag header, data, 4-byte previous tag size.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// No packet, or a packet without data, gives null rather than an empty tag.
		if (packet == null || packet.getData() == null)
			return null;
		// Sized for the data plus 15 bytes of header and trailer, so the stream doesn't need to
		// grow.
		ByteArrayOutputStream out = new ByteArrayOutputStream(packet.getSize() + 15);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(packet.getData(), 0, packet.getSize()), packet.getSize(), holder.getTimecode(), (byte)holder.getType());
		return out.toByteArray();
	}
}
