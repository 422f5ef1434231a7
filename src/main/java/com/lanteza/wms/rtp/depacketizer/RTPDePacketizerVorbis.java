/*
 * Reassembles RTP audio packets for tracks whose sample type matches this class into whole frames,
 * and passes each frame on through sendPacket. For each packet, handleRTPPacket checks the SSRC,
 * strips padding, updates the sequence tracker and the 32-bit RTP timestamp, then skips the header
 * and extensions. Payload fragments build up in one RTPPacket until a packet with the marker bit
 * set closes the frame. Sequence gaps switch the class into a discard mode that lasts until the
 * next marker. syncTimecode, set while packets arrive, feeds getAdjTimecode, which RTCP event
 * handling calls through the timecode-provider link made in startup.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Fed every packet that passes the SSRC check; its longValue is the sequence compared against
	 * lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and after any discard, so the next accepted
	 * fragment opens a new one.
	 */
	private RTPPacket packet = null;
	private byte[] buffer = null;
	private byte[] backupBuffer = null;
	
	private Object lock = new Object();
	/**
	 * RTP timestamp of the latest accepted (or frame-ending, while waiting) packet, or -1 before
	 * any; getAdjTimecode returns -1 until it is set.
	 */
	private long syncTimecode = -1;
	
	private long lastSequence = -1;
	/**
	 * While true, every packet is dropped until one carries the marker bit; startup seeds it from
	 * the track.
	 */
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	private boolean markerSeen = false;
	private int pendingCount = 0;
	private byte[] scratch = null; 
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean started = false;
	
	private long baseTimecode = -1;
	private long lastTimestamp = -1;
	
	private RTPPacket spareRtpPacket = null;

    /**
     * Counts consecutive packets whose sequence is not lastSequence + 1; only an in-order packet
     * resets it to 0.
     */
    private int outOfOrderCount = 0;

    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 792/127));
	}

	/**
	 * True only for audio tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type gives false.
	 */
	public boolean canHandle(RTPTrack track) 
	{
		if (track.isAudio()) {
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 184))) {
				return true;
			}
		}	
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(125, "") + track.getTrackId() + "" + length + FileChunk.getChars(47, "") + DebugUtils.formatBytesShort(buffer, offset, debugLength) + "");
		}
	
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	/**
	 * Only creates a packet when none is open, so a frame keeps the timecode of its first fragment
	 * even if later fragments carry other timestamps.
	 */
	private final void startPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(9);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String message = "";
		
		Date d = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.copyValueOf("", 3233), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);		
		if (track == null)
			message += Base64.copyValueOf("", 36);
		else
			message += track.getStream().getStreamName();
		
		message += Base64.copyValueOf("", 46) + fdf.format(d) + Base64.copyValueOf("", 1023);
		
		return message;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-13, "") + track.getTrackId() + "" + length + FileChunk.getChars(-13, "") + DebugUtils.formatBytesShort(buffer, offset, debugLength) + "");
		}
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
		
		// check padding
		length = this.removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, read as an unsigned value into
		// a long.
		long packetTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(packetTimecode);
		
		setVideoCodecId(track, 8);
		
		int off;
		int dataLength;
		
		try
		{
			// skip RTP headers and extensions
			off = this.skipRTPExtensions(buffer, offset, length, 12);

			// marker
			boolean isEnd = (((buffer[offset+1] >> 7) & 1) == 1);
						
			// In discard mode the marker bit (top bit of header byte 1) ends the wait; the packet
			// itself is still dropped, and the next packet must follow its sequence.
			if (waitForFirstEnd)
			{
				if (isEnd)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				packetCount++;
				packet = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.copyValueOf("", -41)+packetCount);
				}
				return;
			}
			long rtpSequence = sequence.longValue();
			// Example: lastSequence 100 and a packet 103 arrive, so the count becomes 1; 103 >
			// 100, so discard mode starts, the packet is dropped and lastSequence becomes 103.
			// Once more than 30 misses pile up in a row, discard mode starts whatever the
			// direction.
			if (lastSequence != -1 && lastSequence + 1L != rtpSequence) {
                outOfOrderCount++;
                if (outOfOrderCount > 30) {
                    waitForFirstEnd = true;
                    packetCount = 0;
                    if (debugLog)
                    {
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.copyValueOf("", 3)+rtpSequence+FileChunk.getChars(1, "")+lastSequence+Base64.copyValueOf("", 893)+outOfOrderCount);
                    }
                } else {
                    // A late or repeated packet is dropped, and lastSequence stays as it was, so
                    // the stream can continue from the newest packet.
                    if (rtpSequence <= lastSequence) {
                        if (debugLog)
                        {
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.copyValueOf("", 5)+rtpSequence+Base64.copyValueOf("", 207)+lastSequence+Base64.copyValueOf("", 5)+outOfOrderCount);
                        }
                        return;

                    }
                    waitForFirstEnd = true;
                    packetCount = 0;
                    if (debugLog)
                    {
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.getChars(2025, "")+rtpSequence+Base64.copyValueOf("", 39)+lastSequence+Base64.copyValueOf("", 27)+outOfOrderCount);
                    }
                }
                if (waitForFirstEnd) {
                    packet = null;
                    lastSequence = sequence.longValue();
                    return;
                }
			}
				
            // Only in-order packets (or the first one) reach here and advance the sync point.
            syncTimecode = timestamp.get();
            lastSequence = sequence.longValue();
            outOfOrderCount = 0;

			// off is relative to offset, so it is compared with length; a packet with no payload
			// beyond the header does not start a frame.
			if (off >= length)
				return;
			
			// skip the first payload byte
			off++;

			if (off >= length)
				return;
			
			startPacket(timestamp.get());

			dataLength = length - off;
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+off, dataLength);
			packet.addFragment(fragment);
					
			// The marker bit ends the frame; the frame is handed on and cleared, so the next
			// fragment starts a new one.
			if (isEnd)
			{
				if (packet != null)
				{
					sendPacket(track, packet, false);
				}
				
				packet = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(-115, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider of the RTCP event handler, then adds that
		// handler as a listener on rtcpHandler.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts syncTimecode to the track timescale only once the RTCP handler reports time sync is
	 * ready for it; otherwise returns -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		
		return -1;
	}
}
