/*
 * Subclasses queue payload blocks that leave their first 12 bytes free. writePendingBlocks then
 * writes an RTP header into each block, sends it through the track and adds it to the atomic
 * packet and byte counters. The sequence number carries on across batches until resetSequence is
 * called, and only the last block of a batch gets the marker bit. init must run first, because it
 * creates the RTCP sender that the AAC subclass calls on every packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

    protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
    /**
     * Incremented before each packet is stamped, so the first packet sent after a reset carries
     * sequence 1.
     */
    protected long sequence = 0;

    protected IRTPPacketizerRTCPSender rtcpSender = null;
    
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
    
	protected boolean isRTPWrapped = false;

    protected String baseType = FileChunk.getChars(118 + 21, "");
    protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

    protected void addPendingBlock(PendingBlock block)
    {
        pendingBlocks.add(block);
    }


    /**
     * Writes the 12-byte fixed RTP header. Byte 0 is 0x80, which means version 2 with no padding,
     * extension or CSRC entries. Byte 1 adds 128 for the marker to pt, so pt must stay within 0 to
     * 127. Sequence (2 bytes), timestamp (4) and SSRC (4) follow at offsets 2, 4 and 8.
     */
    protected void fillHeader(byte[] buf, boolean marker, long sequence, long timestamp, long ssrc, int pt)
    {
    	//RTP version
		buf[0] = -128;

		//marker and payload type
        buf[1] = (byte)(((marker)?128:0)+pt);

		//sequence
		BufferUtils.longToByteArray(sequence,buf,2,2);

		//timestamp		
		BufferUtils.longToByteArray(timestamp,buf,4,4);

		//ssrc		
		BufferUtils.longToByteArray(ssrc,buf,8,4);
    }
    
	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	public long getRTCPOctetCount()
	{
	 // Counts payload octets only, since byteCount includes headers: 10 packets totalling 5000
	 // bytes give 5000 - 10*12 = 4880.
	 return byteCount.get()-(packetCount.get()*RTPHEADERSIZE);
	}

    /**
     * Sends every queued block in queue order and returns the bytes sent, headers included; an
     * empty queue sends nothing and returns 0.
     */
    protected int writePendingBlocks(OutputStream socket, RTPTrack rtpTrack, int pt)
    {
    	int dataSent = 0;

        int pendingSize = pendingBlocks.size();
        long ssrc = rtpTrack.getSSRC();
        if (pendingSize > 0)
        {
			for (int i = 0; i < pendingSize; i++)
			{
                PendingBlock pendingBlock = pendingBlocks.get(i);

	            sequence++;
				// A frame split over several blocks therefore has the marker bit only on its last
				// piece.
				boolean marker = (i == (pendingSize - 1));

                fillHeader(pendingBlock.data,marker,sequence,pendingBlock.timecode,ssrc,pt);

                rtpTrack.sendRTPMessage(socket, pendingBlock.data, 0, pendingBlock.length);
                
                dataSent += pendingBlock.length;
                packetCount.incrementAndGet();
                byteCount.addAndGet(pendingBlock.length);
			}

            pendingBlocks.clear();
        }
        
        return dataSent;
    }
        
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		this.sequence = 0;
	}

	public int getNextSequence()
	{
		// Gives the value the next packet will carry, cut to 16 bits: a sequence of 65535 gives 0.
		long ret = sequence+1;
		return (int) (ret & 0xffff);
	}

    public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoCodecConfig, AMFPacket audioCodecConfig)
    {
    }

    public int getSDPTypeId()
    {
    	return sdpTypeId;
    }

    public void setSDPTypeId(int sdpTypeId)
    {
    	this.sdpTypeId = sdpTypeId;
    }
    
    /**
     * data must reserve RTPHEADERSIZE bytes at the front for fillHeader; length is how many bytes
     * from offset 0 are sent.
     */
    protected class PendingBlock
    {
        byte[] data = null;
        int length = 0;
        long timecode = 0;
    	
        public PendingBlock(byte[] data, int length, long timecode)
        {
            this.data = data;
            this.length = length;
            this.timecode = timecode;
        }
    }
}
