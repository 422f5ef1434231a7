/*
 * Adapts the direct text file writer to the DVR writer interface by locating files through a DVR
 * file system.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.DirectTextFileWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Writes a DVR text file (a manifest) into the stream container of a disk file system.
 */
public class DvrTextFileWriter extends DirectTextFileWriter implements IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		// The superclass gets basePath/streamContainer as its folder and filePath as the name
		// under it.
		super.init(appInstance, stream, new File(fileSystem.getBasePath(), fileSystem.getStreamContainer()).getPath(), filePath);
	}
}
