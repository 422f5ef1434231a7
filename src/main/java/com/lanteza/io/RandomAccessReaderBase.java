/*
 * Base for readers: init stores the path parts, seek and getFilePointer only set and return pos,
 * and setDirecton stores a direction value, while opening, reading and length are left to
 * subclasses.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public void seek(long position)
	{
		pos = position;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getPath()
	{
		// Returns mediaName alone, without basePath or mediaExtension.
		return mediaName;
	}
}
