/*
 * Carries the inputs of one fragment write, and every time is multiplied by timescale when
 * written. Null packets leave trun and sdtp empty, and null read-ahead or PlayReady data leaves
 * those boxes out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

/**
 * The media of one fragment: its packets and times (in the packets' time units), and the read-ahead
 * entries and PlayReady sample data that go with it.
 */
public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = null;
	public long startTimecode = 0;
	public long lastTimecode = 0;
	public long duration = 0;
	public long timescale = 1;
	public int sequenceNumber = 1;
	public long[] readAheadStartTimes = null;
	/**
	 * Read together with readAheadStartTimes, index by index.
	 */
	public long[] readAheadDurations = null;
	public PlayReadySampleData playReadySampleData = null;
}
