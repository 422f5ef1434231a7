/*
 * A seek point in an MP3 stream, given as a frame's file offset plus its first sample number. The
 * no-argument constructor leaves filePos at -1, so isValid is false until a non-negative offset is
 * set.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP3 file: the file offset of a frame and the number of the first sample in it.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	long filePos = -1;
	long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}
}
