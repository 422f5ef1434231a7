/*
 * Streams bytes to one file under basePath/streamContainer/filePath: init fixes the path, open
 * creates the folders and the stream, write appends, and close releases the stream.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a DVR chunk file into the stream container of a disk file system; DvrChunkReaderUtils reads it back.
 */
public class DvrChunkFileWriter implements IDvrChunkWriter
{
	private File file = null;
	private FileOutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		file = new File(new File(fileSystem.getBasePath(), fileSystem.getStreamContainer()), filePath);
	}

	public void open() throws IOException
	{
		// Missing parent folders are created first; FileOutputStream then truncates any existing
		// file.
		file.getParentFile().mkdirs();
		out = new FileOutputStream(file);
	}

	public void write(byte[] buffer, int offset, int len) throws IOException
	{
		out.write(buffer, offset, len);
	}

	public void close() throws IOException
	{
		// Close skips a null stream, so it may run before open or more than once.
		if (out != null)
			out.close();
		out = null;
	}
}
