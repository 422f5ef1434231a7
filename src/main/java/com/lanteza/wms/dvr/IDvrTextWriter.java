/*
 * Writes a DVR text file located by a file system and path: init, set append or not before open,
 * then write strings and close.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);

	public void setAppend(boolean append);

	public void open() throws IOException;

	public void write(String text) throws IOException;

	public void close() throws IOException;
}
