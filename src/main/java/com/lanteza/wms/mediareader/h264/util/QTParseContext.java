/*
 * Holds one parse's settings with their defaults: audio and video tracks both parsed, a 16 KB
 * (16384 byte) index buffer and a client id of -1. The class only stores these values and acts on
 * none of them itself.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse: which tracks to keep, the index buffer size, the file that
 * large index tables are read from (none unless set, so they are read into memory) and how many
 * tables still refer to it.
 */
public class QTParseContext
{
	int clientId = -1;
	int indexBufferSize = 16 * 1024;
	IRandomAccessReader indexFilePtr = null;
	/**
	 * Starts at 0, and within this class only incIndexRefCount changes it, so here it only grows.
	 */
	int indexRefCount = 0;
	boolean parseAudioTrack = true;
	boolean parseVideoTrack = true;

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
