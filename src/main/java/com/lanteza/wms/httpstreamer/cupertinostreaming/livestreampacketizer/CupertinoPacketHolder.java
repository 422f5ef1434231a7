/*
 * Carries an AMF packet with its type, codec, key and codec-config flags and two timecodes, or
 * groups other holders. In a group, the first added holder supplies the packet and timecodes. Each
 * later one sets duration to its timecode minus the first's. dataLen sums packet sizes, adding 5
 * bytes for type-8 packets whose audio codec reads 10. Codec-config packets are left out of
 * dataLen and packetCount.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
    private AMFPacket packet=null;
    private List<CupertinoPacketHolder> holders=null;
    /**
     * The 90-based timecode, stored as given and never derived from timecode in this class.
     */
    private long timecode90=0;
    private long timecode=0;
    private int duration=0;
    private int codec=0;
    private int type=0;
    private boolean codecConfig=false;
    private boolean key=false;
	/**
	 * Counts only non-codec-config members added through addHolder.
	 */
	private int packetCount = 0;
	private boolean forceFlush = false;
	
	/**
	 * The byte total used for sizing. A holder built with a packet and then given members counts
	 * both its own packet and theirs.
	 */
	private int dataLen=0;
	
	private IMediaCodecInfo codecInfo = null;
	
    public CupertinoPacketHolder()
    {
    	
    }
    
    public CupertinoPacketHolder(AMFPacket packet, long timecode90)
    {
    	this.packet=packet;
    	this.timecode90=timecode90;
    	if (packet!=null)
    	{
			dataLen+=packetDataLength(packet);
    	}
    }

    /**
     * Codec-config packets get no dataLen, so config data does not count toward the size.
     */
    public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
    {
    	this.packet=packet;
    	this.type=type;
    	this.codec=codec;
    	this.codecConfig=codecConfig;
    	this.timecode=timecode;
    	this.timecode90=timecode90;
    	if (packet!=null && !codecConfig)
    	{
			dataLen+=packetDataLength(packet);
    	}
    }

    /**
     * For example, a type-8 packet of size 200 whose audio codec is 10 counts as 205; any other
     * packet counts as its size.
     */
    private final int packetDataLength(AMFPacket packet)
    {
    	int len = packet.getSize();
    	
		if (packet.getType()==8)
		{
			int audioCodec=FLVUtils.getAudioCodec(packet);
			if (audioCodec==10)
				len+=5;
		}
    	
    	return len;
    }
    
    public AMFPacket getPacket()
    {
    	return packet;
    }
    
    public void setTimecode(long timecode)
    {
    	this.timecode=timecode;
    }
    
    public void setTimecode90(long timecode90)
    {
    	this.timecode90=timecode90;
    }
    
    public long getTimecode()
    {
    	return timecode;
    }
    
    public long getTimecode90()
    {
    	return timecode90;
    }
    
    /**
     * With member timecodes 1000, 1040 and 1080, the group keeps timecode 1000 and its duration
     * becomes 40 and then 80. Codec-config members still take part in these timing updates.
     */
    public void addHolder(CupertinoPacketHolder holder)
    {
    	if (holders==null)
    		holders = new ArrayList<CupertinoPacketHolder>();
    	
    	holders.add(holder);
    	if (!holder.isCodecConfig())
    	{
	    	packetCount++;
			dataLen+=packetDataLength(holder.getPacket());
    	}
    	
    	if (holders.size()==1)
    	{
    		// take the packet and timecodes of the first holder
    		this.packet=holder.packet;
    		this.timecode=holder.timecode;
    		this.timecode90=holder.timecode90;
    	}
    	else if (holders.size()>1)
    		this.duration=(int) (holder.timecode-this.timecode);
    }
    
    /**
     * True once addHolder has run at least once, even if all members were codec config.
     */
    public boolean isGroup()
    {
    	return holders != null;
    }
    
    public int getDuration()
    {
    	return duration;
    }

    public List<CupertinoPacketHolder> getHolders()
    {
    	return holders;
    }
    
    public int getPacketCount()
    {
    	return packetCount;
    }
    
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen=dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Arguments follow field order; timecodes and duration are raw values.
		return String.format(FileChunk.getChars(-47 + 113, ""),
				type,
				codec,
				codecConfig,
				key,
				timecode,
				timecode90,
				duration,
				packetCount,
				forceFlush,
				dataLen
				);
	}
}
