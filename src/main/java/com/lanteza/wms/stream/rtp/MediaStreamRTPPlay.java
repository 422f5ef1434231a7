/*
 * Adapts the RTSP/RTP player to the stream's play interface. init creates the single RTPPlayer, so
 * it must run first, and the two-argument play forwards only the output stream to that player,
 * ignoring the AMF arguments. Start, interrupt, name changes, stop, close and shutdown all reset
 * the player. After a reset, the next play starts live output at a key frame and re-anchors file
 * pacing.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/*
 * The player of a stream played over RTSP/RTP: the RTP stream's idle calls play, which runs the RTPPlayer.
 */
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected RTPPlayer player = null;
	protected long rtpTargetAudioPacketSeq = -1;
	protected long rtpTargetVideoPacketSeq = -1;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		this.player = new RTPPlayer(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}

	public boolean play()
	{
		// Reports only whether an RTP stream is attached; this call sends no packets.
		return parent.getRTPStream() != null;
	}

	public int play(OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[])
	{
		// Returns the total the packetizers report, or 0 when nothing was due.
		return player.play(out);
	}

	public void startPlay()
	{
		player.reset();
	}

	public void interruptPlay()
	{
		player.reset();
	}

	public void reset(boolean doLookup)
	{
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
	}

	public void seek(int seek)
	{
		// The seek value becomes the timecode that file pacing counts from, starting now.
		player.resetVODThrottling(seek);
	}

	public void pause(int stat, long pauseTime)
	{
		// RTSP PAUSE is kept by the RTP stream; on resume file playback is paced from where it stopped
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream != null && !rtpStream.isLive())
			player.resetVODThrottling(rtpStream.getVODLastTimeTC());
	}

	public void pauseRaw(int stat, long pauseTime)
	{
		// Takes the same path as pause, re-anchoring file pacing at the last timecode read.
		pause(stat, pauseTime);
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String srcPath, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.reset();
	}

	public void switchName(String src, String queryStr, String ext, String srcPath, double playStart, double playLen, int playTransition)
	{
		player.reset();
	}

	public void stopName(String src, String queryStr, String ext, String dst, double length, double offset, int transition)
	{
		player.reset();
	}

	public void initLiveStreamRepeating(String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		RTPStream rtpStream = parent.getRTPStream();
		// -1 means no RTP stream is attached.
		return rtpStream == null ? -1 : rtpStream.getDuration();
	}

	public long size()
	{
		RTPStream rtpStream = parent.getRTPStream();
		IMediaReader mediaReader = rtpStream == null ? null : rtpStream.getMediaReader();
		// 0 when there is no RTP stream or no media reader.
		return mediaReader == null ? 0 : mediaReader.getLength();
	}

	public void close()
	{
		player.reset();
	}

	public void shutdown()
	{
		player.reset();
	}
}
