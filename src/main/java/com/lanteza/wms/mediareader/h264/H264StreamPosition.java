/*
 * Records a seek point in an MP4 stream as three sample numbers, one per track kind. A value of -1
 * means that kind has no position, and the no-argument constructor leaves all three at -1.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP4 file: the next audio, video and data sample numbers (-1 for none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isValid()
	{
		// The position is valid when any kind has one, e.g. (-1, 120, -1) is valid.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}
