/*
 * Converts FLV Sorenson Spark video frames into an H.263 bitstream and sends each frame as one or
 * more RTP packets with a two-byte payload header. handleAMFPacket rewrites the picture header
 * through H263Utils, copies the remaining bits as they are, and splits the result into chunks of
 * at most maxPacketSize-2 bytes. The chunks are queued as pending blocks sharing one timecode and
 * then written. getDescribeInfo only builds the SDP line from the payload type and a clock rate
 * that defaults to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the two-byte payload header plus frame bytes in one packet, not counting the
	 * RTP header.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		sdpTypeId = 96;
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
		    	int headerByte2 = amfPacket.getSecondByte();
			    // Only codec id 2 is handled, and frame type 3 (disposable inter frames in FLV) is
			    // skipped.
			    if (FLVUtils.getVideoCodec(tagType) == 2 && FLVUtils.getFrameType(tagType) != 3)
			    {
					byte[] inBuffer = amfPacket.getData();
					int inBufferLength = amfPacket.getSize()-1;

					// Convert FLV video to H.263 bitstream
					byte[] h263Frame = new byte[inBufferLength + 20];
					// The reader spans the whole packet; skipping 8 bits drops the FLV tag byte
					// before the Sorenson header is decoded.
					BitReader br = new BitReader(inBuffer, 1+inBufferLength);
					BitWriter bw = new BitWriter(h263Frame);

					br.skip(8);
				   
					H263Utils.encodeH263Header(bw, H263Utils.decodeSorensonSparkHeader(br));

					int br_remaining = br.remaining();
					int n;
					// The rest is copied in 32-bit steps, with the last step taking whatever
					// remains, so the bit alignment left by the new header carries through.
					while (br_remaining > 0)
					{
						n = 32;
						if (n > br_remaining)
							n = br_remaining;
						bw.putInt(n, br.getInt(n));
						br_remaining = br.remaining();
					}
					
					// Integer conversion from ms to ticks: 40 ms at 90000 gives 3600.
					long timeCode = (timecodeMs * rtpTrack.getTimescale()) / 1000L;
					
					// The bit count is rounded up to whole bytes: 8003 bits give 1001 bytes.
					int len=bw.count()/8+(bw.count()%8>0?1:0);
					int pos=0;
					while (true)
					{
						// With the default 1438, each packet carries up to 1436 frame bytes; a
						// 3000-byte frame becomes 1436, 1436 and 128.
						int cnt = maxPacketSize-2;
						if (cnt > len-pos)
							cnt=len-pos;
												
						int totalLength = RTPHEADERSIZE+2+cnt;
						byte[] b = new byte[totalLength];
						PendingBlock newOutputPacket = new PendingBlock(b, totalLength, timeCode);
						this.addPendingBlock(newOutputPacket);
						
						// The first payload header byte is 4 only in the first packet of a frame,
						// and the second byte stays 0.
						b[RTPHEADERSIZE]=(byte)(pos==0?4:0);
						
						System.out.println(Base64.copyValueOf("", 59 - 52)+pos+""+cnt+""+len+""+h263Frame.length);

						System.arraycopy(h263Frame, pos, b, RTPHEADERSIZE+2, cnt);
							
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
        	WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(1056 / 206, "")+e.toString());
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
											AMFPacket metaDataPacket, 
											AMFPacket videoPacket, 
											int startTrackId,
                    						int timescale) 
	{
		StringBuffer sdpString = new StringBuffer();

		// 90000 is the usual RTP video clock, used when the caller passes none.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			sdpString.append(FileChunk.getChars(50 + 55, "") + sdpTypeId + FileChunk.getChars(108 + 73, "") + timescale + Base64.copyValueOf("", 1050 / 213));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.copyValueOf("", 1051 / 234)+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpString.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

}
