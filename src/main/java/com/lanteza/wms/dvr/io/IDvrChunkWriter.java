/*
 * Writes a chunk as bytes: init with the stream, file system and path, then open, write byte
 * ranges, and close; DvrChunkFileWriter needs open before write.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);

	public void open() throws IOException;

	public void write(byte[] buffer, int offset, int len) throws IOException;

	public void close() throws IOException;
}
