/*
 * One callback that takes a data buffer, its type byte and a timecode, and returns a ByteBuffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, byte type, long timecode);
}
