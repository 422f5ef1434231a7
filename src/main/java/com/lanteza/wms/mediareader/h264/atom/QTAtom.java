/*
 * Records where one atom sits in a media file: its type string, byte offset, total size and header
 * size. getDataSize derives the payload length from the last two. Subclasses in this package read
 * these package-visible fields directly in their own constructors and add parsed content on top.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "unkn";
	String type = Base64.copyValueOf("&:>8", 851);
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom qtAtom)
	{
		this.type = qtAtom.type;
		this.offset = qtAtom.offset;
		this.size = qtAtom.size;
		this.headerSize = qtAtom.headerSize;
	}
	
	

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Payload length is the total size minus the header, e.g. size 1000 with headerSize 8 gives
	 * 992.
	 */
	public long getDataSize()
	{
		return size-headerSize;
	}
	
	public String toString()
	{
		return FileChunk.getChars(107+127, ";?\r9!\"p*&*$0l")+type+FileChunk.getChars(855, "{x6<=/8*e")+offset+Base64.copyValueOf("q~,i{g9", -3)+size+"}";
	}
	
	/**
	 * Uses exact, case-sensitive String.equals on the stored type, so a null stored type throws
	 * NullPointerException.
	 */
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}
}
