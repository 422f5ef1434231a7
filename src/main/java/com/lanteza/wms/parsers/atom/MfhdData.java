/*
 * Holds the sequence number read by AtomDetailParser.parseMfrdAtom, with a formatted toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData
{
	public int sequence = 0;

	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(19, ""), sequence);
	}
	
}
