/*
 * Turns RTP packets carrying LATM-framed AAC audio into individual audio frames written to the
 * track, each with a timecode adjusted by RTCP. Before the first frame is handled, the codec setup
 * is taken from the track's hex config string. That string is parsed bit by bit through
 * readStreamMuxConfig, readAudioSpecificConfig and readGASpecificConfig, and a fixed default is
 * used if no config can be loaded. handleRTPPacket then splits each payload into frames using the
 * parsed frame-length mode. It writes the two-byte codec config once, before the first frame. The
 * running timecode is shared with getAdjTimecode, which serves RTCP-based timecode queries once
 * startup has registered this object.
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

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	/**
	 * Cleared after the codec config has been written once, so it goes out only before the first
	 * frame that is actually written, not before every packet.
	 */
	private boolean sendCodecConfig = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds -1 until handleRTPPacket has finished with a packet; getAdjTimecode treats -1 as
	 * meaning no timecode is known yet.
	 */
	private long lastTimecode = -1;

	/**
	 * Once set, loadConfigFromTrack is never tried again, even if the config came from the default
	 * fallback.
	 */
	private boolean codecConfigReady = false;
	private boolean usingDefaultConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Tracks a 32-bit RTP timestamp that can roll over, so values keep increasing across
	 * wraparound; it is reset from every packet header and then advanced frame by frame.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 19 - -60));
	}

	/**
	 * Accepts only audio tracks whose sample type, compared in lower case, starts with a fixed
	 * prefix; a null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 3 * 43)))
			return true;
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(823 / 122, "") + track.getTrackId() + "" + len + FileChunk.getChars(261 / 72, "") + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// Packets whose SSRC fails the base-class check are dropped before they reach the shared
		// RTCP handler.
		if (!checkRTCPSSRC(sender, track, buf, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, buf, offset, len);
	}
	
	/**
	 * Reads a 2-bit count n, then n+1 bytes in big-endian order; for example, bits 01 followed by
	 * bytes 0x01 0x02 give 0x0102 = 258.
	 */
	private final int readEscapedValue(BitReader bitReader)
	{
		int nBits = bitReader.getInt(2);
		int value = 0;
		for(int i=0;i<=nBits;i++)
		{
			value <<= 8;
			value += bitReader.getInt(8);
		}
		return value;
		
	}
	
	/**
	 * Reads the general audio config fields that follow the channel configuration; an exception is
	 * logged and the partly filled object is returned rather than thrown.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig config)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{			
			// General configuration
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				// Core coder delay
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			}
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			
			if (config.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 45 * 3));
			
			// Layer number
			if (config.audioObjectType == 6 || config.audioObjectType == 20)
				gaSpecificConfig.layerNr = bitReader.getInt(3);
			
			// Extended configuartion
			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(347 / 77, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(59 * 37, "") +ex.toString());
			ex.printStackTrace();
		}
		
		return gaSpecificConfig;
	}
	
	/**
	 * Parses the fields in stream order: object type, sampling frequency, channel configuration,
	 * an optional SBR block, then the type-specific config. The order matters because each field's
	 * position depends on the values read before it.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig config = new AudioSpecificConfig();
		
		try
		{			
			// Audio Object Type
			config.audioObjectType = bitReader.getInt(5);
			// Object type 31 is an escape: six more bits are read and added to 32, so an escape
			// value of 3 gives type 35.
			if (config.audioObjectType == 31)
				config.audioObjectType = 32 + bitReader.getInt(6);
			
			// Sampling frequency index
			config.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 0xF means the frequency is sent as a literal 24-bit value instead of being
			// looked up in AAC_SAMPLERATES.
			if (config.samplingFrequencyIndex == 0xF)
				config.samplingFrequency = bitReader.getInt(24);
			else
				config.samplingFrequency = AACUtils.AAC_SAMPLERATES[config.samplingFrequencyIndex];
			
			// Channel configuration
			config.channelConfiguration = bitReader.getInt(4);
			
			// SBR extension
			if (config.audioObjectType == 5)
			{
				// Save the original object audio type
				config.extAudioObjectType = config.audioObjectType;
				
				// Flag SBR present
				config.sbrPresent = 1;
				
				// Extended sampling frequency index
				config.extSamplingFrequencyIndex = bitReader.getInt(4);
				if (config.extSamplingFrequencyIndex == 0xF)
					config.extSamplingFrequency = bitReader.getInt(24);
				else
					config.extSamplingFrequency = AACUtils.AAC_SAMPLERATES[config.extSamplingFrequencyIndex];
				
				// Audio object type
				config.audioObjectType = bitReader.getInt(5);
				if (config.audioObjectType == 31)
					config.audioObjectType = 32 + bitReader.getInt(6);
			}
			
			switch (config.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					// GA specific config
					config.gaSpecificConfig = readGASpecificConfig(bitReader, config);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 1 - -47) + config.audioObjectType);
					break;
			}
			
			// Types 17 through 27 only trigger a warning; no further fields are parsed for them.
			switch (config.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(52 - 3, ""));
					break;
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 33 * 35) +ex.toString());
			ex.printStackTrace();
		}
		
		return config;
	}
	
	/**
	 * Parses only the audioMuxVersionA == 0 layout. Only the first layer of the first program is
	 * really used, because both loops break once more than one is signalled. Each layer without
	 * sameStreamConfig replaces audioSpecificConfig.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		
		StreamMuxConfig config = new StreamMuxConfig();
		
		try
		{
			// AudioMuxVersion
			config.audioMuxVersion = bitReader.getInt(1);
			
			// AudioMuxVersionA
			config.audioMuxVersionA = 0;
			if (config.audioMuxVersion == 1)
				config.audioMuxVersionA = bitReader.getInt(1);
			
			if (config.audioMuxVersionA == 0)
			{
				// taraBuffer
				config.taraBufferFullness = 0;
				if (config.audioMuxVersion == 1)
					config.taraBufferFullness = readEscapedValue(bitReader);
				
				// allStreamsSameTimeFraming
				config.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if(config.allStreamsSameTimeFraming == false)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(23 * 3, "") + config.allStreamsSameTimeFraming);
				
				// numSubFrames
				config.numSubFrames = bitReader.getInt(6);
				
				// numProgram
				config.numProgram = bitReader.getInt(4);
				
				// Read program settings
				for (int prog = 0; prog <= config.numProgram; prog++)
				{
					// Number of layers
					int numLayers = bitReader.getInt(3);
					
					// Layers
					for (int lay = 0; lay <= numLayers; lay++)
					{
						boolean sameStreamConfig = false;
						// The very first layer of the first program always carries its own config,
						// so the flag is read only for later entries.
						if (prog > 0 || lay > 0)
							sameStreamConfig = bitReader.getInt(1) == 1;
						
						if (sameStreamConfig == false)
						{
							if (config.audioMuxVersion == 0)
								config.audioSpecificConfig = readAudioSpecificConfig(bitReader);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 559 / 113));
						}
						
						// Type 0 is followed by 8 bits of buffer fullness and type 1 by a 9-bit
						// fixed frame length. Other types are only logged, and handleRTPPacket
						// then writes no frames for this track.
						config.frameLengthType = bitReader.getInt(3);
						
						if (config.frameLengthType == 0)
						{
							config.bufferFullness = bitReader.getInt(8);
						}
						else if (config.frameLengthType == 1)
						{
							config.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(73 + 5, "") + config.frameLengthType);
						}
						
						if (numLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", -25 - -24) + numLayers);
							// not supporting scalable layers
							break;
						}
					}
					
					if (config.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 26 - -33) + config.numProgram);
						// not supporting multiple programs
						break;					
					}

				}
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", -78 + 113) +ex.toString());
			ex.printStackTrace();
		}
		
		return config;
	}
	
	/**
	 * Looks up the track's hex-encoded config, parses it and stores the derived two-byte codec
	 * config on the track. Because readStreamMuxConfig catches its own errors and returns an
	 * object, any string that decodes counts as ready, even if parsing stopped part way.
	 */
	private final boolean loadConfigFromTrack(RTPTrack track)
	{
		boolean ready = false;
	    
	    String configStr = track.getTrackInfo(FileChunk.getChars(43 * 11, ""));
	    if (configStr != null)
	    {
	    		byte[] configBytes = BufferUtils.decodeHexString(configStr);
		    if (configBytes != null)
		    {
		    		BitReader bitReader = new BitReader(configBytes);
		    		try
		    		{
		    			streamMuxConfig = readStreamMuxConfig(bitReader);
		    		}
		    		catch (Exception ex)
		    		{
		    			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 91 - 27) + ex.toString());
		    			return ready;
		    		}
		    		 
					if (streamMuxConfig != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1251 / 209) + streamMuxConfig.toString());
						track.setCodecConfig(streamMuxConfig.getCodecConfig());
						ready = true;
					}
		    }
	    }
	    
	    return ready;
	}

	/**
	 * Packs a 2-byte AAC config with object type 2 in the top five bits, then four bits of
	 * frequency index and four bits of channel count. For example, index 5 with 2 channels gives
	 * 0x12 0x90.
	 */
	public byte[] getFakeCodecConfig(int frequencyIndex, int channels)
	{
		byte[] data = new byte[2];
		
		data[0] = (1 << 4); // audio object:2
		data[0] += (frequencyIndex >> 1);
		data[1] = 0;
		// The shift produces an int wider than a byte; the compound assignment keeps only the low
		// eight bits, so only bit 0 of the index lands in the top bit.
		data[1] += (frequencyIndex << 7);
		data[1] += (channels << 3);
		
		return data;
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 69 - 68) + track.getTrackId() + "" + len + Base64.copyValueOf("", 367 / 85) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}
		
		if (!checkRTPSSRC(sender, track, buf, offset, len))
			return;		
		
		// Later length and offset arithmetic uses the payload length left after RTP padding is
		// removed, not the raw len.
		int packetPayloadLength = removeRTPPadding(buf, offset, len);
		
		rtpSequence.handleRTPPacket(track, buf, offset, packetPayloadLength);
		// The 32-bit RTP timestamp sits at byte 4 of the fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timecode.set(rtpTimecode);
		
		setAudioCodecId(track, 10);
		
        if (!codecConfigReady)
        {
        		// A track config is tried once. If it fails, a default StreamMuxConfig is used,
        		// which gives frame-length type 0 and a codec config built from index 5 and 2
        		// channels.
        		codecConfigReady = loadConfigFromTrack(track);
            if (!codecConfigReady)
            {
            		streamMuxConfig = new StreamMuxConfig();
            		track.setCodecConfig(streamMuxConfig.getCodecConfig());
            		codecConfigReady = true;	
        		    usingDefaultConfig = true;
            }
        }

		try
		{
			// The marker bit is the top bit of the second header byte.
			boolean isMarked = (buf[offset + 1]>>7 & 0x01) == 1;
			
			int headerLength = 12;
			int frameOffset = skipRTPExtensions(buf, offset, packetPayloadLength, headerLength);
	        
			if (codecConfigReady)
			{
				int timescale = track.getTimescale();
				// Frames are written only when RTCP time sync is ready for this timestamp;
				// otherwise the packet's audio is skipped and a missing-RTCP warning may be
				// logged.
				boolean rtcpSyncTime = rtcpHandler.isTimeSyncReady(track, timecode.get());
				
				if (!rtcpSyncTime)
				{
					if (!rtcpSyncTime)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					int sp = 0;
	
					// sp is the read position within the payload after the header, and avail is
					// the number of payload bytes not yet used up by length bytes or frames.
					int avail = packetPayloadLength - frameOffset;
					do
					{
						int frameLength = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							// amux_mod [0-255] + amux_mod[a]
							int amux_mod = 0;
							// Length bytes are added up while each one equals 255. For example,
							// bytes 255, 20 give a frame length of 275, with sp=2 and avail
							// reduced by 2.
							do {
								amux_mod = buf[offset + frameOffset + sp] & 0xff;
								frameLength += amux_mod;
								sp++;
								avail--;
							} while (amux_mod == 255 && frameLength <= avail && avail > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameLength = streamMuxConfig.frameLength;
						}
						// A frame longer than the bytes left means the payload is truncated or
						// misparsed; the rest of the packet is dropped.
						if (frameLength > avail)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(25 * 23, "") + frameLength + "" + avail);
							break;
						}
						
						// The RTCP-adjusted timecode is worked out before timecode is advanced, so
						// it belongs to the frame about to be written.
						long transcodedTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
						
						// send out the codec config to the stream so any players that join can get the info they need to decode the stream
						if (sendCodecConfig)
						{
							byte[] codecConfig = track.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-31 - 24, "")+DebugUtils.formatBytesShort(codecConfig));
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (frame != null)
										WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -12 - 21) + frame.toString());
								}
								
								RTPUtils.writeCodecConfig(track, transcodedTimecode, codecConfig);
							}
							sendCodecConfig = false;
						}
						
						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);
						rtpPacket.setFrameType(15);
						
						rtpPacket.setTimecode(timecode.get());
						// The fragment points into the caller's buffer at the frame's start rather
						// than copying it.
						rtpPacket.addFragment(new RTPPacketFragment(buf, offset+frameOffset+sp, frameLength));
						
						if (debugLog)
							rtpPacket.setDebugLog(true);
						
						rtpPacket.write(track, transcodedTimecode);
						
						// Each frame moves the timecode forward by the track's samples per frame.
						// For example, at timestamp 90000 with 1024 samples, the second frame in
						// the packet gets 91024.
						long newTimecode = timecode.get() + track.getSamplesPerFrame();
						timecode.setAbs(newTimecode);
						
						sp += frameLength;
						avail -= frameLength;
					} while (avail > 0);
				}
			}
			// Updated even when no frames were written, so getAdjTimecode reflects the latest
			// packet header.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.copyValueOf("", -26 - -53) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers this object as the timecode provider for the generic RTCP event handler and
	 * attaches that handler to the shared RTCP handler. getAdjTimecode is reached through this
	 * registration.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Holds the parsed mux settings. Its defaults (frame-length type 0 and no audio config) are
	 * what the fallback path in handleRTPPacket relies on.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int bufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer s = new StringBuffer();
			
			s.append(Base64.copyValueOf("", 1309 / 213));
			s.append(Base64.copyValueOf("", 19 * 21) + audioMuxVersion);
			s.append(FileChunk.getChars(61 - -10, "") + audioMuxVersionA);
			s.append(FileChunk.getChars(362 / 52, "") + taraBufferFullness);
			s.append(Base64.copyValueOf("", 47 * 35) + allStreamsSameTimeFraming);
			s.append(Base64.copyValueOf("", 50 - -61) + numSubFrames);
			s.append(Base64.copyValueOf("", 23 - -14) + numProgram);
			s.append(Base64.copyValueOf("", 63 + 58) + frameLengthType);
			s.append(FileChunk.getChars(57 * 49, "") + frameLength);
			s.append(FileChunk.getChars(857 / 218, "") + bufferFullness);
			s.append(FileChunk.getChars(1413 / 251, "") + (audioSpecificConfig == null ? Base64.copyValueOf("", 15 * 29) : audioSpecificConfig.toString()));
			s.append("");
			
			return s.toString();
		}
		
		public int getNumberSubFrames()
		{		
			return numSubFrames;
		}
		
		/**
		 * Uses the same bit layout as getFakeCodecConfig, taking the index and channel count from
		 * the parsed audio config when there is one; the object type is always written as 2.
		 */
		public byte[] getCodecConfig()
		{
			byte[] data = new byte[2];
			
			int frequencyIndex = 5;
			int channels = 2;
			if (audioSpecificConfig != null)
			{
				frequencyIndex = audioSpecificConfig.samplingFrequencyIndex;
				channels = audioSpecificConfig.channelConfiguration;
			}
			
			data[0] = (1 << 4); // audio object:2
			data[0] += (frequencyIndex >> 1);
			data[1] = 0;
			data[1] += (frequencyIndex << 7);
			data[1] += (channels << 3);
			
			return data;
		}
	}
	
	/**
	 * Holds the fields read by readAudioSpecificConfig; psPresent is never set by this parser and
	 * stays 0.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;	
		int extAudioObjectType = 0;	
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extSamplingFrequencyIndex = 0;
		int extSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int psPresent = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer s = new StringBuffer();
			
			s.append(Base64.copyValueOf("", 294 / 96));
			s.append(FileChunk.getChars(1179 / 252, "") + audioObjectType);
			s.append(FileChunk.getChars(22 + 14, "") + extAudioObjectType);
			s.append(Base64.copyValueOf("", 23 * 61) + samplingFrequencyIndex);
			s.append(Base64.copyValueOf("", 1163 / 171) + samplingFrequency);
			s.append(FileChunk.getChars(117 - 17, "") + extSamplingFrequencyIndex);
			s.append(Base64.copyValueOf("", 522 / 96) + extSamplingFrequency);
			s.append(Base64.copyValueOf("", -16 - -46) + channelConfiguration);
			s.append(Base64.copyValueOf("", -30 - 19) + sbrPresent);
			s.append(Base64.copyValueOf("", 57 - -15) + psPresent);
			s.append(Base64.copyValueOf("", 59 - -19) + (gaSpecificConfig == null ? Base64.copyValueOf("", 127 + 79) : gaSpecificConfig.toString()));
			s.append("");
			
			return s.toString();
		}
	}
	
	/**
	 * Holds the fields read by readGASpecificConfig; coreCoderDelay and layerNr stay 0 unless
	 * their conditional bits were read.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;	
		int dependsOnCoreCoder = 0;	
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer s = new StringBuffer();
			
			s.append(FileChunk.getChars(62 + 61, ""));
			s.append(Base64.copyValueOf("", 784 / 131) + frameLengthFlag);
			s.append(FileChunk.getChars(32 - 10, "") + dependsOnCoreCoder);
			s.append(Base64.copyValueOf("", 47 * 55) + coreCoderDelay);
			s.append(Base64.copyValueOf("", 765 / 133) + extensionFlag);
			s.append(FileChunk.getChars(1271 / 246, "") + layerNr);
			s.append("");
			
			return s.toString();
		}
	}

	
	/**
	 * Returns the RTCP-converted form of the timestamp last handled, or -1 if no packet has been
	 * handled or sync is not yet ready for that timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		
		return -1;
	}
}
