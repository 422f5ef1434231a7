/*
 * Packs FLV MP3 audio into RTP packets, each carrying a four-byte payload header that holds the
 * chunk's byte offset within the frame, and builds the SDP line for the stream. handleAMFPacket
 * drops the single FLV tag byte and cuts the remaining bytes into chunks of at most
 * maxPacketSize-4 bytes. The chunks share one timecode and are written as pending blocks.
 * getDescribeInfo reads the first MPEG audio header of a sample packet to fill in the timescale
 * and channel count it reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Bound on the four-byte payload header plus audio bytes in one packet, not counting the RTP
	 * header.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		super();
		// 14 is the static RTP payload type for MPEG audio.
		sdpTypeId = 14;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outPutStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecodeMs)
	{
		int result = 0;
		
		result += rtcpSender.sendRTCP(outPutStream, this, stream, rtpTrack, amfPacket, timecodeMs);
		
		try
		{
			if (amfPacket.getSize() >= 2)
			{
		        int tagType = amfPacket.getFirstByte();
			    // Only codec id 2 (MP3 in FLV) is packetized; other codecs yield only the RTCP
			    // bytes.
			    if (FLVUtils.getAudioCodec(tagType) == 2)
			    {
					byte[] inBuffer = amfPacket.getData();
					int inBufferLength = amfPacket.getSize()-1;

					// The timecode uses the track's clock, not the MP3 sample rate, e.g. 26 ms at
					// a 90000 clock gives 2340.
					long timeCode = (timecodeMs * rtpTrack.getTimescale()) / 1000L;
					int len=inBufferLength;
					
					int pos=0;
					while (true)
					{
						// Chunks hold up to 1356 bytes, so a 3000-byte frame yields offsets 0,
						// 1356 and 2712 with sizes 1356, 1356 and 288. Size is at least 2 here, so
						// len is at least 1 and no empty packet is made.
						int cnt = maxPacketSize-4;
						if (cnt > len-pos)
							cnt=len-pos;
												
						int totalLength = cnt+RTPHEADERSIZE+4;
						byte[] b = new byte[totalLength];
						PendingBlock newOutputPacket = new PendingBlock(b, totalLength, timeCode);
						this.addPendingBlock(newOutputPacket);
						
						// The offset fills the last two payload header bytes, and the first two
						// stay zero.
						BufferUtils.intToByteArray(pos, b, RTPHEADERSIZE + 2, 2); // fragment offset
						
						// Reading starts at 1+pos to skip the FLV tag byte.
						System.arraycopy(inBuffer, 1+pos, b, 4+RTPHEADERSIZE, cnt);
							
						pos+=cnt;
						if (pos>=len)
							break;
					}
					
					result += this.writePendingBlocks(outPutStream, rtpTrack, sdpTypeId);
			    }
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 71 - 38)+e.toString());
        	e.printStackTrace();
        }
		
		return result;
	}
	
	@Override
	public int flushPackets(OutputStream outPutStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo( RTPTrack rtpTrack,
											IMediaStream mediaStream, 
											AMFPacket audioPacket, 
											AMFPacket configPacket, 
											int startTrackId,
                    						int timescale) 
	{
		StringBuffer sdpString = new StringBuffer();
		// Channels stay 0 unless a frame header can be synced.
		channels = 0;

		this.timescale = timescale;
		
		try
		{
			if (audioPacket != null)
			{
				byte[] inBuffer = audioPacket.getData();
				int offset=1;
				int inBufferLength = audioPacket.getSize()-offset;

                // The four bytes after the FLV tag byte hold the MPEG audio frame header; a packet
                // shorter than five bytes makes this copy throw, so the catch logs it and the SDP
                // string stays empty.
                byte []desc = new byte[4];
                System.arraycopy(inBuffer,offset,desc,0,desc.length);

				MP3HeaderData header = new MP3HeaderData();
				
                int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, desc, header);
                                
                // A zero result means no frame sync was found, and timescale and channels keep
                // their earlier values.
                if (syncHeader != 0)
                {
                	MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);
                	
    				if (this.timescale <= 0)
    					this.timescale = MP3BufferedDecoder.frequency(header);

					channels = 0;
					// Mode 3 is the single-channel mode in MPEG audio headers; modes 0 to 2 are
					// two-channel variants.
					switch (header.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}
                }

			}
			
			sdpString.append(Base64.copyValueOf("", -2 - 63) + this.sdpTypeId + FileChunk.getChars(-25 - -2, "") + this.timescale + "" + channels + FileChunk.getChars(44 + 1, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.getChars(-65 - -34, "")+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpString.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		return describeInfo;
	}

}
