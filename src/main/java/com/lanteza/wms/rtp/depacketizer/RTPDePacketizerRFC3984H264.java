/*
 * Rebuilds H.264 frames from RTP packets carried in the RFC 3984 payload formats: single NAL
 * units, STAP-A aggregates and FU-A fragments, with each NAL unit stored behind a 4-byte
 * big-endian length. handleRTPPacket collects the fragments for one RTP timestamp into
 * currentPacket. When the timestamp changes, the open FU-A length is filled in and the frame goes
 * to sendPacket. sendPacket holds one frame back so it can re-time a frame whose timecode runs
 * backwards, then hands it to the base class. A forward sequence gap, or more than 30 gaps in a
 * row, discards input until a packet with the marker bit. startup sets the initial waiting state
 * and registers the RTCP listener that getAdjTimecode relies on.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks the packet sequence number; its longValue is compared with lastSequence to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] pendingBytesA = null;
	private byte[] pendingBytesB = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it.
	 */
	private long frameTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit.
	 */
	private boolean waitingForStart = false;
	private int waitCount = 0;
	private boolean unusedFlag = false;
	/**
	 * FU-A reassembly state: pendingHeader is a 5-byte array already added to the frame, and
	 * pendingLength is the NAL size it will receive once flushPendingHeader runs.
	 */
	private int pendingLength = 0;
	private byte[] pendingHeader = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Sticky: once the track has reported codec config, the track is not asked again.
	 */
	private boolean codecConfigFound = false;
	
	/**
	 * Timecode of the frame last passed to the base class; it is the lower bound when a held frame
	 * is re-timed.
	 */
	private long previousTimecode = -1L;
	/**
	 * Timestamp of the frame being assembled; a packet with a different timestamp closes that
	 * frame.
	 */
	private long lastTimestamp = -1L;
	
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket previousPacket = null;
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	/**
	 * When true, payloads are copied raw and start codes are turned into lengths in sendPacket.
	 */
	private boolean startCodesToLengths = false;
	
	public RTPDePacketizerRFC3984H264()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		// Reads a boolean property and falls back to the field's current value, false.
		startCodesToLengths = this.properties.getPropertyBoolean(Base64.copyValueOf("", -62 - -50), this.startCodesToLengths);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 27 + 35));
		
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts any video track.
		if (track.isVideo())
		{
			return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] rtcpBuff, int offset, int len)
	{
		if (debugLog)
		{
			int printLen = Math.min(len, 16); 
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 25 + 9) + rtpTrack.getTrackId() + "" + len + FileChunk.getChars(63 * 51, "") + DebugUtils.formatBytesShort(rtcpBuff,offset,printLen)+ "");
		}
		
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, rtcpBuff, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, rtcpBuff, offset, len);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Once codec config has been seen, this stays true even if the track later reports
		// otherwise.
		if (!codecConfigFound)
		{
			codecConfigFound = rtpTrack.isCodecConfig();
		}
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
		
	/**
	 * Fills the first four bytes of the open FU-A header with pendingLength, big-endian; the frame
	 * already refers to this array, so the length appears in place (1500 becomes 00 00 05 DC). It
	 * must run before a new NAL unit starts and before the frame is sent.
	 */
	private final void flushPendingHeader()
	{
		if (pendingHeader != null)
		{
			pendingHeader[0] = (byte)((pendingLength >> 24) & 0xff);
			pendingHeader[1] = (byte)((pendingLength >> 16) & 0xff);
			pendingHeader[2] = (byte)((pendingLength >>  8) & 0xff);		
			pendingHeader[3] = (byte)(pendingLength & 0xff);		
		}

		pendingHeader = null;		
		pendingLength = 0;
	}

	/**
	 * Creates a frame only if none is open, so the timecode is that of the frame's first stored
	 * packet; the frame type is always 1.
	 */
	private final void ensureCurrentPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			
			currentPacket = new RTPPacket();			
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}		
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, followed by
	 * the current time.
	 */
	public static String logTimeContext(RTPTrack rTrack)
	{
		String info = "";
		Date dt = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.copyValueOf("", 633 / 110), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dtstr = sdf.format(dt);
		if (rTrack == null)
			info += FileChunk.getChars(66 + 34, "");
		else
			info += rTrack.getStream().getStreamName();
		
		info = info + Base64.copyValueOf("", 51 - -4) + dtstr + Base64.copyValueOf("", 294 / 56);
		
		return info;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buff, int offset, int len)
	{			
		 
		if (debugLog)
		{
			int printLen = Math.min(len, 16); 
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 709 / 230) + rtpTrack.getTrackId() + "" + len + Base64.copyValueOf("", 415 / 99) + DebugUtils.formatBytesShort(buff,offset,printLen)+ "");
		}
			
		if (!checkRTPSSRC(remoteAddress, rtpTrack, buff, offset, len))
			return;
		
		// Trims the padding first, so every later offset and length excludes it.
		len = removeRTPPadding(buff, offset, len);
		
		sequence.handleRTPPacket(rtpTrack, buff, offset, len);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timestampVal = BufferUtils.byteArrayToLong(buff, offset + 4, 4);
		
		timestamp.set(timestampVal);
		
		setVideoCodecId(rtpTrack, 7);

		try
		{
			// All packets of one frame share a timestamp, so a change means the previous frame is
			// complete; clearing currentPacket makes the next stored payload start a new frame.
			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					flushPendingHeader();
					this.sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				lastTimestamp = timestamp.get();
			}

			// Starts after the fixed 12-byte RTP header and moves past any header extension.
			int headerLen = skipRTPExtensions(buff, offset, len, 12);

			// The marker bit is the top bit of the second header byte and flags a frame's last
			// packet.
			boolean marker = ((buff[offset + 1] >> 7) & 1) == 1;
			
			// The marker packet is dropped too; only the packet after it starts a frame, with
			// lastSequence as the baseline.
			if(waitingForStart)
			{
				// We're still waiting for the first frame end bit

				if (marker)
				{
					// We got the last NALU of the first frame.
					frameTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForStart = false;
				}
				waitCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 17 * 3) + waitCount);
			}
			else
			{
				long currentSeq = sequence.longValue();
				// Gap check. With lastSequence 100, packet 102 is a forward gap and starts
				// waiting, while packet 99 is late and dropped with the state left as is. After
				// more than 30 consecutive gaps, waiting starts whatever the direction.
				if (lastSequence != -1 && (lastSequence + 1) != currentSeq) {
					outOfOrderCount++;
					if (outOfOrderCount > 30) {
						waitingForStart = true;
						waitCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 642 / 111) + currentSeq + FileChunk.getChars(-3 - -21, "") + lastSequence + Base64.copyValueOf("", 492 / 82) + outOfOrderCount);
					} else {
						if (currentSeq > lastSequence) {
							waitingForStart = true;
							waitCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", -34 - 1) + currentSeq + Base64.copyValueOf("", -32 - 47) + lastSequence + Base64.copyValueOf("", 19 * 49) + outOfOrderCount);
						} else {
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(61 * 13, "") + currentSeq + FileChunk.getChars(-59 - -8, "") + lastSequence + FileChunk.getChars(828 / 168, "") + outOfOrderCount);
							return;
						}
					}
					
					if (waitingForStart)
					{
						this.currentPacket = null;
						// Resets the baseline to this packet so that waiting does not count the
						// same gap again.
						this.lastSequence = sequence.longValue();
						return;
					}
				}
				frameTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
		
				// A header-only packet still advances the sequence baseline but adds no data.
				if (headerLen >= len)
					return;
								
				if (startCodesToLengths)
				{
					ensureCurrentPacket(timestamp.get());
					
					// copy payload raw into the frame container; start codes are converted to lengths in sendPacket()
					RTPPacketFragment fragment = new RTPPacketFragment(buff, offset+headerLen, len - headerLen);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The NAL type is the low 5 bits of the first payload byte.
					int type = buff[offset + headerLen + 0] & 0x1f;
				
					// NAL type 30: skip the 12 bytes in front of the actual NAL unit
					if (type == 30)
					{
						headerLen += 12;
						type = buff[offset + headerLen + 0] & 0x1f;			
					}
					
					// A single NAL unit is stored behind its length; a 300-byte unit gets the
					// prefix 00 00 01 2C.
					if ((type >= 0)  && (type <= 23)) // single NALU packet
					{
						int payloadLen = len - headerLen;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 576 / 84) + marker + Base64.copyValueOf("", 1523 / 228) + timestamp.get() + Base64.copyValueOf("", 970 / 189) + payloadLen);

						if (payloadLen > 0)
						{
							ensureCurrentPacket(timestamp.get());
							// Closes any open FU-A before this NAL unit so that the fragment's
							// length is fixed first.
							flushPendingHeader();
							
							byte[] payloadLenBytes = new byte[4];
							payloadLenBytes[0] = (byte)((payloadLen >> 24) & 0xff);
							payloadLenBytes[1] = (byte)((payloadLen >> 16) & 0xff);
							payloadLenBytes[2] = (byte)((payloadLen >>  8) & 0xff);		
							payloadLenBytes[3] = (byte)(payloadLen & 0xff);

							RTPPacketFragment fragment = new RTPPacketFragment(payloadLenBytes, 0, payloadLenBytes.length);
							this.currentPacket.addFragment(fragment);	
							
							fragment = new RTPPacketFragment(buff, offset + headerLen, len - headerLen);
							this.currentPacket.addFragment(fragment);	
						}
					}
					else if (type == 24) // STAP-A
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 114 + 111) + marker + FileChunk.getChars(43 * 63, "") + timestamp.get());
						
						// Skips the 1-byte STAP-A header; each aggregated unit is a 2-byte size
						// followed by its NAL unit. With maxLen 20 and two 8-byte units, curLen
						// goes 2, 10, 12, 20 and the loop ends.
						int maxLen = len - headerLen - 1;
						int startOffset = offset + headerLen + 1;
						int curLen = 0;
						do
						{
							if (maxLen - curLen < 2)
								break;
	
							int nalSize = BufferUtils.byteArrayToInt(buff, startOffset + curLen, 2); // length
							if (nalSize == 0)
								break;
	
							curLen += 2;
	
							// An oversized unit is not stored; adding its size pushes curLen past
							// maxLen and ends the loop.
							if (nalSize > 0 && nalSize <= (maxLen-curLen))
							{						
								int nalType = buff[startOffset + curLen]  & 0x1f;
	
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 734 / 170) + marker + Base64.copyValueOf("", 13 * 5) + timestamp.get() + Base64.copyValueOf("", 5 - -36) + nalSize);
	
								// Only types 1 to 23 are stored, excluding 14.
								if ((nalType >= 1) && (nalType <= 23)) {
									if (nalType == 14)
									{
	                                    // NAL type 14 is skipped
									}
									else
									{
										ensureCurrentPacket(timestamp.get());
										flushPendingHeader();
	
										byte[] payloadLenBytes = new byte[4];
										payloadLenBytes[0] = (byte)((nalSize >> 24) & 0xff);
										payloadLenBytes[1] = (byte)((nalSize >> 16) & 0xff);
										payloadLenBytes[2] = (byte)((nalSize >>  8) & 0xff);		
										payloadLenBytes[3] = (byte)(nalSize & 0xff);
		
										RTPPacketFragment fragment = new RTPPacketFragment(payloadLenBytes, 0, payloadLenBytes.length);
										this.currentPacket.addFragment(fragment);	
										
										fragment = new RTPPacketFragment(buff, startOffset + curLen, nalSize);
										this.currentPacket.addFragment(fragment);	
										
									}
								}
							}
	
							curLen += nalSize;
	
						} while (curLen < maxLen);
					}
					else if (type == 28) // FU-A
					{
						// An FU-A needs both the FU indicator and the FU header bytes.
						if (headerLen + 1 < len)
						{
							// The S bit marks the first fragment of a NAL unit
							boolean start = ((buff[offset + headerLen + 1] >> 7) & 1) == 1;
		
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-44 - 13, "") + marker + FileChunk.getChars(-36 - 46, "") + timestamp.get() + Base64.copyValueOf("", -36 - -4) + start);

							ensureCurrentPacket(timestamp.get());
							
							if (start)
							{						
								flushPendingHeader();
		
								// Rebuilds the NAL header from the F and NRI bits of the indicator
								// and the type bits of the FU header; indicator 0x7C with header
								// 0x85 gives 0x65.
								int header = ((buff[offset + headerLen + 0] & 0xff) & 0xe0) | ((buff[offset + headerLen + 1] & 0xff) & 0x1f);
								
								pendingHeader = new byte[5];
								// Counts the rebuilt header byte plus this fragment's payload,
								// which is everything after the two FU bytes.
								pendingLength += (len - headerLen - 2) + 1;
								pendingHeader[4] = (byte)(header & 0xff);
		
								RTPPacketFragment fragment = new RTPPacketFragment(pendingHeader, 0, pendingHeader.length);
								this.currentPacket.addFragment(fragment);	
							}
							else
								pendingLength = pendingLength + (len-headerLen-2);					
							
							// Start and continuation fragments both append the payload that
							// follows the two FU bytes.
							RTPPacketFragment fragment = new RTPPacketFragment(buff, offset+headerLen+2, len-headerLen-2);
							this.currentPacket.addFragment(fragment);	
		
						}
					}
					else if (type == 25)
					{
						// These types are not reassembled and only log a throttled warning.
						if (this.logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.copyValueOf("", -40 - -35));						
					}
					else if (type == 26)
					{
						if (this.logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.copyValueOf("", 486 / 118));						
					}
					else if (type == 27)
					{
						if (this.logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(4 - 25, ""));						
					}
					else if (type == 29)
					{
						if (this.logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.copyValueOf("", 767 / 198));						
					}
	
				}

			}
		}
		catch(Exception e)
		{
			// Any failure is logged, and the frame state stays as it was for the next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(724 / 199, "") + e.toString());
			e.printStackTrace();

		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		// Must run before packets arrive: it sets the initial waiting state and makes this object
		// the timecode source for RTCP events.
		waitingForStart = rtpTrack.isWaitForFirstEnd();
		
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		}
		
		return -1;
	}

	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean isConfig)
	{
		// Conversion is done on the whole assembled frame just before it is queued.
		if (startCodesToLengths)
			rtpPacket.h264StartCodesToLengths();
		
		RTPPacket sendPacket = null;
			
		// Packets are sent one behind. If the new packet has an earlier
		// timecode than the held one, the held packet is re-timed between
		// the last sent packet and the new one, and its original time is
		// kept as time offset.
		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			long timecode = sendPacket.getTimecode();
			long thisTimecode = rtpPacket.getTimecode();
			
			// Example: last sent 1000, held 3000, new 2000; the held frame is re-timed to 1500,
			// and its offset becomes the synced 3000 minus the synced 1500.
			if (thisTimecode < timecode)
			{
				long newTimecode = thisTimecode;
				long oldTimecode = timecode;
				
				if (previousTimecode != -1)
					newTimecode = (previousTimecode + thisTimecode) / 2;
				
				int timeScale = rtpTrack.getTimescale();
				
				long newTimecodeTsSync = rtcpHandler.convertTimeSyncTimecode(newTimecode, timeScale);
				long oldTimecodeTsSync = rtcpHandler.convertTimeSyncTimecode(oldTimecode, timeScale);
				
				sendPacket.setTimecode(newTimecode);
				sendPacket.setTimeoffset(oldTimecodeTsSync - newTimecodeTsSync);
			}
		}
		
		// The newest frame is always held, so the latest frame is forwarded only when another one
		// follows.
		previousPacket = rtpPacket;			
		
		if (sendPacket != null)
		{			
			// Records the timecode actually sent, which may be the re-timed value.
			previousTimecode = sendPacket.getTimecode();

			super.sendPacket(rtpTrack, sendPacket, isConfig);
		}
	}
	
}
