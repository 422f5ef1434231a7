/*
 * Parallel arrays from parseUUIDReadAheadAtom in which index i of each belongs to the same entry.
 * toString appends one formatted pair per entry and indexes durations by the length of startTimes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;

	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String readAheadStr = Base64.copyValueOf("", 11);
		for(int i=0;i<startTimes.length;i++)
			readAheadStr += String.format(FileChunk.getChars(46, ""), startTimes[i], durations[i]);
		return readAheadStr;
	}
	
}
