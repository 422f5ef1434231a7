/*
 * Mutable holder for one DVR manifest entry: index, type, time span, size, path, codecs, metadata,
 * several clock readings, name and an encoded string, all public and first set by the constructor.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public long packetTime90;
	public long utcTime;
	public String name;
	public String encBase64;
	
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec,
			String videoCodec, String metadata, long dvrTime, long packetTime, long packetTime90, long utcTime,
			String name, String encBase64)
	{
		super();
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.packetTime90 = packetTime90;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString()
	{
		// All fifteen fields are passed, but the timing values and name come before the codecs, so
		// the format string's placeholders must follow this argument order, not the declaration
		// order.
		return String.format(FileChunk.getChars(-37,""),index,type,start,stop,size,path,dvrTime,packetTime,packetTime90,utcTime,name,audioCodec,videoCodec,metadata,encBase64);
	}
}
