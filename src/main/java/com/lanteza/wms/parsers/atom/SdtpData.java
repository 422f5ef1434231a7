/*
 * Wraps the per-sample bytes from parseSdtpAtom; toString formats them through DebugUtils with
 * line breaks removed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte[] data = null;

	public SdtpData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(153, ""), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
	
}
