/*
 * Plain fields for one decoded frame; both position fields start at -1.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame: its time and frame type, and its positions in the decoder's and the encoders' buffer rings.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
