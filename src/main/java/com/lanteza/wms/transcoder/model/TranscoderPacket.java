/*
 * Plain fields for one packet's bytes, length, timecode and frame type.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame or stream header handed out by the native transcoder.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
