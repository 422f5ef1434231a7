/*
 * Holds the raw bytes copied out by parseUUIDMetadataAtom; toString reports their count, with null
 * counted as 0, and a short formatted dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(1665, ""), data == null?0:data.length, DebugUtils.formatBytesShort(data));
	}
	
}
