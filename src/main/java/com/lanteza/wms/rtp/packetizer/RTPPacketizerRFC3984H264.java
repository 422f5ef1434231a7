/*
 * Turns FLV-style H.264 video packets into RTP payloads using the RFC 3984 modes and builds the
 * matching SDP description. handleAMFPacket chooses one of two paths, reading a stream property
 * once per instance. The multi path groups small NAL units into STAP-A packets as it walks the
 * frame. The single path sizes the whole frame first, then sends either one STAP-A or one packet
 * per NAL. Both paths queue PendingBlock buffers and hand them to writePendingBlocks, adding its
 * result to the RTCP sender's count.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest RTP payload in bytes, not counting the RTP header. A NAL of up to this length is
	 * sent whole; a longer one is split into FU-A fragments.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units queued for the next STAP-A in the multi path. Each fragment records an offset and
	 * length inside the AMF packet's data. pendingCount and pendingSize track how many NALs are
	 * queued and their summed bytes, and are reset to 0 after every flush.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * When true, the FU-A fragments of one NAL get nearly equal sizes instead of full chunks
	 * followed by a short tail.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Timecode, in track timescale units, of the most recent packet; both paths write it and this
	 * class never reads it.
	 */
	protected long lastTimecode = -1;
	
	/**
	 * Selects the path in handleAMFPacket. It defaults to true and can be overridden per stream
	 * when the first packet arrives.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTime)
	{
		// The stream property is read only on the first call, so later changes have no effect. A
		// null stream or a null property set keeps the default.
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
				{
					singleOptimization = props.getPropertyBoolean(FileChunk.getChars(806 / 143, ""), singleOptimization);
				}
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, track, amfPacket, absTime);
		
		return handleAMFPacketMultiOptimization(outputStream, stream, track, amfPacket, absTime);
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTime)
	{
		int sendCount = 0;
		// RTCP is sent before the media and is counted even when the packet is then skipped as too
		// short or as codec configuration.
		sendCount += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, absTime);
		
		try
		{
			// Bytes 0-4 are the FLV video tag header: the frame/codec byte, the AVC packet type
			// and a 3-byte composition time. Fewer than 9 bytes cannot hold even one 4-byte NAL
			// length after that header.
			if (amfPacket.getSize() < 9)
				return sendCount;

			int frameHeader = amfPacket.getFirstByte();
			int frameType = amfPacket.getSecondByte();
			int frameCodec = FLVUtils.getVideoCodec(frameHeader);

			// Codec configuration packets produce no RTP media here.
			if (FLVUtils.isVideoCodecConfig(amfPacket))
				return sendCount;

			byte[] bytes = amfPacket.getData();
			int len = amfPacket.getSize();
			
			int timeScale = track.getTimescale();
			
			int compositionTime = BufferUtils.byteArrayToInt(bytes, 2, 3);
			// check 3 byte signed flag
			// make this 4 byte signed if it is negative
			if((compositionTime & 8388608) == 8388608)
				compositionTime |= 0xFF000000;
			
			// Composition time is in milliseconds like absTime, so the sum is scaled to the track
			// clock. For example, absTime 1000, composition 40 and timescale 90000 give
			// 1040*90000/1000 = 93600. A negative composition time, after the sign extension
			// above, lowers the timecode.
			long timecode = (absTime + compositionTime) * timeScale / 1000L;
			lastTimecode = timecode;

			int pos = 5;
			// NAL units follow as a 4-byte length and then the data. A zero, negative or
			// overrunning length ends parsing, and whatever was already queued is still sent.
			while( pos + 4 <= len )
			{
				int nalLen = BufferUtils.byteArrayToInt(bytes, pos, 4);
				pos+=4;

				if(nalLen <= 0 || pos+nalLen > len)
					break;
				if(nalLen <= maxPacketSize)
				{
					// queue the NAL for aggregation, sending the pending ones first if it would not fit
					if( 1 + 2 * (pendingCount + 1) + (pendingSize + nalLen) > maxPacketSize )
					{
						// The check counts the STAP-A header byte plus a 2-byte size for each NAL.
						// For example, two queued NALs totalling 1300 bytes plus a new 60-byte one
						// give 1+6+1360 = 1367 > 1360. The queue is therefore flushed first and
						// the new NAL starts a fresh group.
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					pendingFragments.add(new RTPPacketFragment(bytes, pos, nalLen));
					pendingCount++;
					pendingSize+=nalLen;
				}
				else
				{
					// send any pending packets before the fragments
					if( pendingCount > 0 )
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					// break up the packet into fragments if big enough
					// set the NRI, F, Type bits
					// fragStart: set S bit
					// fragEnd set E bit
					int nalPos = 1;	// skip the main NAL byte
					boolean fragStart = true;
					boolean fragEnd = false;
					int fragSize = 0;
					// nalByte supplies the F and NRI bits for the FU indicator and the NAL type
					// for the FU header. Because that header byte is carried in those two bytes,
					// it is not copied into the payload.
					int nalByte = bytes[pos];
					int chunkSize = maxPacketSize - 2;
					
					if(isBalanced)
					{
						// Balanced sizing spreads the nalLen-1 payload bytes evenly. For nalLen
						// 3000, 2999 bytes need 3 chunks of at most 1358, and 2999/3 rounded up
						// gives chunkSize 1000. The fragments are then 1000, 1000 and 999 instead
						// of 1358, 1358 and 283.
						int numChunks = (nalLen-1)/(maxPacketSize - 2) + ((nalLen-1) % (maxPacketSize - 2) > 0 ? 1 : 0);	
						int numRemain = (nalLen-1) % numChunks;
						chunkSize = (nalLen-1)/numChunks + (numRemain > 0 ? 1:0);
					}					
					
					do
					{
						fragSize = Math.min(chunkSize, nalLen - nalPos);

						// Only the fragment that reaches nalLen gets the E bit. Only the first
						// fragment gets the S bit, because fragStart is cleared after each pass.
						if(nalPos+fragSize>=nalLen)
							fragEnd = true;

						// 12 byte RTP header, FU indicator, FU header, payload
						int size = RTPHEADERSIZE + 1 + 1 + fragSize;
						// The first RTPHEADERSIZE bytes are left unwritten here; this method fills
						// only the FU bytes and the payload after them.
						byte[] data = new byte[size];
						addPendingBlock(new PendingBlock(data, size, timecode));

						// set the NRI, F, and set Type to FU-A
						data[RTPHEADERSIZE+0] = (byte) ( ( nalByte & 0xE0 ) + 28 );
						data[RTPHEADERSIZE+1] = (byte) ( (fragStart?128:0) + (fragEnd?64:0) + ( nalByte & 0x1F));
						System.arraycopy(bytes, pos+nalPos, data, RTPHEADERSIZE+2, fragSize);
									
						nalPos += fragSize;
						fragStart = false;
					}while(nalPos < nalLen);
				}
				pos += nalLen;
				
				if( pos >= len) break;
			}
			
			// Flushing here leaves pendingFragments empty on a normal return, so no STAP-A group
			// spans two AMF packets with different timecodes.
			if( pendingCount > 0 )
			{
				flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
				pendingCount = 0;
				pendingSize = 0;
			}
			
			// Hands every block queued above to writePendingBlocks with sdpTypeId as the payload
			// type, and adds its result to the count.
			sendCount += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so the caller gets whatever count had built up
			// before the failure.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.copyValueOf("", 66 - 63) + e.toString());
			e.printStackTrace();
		}
		
		return sendCount;
	}
	
	/**
	 * Turns the queued fragments into one queued payload and removes them in order, leaving the
	 * list empty. A lone NAL becomes a single NAL unit packet with no STAP-A header. Two or more
	 * become a STAP-A sized from nalUnits and groupSize, which callers pass as pendingCount and
	 * pendingSize so the buffer matches the queue exactly.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int nalUnits, int groupSize, long timecode)
	{
		int n = pendingFragments.size();
		if( n > 0 )
		{
			if(n == 1)
			{
				RTPPacketFragment f = pendingFragments.remove(0);
				int size = RTPHEADERSIZE + f.getLen();
				byte[] data = new byte[size];
				
				addPendingBlock(new PendingBlock(data, size, timecode));
				System.arraycopy(f.getBuffer(), f.getOffset(), data, RTPHEADERSIZE, f.getLen());
			}
			else
			{
				// write the aggregate header followed by all the fragments
				// write out all the pending fragments using STAP-A
				int size = RTPHEADERSIZE + 1 + ( 2 * nalUnits) + groupSize;
				byte[] data = new byte[size];
				addPendingBlock(new PendingBlock(data, size, timecode));

				// set the NRI, F, and set Type to STAP-A
				data[RTPHEADERSIZE+0] = 24;
				int pos = 1;
				
				while( n-- > 0 )
				{
					RTPPacketFragment f = pendingFragments.remove(0);

					// Each aggregation unit is a 2-byte NAL size followed by the NAL bytes,
					// starting right after the indicator byte at pos 1.
					BufferUtils.intToByteArray(f.getLen(), data, RTPHEADERSIZE+pos, 2); pos += 2;
					System.arraycopy(f.getBuffer(), f.getOffset(), data, RTPHEADERSIZE+pos, f.getLen());
					pos+=f.getLen();
				}
			}
		}
	}

	/**
	 * Returns 0 and writes nothing; each handleAMFPacket call queues and hands off its own blocks.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack trackinfo)
	{
		return 0;
	}

	/**
	 * Builds the SDP media description for the track, with the timescale defaulting to 90000 when
	 * it is not positive. Any exception keeps the SDP text built so far in the returned info.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstPacket, AMFPacket aacSetupPacket, int frameScale, int timeScale)
	{
		StringBuffer sdpSB = new StringBuffer();
		if (timeScale <= 0)
			timeScale = 90000;

		try
		{
			String fmtp = Base64.copyValueOf("", 95 - 77);
			String clientSize = null;
			String clientSizeVT = null;
			double frameRate = 0;
			
			boolean useDisplayWidth = false;
			
			if(track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						// A boolean RTP property selects display dimensions instead of coded frame
						// dimensions for the advertised sizes.
						useDisplayWidth = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(-12 - 44, ""), useDisplayWidth);
					}
				}
			}
			
			long startTS = 0;
			if(firstPacket != null)
				startTS = firstPacket.getAbsTimecode();
			
			// The configuration is parsed from offset 5, past the tag header, and needs at least 7
			// bytes in total.
			if (aacSetupPacket != null && aacSetupPacket.getSize() >= 7)
			{
				int offset = 5;
				H264CodecConfigParts avcCodecParts = H264Utils.breakApartAVCC(aacSetupPacket.getData(), offset, aacSetupPacket.getSize()-offset);
				if(avcCodecParts != null)
				{
					try
					{
						// A failure in decodeAVCC is swallowed, so fmtp still gets the profile and
						// parameter-set values from breakApartAVCC. Only the frame rate and the
						// sizes are lost.
						H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(aacSetupPacket.getData(), offset);
						if(codecInfo != null)
						{
							frameRate = codecInfo.frameRate;
							
							if(useDisplayWidth)
							{
								clientSize = codecInfo.displayWidth+""+codecInfo.displayHeight;
								clientSizeVT = FileChunk.getChars(50 - 21, "")+codecInfo.displayHeight+""+codecInfo.displayWidth;
							}
							else
							{
								clientSize = codecInfo.width+""+codecInfo.height;
								clientSizeVT = Base64.copyValueOf("", 542 / 164)+codecInfo.height+""+codecInfo.width;
							}
						}
					}
					catch (Exception ex)
					{
					}
					
					String profileLevelId = avcCodecParts.getProfileLevelIdStr();
					if(profileLevelId.length() > 0)
						fmtp += Base64.copyValueOf("", 393 / 118)+(profileLevelId.toUpperCase());
					
					String spsParms = avcCodecParts.getSpropParameterSetsStr();
					if(spsParms.length() > 0)
						fmtp += Base64.copyValueOf("", 49 + 42)+spsParms;
				}
			}
			
			// This is the fallback when the configuration gave no size. clientSizeVT comes from
			// the video track's info. clientSize comes from the track's frame or display
			// dimensions, and only when both are positive.
			if((clientSizeVT == null || clientSize == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack rtpTrack = rtpStream.getVideoTrack();
					if(rtpTrack != null)
					{
						if(clientSizeVT == null)
						{
							String userClientSizeVT = rtpTrack.getTrackInfo(FileChunk.getChars(76 + 111, ""));
							if(userClientSizeVT != null)
								clientSizeVT = userClientSizeVT;
						}

						if(clientSize == null)
						{
							int w = rtpTrack.getFrameWidth();
							int h = rtpTrack.getFrameHeight();
							
							if(useDisplayWidth)
							{
								w = rtpTrack.getDisplayWidth();
								h = rtpTrack.getDisplayHeight();
							}
								
							if(w > 0 && h > 0)
							{
								clientSize = w+""+h;
							}
						}
					}
				}
			}
			
			int pt = sdpTypeId;
			sdpSB.append(FileChunk.getChars(992 / 158, "") + pt + FileChunk.getChars(398 / 94, "") + timeScale + FileChunk.getChars(5 * 27, ""));
			sdpSB.append(Base64.copyValueOf("", 29 + 11) + pt + " " + fmtp + FileChunk.getChars(-28 - -52, ""));

			// The size and frame-rate lines are optional and appear only when a value was found; a
			// frameRate of 0 means unknown.
			if(clientSizeVT != null)
			{
				sdpSB.append(Base64.copyValueOf("", 3 * 7) + clientSizeVT + Base64.copyValueOf("", 43 * 35));
			}
			
			if(clientSize != null)
			{
				sdpSB.append(FileChunk.getChars(84 + 20, "") + pt + " " + clientSize + Base64.copyValueOf("", 1696 / 244));
			}
			if(frameRate > 0)
			{
				sdpSB.append(FileChunk.getChars(3 * 31, "") + frameRate + Base64.copyValueOf("", 21 * 49));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(29 * 39, "") + e.toString());
		}

		// Returned even after an exception, with the timescale possibly replaced by the 90000
		// default.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpSB.toString());
		info.setTimescale(timeScale);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}

	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTime)
	{
		int sendCount = 0;
		sendCount += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, absTime);
		
		try
		{
			if (amfPacket.getSize() < 9)
				return sendCount;

			if (FLVUtils.isVideoCodecConfig(amfPacket))
				return sendCount;

			byte[] bytes = amfPacket.getData();
			int len = amfPacket.getSize();
			
			int timeScale = track.getTimescale();
			
			int compositionTime = BufferUtils.byteArrayToInt(bytes, 2, 3);
			// check 3 byte signed flag
			// make this 4 byte signed if it is negative
			if((compositionTime & 8388608) == 8388608)
				compositionTime |= 0xFF000000;
			
			long timecode = (absTime + compositionTime) * timeScale / 1000L;
			lastTimecode = timecode;

			int pos = 5;
			
			// A first pass counts the NALs and the STAP-A size. Based on those totals, the second
			// step either sends each NAL on its own or packs them all into one STAP-A.
			int nalCount = 0;
			int fastNALSize = 0;
			boolean hasBigFrame = false;

			// count up all the NALs and the size of their aggregate
			while( pos + 4 <= len )
			{
				int nalLen = BufferUtils.byteArrayToInt(bytes, pos, 4);
				pos+=4;
				if(nalLen <= 0 || pos+nalLen > len)
					break;
				nalCount++;

				// fastNALSize adds 2 size bytes per NAL, and the increment after the loop adds the
				// STAP-A header byte. For example, NALs of 20, 8 and 500 bytes give 22+10+502+1 =
				// 535, which fits in 1360 and goes out as one STAP-A.
				fastNALSize += 2 + nalLen;
				if(nalLen > maxPacketSize)
				{
					hasBigFrame = true;
				}
				
				pos += nalLen;
				if( pos >= len) break;
			}
			fastNALSize++;
			
			// if we have some really big NALs, only one, or too much for one packet we need to use separate packets
			if(hasBigFrame || nalCount <= 1 || fastNALSize > maxPacketSize)
			{
				// NALs sent in separate packets
				pos = 5;
				// The second pass re-reads the lengths from offset 5 with the same stopping rules
				// as the counting pass.
				while( pos + 4 <= len )
				{
					int nalLen = BufferUtils.byteArrayToInt(bytes, pos, 4);
					pos+=4;

					if(nalLen <= 0 || pos+nalLen > len)
						break;
					if(nalLen <= maxPacketSize)
					{
						// single nal packet
						int rtpLen = RTPHEADERSIZE + nalLen;
						// A NAL that fits is sent as a single NAL unit packet, with its own header
						// byte starting the payload.
						byte[] data = new byte[rtpLen];
						addPendingBlock(new PendingBlock(data, rtpLen, timecode));
						System.arraycopy(bytes, pos, data, RTPHEADERSIZE, nalLen);
					}
					else
					{
						// break up the packet into fragments if big enough
						// set the NRI, F, Type bits
						// fragStart: set S bit
						// fragEnd set E bit
						int nalPos = 1;	// skip the main NAL byte
						boolean fragStart = true;
						boolean fragEnd = false;
						int fragSize = 0;
						int nalByte = bytes[pos];
						// There is no balancing on this path: chunks are a full maxPacketSize - 2
						// bytes, with a shorter last one. For example, nalLen 3000 gives 1358,
						// 1358 and 283.
						int chunkSize = maxPacketSize - 2;
						do
						{
							fragSize = Math.min(chunkSize, nalLen - nalPos);
	
							if(nalPos+fragSize>=nalLen)
								fragEnd = true;
	
							// 12 byte RTP header, FU indicator, FU header, payload
							int rtpLen = RTPHEADERSIZE + 1 + 1 + fragSize;
							byte[] data = new byte[rtpLen];
							addPendingBlock(new PendingBlock(data, rtpLen, timecode));
	
							// set the NRI, F, and set Type to FU-A
							data[RTPHEADERSIZE+0] = (byte) ( ( nalByte & 0xE0 ) | 28 );
							data[RTPHEADERSIZE+1] = (byte) ( (fragStart?128:0) | (fragEnd?64:0) | ( nalByte & 0x1F));
							System.arraycopy(bytes, pos+nalPos, data, RTPHEADERSIZE+2, fragSize);
										
							nalPos += fragSize;
							fragStart = false;
						}while(nalPos < nalLen);
					}
					pos += nalLen;
					
					if( pos >= len) break;
				}
			}
			else
			{
				// we have a pile of small NALs so pack them together into the same RTP packet
				// use the head-fragment-header, aggregation-unit-header
				int rtpLen = RTPHEADERSIZE + fastNALSize;
				// The size is exact from the first pass: RTPHEADERSIZE plus the header byte plus
				// every 2-byte size and NAL.
				byte[] data = new byte[rtpLen];
				addPendingBlock(new PendingBlock(data, rtpLen, timecode));

				// nalByte stays 0, so the STAP-A indicator carries F and NRI of 0 and type 24.
				int nalByte = 0;
				int aggPos = 0;
				int pktPos = RTPHEADERSIZE;
				
				// set the NRI, F, and set Type to STAP-A
				data[pktPos + aggPos++] = (byte) ( nalByte | 24 );
	
				pos = 5;
				do
				{
					// The stopping rules match the counting pass, so the NALs written fill exactly
					// the buffer sized from it.
					if(pos + 4 > len)
						break;
					
					int nalLen = BufferUtils.byteArrayToInt(bytes, pos, 4);
					pos+=4;
					
					if(nalLen <= 0 || pos+nalLen > len)
						break;
					
					BufferUtils.intToByteArray(nalLen, data, pktPos + aggPos, 2);
					aggPos +=2;

					System.arraycopy(bytes, pos, data, pktPos + aggPos, nalLen);
					aggPos += nalLen;
					pos += nalLen;
				}while(pos < len);
			}
			
			sendCount += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.copyValueOf("", 5 * 61) + e.toString());
			e.printStackTrace();
		}
		
		return sendCount;
	}
}
