/*
 * Converts FLV-style audio and video packets into 188-byte MPEG transport stream packets and
 * gathers a configurable number of them into blocks, which are sent on a transport track with an
 * optional 12-byte RTP header in front. handleAMFPacket is the entry point. On its first call it
 * reads settings from the stream properties. After that it re-sends PAT and PMT on a wall-clock
 * interval, buffers audio frames until a group count is reached, and splits each H.264 frame into
 * one or more PES packets of start-code-prefixed NAL units. advanceBlock, flushBlock and sendBlock
 * share the block buffer, its packet count and its write offset, so each TS packet must be
 * preceded by an advanceBlock call that positions pptr. PCR values come from computePCRTimecode,
 * which keeps the latest audio and video timecodes, and getDescribeInfo builds the SDP description
 * with a 90 kHz clock.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{

    /**
     * handleAMFPacket compares this against differences of System.currentTimeMillis, so PAT and
     * PMT go out again once more than this many wall-clock milliseconds have passed since the last
     * pair.
     */
    public static final int PATINTERVAL = 90; // 90ms
    public static final int PCRINTERVAL = 36;
    
	/**
	 * Every TS packet written fills exactly this many bytes of the block, with stuffing added
	 * where the payload is shorter.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default for mpegtsPacketsPerBlock: 7 * 188 = 1316 bytes of TS data per block, or 1328 bytes
	 * when the 12-byte RTP header is added.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default for mpegtsAudioGroupCount, the number of audio frames buffered before they are
	 * written as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	/**
	 * Looked up by name from the RTP stream on first use; all TS output goes to this track rather
	 * than to the track passed in, and nothing is packetized while it is null.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * -1 forces PAT and PMT to be sent on the first call.
	 */
	protected long lastPAT = -1L;
	/**
	 * Holds up to mpegtsPacketsPerBlock TS packets, after a 12-byte RTP header area when
	 * isRTPWrapped is set; it is reallocated whenever it is sent full or flushed.
	 */
	protected byte[] block = null;
	/**
	 * Number of TS packets placed in the current block, including the one being written; sendBlock
	 * uses it to size the message.
	 */
	protected int pcount = 0;
	/**
	 * Byte offset in block of the TS packet currently being written; each header and payload write
	 * is relative to it.
	 */
	protected int pptr = 0;

	/**
	 * 13-bit PID whose top 5 bits go into TS header byte 1 and whose low 8 bits go into byte 2; it
	 * can be overridden by a property on first call.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte) 0xE0;
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte) 0xC0;
	protected int audioCodec = -1;
	
	/**
	 * Continuity counters: -1 means nothing has been sent yet, the first packet gets 1, and only
	 * the low 4 bits are written, so the value on the wire wraps every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;
	
	/**
	 * Buffers audio frames as fragments (for AAC, an ADTS header followed by the payload) together
	 * with the timing of the group, until mpegtsAudioGroupCount frames have been collected.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
		/**
		 * Leaves the timestamp fields as they are, but the next frame overwrites them because they
		 * are set whenever firstTimecode is -1.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}
	
	/**
	 * Set from the AAC configuration packet; raw AAC frames are dropped until it exists because it
	 * is needed to build each ADTS header.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * SPS and PPS taken from the AVC configuration packet, later injected into keyframes that
	 * arrive without them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Millisecond media timecodes that computePCRTimecode uses to pick the PCR value.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	/**
	 * Last PCR returned by computePCRTimecode, so that a later PCR never steps backwards.
	 */
	protected long lastPCRTimecode = -1;
	
	/**
	 * While true, the adaptation field flags get 0x80, the discontinuity indicator, on the first
	 * PCR-bearing packet of that media type.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	/**
	 * Properties are read only once, on the first call to handleAMFPacket.
	 */
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so that the clock lags the media timestamps; for
	 * example, media at 10000 ms gives a PCR of 9250 ms.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, every PES length field is written as 0 and video PES packets are no longer capped
	 * at 65522 bytes of payload.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Used by the timecode smoothing: lastAACTimecode counts samples at lastAACSampleRate, and -1
	 * means no reference has been set yet.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
		
	/**
	 * Dynamic payload type written into the RTP header and the SDP line.
	 */
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 98;
	}

	/**
	 * Packetizes an FLV audio or video packet into MPEG-TS packets.
	 */
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		// Accumulates bytes of TS packets produced, and also decides whether the final per-call
		// flush happens.
		int result = 0;
		
		// Converts milliseconds to the 90 kHz MPEG clock; for example, 1000 ms becomes 90000.
		long timestamp = timecode * 90;
		// Records the RTP timestamp of the last TS packet written, so the flush at the end uses
		// it.
		long sendTimestamp = timestamp;
		
		if (!inited)
		{
			if (stream == null)
				stream = track.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				
				if (props != null)
				{
					// Two property names feed pcrBufferTime in turn, so a value under the second
					// name overrides one under the first.
					pcrBufferTime = props.getPropertyInt(FileChunk.getChars(539 / 106, ""), pcrBufferTime);
					
					pcrBufferTime = props.getPropertyInt(Base64.copyValueOf("", 104 + 110), pcrBufferTime);
					
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.copyValueOf("", -34 - -26), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.copyValueOf("", 84 + 19), mpegtsAudioGroupCount);
					
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.getChars(69 - 6, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(13 * 27, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.getChars(35 - 13, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.getChars(65 + 6, ""), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(FileChunk.getChars(1138 / 219, ""), videoPID);
					// The property is read as an int and masked to one byte, the PES stream_id.
					videoStreamID = (byte)(props.getPropertyInt(FileChunk.getChars(11 - 54, ""), videoStreamID) & 0xFF);
					
					audioPID = props.getPropertyInt(Base64.copyValueOf("", 654 / 137), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.copyValueOf("", -47 + 103), audioStreamID) & 0xFF);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.copyValueOf("", -31 - -16)+mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}
		
		// Wall-clock time, not media time, decides how often PAT and PMT are repeated.
		long curTimecode = System.currentTimeMillis();
		
		if (lastPAT == -1 || curTimecode - lastPAT > PATINTERVAL)
		{
			lastPAT = curTimecode;
			result += sendPATAndPMT(outStream, stream, track, timestamp);
		}
		
		if (transportTrack == null)
			transportTrack = track.getRTPStream().getTrack(Base64.copyValueOf("", 15 * 47));

		// The labeled block lets any packet that cannot be used break out straight to the flush
		// check at the end.
		process:
		{
		if (transportTrack != null)
		{			
			track.getRTPStream();

			// At least the FLV codec byte and the packet-type byte (AAC or AVC packet type) must
			// be present.
			if (amfPacket.getSize() >= 2)
			{
				int type = amfPacket.getType();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				// FLV tag type 8 is audio; type 9, handled further down, is video.
				if (type == 8)
				{
					byte[] buf = amfPacket.getData();
					int size = amfPacket.getSize();

					int audioType = FLVUtils.getAudioCodec(firstByte);

					// For AAC only packet type 1 carries a raw frame. Type 0 carries the
					// AudioSpecificConfig, which is decoded from offset 2. Neither type 0 nor any
					// other type emits output.
					if (audioType == 10 && secondByte != 0x01)
					{
						if (secondByte == 0x00)
							aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);

						break process;
					}
					else if (audioType == 10 && aacFrame == null)
					{
						// Without a decoded config no ADTS header can be built, so the frame is
						// dropped.
						break process;
					}
					else if (audioType == 10)
					{
						// Predicts the next frame's timecode from the running sample count, and
						// when the prediction is within 1 ms of the incoming timecode uses the
						// sample-exact 90 kHz value. For example, at 44100 Hz with 1024 samples
						// per frame and a count of 44100, the next count is 45124. That is
						// round(1023.2) = 1023 ms, and if the packet says 1023 the timestamp
						// becomes round(92089.8) = 92090.
						if(moreAccurateTimecodes)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long nextTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long nextAACTimecode = Math.round((nextTimecode * 1000.) / lastAACSampleRate);
								int timecodeDiff = (int)Math.abs(nextAACTimecode - timecode);
								
								if (debugAACTimecodes)
									System.out.println(FileChunk.getChars(1223 / 217, "")+timecodeDiff+Base64.copyValueOf("", 763 / 197)+nextAACTimecode+""+timecode+""+lastAACSampleRate);
								
								if (timecodeDiff <= 1)
								{
									timestamp = Math.round((double)(nextTimecode * 90000L) / lastAACSampleRate);
									lastAACTimecode = nextTimecode;
								}
								else
								{
									// A gap of more than 1 ms resyncs the sample counter to the
									// incoming timecode, and this frame keeps the plain
									// timecode*90 timestamp.
									lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
									
									if (debugAACTimecodes)
										System.out.println(FileChunk.getChars(785 / 121, "")+timecodeDiff+FileChunk.getChars(7 * 15, "")+lastAACTimecode);
								}
							}
							else
							{
								// The first frame, or a change of sample rate, starts a new sample
								// count from the packet timecode.
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
							}
						}
                        
						// The ADTS frame length covers the 7-byte header plus the payload after
						// the two FLV bytes; for example, a 300-byte packet gives 298 + 7 = 305.
						aacFrame.setSize((size - 2) + 7);

						byte[] parameterBuffer = new byte[7];
						// Writes the 7-byte ADTS header for this frame, which goes in front of the
						// payload fragment.
						AACUtils.frameToDTSBuffer(aacFrame, parameterBuffer, 0);
					
						waitingAAC.fragments.add(new RTPPacketFragment(parameterBuffer,0,parameterBuffer.length));
						waitingAAC.byteCount += parameterBuffer.length;
						
						waitingAAC.fragments.add(new RTPPacketFragment(buf,2,size-2));
						waitingAAC.byteCount += (size - 2);
						waitingAAC.frameCount++;
						// The group's PES timestamp and lastAudioTimecode come from its first
						// frame.
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstTimestamp = timestamp;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastTimestamp = timestamp;
					}
					else if (audioType == 2)
					{
						// For this codec only the FLV codec byte is skipped, and no header is
						// added.
						waitingAAC.fragments.add(new RTPPacketFragment(buf,1,size-1));
						waitingAAC.byteCount += (size - 1);
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstTimestamp = timestamp;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastTimestamp = timestamp;
					}
					else
						break process;
					
					// wait until enough audio frames are grouped
					
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
						break process;
					
					// The group's start time feeds computePCRTimecode.
					lastAudioTimecode = waitingAAC.firstTimecode;
					
					// containsPESTimecode stays 0 for audio, so only a PTS is written, with
					// pesETimestamp equal to pesSTimestamp.
					int fullSize = waitingAAC.byteCount;
					long pesSTimestamp = waitingAAC.firstTimestamp;
					long pesETimestamp = pesSTimestamp;
					int containsPESTimecode = 0;
					int bufPos = 0;
					
					// Fragment cursor: fragBuf and fragSize give the buffer and the start offset
					// from getOffset, fragRemaining the length, and fragOffset how much of it has
					// been copied.
					RTPPacketFragment frag = waitingAAC.fragments.remove(0);
					
					int fragOffset = 0;
					int fragSize = frag.getOffset();
					int fragRemaining = frag.getLen();
					byte[] fragBuf = frag.getBuffer();
					
					int packetCount = 0;
					
					boolean forcePCR = false;
					
					long pcrTimestamp = pesSTimestamp;
					
					// with no video the audio carries the PCR, which is set back by the PCR buffer time
					
					if (videoCodec == -1)
					{
						// When no video codec is known the audio packets carry the PCR, so the
						// first TS packet of each group gets one.
						pcrTimestamp = computePCRTimecode();
						forcePCR = true;
					}
					
					// Each pass writes one complete TS packet of the audio PES.
					do {
						int pburst = 0;
						sendTimestamp = pesSTimestamp;
						// Must come before any write to block: it sends a full block if needed and
						// moves pptr to a fresh packet slot.
						advanceBlock(outStream, transportTrack, sendTimestamp);
						
						result += TS_PACKETLEN;
						
						block[pptr + pburst] = TS_SYNCBYTE;
						pburst++;
						
						// 0x40 is payload_unit_start, set only on the packet that begins the PES;
						// the rest of the byte is the top 5 PID bits.
						block[pptr+pburst] = (byte)(((packetCount==0?0x40:0x00) | ((audioPID>>8)&0x1F)));
						pburst++;
						block[pptr+pburst] = (byte)((audioPID) & 0xFF);
						pburst++;

						if(audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;
			    		// 0x10 means payload only; an adaptation field added below ORs 0x20 into
			    		// this byte.
			    		block[pptr+pburst] = (byte)(0x10 | audioCCounter & 0x0F);
						pburst++;
						
						int pesHeaderSize = 0;
						// The PES header is 9 fixed bytes plus 5 for a PTS or 10 for a PTS and
						// DTS, so audio uses 14.
						if (packetCount==0)
							pesHeaderSize = 9 + (containsPESTimecode!=0?10:5);
						
						int copySize = TS_PACKETLEN - pburst - pesHeaderSize;
						if (copySize > (fullSize - bufPos))
							copySize = (fullSize - bufPos);
						
						// The PCR adaptation field is 8 bytes (length, flags, 6 PCR bytes) and is
						// widened with stuffing so the packet ends exactly at 188.
						if (forcePCR)
						{
							// add PCR
							block[pptr+3] = (byte)(block[pptr+3] | 0x20);
							
							// For example, on a first packet with 100 bytes left: copySize is
							// min(188-4-14-8, 100) = 100, fill is 188-(4+100+14+8) = 62, and the
							// length byte is 7+62 = 69.
							int fillPos = 8;
							copySize = TS_PACKETLEN - pburst - pesHeaderSize - fillPos;
							if (copySize > (fullSize - bufPos))
								copySize = (fullSize - bufPos);
							
							int tempFillSize = (TS_PACKETLEN - (pburst+copySize+pesHeaderSize+fillPos));
							int fillSize = ((tempFillSize<0)?0:tempFillSize);
							block[pptr+pburst] = (byte)((fillPos-1+fillSize)&0xff);
							pburst++;
							// 0x10 is the PCR flag, and 0x80 adds the discontinuity indicator on
							// the very first audio PCR.
							block[pptr+pburst] = (byte)(isFirstAudioPacket?0x90:0x10);
							pburst++;
							
							// Shifting the 90 kHz base left by 7 leaves the 33-bit base in the top
							// bits of bytes 3 to 7 of the big-endian long. The last byte keeps the
							// base's lowest bit in 0x80, and 0x7E sets the six reserved bits.
							byte[] beBuf = BufferUtils.longToByteArray((pcrTimestamp * 90) << 7);
							block[pptr+pburst+4] = (byte)((beBuf[7] & 0x80) + 0x7E);
							block[pptr+pburst+3] = (byte)(beBuf[6] & 0xFF);
							block[pptr+pburst+2] = (byte)(beBuf[5] & 0xFF);
							block[pptr+pburst+1] = (byte)(beBuf[4] & 0xFF);
							block[pptr+pburst+0] = (byte)(beBuf[3] & 0xFF);
							pburst+=6;
														
							// write fill bytes
							if(fillSize > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL,0, block, pptr+pburst, fillSize);
								pburst += fillSize;
							}
														
							// Recomputed after the stuffing has been placed, so the payload
							// exactly fills the rest of the packet.
							copySize = TS_PACKETLEN - pburst - pesHeaderSize;
							if(copySize > (fullSize - bufPos))
								copySize = (fullSize - bufPos);
						}
						else if (pburst + copySize + pesHeaderSize < TS_PACKETLEN)
						{
							// determine fill buffer size
							int fillSize = (TS_PACKETLEN - (pburst+copySize+pesHeaderSize));
							
							// A final packet whose payload is too short gets an adaptation field
							// made only of stuffing. For example, with 50 bytes left and no PES
							// header the gap is 134: a length byte of 133, a zero flags byte and
							// 132 fill bytes. A gap of 1 becomes a single zero-length byte.
							block[pptr+3] = (byte)(block[pptr+3] | 0x20);
							
							if(fillSize > 1)
							{
								fillSize = fillSize -1;
								block[pptr+pburst] = (byte)(fillSize & 0xFF);
								pburst++;
								block[pptr+pburst] = 0;
								pburst++;
								fillSize = fillSize - 1;
								if(fillSize > 0)
									System.arraycopy(RTPMPEGTSFill.FILL,0, block, pptr+pburst, fillSize);
								pburst += fillSize;
							}
							else
							{
								block[pptr+pburst] = 0;
								pburst++;
							}
						}
						
						// Only the first packet of a group carries the PCR.
						forcePCR = false;
						
						// write PES header
						if (packetCount == 0)
						{
							// PES start code prefix 00 00 01, followed by the stream id.
							block[pptr+pburst] = (byte)(0);
							pburst++;
							block[pptr+pburst] = (byte)(0);
							pburst++;
							block[pptr+pburst] = (byte)(0x1);
							pburst++;
							block[pptr+pburst] = audioStreamID;
							pburst++;
							
							int pesHeaderDataLen = (containsPESTimecode!=0?10:5);
							// The length counts everything after the length field: 3 flag and
							// length bytes, the header data and the payload; for example, 1000
							// payload bytes with a PTS only gives 1008.
							int packetLen = fullSize + pesHeaderDataLen + 3;
							
							if(mpegtsAlwaysSendZeroPacketLen)
								packetLen = 0;
							
							BufferUtils.intToByteArray(packetLen, block, pptr+pburst, 2);
							pburst+=2;
							
							// 0x80 sets the fixed '10' bits of the first PES flags byte.
							byte flags1 = (byte)0x80;
							block[pptr+pburst] = flags1;
							pburst++;
							
							// 0x80 means PTS only and 0xC0 means PTS and DTS; the value must match
							// pesHeaderDataLen.
							byte flags2 = (byte)((containsPESTimecode!=0?0xC0:0x80)); // contains PES Timecode
							block[pptr+pburst] = flags2;
							pburst++;
							
							block[pptr+pburst] = (byte)pesHeaderDataLen;
							pburst++;
							
							// write pstamp
							byte marker = 1;
							// Splits the 33-bit PTS into 3, 15 and 15 bits with a marker bit after
							// each; the first byte is prefixed 0x20 for a PTS alone or 0x30 when a
							// DTS follows.
							long pstamp = pesETimestamp;
							block[pptr+pburst+4] = (byte) (((pstamp & 0x7F) << 1) + marker);
							pstamp = (pstamp >> 7);
							block[pptr+pburst+3] = (byte) (pstamp & 0xFF);
							pstamp = (pstamp >> 8);
							block[pptr+pburst+2] = (byte) (((pstamp & 0x7F) << 1) + marker);
							pstamp = (pstamp >> 7);
							block[pptr+pburst+1] = (byte) (pstamp & 0xFF);
							block[pptr+pburst+0] = (byte) (((((pstamp >> 8) & 0x07) << 1)+marker+(containsPESTimecode!=0?0x30:0x20)));
							
							pburst+=5;
							
							if(containsPESTimecode!=0)
							{
								// write dts
								pstamp = pesSTimestamp;
								block[pptr+pburst+4] = (byte) (((pstamp & 0x7F) << 1) + marker);
								pstamp = (pstamp >> 7);
								block[pptr+pburst+3] = (byte) (pstamp & 0xFF);
								pstamp = (pstamp >> 8);
								block[pptr+pburst+2] = (byte) (((pstamp & 0x7F) << 1) + marker);
								pstamp = (pstamp >> 7);
								block[pptr+pburst+1] = (byte) (pstamp & 0xFF);
								block[pptr+pburst+0] = (byte) (((((pstamp >> 8) & 0x07) << 1)+marker+(containsPESTimecode!=0?0x10:0x20)));
								
								pburst+=5;
							}
						}
						
						// Copies across fragment boundaries until the packet is full or the whole
						// group has been written.
						do {
							int chunkSize = copySize;
							if (chunkSize > (fragRemaining - fragOffset))
								chunkSize = (fragRemaining - fragOffset);
							
							System.arraycopy(fragBuf,fragSize+fragOffset, block, pptr+pburst, chunkSize);
							fragOffset+=chunkSize;
							pburst+=chunkSize;
							bufPos+=chunkSize;
							copySize-=chunkSize;
														
							// Moves to the next buffered fragment; when none is left, bufPos has
							// reached fullSize and the loops end.
							if (fragOffset >= fragRemaining)
							{
								fragOffset=0;
								if (waitingAAC.fragments.size() > 0)
								{
									frag = waitingAAC.fragments.remove(0);
									fragSize = frag.getOffset();
									fragRemaining = frag.getLen();
									fragBuf = frag.getBuffer();
								}
							}
						}
						while(pburst < TS_PACKETLEN && bufPos < fullSize);
						packetCount++;
						
						isFirstAudioPacket = false;
					}
					while(bufPos < fullSize);
					
					// Empties the group so the next frame starts a new one.
					waitingAAC.clear();
				}
				
				if (type == 9)
				{
					// Updated for every video packet, configuration included, before any
					// filtering.
					lastVideoTimecode = timecode;
					
					int videoType = FLVUtils.getVideoCodec(firstByte);
					
					byte[] buf = amfPacket.getData();
					int size = amfPacket.getSize();

					// Takes non-AVC video and AVC NAL unit packets (type 1). AVC type 0 is the
					// configuration packet handled below, and other AVC packet types produce
					// nothing.
					if (videoType != 7 || secondByte == 0x01)
					{
					// 24-bit composition time offset at bytes 2 to 4, sign-extended by hand; for
					// example, 0xFFFFC0 becomes -64.
					int pesCTimecodeSize = BufferUtils.byteArrayToInt(buf, 2, 3);
					if ((pesCTimecodeSize & 0x800000) == 0x800000)
						pesCTimecodeSize = (pesCTimecodeSize | 0xFF000000);
					
					long pesSTimestamp = (timecode) * 90;
					// DTS is timecode*90 and PTS adds the offset; for example, timecode 1000 with
					// offset 80 gives DTS 90000 and PTS 97200.
					long pesETimestamp = (pesCTimecodeSize == 0)?pesSTimestamp:((timecode+pesCTimecodeSize)*90);
					
					// A DTS is written only when PTS and DTS differ.
					int containsPESTimecode = ((pesCTimecodeSize != 0)?1:0);
					
					int bufPos = 0;
					
					List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

					// Start code 00 00 00 01, shared by every NAL fragment of this frame.
					byte[] sync = new byte[4];
					sync[3] = 0x01;
					int spsProcessed = 0;
					int ppsProcessed = 0;
					int audProcessed = 0;
					
					int nalCount = 0;
					int fullSize = 0;
					int hdrSize = 5;
					
					// walk frames and prefix each NAL unit with a start code
					do {
						// Walks the 4-byte length-prefixed NAL units from offset 5 and stops at a
						// truncated entry or a non-positive length.
						int frameOffset = hdrSize;
						if(frameOffset+4 > size)
							break;
						
						int frameSize = BufferUtils.byteArrayToInt(buf, frameOffset, 4);
						frameOffset+=4;
						if (frameSize <= 0 || frameOffset+frameSize > size)
							break;
						// The low 5 bits of the NAL header are the unit type: 7 SPS, 8 PPS, 9
						// access unit delimiter.
						int nalType = buf[frameOffset] & 0x1F;
						
						if (nalType == 7) // sps frame
							spsProcessed++;
						else if (nalType == 8) // pps frame
							ppsProcessed++;
						else if (nalType == 9) // access unit delimiter
							audProcessed++;
						
						fragments.add(new RTPPacketFragment(sync,0,sync.length));
						fragments.add(new RTPPacketFragment(buf,frameOffset,frameSize));
						fullSize+=sync.length + frameSize;
						nalCount++;
						
						hdrSize+=4+frameSize;
					}
					while (hdrSize < size);
					
					// FLV frame type 1 is a keyframe and 3 a disposable inter frame.
					int frameType = FLVUtils.getFrameType(firstByte);
					
					// Index at which injected units are inserted. It becomes 1 after an inserted
					// delimiter, or 2 when the frame had its own delimiter, so injected units go
					// after the first NAL unit and its start code.
					int askInsertoffset = 0;
					
					// insert an access unit delimiter since none was found
					if(audProcessed == 0)
					{
						// Access unit delimiter with start code; the last byte is primary_pic_type
						// in its top 3 bits: 0x10 for keyframes, 0x50 for frame type 3 and 0x30
						// otherwise.
						byte[] aud = new byte[6];
						aud[3] = 0x01;
						aud[4] = 0x09;
						if (frameType == 1)
							aud[5] = 0x10;
						else if (frameType == 3)
							aud[5] = 0x50;
						else
							aud[5] = 0x30;
						
						// Added in front so the delimiter opens the access unit.
						fragments.add(askInsertoffset++,new RTPPacketFragment(aud, 0, aud.length));
						fullSize+=aud.length;
						nalCount++;
					}
					else
						askInsertoffset+=2;

					// inject known SPS since it was not found
					if (frameType == 1 && (ppsProcessed == 0 || audProcessed == 0))
					{
						// Only keyframes get stored parameter sets. The outer condition means the
						// SPS check also runs when a delimiter had to be inserted, even if the
						// frame already had a PPS.
						if (frameType == 1 && spsProcessed == 0 && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
						{
							sync = new byte[4];
							sync[3] = 0x01;

							fragments.add(askInsertoffset++,new RTPPacketFragment(sync, 0, sync.length));
							fragments.add(askInsertoffset++,new RTPPacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
							
							fullSize+=sync.length + h264CodecConfigPart.sps.length;
							nalCount++;
						}
						
						// inject known PPS since it was not found
						if (frameType == 1 && ppsProcessed == 0 && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
						{
							// Each stored PPS is inserted in order, each with its own start code.
							for (byte[] pps : h264CodecConfigPart.ppss)
							{
								sync = new byte[4];
								sync[3] = 0x01;
								fragments.add(askInsertoffset++,new RTPPacketFragment(sync, 0, sync.length));
								fragments.add(askInsertoffset++,new RTPPacketFragment(pps, 0, pps.length));
								
								fullSize+=sync.length + pps.length;
								nalCount++;
							}
						}
					}
					
					// A frame whose data held no usable NAL unit and received no delimiter sends
					// nothing.
					if (nalCount > 0)
					{
						int packetCount = 0;
						
						int fragOffset = 0;
					
						RTPPacketFragment frag = fragments.remove(0);
						int fragSize = frag.getOffset();
						int fragRemaining = frag.getLen();
						byte[] fragBuf = frag.getBuffer();
						
						// Computed once per frame; each PES of the frame carries the same PCR on
						// its first TS packet.
						long pcrTimestamp = computePCRTimecode();
						
						boolean forcePCR = true;
						
						boolean beforeEnough = true;
						
						// Caps the PES payload so the 16-bit length fits: 65522 + 10 + 3 = 65535.
						int maxSize = 65522;
						
						if(mpegtsAlwaysSendZeroPacketLen)
							maxSize = Integer.MAX_VALUE;
						
						// Each pass writes one PES packet, so a frame larger than maxSize is split
						// into several, each with its own header and PCR.
						do {
							boolean pesHeader = true;
							boolean writePCR = true;
							
							int pesBufSize = fullSize - bufPos;
							if (pesBufSize > maxSize)
								pesBufSize = maxSize;

							packetCount++;
							
							do {
								int pburst = 0;
								sendTimestamp = timestamp;
								advanceBlock(outStream, transportTrack, sendTimestamp);
								
								result += TS_PACKETLEN;
								
								block[pptr+pburst] = TS_SYNCBYTE;
								pburst++;
								
								block[pptr+pburst] = (byte)(((pesHeader?0x40:0x00) | ((videoPID>>8)&0x1F)));
								pburst++;
								block[pptr+pburst] = (byte)((videoPID) & 0xFF);
								pburst++;
								
								if(videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								
			            		block[pptr+pburst] = (byte)(0x10 | videoCCounter & 0x0F);
								pburst++;
								
								int pesHeaderSize = 0;
								if (pesHeader)
									pesHeaderSize = 9 + (containsPESTimecode!=0?10:5);
								
								int copySize = TS_PACKETLEN - pburst - pesHeaderSize;
								if (copySize > pesBufSize)
									copySize = pesBufSize;
								
								if (writePCR)
								{
									// add PCR
									block[pptr+3] = (byte)(block[pptr+3] | 0x20);
									
									int fillPos = 8;
									copySize = TS_PACKETLEN - pburst - pesHeaderSize - fillPos;
									if (copySize > pesBufSize)
										copySize = pesBufSize;
									
									int tempFillSize = (TS_PACKETLEN - (pburst+copySize+pesHeaderSize+fillPos));
									int fillSize = ((tempFillSize<0)?0:tempFillSize);
									block[pptr+pburst] = (byte)((fillPos-1+fillSize)&0xff);
									pburst++;
									// 0x40 is the random access indicator, set on keyframes in
									// addition to the PCR and discontinuity flags.
									block[pptr+pburst] = (byte)((isFirstVideoPacket?0x90:0x10) | (frameType==1?0x40:0x00));
									pburst++;
									
									byte[] beBuf = BufferUtils.longToByteArray((pcrTimestamp * 90) << 7);
									block[pptr+pburst+4] = (byte)((beBuf[7] & 0x80) + 0x7E);
									block[pptr+pburst+3] = (byte)(beBuf[6] & 0xFF);
									block[pptr+pburst+2] = (byte)(beBuf[5] & 0xFF);
									block[pptr+pburst+1] = (byte)(beBuf[4] & 0xFF);
									block[pptr+pburst+0] = (byte)(beBuf[3] & 0xFF);
									pburst+=6;
																
									// write fill bytes
									if(fillSize > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL,0, block, pptr+pburst, fillSize);
										pburst += fillSize;
									}
																
									copySize = TS_PACKETLEN - pburst - pesHeaderSize;
									if(copySize > pesBufSize)
										copySize = pesBufSize;
								}
								else if (pburst + copySize + pesHeaderSize < TS_PACKETLEN)
								{
									// determine fill buffer size
									int fillSize = (TS_PACKETLEN - (pburst+copySize+pesHeaderSize));
									
									
									block[pptr+3] = (byte)(block[pptr+3] | 0x20);
									
									if(fillSize > 1)
									{
										fillSize = fillSize -1;
										block[pptr+pburst] = (byte)(fillSize & 0xFF);
										pburst++;
										block[pptr+pburst] = 0;
										pburst++;
										fillSize = fillSize - 1;
										if(fillSize > 0)
											System.arraycopy(RTPMPEGTSFill.FILL,0, block, pptr+pburst, fillSize);
										pburst += fillSize;
									}
									else
									{
										block[pptr+pburst] = 0;
										pburst++;
									}
								}
								
								writePCR = false;
								
								// write PES header
								if (pesHeader)
								{
									block[pptr+pburst] = (byte)(0);
									pburst++;
									block[pptr+pburst] = (byte)(0);
									pburst++;
									block[pptr+pburst] = (byte)(0x1);
									pburst++;
									block[pptr+pburst] = videoStreamID;
									pburst++;
									
									int pesHeaderDataLen = (containsPESTimecode!=0?10:5);
									int packetLen = pesBufSize + pesHeaderDataLen + 3;
									
									if(mpegtsAlwaysSendZeroPacketLen)
										packetLen = 0;
									
									if(packetLen >= 65536)
										System.out.println(FileChunk.getChars(1054 / 224, "")+packetLen);
										
									BufferUtils.intToByteArray(packetLen, block, pptr+pburst, 2);
									pburst+=2;
									
									// 0x04 is the data alignment indicator, set only on the first
									// PES of a frame, since later ones start mid-NAL.
									byte flags1 = (byte)((packetCount>1)?0x80:0x84);
									block[pptr+pburst] = flags1;
									pburst++;
									
									byte flags2 = (byte)((containsPESTimecode!=0?0xC0:0x80));
									block[pptr+pburst] = flags2;
									pburst++;
									
									block[pptr+pburst] = (byte)pesHeaderDataLen;
									pburst++;
									
									// write pstamp
									byte marker = 1;
									long pstamp = pesETimestamp;
									block[pptr+pburst+4] = (byte) (((pstamp & 0x7F) << 1) + marker);
									pstamp = (pstamp >> 7);
									block[pptr+pburst+3] = (byte) (pstamp & 0xFF);
									pstamp = (pstamp >> 8);
									block[pptr+pburst+2] = (byte) (((pstamp & 0x7F) << 1) + marker);
									pstamp = (pstamp >> 7);
									block[pptr+pburst+1] = (byte) (pstamp & 0xFF);
									block[pptr+pburst+0] = (byte) (((((pstamp >> 8) & 0x07) << 1)+marker+(containsPESTimecode!=0?0x30:0x20)));
									
									pburst+=5;
									
									if(containsPESTimecode!=0)
									{
										// write dts
										pstamp = pesSTimestamp;
										block[pptr+pburst+4] = (byte) (((pstamp & 0x7F) << 1) + marker);
										pstamp = (pstamp >> 7);
										block[pptr+pburst+3] = (byte) (pstamp & 0xFF);
										pstamp = (pstamp >> 8);
										block[pptr+pburst+2] = (byte) (((pstamp & 0x7F) << 1) + marker);
										pstamp = (pstamp >> 7);
										block[pptr+pburst+1] = (byte) (pstamp & 0xFF);
										block[pptr+pburst+0] = (byte) (((((pstamp >> 8) & 0x07) << 1)+marker+(containsPESTimecode!=0?0x10:0x20)));
										
										pburst+=5;
									}
								}
								
								do {
									int chunkSize = copySize;
									if (chunkSize > (fragRemaining - fragOffset))
										chunkSize = (fragRemaining - fragOffset);
									
									System.arraycopy(fragBuf,fragSize+fragOffset, block, pptr+pburst, chunkSize);
									fragOffset+=chunkSize;
									pburst+=chunkSize;
									bufPos+=chunkSize;
									copySize-=chunkSize;
															
									pesBufSize-=chunkSize;
									if (fragOffset >= fragRemaining)
									{
										fragOffset=0;
										if (fragments.size() > 0)
										{
											frag = fragments.remove(0);
											fragSize = frag.getOffset();
											fragRemaining = frag.getLen();
											fragBuf = frag.getBuffer();
										}
									}
								}
								while(pburst < TS_PACKETLEN && pesBufSize > 0 && bufPos < fullSize);
								
								// first pes header written
								pesHeader = false;
								isFirstVideoPacket = false;
							}
							while(pesBufSize > 0 && bufPos < fullSize);
						}
						while(bufPos < fullSize);
					}
					}
					else if (secondByte == 0x00)
					{
						// The AVC configuration supplies the SPS and PPS list later injected into
						// keyframes.
						h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, size-5);
						H264Utils.decodeAVCC(buf, 5);
					}
				}
			}
		}
		}

		// Per-packet flushing sends a partly filled block right away; otherwise blocks go out only
		// when full.
		if (transportTrack != null && result > 0)
		{
			if(mpegtsFlushEveryPacket)
				flushBlock(outStream, transportTrack, false, sendTimestamp);
		}
		
		return result;
	}

	/**
	 * Buffered blocks and audio groups are not sent here; this always returns 0.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Records the codec ids used for the PMT stream types, and records whether video exists, which
	 * decides whether audio carries the PCR; the packet's type decides which field is set.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket videoPacket, AMFPacket audioPacket)
	{
		if (videoPacket != null)
		{
			if (videoPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoPacket);
			}
			else if (videoPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(videoPacket);
			}
		}
	}
	
	/**
	 * Either allocates a new block (sending the full previous one first) with pcount 1 and pptr
	 * just past the RTP header area, or steps pptr one TS packet forward.
	 */
	private final void advanceBlock(OutputStream outStream, RTPTrack track, long timecode)
	{
		if (block == null || (pcount >= mpegtsPacketsPerBlock))
		{
			if (block != null)
				sendBlock(outStream, track, false, timecode);

			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever is in the block, even if it is not full, then drops it so the next
	 * advanceBlock allocates a fresh one.
	 */
	private final void flushBlock(OutputStream outStream, RTPTrack track, boolean flushNow, long timecode)
	{
		if (block != null)
			sendBlock(outStream, track, flushNow, timecode);
		block = null;
	}

	/**
	 * Fills in the RTP header with the next sequence number only when wrapped, and sends only the
	 * pcount packets in use; for example, 3 packets wrapped gives 12 + 564 = 576 bytes.
	 */
	private final void sendBlock(OutputStream outStream, RTPTrack track, boolean flushNow, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = track.getSSRC();
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}

			int packetSize = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);

			track.sendRTPMessage(outStream, block, 0, packetSize);
		}
	}

	/**
	 * Writes a PAT and then a PMT into two consecutive TS packets. Both use patCCounter as their
	 * continuity value, and it is incremented once per pair. The PMT lists the video and audio
	 * PIDs with stream types derived from the recorded codecs.
	 */
	private final int sendPATAndPMT(OutputStream outStream, IMediaStream stream, RTPTrack track, long timecode)
	{
		int result = 0;
		advanceBlock(outStream, transportTrack, timecode);

		result += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		result += TS_PACKETLEN;
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		
		advanceBlock(outStream, transportTrack, timecode);
		result += TS_PACKETLEN;
		
		TransportStreamUtils.fillPMT(block, pptr, patCCounter,videoPID,audioPID,videoStreamType,audioStreamType);
		
		result += TS_PACKETLEN;

		patCCounter++;

		return result;
	}
	
	/**
	 * Takes the earlier of the latest audio and video timecodes, never goes below the previous
	 * result, clamps to 0, and then subtracts pcrBufferTime when that does not go negative. For
	 * example, audio 5000 and video 5200 give 5000 - 750 = 4250, while a candidate of 500 stays
	 * 500.
	 */
	private final long computePCRTimecode()
	{
		long pcrTimestamp = -1;
		
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimestamp = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimestamp = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimestamp = lastVideoTimecode;
		
		if (lastPCRTimecode != -1 && pcrTimestamp < lastPCRTimecode)
			pcrTimestamp = lastPCRTimecode;
		
		if (pcrTimestamp < 0)
			pcrTimestamp = 0;
		
		if (pcrTimestamp >= pcrBufferTime)
			pcrTimestamp -= pcrBufferTime;
		
		lastPCRTimecode = pcrTimestamp;
		
		return pcrTimestamp;
	}

	/**
	 * Builds the SDP media attributes from sdpTypeId and the 90000 clock rate. If building the
	 * string throws, the error is logged and the info is returned with whatever text had been
	 * appended.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoDSI, AMFPacket audioDSI, int width, int height)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		int timeScale = 90000;
		
		try
		{
			sdpBuffer.append(Base64.copyValueOf("", 49 * 63)+sdpTypeId+Base64.copyValueOf("", 23 - -60)+timeScale+Base64.copyValueOf("", 23 * 37));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(1128 / 238, "")+e.toString());
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpBuffer.toString());
		info.setTimescale(timeScale);
		info.setSDPTypeId(sdpTypeId);
		
		return info;
	}
}
