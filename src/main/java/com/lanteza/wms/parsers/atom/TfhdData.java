/*
 * Holds the track id read by parseTfhdAtom and exposes it as a public field.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TfhdData
{
	public int trackId = 0;

	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 3), trackId);
	}
	
}
