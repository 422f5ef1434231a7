/*
 * Records a media file's name, size and length, and derives its extension at construction; nothing
 * changes afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	/**
	 * In seconds, as MediaReaderH264SmoothStreamer passes its durationSeconds.
	 */
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		// The extension is whatever follows the last dot: movie.final.mp4 gives mp4, while clip.,
		// a dotless name and null all give an empty string.
		int dotPos = fileName == null ? -1 : fileName.lastIndexOf('.');
		this.fileExt = dotPos >= 0 ? fileName.substring(dotPos + 1) : "";
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
