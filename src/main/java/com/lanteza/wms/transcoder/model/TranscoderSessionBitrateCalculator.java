/*
 * handlePacket adds up packet bytes, starting from the first packet's absolute timecode, until the
 * packets span at least calculateDuration milliseconds. It then fixes both bitrates once and
 * returns early on every later packet. init clears the counters and the start time so a new
 * measurement can begin; it leaves the last bitrates in place until that measurement ends.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the source stream's audio and video bitrates (kbps) over its first seconds: the bytes of each kind
 * over the time the packets span.
 */
public class TranscoderSessionBitrateCalculator
{
	/**
	 * The measuring window in milliseconds of packet timecode, not wall-clock time.
	 */
	private long calculateDuration = 10000;
	private boolean calculating = true;
	private long firstTimecode = -1;
	private long audioBytes = 0;
	private long videoBytes = 0;
	private long audioBitrate = 0;
	private long videoBitrate = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		calculating = true;
		firstTimecode = -1;
		audioBytes = 0;
		videoBytes = 0;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		long timecode = packet.getAbsTimecode();
		if (firstTimecode < 0)
			firstTimecode = timecode;

		// Type 8 bytes count as audio and type 9 as video; packets of any other type add no bytes
		// but still move the timecode on.
		if (packet.getType() == 8)
			audioBytes += packet.getSize();
		else if (packet.getType() == 9)
			videoBytes += packet.getSize();

		long duration = timecode - firstTimecode;
		// The division needs duration of at least 10000 here, so it is never zero. Example:
		// 1,250,000 video bytes over 10000 ms gives 1,250,000*8/10000 = 1000 kbps.
		if (duration >= calculateDuration)
		{
			// bytes*8/ms is kilobits a second
			audioBitrate = (audioBytes * 8) / duration;
			videoBitrate = (videoBytes * 8) / duration;
			calculating = false;
		}
	}

	public long getAudioBitrate()
	{
		return audioBitrate;
	}

	public long getVideoBitrate()
	{
		return videoBitrate;
	}
}
