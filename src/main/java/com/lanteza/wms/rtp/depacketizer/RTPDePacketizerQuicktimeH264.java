/*
 * Rebuilds video frames from RTP packets whose payload starts with a 4-byte header after the RTP
 * header. Each packet is checked against the stream's SSRC and the sequence order, then its data
 * is appended as a fragment to currentPacket, which sendPacket receives when the marker bit
 * arrives. While no codec config is known, description blocks carried in reference packets are
 * joined across consecutive sequence numbers and passed to parsePayloadDescription, which stores
 * the config through setCodecConfig. startup must run before packets arrive: it registers this
 * object as the timecode provider, so getAdjTimecode converts the latest frame timestamp once RTCP
 * sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Holds the extended sequence number of the current packet; it is updated on every packet
	 * before any gap checks read longValue().
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes gathered so far, together with the sequence number of the last packet
	 * appended; -1 means no collection is open.
	 */
	private byte[] pendingData = null;
	private long pendingSequence = -1;

	private Object syncLock = new Object();
	
	/**
	 * Extended RTP timestamp of the last packet accepted, or -1 before the first; getAdjTimecode
	 * converts this value.
	 */
	private long frameTimestamp = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until one carries the marker bit; startup replaces the
	 * initial value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();

	
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	/**
	 * Latches true once a config is stored or the track reports one; after that, description
	 * blocks are no longer collected.
	 */
	private boolean codecConfigReceived = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-22 - -48, ""));
		}
	}
	
	/**
	 * Accepts only video tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;
		
		String sdpCodecName = rtpTrack.getSampleType();
		if (sdpCodecName == null || !sdpCodecName.toLowerCase().startsWith(Base64.copyValueOf("", 973 / 145)))
			return false;
		
		return true;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 37 * 39) + rtpTrack.getTrackId() + "" + len + FileChunk.getChars(18 - -23, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, len);
	}
	
	/**
	 * Copies len bytes from start into a new array, so the stored config does not share the
	 * caller's buffer, which may be pendingData or a packet buffer.
	 */
	public void setCodecConfig(RTPTrack rtpTrack, byte[] buffer, int start, int len)
	{
		synchronized(syncLock)
		{
			byte[] codecConfig = new byte[len];
			System.arraycopy(buffer, start, codecConfig, 0, len);
			rtpTrack.setCodecConfig(codecConfig);
			
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Until a config is seen, the track is asked again on every call; the first true result is
		// kept.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (or a fixed text when the track is null) and the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String strTimeContext = "";
		Date now = new Date();
		FastDateFormat dft = FastDateFormat.getInstance(Base64.copyValueOf("", 2 - 26), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		strTimeContext = (rtpTrack == null ? Base64.copyValueOf("", 51 - 1) : rtpTrack.getStream().getStreamName()) + FileChunk.getChars(53 + 95, "") + dft.format(now) + FileChunk.getChars(35 - 6, "");
		return strTimeContext; 
	}
	
	/**
	 * Parses a description made of a 4-byte tag, 4 more bytes, and then atoms with a 2-byte length
	 * and a 2-byte type; it returns at once if the tag does not match or the buffer is shorter
	 * than 4 bytes.
	 */
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] buffer)
	{
		String header = "";
		if (buffer.length >= 4)
			header = BufferUtils.byteArrayToString(buffer, 0, 4);

		if (!header.equals(FileChunk.getChars(209 / 40, "")))
			return;

		int pos = 8;

		while (pos < buffer.length)
		{
			int atomLen = BufferUtils.byteArrayToInt(buffer, pos, 2);
			String atom = BufferUtils.byteArrayToString(buffer, pos + 2, 2);

			try
			{
				if (atom.equals(FileChunk.getChars(4 + 97, "")))
				{
					int atomPos = pos + 4;
					// The matching atom holds a child with a 4-byte length, measured from atomPos,
					// and a 4-byte type; atomEnd bounds the segment walk below.
					int atomEnd = atomPos + BufferUtils.byteArrayToInt(buffer, atomPos, 4);

					String subAtom = BufferUtils.byteArrayToString(buffer, atomPos + 4, 4);
					if (subAtom.equals(Base64.copyValueOf("", 57 * 27)))
					{
						int descPos = atomPos + 8;

						// skip the fixed-size fields ahead of the name
						int descOffset = 8;
						// The fixed fields add up to 42 bytes, and the next byte is the name
						// length; with nameLen 10, the segments start at 42 + 11 + 30 = 83 bytes
						// past descPos.
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 2;
						descOffset += 2;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 2;
						int nameLen = BufferUtils.byteArrayToInt(buffer, descPos + descOffset, 1);
						
						String trackName = BufferUtils.byteArrayToString(buffer, descPos + descOffset + 1, nameLen);
						descOffset += nameLen + 1;
						
						descOffset += 30;

						int segPos = descPos + descOffset;
						// Walks length-prefixed segments: the body of the matching type, without
						// its 8-byte header, becomes the codec config; a zero length stops the
						// walk, because segPos would otherwise never advance.
						do
						{
							int segLen = BufferUtils.byteArrayToInt(buffer, segPos, 4);
							if (segLen == 0)
								break;

							String segType = BufferUtils.byteArrayToString(buffer, segPos + 4, 4);
							if (segType.equals(Base64.copyValueOf("", 5 * 53)))
							{
								setCodecConfig(rtpTrack, buffer, segPos + 8, segLen - 8);
							}

							segPos += segLen;
						}
						while (segPos < atomEnd);
					}
				}
			}
			catch (Exception e)
			{
				// A truncated or malformed atom throws here and is logged, and parsing then
				// continues with the next atom.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(37 + 88, "") + e.toString());
				e.printStackTrace();
			}
			
			// Advances past the 4-byte atom header plus atomLen; for example, atomLen 20 at pos 8
			// moves to 32.
			pos += atomLen + 4;

			// Stops unless more than four bytes remain, since the next atom header could not be
			// read in full.
			if (pos + 4 >= buffer.length)
				break;
		}
	}

	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 25 * 9) + rtpTrack.getTrackId() + "" + len + Base64.copyValueOf("", 3 + 34) + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;
		
		// Padding is stripped first, so every length below excludes it.
		len = removeRTPPadding(buffer, offset, len);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		

		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimecode);

		setVideoCodecId(rtpTrack, 7);
		
		try
		{
			// The marker bit, the top bit of RTP header byte 1, ends a frame.
			boolean marker = ((buffer[offset + 1] >> 7) & 0x01) == 1;
			int rtpHeaderlen = skipRTPExtensions(buffer, offset, len, 12);

			int videoFourcc = 4;

			// TYPE
			int fragType = ((buffer[offset + rtpHeaderlen + 0] >> 2) & 0x03);
			
			// Flags from the first payload header byte: bit 1 ends a frame, bit 0 means an extra
			// block precedes the data; the top bit of byte 1 means a second block follows.
			boolean isEndOfFrame = ((buffer[offset + rtpHeaderlen + 0] >> 1) & 0x01) == 1;
			boolean isRef = (buffer[offset + rtpHeaderlen + 0] & 0x01) == 1;
			
			boolean isFirstData = ((buffer[offset + rtpHeaderlen + 1] >> 7) & 0x01) == 1;
			boolean hasPostData = ((buffer[offset + rtpHeaderlen + 2] >> 7) & 0x01) == 1;

			int idrPacketSize = 0;
			int postPacketSize = 0;
			
			int packetIndex = 0;

			if (isRef)
			{
				boolean isIDR = ((buffer[offset + rtpHeaderlen + videoFourcc + packetIndex] >> 7) & 0x01) == 1;
				boolean isInfo = ((buffer[offset + rtpHeaderlen + videoFourcc + packetIndex] >> 6) & 0x01) == 1;
				boolean isReset = ((buffer[offset + rtpHeaderlen + videoFourcc + packetIndex] >> 5) & 0x01) == 1;
				boolean isPayloadDescription = ((buffer[offset + rtpHeaderlen + videoFourcc + packetIndex] >> 4) & 0x01) == 1;

				// The block length in bytes 2-3 is rounded up to a multiple of 4: 13 becomes 16,
				// while 16 stays 16 because pad 4 is reset to 0. The first 4 bytes are the block's
				// own header, so idrPacketSize-4 bytes are the description.
				idrPacketSize = (((buffer[offset + rtpHeaderlen + videoFourcc + 2] & 0x00FF) << 8) + (buffer[offset + rtpHeaderlen + videoFourcc + 3] & 0x00FF));
				int pad = (4 - (idrPacketSize % 4));
				if (pad == 4)
					pad = 0;
					
				idrPacketSize += pad;

				// Collection happens only while no config is known and the whole block lies inside
				// the packet.
				if (!isCodecConfig(rtpTrack) && idrPacketSize >= 4 && (rtpHeaderlen + videoFourcc + idrPacketSize) <= len)
				{
					// The reset flag starts a new description; a later block is appended only when
					// its sequence number is exactly one past the previous one, so a lost packet
					// stops the collection.
					if (isReset)
					{
						pendingData = new byte[idrPacketSize-4];
						System.arraycopy(buffer, offset + rtpHeaderlen + videoFourcc + 4, pendingData, 0, pendingData.length);
						pendingSequence = sequence.longValue();
					}
					else if (pendingData != null && pendingSequence != -1 && sequence.longValue() == pendingSequence + 1)
					{
						// append the continuation to the collected description
						byte[] newPendingData = new byte[pendingData.length + idrPacketSize - 4];
						System.arraycopy(pendingData, 0, newPendingData, 0, pendingData.length);
						System.arraycopy(buffer, offset + rtpHeaderlen + videoFourcc + 4, newPendingData, pendingData.length, idrPacketSize - 4);
						pendingData = newPendingData;
						pendingSequence = sequence.longValue();
					}

					// The description flag ends collection: the gathered bytes are parsed once,
					// and pendingSequence is cleared so that later blocks cannot extend them.
					if (isPayloadDescription)
					{
						if (pendingData != null)
						{
							parsePayloadDescription(rtpTrack, pendingData);
							pendingData = null;
						}
						pendingSequence = -1;
					}
				}
				
				// packetIndex moves past the block whether or not its bytes were collected.
				packetIndex += idrPacketSize;
			}
			
			// The second block uses the same 16-bit length with padding to 4 and is skipped
			// entirely.
			if (isFirstData)
			{
				int postBlockSize = (((buffer[offset + rtpHeaderlen + videoFourcc + packetIndex + 2] & 0x00FF) << 8) + (buffer[(offset + rtpHeaderlen + videoFourcc + packetIndex + 3)] & 0x00FF));
				int pad = (4 - (postBlockSize % 4));
				if (pad == 4)
					pad = 0;
				postBlockSize += pad;

				packetIndex += postBlockSize;
			}
			
			if (waitForFirstEnd)
			{
				// A marker packet sets the resync point, so the next packet starts a fresh frame;
				// frameCount counts the packets discarded while waiting.
				if (marker)
				{
					frameTimestamp = rolloverTimestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				frameCount++;
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 9 * 45) + frameCount);
			}
			else
			{
				long currentSequence = sequence.longValue();
				if (lastSequence != -1 && (lastSequence + 1L) != currentSequence)
				{
					boolean reset = false;
					
					// With exactly one packet lost, the partial frame is flushed, but resync is
					// forced only when the lost packet fell inside a frame: no frame was open, or
					// the previous packet has the same timestamp as this one.
					if (currentSequence > lastSequence)
					{
						if (lastSequence + 2L == currentSequence)
						{
							reset = true;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 669 / 185) + currentSequence + Base64.copyValueOf("", 500 / 144) + lastSequence);

							// If we haven't received the first packet yet, then go back into synch using this one.
							if (frameTimestamp == -1 || currentPacket == null || frameTimestamp == rolloverTimestamp.get())
							{
								waitForFirstEnd = true;
								frameCount = 0;
							}
						}
						else
						{
							// A larger gap always flushes and waits for the next marker.
							reset = true;
							waitForFirstEnd = true;
							frameCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 74 - 30) + currentSequence + Base64.copyValueOf("", 1104 / 251) + lastSequence);
						}
						
						if (reset)
						{
							if (currentPacket != null)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(72 + 37, ""));
								// The incomplete frame still goes to sendPacket, with the third
								// argument true.
								sendPacket(rtpTrack, currentPacket, true);
							}
							currentPacket = null;
						}
					}
					else
					{
						// A duplicate or late packet (for example 99 after 100) is dropped without
						// changing any state.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(361 / 81, "") + currentSequence + FileChunk.getChars(57 * 61, "") + lastSequence);
						return;
					}
					
					// After a forced resync, this packet is discarded as well.
					if (waitForFirstEnd)
					{
						currentPacket = null;
						return;
					}
					
				}

				frameTimestamp = rolloverTimestamp.get();
				lastSequence = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1176 / 181, "") + (len - (rtpHeaderlen + videoFourcc + packetIndex)) + Base64.copyValueOf("", 99 - 24) + rolloverTimestamp + Base64.copyValueOf("", 1317 / 227) + marker + FileChunk.getChars(29 * 3, "") + sequence.longValue());

				// The data starts after the RTP header, the 4-byte payload header and any skipped
				// blocks; a packet with nothing left adds no fragment.
				if ((rtpHeaderlen + videoFourcc + packetIndex) < len)
				{
					if (currentPacket == null)
					{
						// The frame type and timecode come from the first packet of the frame:
						// type 1 if its end-of-frame flag is set, otherwise 2.
						int frameType = isEndOfFrame ? 1 : 2;
						
						currentPacket = new RTPPacket();
						currentPacket.setType(9);
						currentPacket.setCodec(7);
						currentPacket.setFrameType(frameType);
						currentPacket.setTimecode(rolloverTimestamp.get());
					}

					RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + rtpHeaderlen + videoFourcc + packetIndex, len - (rtpHeaderlen + videoFourcc + packetIndex));
					currentPacket.addFragment(fragment);
				}
				
				// The marker completes the frame, and the next packet starts a new one.
				if (marker && currentPacket != null)
				{
					sendPacket(rtpTrack, currentPacket, false);
					currentPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			// Sequence and timestamp state has already been updated, so a malformed packet is
			// logged and skipped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(44 + 48, "") + e.toString());
			e.printStackTrace();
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
		// Returns -1 until a frame timestamp exists and RTCP sync is ready for it; after that, the
		// value is converted using the track's timescale.
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,frameTimestamp))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, rtpTrack.getTimescale());
		}
		return -1;
	}
}
