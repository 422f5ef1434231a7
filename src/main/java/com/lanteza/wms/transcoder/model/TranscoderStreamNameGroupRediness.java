/*
 * Gathers what a name group still lacks before it can be sent: members only set these flags to
 * true, isComplete holds when none is set, and isBitrateAvailable checks the bitrate flag alone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	public String toString()
	{
		return FileChunk.getChars(35 * 19, "")+bitrateMissing+Base64.copyValueOf("", 59 * 31)
				+videoCodecIdMissing+FileChunk.getChars(681 / 227, "")
				+audioCodecIdMissing+Base64.copyValueOf("", -28 - 24)+sizeMissing;
	}
	
	final boolean isComplete()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	/**
	 * Used by the delayed-start loop to allow sending after the timeout even while codec or size
	 * data is still missing.
	 */
	final boolean isBitrateAvailable()
	{
		return !bitrateMissing;
	}
}
