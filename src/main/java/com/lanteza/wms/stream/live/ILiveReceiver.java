/*
 * Declares what a live receiver provides, judged only by its signatures. It is bound to a media
 * stream through init and takes audio, video and data payloads through three parallel start/add
 * method pairs. It exposes the packets it holds, per-type timecode bookkeeping, codec ids and
 * codec config packets, along with readiness checks and named live stream packetizers.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract interface ILiveReceiver {

	public abstract void init(IMediaStream mediaStream);

	public abstract void resetTimecodes();

	public abstract int getVideoMissing(int timecode);

	public abstract int getDataMissing(int timecode);

    public abstract int getAudioMissing(int timecode);

	/**
	 * Audio, video and data each have a start method with no arguments and an add method with the
	 * same parameter list: a byte array, an int size, an int position, an int timecode and a long
	 * length.
	 */
	public abstract void startVideoPacket();
	public abstract void addVideoData(byte[] data, int size, int position, int timecode, long length);

	public abstract void startDataPacket();
	public abstract void addDataData(byte[] data, int size, int position, int timecode, long length);

	public abstract void startAudioPacket();
	public abstract void addAudioData(byte[] data, int size, int position, int timecode, long length);

	public abstract int getPacketCount();
	public abstract long getLastPacketTC();
	public abstract long getFirstPacketTC();
	
	public abstract AMFPacket getLastPacket();

	public abstract List<AMFPacket> getPlayPackets();
	public abstract AMFPacket getLastKeyFrame();

	/**
	 * trim is overloaded, with one form taking a list of AMFPacket and the other taking no
	 * arguments.
	 */
	public abstract void trim(List<AMFPacket> rebasePacketList);
	public abstract void trim();

	public abstract int getMaximumLiveLatency();
	public abstract void setMaximumLiveLatency(int timeout);

	public abstract int getSrc();
	public abstract void setSrc(int src);

	public abstract void close();

	public abstract long getMaxTimecode();

	public abstract long getTimecodeOffset();

	public abstract void updateLoggingValues();

	/**
	 * Received, sent and flush timecodes are reported separately for audio, video and data, each
	 * as a long.
	 */
	public abstract long getLastReceivedAudioTC();

	public abstract long getLastReceivedVideoTC();

	public abstract long getLastReceivedDataTC();

	public abstract long getLastSentAudioTC();

	public abstract long getLastSentVideoTC();

	public abstract long getLastSentDataTC();

	public abstract long getLastFlushAudioTC();

	public abstract long getLastFlushVideoTC();

	public abstract long getLastFlushDataTC();

	public abstract long getLastFlushTimecode();

	public abstract long getLastFlushRTTimecode();

	public abstract long getLastFlushTime();

	/**
	 * Codec config packets are stored and looked up by a long timecode, with separate methods for
	 * audio and video.
	 */
	public abstract void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public abstract AMFPacket getVideoCodecConfigPacket(long timecode);

	public abstract void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	
	/**
	 * callbacks is a raw List, so the compiler checks nothing about its elements, and the
	 * annotation silences that warning.
	 */
	public abstract void onStreamStart(@SuppressWarnings("rawtypes") List callbacks, long timecode);

	public abstract void flush();

	public abstract ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);

	public abstract AMFPacket getAudioCodecConfigPacket(long timecode);

	public abstract int getVideoCodecId();

	public abstract int getAudioCodecId();

	public abstract void setVideoCodecId(int codecId);

	public abstract void setAudioCodecId(int codecId);

	/**
	 * The two boolean flags are only passed in here, and what each one selects is left to the
	 * implementation.
	 */
	public abstract boolean isPublishStreamReady(boolean checkLive, boolean checkVOD);

	public abstract void setMaximumPacketsPerSecond(int pps);
	
}
