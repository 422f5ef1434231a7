/*
 * Groups RTP packets into frames by their extended RTP timestamp: packets with the same timestamp
 * add fragments to one currentPacket, and a new timestamp sends the collected frame and starts
 * another. The payload header of each packet is decoded to find where the data begins, and data is
 * appended only once rtcpHandler reports time sync for the frame's timecode. RTCP packets that
 * pass the SSRC check go to rtcpHandler. startup registers this object as the timecode provider
 * that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] pendingData = null;
	private BitWriter bitWriter = null;
	private long lastSeqNumber = -1;
	private int frameCounter = 0;
	private int packetCounter = 0;
	private H263Frame frame = null;
	private byte[] headerBuffer = null;
	private byte[] payloadBuffer = null;
	
	private Object syncLock = new Object();
	
	private long frameTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int counter = 0;
	private boolean flag = false;
	
	private int level = 0;
	private byte[] spareBuffer = null;
	
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean spareFlag = false;
	private long spareTimestamp = -1;
	private RTPPacket spareBufferedPacket = null;
	
	private boolean firstPacketPending = true;
	
	private byte[] padBytes = null;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1310 / 225));
		
		// Two zero bytes, added as their own fragment whenever the P flag is set.
		padBytes = new byte[2];
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;
		
		String sdpCodecName = rtpTrack.getSampleType();
		if (sdpCodecName == null || !sdpCodecName.toLowerCase().startsWith(Base64.copyValueOf("", 97 + 41)))
			return false;
		
		return true;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 376 / 99) + rtpTrack.getTrackId() + "" + len + Base64.copyValueOf("", 9 * 41) + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, len);
	}
	
	/**
	 * Returns the open packet unchanged if one exists; otherwise it creates one with frame type 2
	 * and the given timecode.
	 */
	private final RTPPacket createNewPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 238 / 44) + rtpTrack.getTrackId() + "" + len + FileChunk.getChars(-4 - -11, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;
		
		len = removeRTPPadding(buffer, offset, len);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimecode);

		int videoScale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);
		
		long relTime = rolloverTimestamp.get();
		// a changed timecode starts a new frame
		if (currentPacket != null && currentPacket.getTimecode() != relTime)
		{
			// The first frame completed this way is discarded rather than sent; every later one
			// goes to sendPacket with the third argument true.
			if (!firstPacketPending)
			{
				sendPacket(rtpTrack, currentPacket, true);
			}
			else 
			{
				firstPacketPending = false;
			}
			
			currentPacket = null;
		}

		if (currentPacket == null)
			currentPacket = createNewPacket(relTime);
		
		try
		{
			int rtpHeaderlen = skipRTPExtensions(buffer, offset, len, 12);

			int index = 0;
			boolean I = ((buffer[offset + rtpHeaderlen + index] >> 1) & 0x01) == 1;
			boolean P = ((buffer[offset + rtpHeaderlen + index] >> 2) & 0x01) == 1;
			boolean M = (buffer[offset + rtpHeaderlen + index] & 0x01) == 1;
			index++; // 8 bits

			// The top five bits of byte 1, with M added as bit 5, give a count from 0 to 63 of
			// bytes to skip; for example, byte 0x28 gives 5, or 37 with M set.
			int SBits = ((buffer[offset + rtpHeaderlen + index] >> 3) & 0x1F);
			SBits += (M ? 1 : 0) << 5;
			int EBits = (buffer[offset + rtpHeaderlen + index] & 0x07);
			index++; // 16 bits

			if (I)
				index++; // 24 bits

			if (currentPacket != null)
			{
				// Until sync is ready, the payload is dropped, but the frame is still sent when
				// the timestamp changes, possibly with no fragments.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
					{
						checkRTCPMissingWarning();
					}
				}
				else
				{
					if (SBits > 0)
					{
						index += SBits; // Skip bytes
					}

					if (P)
						currentPacket.addFragment(new RTPPacketFragment(padBytes));

					// A negative length (skipped bytes beyond the packet) adds nothing, while zero
					// adds an empty fragment.
					int payloadLen = len - (rtpHeaderlen + index);

					if (payloadLen >= 0)
						currentPacket.addFragment(new RTPPacketFragment(buffer, offset + rtpHeaderlen + index, payloadLen));
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged without a stack trace, and the open frame stays open.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(45 * 41, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Must run before packets arrive: it sets the waiting mode and links this provider to the
		// RTCP handler.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 unless frameTimecode is set and RTCP sync is ready for it.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
