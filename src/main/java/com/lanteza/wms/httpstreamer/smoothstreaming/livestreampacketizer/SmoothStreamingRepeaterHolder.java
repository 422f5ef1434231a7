/*
 * Carries one event of a live track to repeaters. The sequence number is filled in by
 * SmoothStreamingRepeaterList.addRepeaterItem when the event is queued. repeaterType selects the
 * kind of event, and the remaining fields hold its fragment id, times, packet, header and media
 * info.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One event of a live Smooth track for a repeater: a fragment start (1), media packet (2), fragment header
 * (3), fragment end (4) or clear (5); type is the track (8 audio, 9 video).
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Stays -1 until the list numbers the event. A holder queued in a list always has a number of
	 * 0 or more.
	 */
	private long sequence = -1;
	private int type = 0;
	/**
	 * Type 1 marks a fragment start. SmoothStreamingRepeaterList.trim counts only these events and
	 * compares their startTime with its cutoff.
	 */
	private int repeaterType = 0;
	private long fragmentId = -1;
	/**
	 * For a fragment start this is compared against trim's cutoff. It is in the same ticks as that
	 * cutoff, which is milliseconds times 10000.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
