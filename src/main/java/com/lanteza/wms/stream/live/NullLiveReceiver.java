/*
 * Implements every receiver call with an empty body or a fixed value, so a subclass fills in only
 * what it uses. The only state is the stored stream, source id, latency, codec ids and the three
 * levels, all plain fields set through setters or by subclasses.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps no packets: the base of the receivers of repeated streams, whose
 * data comes from elsewhere. It keeps the stream, the source id, the latency and codec ids, and
 * the fill levels its subclasses count chunks with.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Set by init and never cleared in this class.
	 */
	protected IMediaStream stream = null;
	protected int src = 0;
	protected int maximumLiveLatency = 0;
	/**
	 * -1 means no codec id has been set yet; the setters store any value unchanged.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;
	/**
	 * Here only resetTimecodes and close change these, and both set all three back to 0.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream mediaStream)
	{
		this.stream = mediaStream;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	/**
	 * Always reports nothing missing, whatever the timecode.
	 */
	public int getVideoMissing(int timecode)
	{
		return 0;
	}

	public int getDataMissing(int timecode)
	{
		return 0;
	}

	public int getAudioMissing(int timecode)
	{
		return 0;
	}

	public void startVideoPacket()
	{
	}

	public void addVideoData(byte[] data, int size, int position, int timecode, long length)
	{
	}

	public void startDataPacket()
	{
	}

	public void addDataData(byte[] data, int size, int position, int timecode, long length)
	{
	}

	public void startAudioPacket()
	{
	}

	public void addAudioData(byte[] data, int size, int position, int timecode, long length)
	{
	}

	/**
	 * No packets are kept, so the count is 0 and the timecode getters below return -1 to stand for
	 * none.
	 */
	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	/**
	 * Every packet getter returns null, so callers must allow for there being no packet.
	 */
	public AMFPacket getLastPacket()
	{
		return null;
	}

	/**
	 * Returns a new empty list on each call, so a caller may add to it without affecting any later
	 * call.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * Both trims do nothing, since there is nothing to drop.
	 */
	public void trim(List<AMFPacket> rebasePacketList)
	{
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int timeout)
	{
		this.maximumLiveLatency = timeout;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Clears only the levels; stream, source id, latency and codec ids are left as they were.
	 */
	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	/**
	 * The maximum timecode and the offset are also -1, as nothing has been received.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return -1;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	/**
	 * No packetizer is ever returned, whatever the name.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int codecId)
	{
		this.videoCodecId = codecId;
	}

	public void setAudioCodecId(int codecId)
	{
		this.audioCodecId = codecId;
	}

	/**
	 * Always false, for any combination of the two flags.
	 */
	public boolean isPublishStreamReady(boolean checkLive, boolean checkVOD)
	{
		return false;
	}

	public void setMaximumPacketsPerSecond(int pps)
	{
	}
	public void onStreamStart(@SuppressWarnings("rawtypes") List callbacks, long timecode)
	{
	}
}
