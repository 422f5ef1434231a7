/*
 * Each play call gathers the due packets under the lock, then sends them outside it to every RTP
 * track that has a packetizer, and finally flushes each track. Live playback keeps the last
 * sequence number sent. File playback anchors a start time and timecode, then reads up to the
 * point reached by real time plus VODBUFFERTIME. reset clears both, so the next play re-anchors,
 * and resetVODThrottling re-anchors file pacing at a given timecode.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * The outgoing RTP play loop of an RTSP player: on each idle it hands the new packets of the live
 * source stream, or the next packets of the file (paced to real time), to the packetizers of the RTP tracks.
 */
public class RTPPlayer
{
	// how far file playback may run ahead of real time
	public static final long VODBUFFERTIME = 1000;

	private IMediaStream parent = null;
	private MediaStreamMap streams = null;
	/**
	 * Guards the live sequence and the pacing anchor; through setLock the owner can share one lock
	 * with other code that touches the same stream.
	 */
	private Object lock = new Object();
	/**
	 * -1 until a live packet is sent; while it is -1, the next live read starts at a key frame.
	 */
	private long lastLiveSeq = -1;
	/**
	 * -1 means not anchored; the next file read then anchors at the current time and the stream's
	 * last timecode.
	 */
	private long vodThrottleStartTime = -1;
	private long vodThrottleStartTC = 0;

	public RTPPlayer(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void reset()
	{
		synchronized(lock)
		{
			lastLiveSeq = -1;
			vodThrottleStartTime = -1;
		}
	}

	public void resetVODThrottling(long absTime)
	{
		synchronized(lock)
		{
			vodThrottleStartTime = System.currentTimeMillis();
			vodThrottleStartTC = absTime;
		}
	}

	private RTPTrack findTrack(boolean video)
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null)
			return null;
		for (String name : rtpStream.getTrackNames())
		{
			RTPTrack track = rtpStream.getTrack(name);
			// Returns the first match in getTrackNames order; a stream track matches both audio
			// and video.
			if (track != null && track.getRTPPacketizer() != null && (track.isStreamTrack() || (video ? track.isVideo() : track.isAudio())))
				return track;
		}
		return null;
	}

	public int getNextVideoSequence()
	{
		RTPTrack track = findTrack(true);
		// 1 when no track matches.
		return track == null ? 1 : track.getRTPPacketizer().getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPTrack track = findTrack(false);
		return track == null ? 1 : track.getRTPPacketizer().getNextSequence();
	}

	private static List<AMFPacket> readVODPackets(IMediaReader mediaReader, long maxTC)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		writeControl.setMaxTC(maxTC);
		// A fresh cursor means only maxTC limits the read; the reader's position advances, which
		// is why peek restores it.
		mediaReader.writePackets(packets, cursor, writeControl, cursor.getWriteResults(), new long[8], null);
		return packets;
	}

	/*
	 * The file packets of the next milliseconds, without moving the reader.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int milliseconds)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			// Restoring the position leaves these packets for play to read again, and the lock
			// keeps play from reading in between.
			IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
			List<AMFPacket> packets = readVODPackets(mediaReader, rtpStream.getVODLastTimeTC() + milliseconds);
			mediaReader.setStreamPosition(position);
			return packets;
		}
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null || rtpStream.isPaused())
			return 0;

		List<AMFPacket> packets;
		synchronized(lock)
		{
			// Packets are taken under the lock but sent outside it, so a slow packetizer does not
			// hold up reset or seek.
			packets = rtpStream.isLive() ? nextLivePackets() : nextVODPackets(rtpStream);
		}
		if (packets.isEmpty())
			return 0;

		List<RTPTrack> tracks = new ArrayList<RTPTrack>();
		for (String name : rtpStream.getTrackNames())
		{
			RTPTrack track = rtpStream.getTrack(name);
			if (track != null && track.getRTPPacketizer() != null)
				tracks.add(track);
		}

		int sent = 0;
		try
		{
			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				for (RTPTrack track : tracks)
				{
					// Types 8 and 9 are audio and video; a stream track receives every packet.
					if (track.isStreamTrack() || (type == 8 && track.isAudio()) || (type == 9 && track.isVideo()))
						sent += track.getRTPPacketizer().handleAMFPacket(out, parent, track, packet, packet.getAbsTimecode());
				}
			}
			// Each track is flushed once per call, after all packets have been handed over.
			for (RTPTrack track : tracks)
				sent += track.getRTPPacketizer().flushPackets(out, parent, track);
		}
		catch (Exception e)
		{
			// On failure the count so far is returned; the packets were already taken, so they are
			// not sent again.
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play[" + parent.getName() + "]: " + e.toString());
		}
		return sent;
	}

	/*
	 * The packets of the live source stream not sent yet; a new player starts at the latest video key frame.
	 */
	private List<AMFPacket> nextLivePackets()
	{
		List<AMFPacket> result = new ArrayList<AMFPacket>();
		IMediaStream source = streams.getStream(parent.getName());
		// The source is the map's stream with the player's own name; the player's own stream is
		// skipped.
		if (source == null || source == parent)
			return result;
		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.isEmpty())
			return result;

		int start = 0;
		if (lastLiveSeq < 0)
		{
			start = packets.size() - 1;
			for (int i = packets.size() - 1; i >= 0; i--)
			{
				AMFPacket packet = packets.get(i);
				// A video packet whose first byte has high nibble 1 is a key frame. When the
				// buffer holds none, output starts at the newest packet.
				if (packet.getType() == 9 && packet.getSize() > 0 && (packet.getFirstByte() >> 4) == 1)
				{
					start = i;
					break;
				}
			}
		}
		for (int i = start; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			// Sequence numbers skip what earlier calls sent: with lastLiveSeq 41 and a buffer
			// holding 38 to 45, packets 42 to 45 go out and lastLiveSeq becomes 45.
			if (packet.getSeq() > lastLiveSeq)
			{
				result.add(packet);
				lastLiveSeq = packet.getSeq();
			}
		}
		return result;
	}

	private List<AMFPacket> nextVODPackets(RTPStream rtpStream)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return new ArrayList<AMFPacket>();

		long now = System.currentTimeMillis();
		if (vodThrottleStartTime < 0)
		{
			vodThrottleStartTime = now;
			vodThrottleStartTC = rtpStream.getVODLastTimeTC();
		}
		// Anchored at timecode 5000, 2000 ms later maxTC is 5000 + 2000 + 1000 = 8000.
		long maxTC = vodThrottleStartTC + (now - vodThrottleStartTime) + VODBUFFERTIME;
		long playLen = rtpStream.getVODPlayLen();
		// A positive play length caps the read at that timecode.
		if (playLen > 0)
			maxTC = Math.min(maxTC, playLen);
		// When the last timecode read is already at or past maxTC, nothing is read until real time
		// catches up.
		if (maxTC <= rtpStream.getVODLastTimeTC())
			return new ArrayList<AMFPacket>();

		List<AMFPacket> packets = readVODPackets(mediaReader, maxTC);
		for (AMFPacket packet : packets)
		{
			// The highest timecode read becomes the starting point for the next comparison and for
			// peek.
			if (packet.getAbsTimecode() > rtpStream.getVODLastTimeTC())
				rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
		}
		return packets;
	}
}
