/*
 * Start time and duration from parseUUIDDurationAtom; the constructor takes duration before start
 * time, the reverse of the order in which they are read.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData
{
	public long startTime = 0;
	public long duration = 0;

	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(3, ""), startTime, duration);
	}
	
}
