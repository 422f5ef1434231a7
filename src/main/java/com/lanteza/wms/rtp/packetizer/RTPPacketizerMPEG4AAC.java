/*
 * Packs AAC frames taken from AMF audio packets into RTP payloads. Small frames are grouped in
 * pendingFragments until maxAudioGroupSize or maxPacketSize would be exceeded, then go out as one
 * packet with a size entry per frame. A frame too big for one packet is split across several
 * packets that are sent at once. Timestamps are converted from milliseconds to sample-rate units,
 * following a running count advanced by the frame's sample count while that count stays within 1
 * ms of the input. getDescribeInfo sets the timescale and channel fields that this conversion
 * reads.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Payload limit per packet, not counting the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360;

    protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();

    protected int maxAudioGroupSize = 4;
    protected int pendingCount = 0;
    protected int pendingSize = 0;
    /**
     * pendingCount, pendingSize (frame bytes only) and pendingTimecode describe the open group;
     * all three are reset together after each write, and -1 marks that no group is open.
     */
    protected long pendingTimecode = -1; 

	protected int timescale = -1;
	protected int channels = -1;

	protected int sampleCount=1024;

	protected long lastTimecode = -1;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
 	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = 96;
	}
    
    public int handleAMFPacket(OutputStream socket, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecodeIn)
    {
    	int dataSent = 0;

    	// The group limit is read from the stream properties once, on the first packet only.
    	if(!inited)
    	{
	    	if(stream != null)
	    	{
	    		WMSProperties wmsProperties = stream.getProperties();
	    		if(wmsProperties != null)
	    		{
	    			maxAudioGroupSize = wmsProperties.getPropertyInt(FileChunk.getChars(15 * 23, ""), maxAudioGroupSize);
	    		}
	    	}
	    	inited = true;
    	}    	
    	
		// RTCP is offered on every call, before any of the early returns below.
		dataSent += rtcpSender.sendRTCP(socket, this, stream, rtpTrack, amfPacket, timecodeIn); 
    	
    	try
		{
    		long timecode=timecodeIn;
    		
    		if (amfPacket.getSize() < 4)
    		{
    			return dataSent;
    		}

    		int firstByte = amfPacket.getFirstByte();
    		amfPacket.getSecondByte();
       		int length = amfPacket.getSize()-2;

       		// get audio codec id
    		int audioCodecId = FLVUtils.getAudioCodec(firstByte);

    		// Codec config packets are never sent as media.
    		if (!FLVUtils.isAudioCodecConfig(amfPacket))
			{
				// Rate, channels and samples per frame are loaded from the stream's config packet
				// only while timescale is still negative.
				if (timescale < 0)
				{
					AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecodeIn);
					if (configPacket != null && configPacket.getSize()>=4)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(configPacket.getData(),2);
						if (frame != null)
						{
							timescale = frame.getSampleRate();
							channels = frame.getChannels();
							sampleCount = frame.getSampleCount();
						}
					}
				}

				if (timescale > 0)
				{
	    			// Converts milliseconds to sample units, e.g. 1000 ms at 44100 Hz gives 44100.
	    			timecode = Math.round(timecodeIn * timescale/(double)1000);

	    	       	// With the same rate, the running count is advanced by one frame, e.g. 44100 +
	    	       	// 1024 = 45124, which is about 1023.2 ms and rounds to 1023. An input of 1022
	    	       	// to 1024 ms keeps 45124, which avoids rounding jitter.
	    	       	if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
	    	       	{
		    	        long estAACTimecode = lastAACTimecode + sampleCount;

		    	        long a1 = Math.round(estAACTimecode*(double)(1000)/lastAACSampleRate);
		    	        long diff = (int)Math.abs(a1-timecodeIn);
		    	       	if (diff <= 1)
		    	       	{
		    	           	timecode = estAACTimecode;
		    	            lastAACTimecode = estAACTimecode;
		    	       	}
		    	        else
		    	        {
		    		           // More than 1 ms apart, so the count resyncs to the converted
		    		           // input, which timecode also keeps.
		    		           lastAACTimecode = Math.round(timecodeIn * lastAACSampleRate/1000.0);
		    	        }
				    }
	    	        else
	    			{
	    	            lastAACSampleRate = timescale;
	    	            lastAACTimecode = Math.round(timecodeIn * lastAACSampleRate/1000.0);
	    	        }

					byte[] data = amfPacket.getData();
					// Skips the two FLV audio tag bytes in front of the raw AAC frame.
					int readOffset = 2; // skip 2 bytes

					length = amfPacket.getSize()-readOffset;

					int lengthInBits = length<<3;

					// A frame that cannot fit together with its 4 header bytes is split. Any open
					// group is sent first so that packets stay in order.
					if(4+length > maxPacketSize)
					{
	                    // write our any pending packet waiting to go out
	                    writePendingFragments(socket, pendingCount, pendingSize, pendingTimecode);
	                    dataSent += writePendingBlocks(socket, rtpTrack, sdpTypeId);
	                    pendingCount = 0;
	                    pendingSize = 0;
	                    pendingTimecode = -1;

						// calculate number of packets and packet size
	                    int lenWithUnitHeader = maxPacketSize-2-2;
						// With maxPacketSize 1360, each piece holds 1356 bytes. A 3000-byte frame
						// gives 3 packets, and the frame is spread evenly at 1000 bytes each.
						int packetCount = (length / lenWithUnitHeader) + ((length % lenWithUnitHeader > 0)?1:0);
						int packetLen  = (length / packetCount) + ((length % packetCount > 0)?1:0);
						int curOffset = 0;
						do
						{
							int curLen = packetLen;
	
							if (curOffset + curLen > length)
								curLen = length - curOffset;
	
		                    // create a new unit with RTP header space
							byte[] rtpBlock = new byte[RTPHEADERSIZE+2+2+curLen];
	
							// create a unit and timestamp it
							RTPPacketizerBase.PendingBlock block = new RTPPacketizerBase.PendingBlock(rtpBlock,rtpBlock.length,timecode);
	
							addPendingBlock(block);
	
							// fill the header
							BufferUtils.intToByteArray((2)<<3,rtpBlock,RTPHEADERSIZE,2);		// size in bits
							BufferUtils.intToByteArray(lengthInBits,rtpBlock,RTPHEADERSIZE+2,2);		// size in bits
	
							System.arraycopy(data, readOffset + curOffset, rtpBlock, RTPHEADERSIZE + 4, curLen);

							curOffset += curLen;
						}while(curOffset < length);
	
						// write the block out now
						dataSent += writePendingBlocks(socket, rtpTrack, sdpTypeId);
	                }
					else
					{
						// Payload size if this frame joined the group: 2 header-length bytes, 2
						// per frame entry, plus all frame bytes. For example, 3 frames totalling
						// 900 bytes and a new 400-byte frame give 2+900+8+400 = 1310, which fits.
						int newPendingSize = 2+pendingSize+2*(pendingCount+1) + length;
						// The check runs before adding, so the frame that would overflow starts
						// the next group.
						if(pendingCount>=maxAudioGroupSize || newPendingSize>maxPacketSize)
						{
		                    // write our any pending packet waiting to go out
		                    
		                    writePendingFragments(socket, pendingCount, pendingSize, pendingTimecode);
		                    dataSent += writePendingBlocks(socket, rtpTrack, sdpTypeId);
		                    pendingCount = 0;
		                    pendingSize = 0;
		                    pendingTimecode = -1;
						}

		                pendingFragments.add(new RTPPacketFragment(data,readOffset,length));
		                pendingCount++;
		                pendingSize += length;			
		                // The grouped packet carries the timestamp of its first frame.
		                if (pendingTimecode < 0)
		                	pendingTimecode = timecode;
					}
	            }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 4 - 49) + e.toString());
			e.printStackTrace();
		}

		return dataSent;
	}
    
  /**
   * Builds one packet from the grouped frames. The payload is a 16-bit header length in bits (16
   * per frame), then a 16-bit entry per frame holding its byte length shifted left by 3, then the
   * frame bytes in the same order. The count and size passed in must match pendingFragments,
   * because they set the block size that the loops fill. The block is only queued here and goes
   * out with the next writePendingBlocks call.
   */
  private final void writePendingFragments(OutputStream aSocket, int aPendingCount, int aPendingSize, long aPendingTimecode)
  {

		int fragCount = pendingFragments.size();

		if (fragCount > 0)
		{
			int offset = 0;
	
			// write out 1 block
			
			int len = RTPHEADERSIZE+2+(2*aPendingCount)+aPendingSize;
			byte[] block = new byte[len];
			PendingBlock rtpBlock = new PendingBlock(block, len,aPendingTimecode);
			
			addPendingBlock(rtpBlock);
			
			// write the header
			BufferUtils.intToByteArray(((2*aPendingCount)<<3),block,RTPHEADERSIZE + offset,2);
			offset+=2;
			
			for (int i = 0; i < fragCount; i++)
			{
				RTPPacketFragment frag = pendingFragments.get(i);
				BufferUtils.intToByteArray((frag.getLen()<<3),block,RTPHEADERSIZE + offset,2);
				offset+=2;
			}
	        
			for (int i = 0; i < fragCount; i++)
			{
				RTPPacketFragment frag = pendingFragments.get(i);
				System.arraycopy(frag.getBuffer(),frag.getOffset(),block, RTPHEADERSIZE + offset, frag.getLen());
				offset+=frag.getLen();
			}

			pendingFragments.clear();
		}
	}

    
	/**
	 * Sends a group that is still open; returns 0 when nothing is pending.
	 */
	public int flushPackets(OutputStream socket, IMediaStream stream, RTPTrack rtpTrack)
	{
		int dataSent = 0;

		if (pendingCount > 0)
        {
           writePendingFragments(socket, pendingCount, pendingSize, pendingTimecode);
           dataSent += writePendingBlocks(socket, rtpTrack, sdpTypeId);
           pendingCount = 0;
           pendingSize = 0;
           pendingTimecode = -1;
       }

       return dataSent;
	}
	
	/**
	 * Overwrites the shared timescale and channels fields. A positive videoTimescale wins;
	 * otherwise the config's sample rate is used. If the timescale is left at 0, handleAMFPacket
	 * neither loads the config nor packetizes frames.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream mediaStream, AMFPacket videoConfig, AMFPacket audioConfig, int trackNum, int videoTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		channels = 0;
		timescale = videoTimescale;

		try
        {
        	long configTimecode = (videoConfig==null)?0:videoConfig.getAbsTimecode();
            
        	//config bytes
			byte[] audioConfigBytesOut = new byte[1];

			// Only a config of at least 4 bytes is decoded; the bytes after its two header bytes
			// are the ones hex-encoded into the SDP.
			if(audioConfig !=null && audioConfig.getSize()>=4)
            {
				int configLen = audioConfig.getSize()-2;

				audioConfigBytesOut = new byte[configLen];
            	System.arraycopy(audioConfig.getData(),2, audioConfigBytesOut, 0, audioConfigBytesOut.length);
            	
    			AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfigBytesOut,0);
    			if (frame != null)
    			{
    				if (timescale <= 0)
    					timescale = frame.getSampleRate();
    				
    				channels = frame.getChannels();
    			}
            }

			sdpStr.append(FileChunk.getChars(43 * 53, "") + sdpTypeId + Base64.copyValueOf("", 88 - 75) + timescale + "" + channels + (Base64.copyValueOf("", 31 * 57)));

			sdpStr.append(FileChunk.getChars(35 * 21, "") + sdpTypeId + FileChunk.getChars(-2 - 14, "") + (BufferUtils.encodeHexString(audioConfigBytesOut)) + (Base64.copyValueOf("", 242 / 36)));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 17 - -30) + e.toString());
        }

        // The info object is returned even after an exception, carrying whatever SDP text and
        // values were set by then.
        RTPDescribeInfo descInfo = new RTPDescribeInfo();
        descInfo.setSDPStr(sdpStr.toString());
        descInfo.setTimescale(timescale);
        descInfo.setChannels(channels);
        descInfo.setSDPTypeId(sdpTypeId);
		
		return descInfo;
	}
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxCount)
	{
		maxAudioGroupSize = maxCount;
	}
}
