/*
 * Turns RTP packets carrying AAC access units (AUs) behind an AU-header section into timed audio
 * packets. Each RTP packet is checked against its SSRC and stripped of padding and extensions. Its
 * AU headers are then read bit by bit to get each AU's size, index and timing deltas. The header
 * field widths come from track info and are fixed once a size or index width is found. Each AU
 * that fits becomes its own packet, and a leading 7-byte ADTS header is stripped after supplying
 * the codec config. Nothing is written until the RTCP handler reports time sync, and startup must
 * run first so RTCP events can reach this class as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Serves as IRTPTimecodeProvider through getAdjTimecode, which reports the last processed timecode
 * in the same converted timeline that written packets use.
 */
public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced write, even when the track has no codec config, so the
	 * config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Holds the AU being assembled. It is reset to null after each write or drop, so every AU with
	 * a positive size gets a fresh packet.
	 */
	private RTPPacket currentPacket = null;
	
	/**
	 * Stays false while neither sizeLength nor indexLength is positive. Until then every packet
	 * re-reads track info and no AU is emitted.
	 */
	private boolean paramsParsed = false;
	private int auHeadersLength = 0;
	/**
	 * Extra bytes skipped before AU data, on top of the in-band AU-headers section. It is derived
	 * from the track-info header length; 13 bits gives 1 + 1 + 2 = 4.
	 */
	private int headerBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int streamStateIndication = 0;
	private int ctsDeltaLengthField = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessIndication = 0;
	private int auxiliaryDataSizeLength = 0;
	
	/**
	 * -1 means no packet has completed processing yet, and getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	/**
	 * Receives each packet's 32-bit RTP timestamp and is then moved forward with setAbs for each
	 * later AU in the same packet.
	 */
	private RolloverLong rolloverTimecode = new RolloverLong(32);

	public RTPDePacketizerMPEG4AAC()
	{
		super();
	}
	
    /**
     * Defaults to false and can be overridden by a boolean property in init.
     */
    private boolean forceCodecConfig = false;
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-14 - -27, ""));
    	
       	// The current field value is passed as the default, so a missing property leaves it false.
       	forceCodecConfig = properties.getPropertyBoolean(Base64.copyValueOf("", 96 + 5), forceCodecConfig);
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the codec is not checked here.
		return track.isAudio();
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress origin, RTPTrack videoTrack, byte[] buffer, int bufferOffset, int bufferLen)
	{
		if (debugLog)
		{
			int bytesLen = Math.min(bufferLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -3 - 8) + videoTrack.getTrackId() + "" + bufferLen + FileChunk.getChars(43 - 41, "") + DebugUtils.formatBytesShort(buffer, bufferOffset, bytesLen) + "");
		}
		
		// RTCP packets from an unexpected SSRC are dropped before they can affect time sync.
		if (!checkRTCPSSRC(origin, videoTrack, buffer, bufferOffset, bufferLen))
			return;
		
		rtcpHandler.handleRTCPPacket(origin, videoTrack, buffer, bufferOffset, bufferLen);
	}

	/**
	 * Returns def when the key is absent or its value does not parse as an int; for example, "abc"
	 * yields def.
	 */
	private final int getTrackInfoInt(RTPTrack videoTrack, String name, int def)
	{
		int val = def;
		String valStr = videoTrack.getTrackInfo(name);
		if (valStr != null)
		{
			try
			{
				val = Integer.parseInt(valStr);
			}
			catch(Exception e)
			{
				val = def;
			}
		}
		return val;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress origin, RTPTrack videoTrack, byte[] buffer, int bufferOffset, int bufferLen)
	{
		if (debugLog)
		{
			int bytesLen = Math.min(bufferLen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(35 * 31, "") + videoTrack.getTrackId() + "" + bufferLen + Base64.copyValueOf("", -39 - 63) + DebugUtils.formatBytesShort(buffer, bufferOffset, bytesLen) + "");
		}

		if (!checkRTPSSRC(origin, videoTrack, buffer, bufferOffset, bufferLen))
			return;

		// Padding is removed before sequence tracking and parsing, so bufferLen covers only header
		// plus payload.
		bufferLen = removeRTPPadding(buffer, bufferOffset, bufferLen);

		sequence.handleRTPPacket(videoTrack, buffer, bufferOffset, bufferLen);
		
		int headerOffset = 0;
		// Bytes 4 to 7 of the fixed RTP header hold the big-endian timestamp.
		long timecode = BufferUtils.byteArrayToLong(buffer, bufferOffset + 4, 4);
		rolloverTimecode.set(timecode);
		
		this.setAudioCodecId(videoTrack, 10);

		try
		{
			// The marker bit is the top bit of byte 1; it is only logged.
			boolean marker = (buffer[bufferOffset + 1] >> 7 & 0x01) == 1 ? true : false;

			// Parsing starts after the fixed 12-byte header plus any extensions. The returned
			// offset is relative to bufferOffset and points at the AU-headers-length field.
			headerOffset = skipRTPExtensions(buffer, bufferOffset, bufferLen, 12);
			
			if (!paramsParsed)
			{
				this.auHeadersLength = getTrackInfoInt(videoTrack, Base64.copyValueOf("", 372 / 100), 0);
				this.constantSize = getTrackInfoInt(videoTrack, FileChunk.getChars(61 * 5, ""), 0);
				this.constantDuration = getTrackInfoInt(videoTrack, FileChunk.getChars(-13 + 40, ""), 0);
				this.streamStateIndication = getTrackInfoInt(videoTrack, FileChunk.getChars(343 / 63, ""), 0);
				this.ctsDeltaLengthField = getTrackInfoInt(videoTrack, FileChunk.getChars(564 / 148, ""), 0);
				this.sizeLength = getTrackInfoInt(videoTrack, FileChunk.getChars(445 / 99, ""), 0);
				this.indexLength = getTrackInfoInt(videoTrack, Base64.copyValueOf("", 28 - -25), 0);
				this.indexDeltaLength = getTrackInfoInt(videoTrack, Base64.copyValueOf("", 438 / 126), 0);
				this.ctsDeltaLength = getTrackInfoInt(videoTrack, FileChunk.getChars(35 - -36, ""), 0);
				this.dtsDeltaLength = getTrackInfoInt(videoTrack, Base64.copyValueOf("", 397 / 116), 0);
				this.randomAccessIndication = getTrackInfoInt(videoTrack, FileChunk.getChars(10 - 56, ""), 0);
				this.auxiliaryDataSizeLength =  getTrackInfoInt(videoTrack, Base64.copyValueOf("", 108 - 11), 0);
				
				// Computes ceil(bits/8) plus 2 bytes for the length field.
				if (auHeadersLength > 0)
					headerBytes = auHeadersLength/8 + (auHeadersLength % 8 > 0 ? 1 : 0) + 2;
				
				if (sizeLength+indexLength > 0)
					paramsParsed = true;
				
				if (paramsParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(59 * 51, "")+auHeadersLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(25 - 14, "")+constantSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(83 + 44, "")+constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 12 - -58)+streamStateIndication);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(227 / 33, "")+ctsDeltaLengthField);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 224 / 37)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 111 + 61)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -19 - -36)+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(31 - 41, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(29 + 41, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 92 - 64)+randomAccessIndication);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 60 - -42)+auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 43 + 68)+auHeadersLength);
				}
			}
			
			if (paramsParsed)
			{
				int trackTimescale = videoTrack.getTimescale();
			
	        	int auCount = 0;
	        	// The first two payload bytes give the AU-header section length in bits,
	        	// big-endian. Converted to bytes and including the field itself, 16 bits gives 2 +
	        	// 0 + 2 = 4. If that exceeds the payload, the reader stays null and the packet
	        	// yields no AUs.
	        	int auHeadersLengthBits = ((int)buffer[bufferOffset+headerOffset]&0xFF) << 8;
	        	auHeadersLengthBits = auHeadersLengthBits | ((int)buffer[bufferOffset+headerOffset+1]&0xFF);
	        	int auHeadersLengthBytes = (auHeadersLengthBits/8) + (auHeadersLengthBits%8 > 0 ? 1 : 0) + 2;
	        	BitReader auHeadersBitReader = null;
	        	if (auHeadersLengthBytes <= bufferLen-headerOffset)
	        	{
	        		byte[] auHeadersBytes = new byte[auHeadersLengthBytes-2];
	            	System.arraycopy(buffer, bufferOffset+headerOffset+2,auHeadersBytes,0, auHeadersLengthBytes-2);
	            	auHeadersBitReader = new BitReader(auHeadersBytes);
	        	}
	        	
	        	boolean firstSample = true;
	        	int auIndex = 0;
	        	int auOffset = 0;
	        	int ctsDelta = 0;

	        	long auStartTimecode = rolloverTimecode.get();

	        	// Each pass reads one AU header. Any field that lacks enough remaining bits ends
	        	// the loop without emitting that AU.
	        	while(auHeadersBitReader != null)
	        	{
	            	int auSize = 0;
	            	// The size comes from sizeLength bits, else from constantSize, else it is 0. A
	            	// size of 0 emits nothing and leaves auOffset unchanged.
	            	if (sizeLength > 0)
	            	{
	            		if (auHeadersBitReader.remaining() < sizeLength)
	            			break;
	            		
	            		auSize = auHeadersBitReader.getInt(sizeLength);
	            	}
	            	else if (constantSize > 0)
	            		auSize = constantSize;
	            	
	            	// The first AU carries an absolute index, and later AUs add index deltas to it
	            	// cumulatively.
	            	if (firstSample && indexLength >0)
	            	{
	            		if (auHeadersBitReader.remaining() < indexLength)
	            			break;

	            		auIndex = auHeadersBitReader.getInt(indexLength);
	            	}
	            	else if (!firstSample && indexDeltaLength > 0)
	            	{
	            		if (auHeadersBitReader.remaining() < indexDeltaLength)
	            			break;

	            		auIndex += auHeadersBitReader.getInt(indexDeltaLength);
	            	}
	            	
	            	ctsDelta = 0;
	            	int ctsFlag = 0;
	            	// A 1-bit flag precedes the signed CTS delta, and the delta is present only
	            	// when the flag is set; the same applies to DTS below.
	            	if (ctsDeltaLength > 0)
	            	{
	            		if (auHeadersBitReader.remaining() < 1)
	            			break;
	            		
	            		ctsFlag = auHeadersBitReader.getBit();
	            		if (ctsFlag > 0)
	            		{
	                		if (auHeadersBitReader.remaining() < ctsDeltaLength)
	                			break;
	            			
	            			ctsDelta = auHeadersBitReader.getIntSigned(ctsDeltaLength);
	            		}
	            	}	
	            	
	            	int dtsDelta = 0;
	            	int dtsFlag = 0;
	            	if (dtsDeltaLength > 0)
	            	{
	            		if (auHeadersBitReader.remaining() < 1)
	            			break;

	            		dtsFlag = auHeadersBitReader.getBit();
	            		if (dtsFlag > 0)
	            		{
	            			if (auHeadersBitReader.remaining() < dtsDeltaLength)
	            				break;
	            			
	            			dtsDelta = auHeadersBitReader.getIntSigned(dtsDeltaLength);
	            		}
	            	}	

	            	int randomAccessBit = 0;
	               	if (randomAccessIndication > 0)
	               	{
	               		if (auHeadersBitReader.remaining() < 1)
	               			break;
	                	randomAccessBit = auHeadersBitReader.getBit();
	               	}

	               	int auxiliaryDataSize = 0;
	               	if (auxiliaryDataSizeLength > 0)
	               	{
	               		if (auHeadersBitReader.remaining() < auxiliaryDataSizeLength)
	               			break;
	                	auxiliaryDataSize = auHeadersBitReader.getInt(auxiliaryDataSizeLength);
	               	}

	            	// The first AU keeps the RTP timestamp. Without a CTS delta, each later AU
	            	// advances by constantDuration or samplesPerFrame: with start 1000 and 1024
	            	// samples, AUs get 1000, 2024, 3048. With a CTS delta, the offset makes the
	            	// result equal auStartTimecode + ctsDelta.
	            	if (!firstSample)
	            	{
	            		long startTimecode = rolloverTimecode.get();
	            		long offset = 0;
	            		if (ctsFlag == 0)
	            			offset = ((constantDuration > 0 ? constantDuration : videoTrack.getSamplesPerFrame()));
	            		else
	            			offset = auStartTimecode + ctsDelta - startTimecode;
	            		rolloverTimecode.setAbs(startTimecode + offset);
	            	}
	            		
	            	// The DTS delta is applied after the CTS-based timecode and shifts the stored
	            	// value for all later AUs too.
	            	if (dtsFlag > 0)
	            		rolloverTimecode.setAbs(rolloverTimecode.get() + dtsDelta);
	        	
	            	if (debugLog)
	        			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(62 + 119, "")+marker+FileChunk.getChars(9 + 100, "")+rolloverTimecode.get()+Base64.copyValueOf("", 17 * 37)+auSize+FileChunk.getChars(167 / 38, "")+auIndex+FileChunk.getChars(-53 - 21, "")+ctsDelta+FileChunk.getChars(1254 / 194, "")+dtsDelta+Base64.copyValueOf("", 11 * 37)+randomAccessBit+FileChunk.getChars(-6 - -50, "")+auxiliaryDataSize);

	            	if (auSize > 0)
	            	{
	            		// The AU is emitted only if it fits in the remaining payload. Otherwise it
	            		// is skipped, but auOffset still advances.
	            		if (bufferLen-(headerOffset+auHeadersLengthBytes+headerBytes+auOffset) >= auSize)
	            		{
		            		if (currentPacket == null)
		            		{
		            			// Type 8 and codec 10 mark it as audio, and the AU's own timecode
		            			// is used.
		            			currentPacket = new RTPPacket();
		            			currentPacket.setType(8);
		            			currentPacket.setCodec(10);
		            			currentPacket.setFrameType(15);
		            			currentPacket.setTimecode(rolloverTimecode.get());
		            		}
		            		
		            		RTPPacketFragment fragment = new RTPPacketFragment(buffer, bufferOffset+headerOffset+auHeadersLengthBytes+headerBytes+auOffset, auSize);
		            		currentPacket.addFragment(fragment);
		          
		            		RTPPacketFragment firstFragment = currentPacket.getFragments().get(0);
							if (firstFragment != null)
							{
			            		// Seven bytes are the minimum for an ADTS header. The decoded
			            		// frame size must equal the packet size before the header is
			            		// treated as ADTS.
			            		if (firstFragment.getLen() >= 7)
			            		{
			            			AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
			            			if (aacFrame != null)
			            			{
				            			if (debugLog)
				            				WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", -9 - 59)+currentPacket.getSize()+Base64.copyValueOf("", 931 / 157)+aacFrame.toString());

				            			// the first fragment starts with a 7-byte ADTS header: take the codec config from it and strip it
				            			if (aacFrame.getSize() == currentPacket.getSize())
				            			{
				            				// An existing track codec config is kept. Otherwise a
				            				// 2-byte config is encoded from the ADTS fields.
				            				if (videoTrack.getCodecConfig() == null)
				            				{
				            					byte[] audioSpecificConfig = new byte[2];
				            					AACUtils.encodeAACCodecConfig(aacFrame, audioSpecificConfig, 0);
				            					videoTrack.setCodecConfig(audioSpecificConfig);
				            				}
				            				
				            				// The fragment and the packet size are both reduced by
				            				// 7 so they stay consistent.
				            				firstFragment.setOffset(firstFragment.getOffset()+7);
				            				firstFragment.setLen(firstFragment.getLen()-7);
				            				
				            				currentPacket.setSize(currentPacket.getSize()-7);
				            			}
			            			}
			            		}
							}
							
							
		        			// Before time sync, the AU is discarded rather than queued, and a
		        			// missing-RTCP warning check runs.
		        			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(videoTrack,currentPacket.getTimecode());
		            		if (!timeSyncReady)
		            		{
		            			currentPacket = null;
		            			
		            			if (!timeSyncReady)
		            				checkRTCPMissingWarning();
		            		}
		            		else
		            		{
		            			// The RTP timecode is mapped with the track timescale into the
		            			// shared timeline used for writing.
		            			long convertedTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimecode.get(), trackTimescale);
		            				
		            			if (codecConfigPending)
		            			{
		            				byte[] codecConfig = videoTrack.getCodecConfig();
		            				if (codecConfig != null)
		            				{
		            					if (debugLog)
		            					{
		            						WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(276 / 77, "") + DebugUtils.formatBytesShort(codecConfig));

		            						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		            						if (aacFrame != null)
		            							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(12 - 56, "") + aacFrame.toString());
		            					}
		            					
		    							RTPUtils.writeCodecConfig(videoTrack, convertedTimecode, codecConfig);
		            					
		            				}
		            				
		            				codecConfigPending = false;
		            			}
		            			
		            			if (debugLog)
		            				currentPacket.setDebugLog(true);
		            			
		                		// After writing, the packet is released so the next AU starts a
		                		// new one.
		                		currentPacket.write(videoTrack, convertedTimecode);
		    					currentPacket = null;
		            		}
	            		}
	            	}
	            	
	        		// auOffset accumulates sizes even of skipped AUs, keeping later AUs aligned
	        		// with the payload.
	        		auOffset += auSize;        		
	            	auCount++;
	            	firstSample = false;

	                // Stops once the bits consumed reach the declared AU-header length, ignoring
	                // leftover padding bits.
	                if (auHeadersBitReader.count() >= auHeadersLengthBits)
	                	break;
	        	}
			}
        	// Records the last AU's timecode, or the packet timestamp if there were no AUs. It is
        	// not updated when an exception escapes.
        	lastTimecode = rolloverTimecode.get();
		}
		catch (Exception e)
		{
			// Any parse failure, such as an index past a short buffer, drops the rest of the
			// packet. currentPacket may still hold a partly built AU.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.copyValueOf("", 676 / 182) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack videoTrack)
	{	
		// Registers the event handler with this as timecode provider before app-level RTCP
		// handling is set up.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}

	@Override
	public void shutdown(RTPTrack videoTrack)
	{
	}

	public long getAdjTimecode(RTPTrack videoTrack)
	{
		// Returns -1 before any packet, or while time sync is not ready for that timecode.
		if (lastTimecode == -1)
			return -1;
		
		if (rtcpHandler.isTimeSyncReady(videoTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, videoTrack.getTimescale());
		}
		return -1;
	}

}
