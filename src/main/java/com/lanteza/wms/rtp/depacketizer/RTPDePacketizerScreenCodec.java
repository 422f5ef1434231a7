/*
 * Turns RTP packets whose payload begins with a 2-byte header into whole frames. The header
 * carries keyframe, closing, width and run-length flags. After any sequence gap, and at start,
 * packets are discarded until a keyframe packet arrives. Payloads are then appended to
 * currentPacket until a packet sets the closing bit. The finished frame is written straight to the
 * track with an RTCP-synchronized timecode, or dropped if RTCP sync is not ready yet.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitingForFirstEnd = false;
	private RTPPacket currentPacket = null;
	
	private long lastSequence = -1;
	/**
	 * Starts true, so nothing is stored before the first keyframe packet.
	 */
	private boolean waitingForStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(19 + 117, ""));
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only a video track whose lowercased sample type begins with a fixed prefix; a
		// null sample type is refused.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.copyValueOf("", 25 * 29)))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] rtcpBuff, int offset, int len)
	{
		if (debugLog)
		{
			int printLen = Math.min(len, 16); 
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(15 - 4, "") + rtpTrack.getTrackId() + "" + len + Base64.copyValueOf("", 21 * 9) + DebugUtils.formatBytesShort(rtcpBuff,offset,printLen)+ "");

		}
		
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, rtcpBuff, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, rtcpBuff, offset, len);

	}
	
	private final void clearPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Reuses the open frame. A new frame takes codec 3 when cm is 0 and 6 otherwise, the frame
	 * type passed in, and the timecode of its first packet.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int cm, int frameType)
	{
		
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();			
			currentPacket.setType(9);
			currentPacket.setCodec(cm == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}		
		
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buff, int offset, int len)
	{	
		if (debugLog)
		{
			int printLen = Math.min(len, 16); 
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -66 - -21) + rtpTrack.getTrackId() + "" + len + FileChunk.getChars(43 + 75, "") + DebugUtils.formatBytesShort(buff,offset,printLen)+ "");
		}
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, buff, offset, len))
			return;
		
		len = removeRTPPadding(buff, offset, len);

		sequence.handleRTPPacket(rtpTrack, buff, offset, len);
		
		long timestampVal = BufferUtils.byteArrayToLong(buff, offset + 4, 4);
		timestamp.set(timestampVal);
		
		int timeScale = rtpTrack.getTimescale();
		
		try
		{
	        int headerLen = skipRTPExtensions(buff, offset, len, 12);
			
			int off = 0;
			// Flags in the first payload byte: 0x40 keyframe, 0x20 closing, bits 3-4 width, bits
			// 1-2 rle. The byte 0x62 gives keyframe 1, closing 1, width 0, rle 1.
			int kf = ((buff[offset+headerLen+off] & 0x40) == 0x40) ? 1 : 0;
			int closing = ((buff[offset+headerLen+off] & 0x20) == 0x20) ? 1 : 0;
            int pictWidth = ((buff[offset+headerLen+off] >> 3) & 3);
			int rle = (buff[offset+headerLen+off] >> 1) & 3;
			// The payload header is two bytes; the second is skipped.
			off += 2;
			
			RTPPacket rtpPacket = null; 
			
            int cm = rle; 
            
            setVideoCodecId(rtpTrack, cm == 0 ? 3 : 6);
			
            // The first packet, or any sequence gap, forces waiting. A keyframe in the same packet
            // ends the wait at once, so that keyframe starts the new frame.
            if (lastSequence == -1 || (lastSequence + 1) != sequence.longValue())
            	waitingForStart = true;
            
            if (waitingForStart && kf != 0)
            	waitingForStart = false;

            // Drops any partly built frame while waiting.
            if (waitingForStart)
            	clearPacket();
            else
            {
            	rtpPacket = getOrCreatePacket(timestamp.get(), cm, pictWidth);
            	rtpPacket.addFragment(new RTPPacketFragment(buff, offset+headerLen+off, len-(headerLen+off)));
            }
            
            // The closing bit completes the frame; without RTCP sync for its timecode the frame is
            // discarded and the missing-RTCP warning is checked.
            if (rtpPacket != null && closing != 0)
            {
	            boolean tsSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode());
	
				if (!tsSyncReady)
				{
					clearPacket();								
					if (!tsSyncReady)
						checkRTCPMissingWarning();					
				}
				else
				{
					// Converts the timestamp of this closing packet, not the timecode stored when
					// the frame began.
					long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
					if (debugLog)
						rtpPacket.setDebugLog(true);
					rtpPacket.write(rtpTrack, adjustedTimecode);
					clearPacket();
				}
            }
            
            // Updated even for discarded packets, so the next in-order packet is not counted as a
            // gap.
            lastSequence = sequence.longValue();
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(31 * 29, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Stores the track's wait flag and registers this object as the RTCP timecode source; this
		// must run before packets arrive.
		waitingForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 unless lastTimecode is set and RTCP sync covers it.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
		
		return -1;
	}

}
