/*
 * Reads a DVR text file located by a file system and path: init first, then exists and length,
 * then open, read char ranges into a buffer, and close.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);

	public boolean exists();

	public long length();

	public void open() throws IOException;

	public int read(char[] buffer, int offset, int len) throws IOException;

	public void close() throws IOException;
}
