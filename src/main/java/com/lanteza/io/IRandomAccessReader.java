/*
 * Contract for a positioned byte reader over one media item: init names it, open and close bracket
 * its use, seek and getFilePointer set and report the position that read advances, and exists,
 * length and lastModified describe the item.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long lastModified();

	public long length();

	public int read(byte[] buffer, int offset, int length);

	public void seek(long position);

	public long getFilePointer();

	public void setDirecton(int direction);

	public String getPath();
}
