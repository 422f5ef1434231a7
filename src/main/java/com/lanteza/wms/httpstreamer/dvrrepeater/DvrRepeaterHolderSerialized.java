/*
 * Plain holder for one serialized repeater record: a header buffer and a data buffer, each with
 * its own offset and length, plus the record type and timecode. DvrRepeaterHolder.serialize puts
 * the whole framed record into header with hoffset 0 and leaves the data fields at their defaults.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

public class DvrRepeaterHolderSerialized
{
	/**
	 * The record is hlen bytes of this array, starting at hoffset.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	
	/**
	 * Either 9 or the raw repeater type, as chosen in DvrRepeaterHolder.serialize.
	 */
	public int type = 0;
	public long timecode = 0;
	
	public byte[] getHeader()
	{
		return header;
	}
	
	public void setHeader(byte[] header)
	{
		this.header = header;
	}
	
	public int getHoffset()
	{
		return hoffset;
	}
	
	public void setHoffset(int hoffset)
	{
		this.hoffset = hoffset;
	}
	
	public int getHlen()
	{
		return hlen;
	}
	
	public void setHlen(int hlen)
	{
		this.hlen = hlen;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	public int getDoffset()
	{
		return doffset;
	}
	
	public void setDoffset(int doffset)
	{
		this.doffset = doffset;
	}
	
	public int getDlen()
	{
		return dlen;
	}
	
	public void setDlen(int dlen)
	{
		this.dlen = dlen;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
}
