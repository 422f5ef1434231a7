/*
 * Holds one frame's size, pixel bytes and timecode; the setters let a caller set the requested
 * size before a read.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A video frame as 32 bit BGRA pixels, read from or written to the native transcoder's buffers. The width and
 * height are set before a read to ask for that size.
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public long timecode = 0;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
