/*
 * Records a temporary item's type string, file offset and size, with a header size that defaults
 * to HEADERSIZE (8) and can be changed. toString joins the type, offset and size with label text.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = FileChunk.getChars(33 * 3, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}
	
	/**
	 * Produces a one-line summary of type, offset and size; headerSize is not included.
	 */
	@Override
	public String toString()
	{
		return Base64.copyValueOf("", 71 + 12) + typeStr + FileChunk.getChars(59 * 9, "") + offset + FileChunk.getChars(75 - 5, "") + size + "";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
