/*
 * Adapts the direct text file reader to the DVR reader interface by locating files through a DVR
 * file system.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Reads a DVR text file (a manifest) from the stream container of a disk file system.
 */
public class DvrTextFileReader extends DirectTextFileReader implements IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		// The superclass gets basePath/streamContainer as its folder and filePath as the name
		// under it.
		super.init(appInstance, stream, new File(fileSystem.getBasePath(), fileSystem.getStreamContainer()).getPath(), filePath);
	}
}
