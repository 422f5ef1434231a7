/*
 * Abstract audio packetizer base whose constructor only replaces the inherited base type string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		super();
		baseType = FileChunk.getChars(45 * 37, "");
	}
}
