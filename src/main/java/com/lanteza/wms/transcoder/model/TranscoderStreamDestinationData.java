/*
 * Keeps the owning destination plus the base settings for a data track; its text form is one fixed
 * string from FileChunk.getChars.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	

	public String toString()
	{
	    return FileChunk.getChars(39 * 19, "");
	}
}
