/*
 * Loads a stored chunk file whole into a new DvrChunk, resolving its path under the store's file
 * system the same way the chunk writer does.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.file.Files;

public class DvrChunkReaderUtils
{
	/**
	 * Reads a chunk that DvrChunkWriterUtils persisted: the chunk's bytes, from the stream container of the
	 * store's file system.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String relativeFilePath)
	{
		IDvrFileSystem fileSystem = streamStore.getFileSystem();
		// Same layout as the writer: basePath/streamContainer/relativeFilePath.
		File chunkFile = new File(new File(fileSystem.getBasePath(), fileSystem.getStreamContainer()), relativeFilePath);
		try
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(Files.readAllBytes(chunkFile.toPath()));
			return chunk;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file or a read error, is logged with the context and
			// path and null is returned, so callers must check for it.
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error("DvrChunkReaderUtils.retrieveChunk: " + appInstance.getContextStr() + ": " + chunkFile + ": " + e.toString());
		}
		return null;
	}
}
