/*
 * Gathers the packets of one fragment in public fields that callers fill in directly. It keeps the
 * fragment's id, start, duration and size next to the audio, video and PlayReady data that belong
 * to it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose packets are still being gathered.
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * Starts at -1, while the duration and size start at 0.
	 */
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
