/*
 * Public holder for the parts of a stream name, all null until set; toString formats originalName,
 * resolvedName, streamExt and repeaterName in that order.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerStreamNameParts
{
	public String originalName=null;	
	public String streamExt = null;	
	public String resolvedName = null;
	public String repeaterName = null;
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(51 * 13, ""), originalName, resolvedName, streamExt, repeaterName);
	}
}
