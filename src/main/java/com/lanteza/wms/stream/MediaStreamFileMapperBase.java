/*
 * Builds files under the application instance's stream storage path. The one-argument methods take
 * the name, extension and query from the stream, and writing uses the same file as reading.
 */
package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream name and extension to its file in the application instance's stream storage folder.
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		String fileName = name;
		// The extension is added only when it is missing. Name "clip" with ext "mp4" gives
		// "clip.mp4", name "clip.mp4" stays as it is, and a null or empty ext leaves the name
		// unchanged.
		if (ext != null && ext.length() > 0 && !fileName.endsWith("." + ext))
			fileName += "." + ext;
		// The query string does not affect the path.
		return new File(stream.getStreams().getAppInstance().getStreamStoragePath(), fileName);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFileForRead(stream, name, ext, query);
	}
}
