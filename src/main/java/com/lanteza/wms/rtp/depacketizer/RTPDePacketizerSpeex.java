/*
 * Turns each RTP packet of an audio track, whose lower-cased sample type starts with a fixed
 * prefix, into one RTPPacket of type 8 and codec 11. The packet carries a single fragment: the
 * payload minus the RTP header, the extensions and up to two trailing bytes. Its frame type is
 * derived from the channel count, and its timecode is the RTP timestamp. The packet is written
 * only when RTCP time sync is ready, with its timecode converted into the track timescale. Earlier
 * packets are discarded after a missing-RTCP warning check. RTCP packets pass an SSRC check and
 * then go to the shared rtcpHandler, which startup wires to this object as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 unless set, and getAdjTimecode returns -1 while it holds that value.
	 */
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built at the start of each handled packet and set back to null after a successful pass.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Limits the clock-rate warning to once per instance.
	 */
	private boolean sampleRateWarnPending = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(846 / 194, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
   {
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Only audio tracks with a non-null sample type starting with the prefix are accepted.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 13 * 53)))
				return true;
		}
		
		return false;
   }

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		if (debugLog)
		{
			int dl = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(39 - -6, "") + track.getTrackId() + "" + length+Base64.copyValueOf("", 842 / 237) + DebugUtils.formatBytesShort(buffer, offset, dl) + "");				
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(11 * 35, "") + track.getTrackId() + "" + length+Base64.copyValueOf("", -59 - -57) + DebugUtils.formatBytesShort(buffer, offset, dl) + "");				
		}

		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

		// Padding is removed before the trailing-byte scan, so the scan sees real payload bytes.
		length = this.removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(track, buffer, offset, length);
		
		long rtpTS = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(rtpTS);
		int clockRate = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 11);
		
		try
		{
	        int pos = 0;
	        int headerExt = skipRTPExtensions(buffer, offset, length, 12);
			
			if (packet == null)
			{
		    	packet = new RTPPacket();
		    	packet.setType(8);
		    	packet.setCodec(11);
		    	// One channel gives frame type 2, and two channels give 3.
		    	int frameType = (channelCount - 1) + 2;
		    	
		    	// A clock rate of 16000 passes silently, while any other rate logs a single
		    	// warning for this instance.
		    	if (clockRate != 16000 && sampleRateWarnPending)
		    	{
		    		WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 206 / 47));
		    		sampleRateWarnPending = false;
		    	}
		    	
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}

			// count up to two trailing 0xff/0x7f bytes to strip from the payload
			int removeLength = 0;
			// The loop checks the last byte, then the one before it, and stops after a 0x7f or at
			// any other byte. A tail of 0xff 0x7f strips 1 byte, a tail of 0x7f 0xff strips 2, and
			// a tail of 0xff 0xff strips 2.
			for(int i=1;i<3;i++)
			{
				if (buffer[offset + length - i] == (byte)0xff || buffer[offset + length - i] == (byte)127)
				{
					removeLength++;
					if (buffer[offset + length - i] == (byte)127)
						break;
				}
				else
					break;
			}
			
			// With length 50, a 12-byte header and 2 stripped bytes, the fragment covers 36 bytes
			// starting at offset + 12.
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + headerExt + pos, length - (headerExt + pos + removeLength));
			packet.addFragment(fragment);
			fragmentCount++;

			boolean isTSReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (!isTSReady)
			{
				if (!isTSReady)
					this.checkRTCPMissingWarning();
			}
			else
			{
				// timestamp.get() equals the packet timecode, because both were set from this same
				// RTP packet.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), clockRate);

				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, adjTimecode);
			}		
			
			// The packet is cleared whether or not it was written, so audio received before sync
			// is dropped rather than buffered.
			packet = null;
			fragmentCount = 0;

        }
        catch (Exception e)
        {
        	// Failures are logged only at debug level.
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(94 + 7, "") + e.toString());
        }
   }
	
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a timecode exists and sync is ready for it; after that it converts the
	 * timecode into the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
