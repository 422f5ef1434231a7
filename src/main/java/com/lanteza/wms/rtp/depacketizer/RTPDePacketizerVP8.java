/*
 * Rebuilds video frames from RTP packets of a video track whose lower-cased sample type starts
 * with a fixed prefix. The payload after a one-byte descriptor is gathered into one RTPPacket
 * (type 9, codec 8) until the marker bit arrives, and the frame is then handed to sendPacket in
 * the base class. Sequence numbers are checked for gaps. A gap switches on waitForFirstEnd, which
 * discards packets until a marker packet, so output resumes on a frame boundary. startup takes the
 * initial wait state from the track and registers the RTCP event handler. getAdjTimecode reports
 * the last accepted timestamp in synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] frameBuffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	private long timecode = -1;
	/**
	 * The gap check is skipped while this is -1, that is, before any packet has been accepted or
	 * ended a wait.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean seenKeyFrame = false;
	private int keyFrameCount = 0;
	private byte[] pendingBuffer = null;
	
   private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
   private RolloverLong timestamp = new RolloverLong(32);
   private boolean started = false;
   private long startTimecode = -1;
   private long lastTimecode = -1;
   private RTPPacket currentPacket = null;
   /**
    * Counts gap events since the last in-order packet, and only an accepted in-order packet resets
    * it.
    */
   private int dropCount = 0;
   private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(425 / 121, ""));
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
   {
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(89 + 62, "")))
				return true;
		}
		
		return false;
   }

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		if (debugLog)
		{
			int dl = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 30 - 24) + track.getTrackId() + "" + length+Base64.copyValueOf("", -46 - -42) + DebugUtils.formatBytesShort(buffer, offset, dl) + "");				
		}

		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
	}
	
	/**
	 * Creates a packet only when none is pending, so a frame keeps the timestamp of its first
	 * fragment. Frame type 2 is the default, and it is raised to 1 for key frames.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, plus the current
	 * time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeFormat = "";
		Date d = new Date();

		FastDateFormat sdf = FastDateFormat.getInstance(Base64.copyValueOf("", 15 + 66), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String streamInfo = track == null ? Base64.copyValueOf("", 41 - -15) : track.getStream().getStreamName();
		return streamInfo + FileChunk.getChars(16 - -24, "") + sdf.format(d) + FileChunk.getChars(-19 - -40, "");
	}
	
	// The RTP marker bit ends a frame; bit 0 of the payload descriptor marks a key frame.
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		if (debugLog)
		{
			int dl = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(186 / 46, "") + track.getTrackId() + "" + length+FileChunk.getChars(-57 - -2, "") + DebugUtils.formatBytesShort(buffer, offset, dl) + "");				
		}

		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

		int paddedLength = this.removeRTPPadding(buffer, offset, length);
		sequence.handleRTPPacket(track, buffer, offset, paddedLength);
		
		long rtpTS = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(rtpTS);
		int codecId = 8;

		setVideoCodecId(track, codecId);
		
		try
		{
	        int headerExt = skipRTPExtensions(buffer, offset, paddedLength, 12);
			// Byte 1 is read as a signed value, so 0xE0 becomes -32. -32 >> 7 gives -1, and & 1
			// gives 1, which sets the marker bit correctly.
			int b = buffer[offset + 1];
			boolean frameEnd = ((b >> 7) & 1) == 1;

			// The marker packet that ends the wait records its timecode and sequence, so the next
			// packet's gap check starts from it. frameCount here counts discarded packets for
			// debug output.
			if (waitForFirstEnd)
			{
				if (frameEnd)
				{
					this.timecode = timestamp.get();
					this.lastSequence = sequence.longValue();
					this.waitForFirstEnd = false;
				}
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(9 - 45, "") + frameCount);
			}
			else
			{
				long seq = sequence.longValue();

				// The next expected sequence is lastSequence + 1. With last 100, packet 103 counts
				// as a gap, and so do 100 and 99.
				if (lastSequence != -1 && lastSequence+1 != seq)
				{
					int dropAmount = 0;
					dropCount++;
					// After more than 30 gap events without an in-order packet, even a late packet
					// forces a resync.
					if (dropCount > 30)
					{
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", 13 * 19) + seq + Base64.copyValueOf("", 9 * 27) + lastSequence + FileChunk.getChars(57 * 9, "") + dropCount);
					}
					else
					{
						// A late or repeated packet is dropped without changing state, so the
						// frame being built can still complete.
						if (seq <= lastSequence)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", 10 + 52) + seq + Base64.copyValueOf("", 233 / 58) + lastSequence + Base64.copyValueOf("", 1056 / 182) + dropCount);
							return;
						}
						
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", -8 - -7) + seq + Base64.copyValueOf("", -15 - -32) + lastSequence + FileChunk.getChars(35 * 55, "") + dropCount);
					}

					if (waitForFirstEnd)
					{
						// The partial frame is discarded, and the gap check restarts from this
						// packet.
						packet = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
				
				// An in-order packet updates the timecode reported by getAdjTimecode and clears
				// the gap count.
				timecode = timestamp.get();
				lastSequence = sequence.longValue();
				dropCount = 0;
		        
				int pos = headerExt;
		        // A packet with no payload after the extensions, or with only the descriptor byte,
		        // adds nothing to the frame.
		        if (pos < paddedLength)
		        {
			        int payloadDescriptor = buffer[offset+pos] & 0xff;
			        pos++;
			        boolean isKeyFrame = (payloadDescriptor & 1) == 1;
			        if (pos < paddedLength)
			        {
				        ensurePacket(timestamp.get());

						RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + pos, paddedLength - pos);
						this.packet.addFragment(fragment);

		        		if (frameEnd)
				        {
				    		if (this.packet != null)
				    		{
				    			// The key-frame decision uses only the descriptor of the marker
				    			// packet.
				    			if (isKeyFrame)
				    				packet.setFrameType(1);
				        		sendPacket(track, packet, false);
				    		}
				    		packet = null;
				        }
			        }
		        }
			}
		}
        catch (Exception e)
        {
        	// The exception is logged with its stack trace, and any pending packet and sequence
        	// state stay as they were.
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(519 / 98, "") + e.toString());
        	e.printStackTrace();
        }
   }
	
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been accepted and sync is ready; after that it converts the
	 * timecode into the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
