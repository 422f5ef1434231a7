/*
 * Handles an RTP video track whose lower-cased sample type starts with a fixed prefix, and tags
 * the track with video codec id 2. Each RTP packet first passes an SSRC check. Its padding is then
 * removed and its sequence number is recorded. Its 32-bit timestamp is stored, and the first bits
 * after the RTP header and extensions are read with a BitReader. RTCP packets that pass their SSRC
 * check go to the shared rtcpHandler, whose time sync backs getAdjTimecode. The RTCP event handler
 * is only registered, with this object as its timecode provider, once startup runs.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * A value of -1 means no timecode is known, and getAdjTimecode returns -1 while it holds that
	 * value.
	 */
	private long timecode = -1;
   private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
   /**
    * Its width of 32 bits matches the four RTP header bytes read at offset 4 of every packet.
    */
   private RolloverLong timestamp = new RolloverLong(32);
   /**
    * Copied from the track in startup.
    */
   private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(25 * 9, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
   {
		// Audio tracks, a null sample type and a non-matching prefix all yield false.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(-15 - 14, "")))
				return true;
		}
		
		return false;
   }

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		if (debugLog)
		{
			int dl = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(35 * 45, "") + track.getTrackId() + "" + length+Base64.copyValueOf("", 426 / 77) + DebugUtils.formatBytesShort(buffer, offset, dl) + "");				
		}

		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte buffer[], int offset, int length)
	{

		if (debugLog)
		{
			int dl = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-33 - -36, "") + track.getTrackId() + "" + length+FileChunk.getChars(23 - -61, "") + DebugUtils.formatBytesShort(buffer, offset, dl) + "");				
		}

		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

		// Later steps use this shortened length, so padding bytes are never parsed as payload.
		length = this.removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(track, buffer, offset, length);
		
		// The RTP timestamp occupies bytes 4 to 7 of the fixed 12-byte RTP header.
		long rtpTS = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(rtpTS);
		int clockRate = track.getTimescale();
		int codecId = 2;

		setVideoCodecId(track, codecId);
		
		try
		{
	        System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length, 128)));
			System.out.println(Base64.copyValueOf("", 982 / 252) + timestamp.get() + FileChunk.getChars(88 + 115, "") + length + Base64.copyValueOf("", 249 / 63) + sequence.longValue());
	        // The scan starts at 12, the fixed RTP header size, and returns the payload start
	        // relative to offset.
	        int rtpHeaderLength = skipRTPExtensions(buffer, offset, length, 12);
	        int pos = 0;

			BitReader br = new BitReader(buffer, offset + length);
			// BitReader counts bits, so the byte position is shifted left by 3; with offset 0 and
			// a 12-byte header it skips 96 bits.
			br.skip(((offset + rtpHeaderLength) + pos) << 3);
			
			br.skip(1);

			br.getInt(1);
			
			br.getInt(1);
			
			br.getInt(1);
		}
        catch (Exception e)
        {
        	// Any parse failure is logged, and the rest of the packet is ignored.
        	WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1044 / 194) + e.toString());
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
	 * Returns -1 until a timecode exists and RTCP sync is ready for it; after that it converts the
	 * timecode into the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}


}
