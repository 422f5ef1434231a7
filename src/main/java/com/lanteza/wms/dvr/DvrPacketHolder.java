/*
 * Holds either one incoming media packet with its timecodes and codec flags, or a group of child
 * holders built up through addHolder. A group takes its packet, timecodes and metadata packet from
 * its first child. It adds up the data length and count of non-config children, and sets its
 * duration from the spread between the first and latest child timecodes. getFirstPacket and
 * getLastPacket reach the actual packets through nested groups. Encryption details gather in a
 * DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * DvrPacketHolder provides the placeholder for the incoming packet and relates information.
 *
 */
public class DvrPacketHolder
{
	
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	/**
	 * Stays null until the first addHolder call, and isGroup depends on that. Once it exists, it
	 * always has at least one element.
	 */
	private List<DvrPacketHolder> holders = null;
	/**
	 * The three timecodes use -1 to mean not yet set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long realTimecode = -1;
	/**
	 * For a single packet this is the packet's timecode cast to int; for a group it is the latest
	 * child timecode minus the first.
	 */
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Only addHolder increments this, so a holder made by the packet constructor reports 0.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	/**
	 * Created eagerly, so toString can call size() on it.
	 */
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket amfPacket, int type, int codec, boolean isCodecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = amfPacket;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;

		// Codec config packets add neither bytes nor duration.
		if (amfPacket != null && !isCodecConfig)
		{
			dataLen += calcPacketSize(amfPacket);
			duration = (int)amfPacket.getTimecode();
		}
	}
	
	private final int calcPacketSize(AMFPacket amfPacket)
	{
		int size = amfPacket.getSize();
		// Type 0x08 with audio codec 10 counts 5 bytes more: a 200-byte packet counts as 205.
		if (amfPacket.getType() == 0x08 && FLVUtils.getAudioCodec(amfPacket) == 10)
			size += 5; // count 5 extra bytes for AAC audio packets
		
		return size;
	}
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long value)
	{
		this.packetTimecode = value;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long value)
	{
		this.packetTimecode90 = value;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setRealTimecode(long realTimecode)
	{
		this.realTimecode = realTimecode;
	}
	
	public long getRealTimecode()
	{
		return realTimecode;
	}

	public void addHolder(DvrPacketHolder dvrPacketHolder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(dvrPacketHolder);
		
		// Codec config children are stored but not counted, and their bytes are not added.
		if (!dvrPacketHolder.isCodecConfig())
		{
			packetCount++;
			dataLen += calcPacketSize(dvrPacketHolder.getPacket());
		}
		
		// The first child defines the group's packet, timecodes and metadata packet. Later
		// children only move the duration: with the first child at 1000 and the third at 1066, the
		// duration becomes 66.
		if (holders.size() == 1)
		{
			this.packet = dvrPacketHolder.packet;
			this.packetTimecode = dvrPacketHolder.packetTimecode;
			this.packetTimecode90 = dvrPacketHolder.packetTimecode90;
			this.metaDataPacket = dvrPacketHolder.metaDataPacket;
		}
		else if (holders.size() > 1)
			duration = (int) (dvrPacketHolder.packetTimecode - packetTimecode);
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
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

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		// Follows the last child down through nested groups to a leaf packet. holders is never
		// empty here, because only addHolder creates it.
		if (holder.isGroup())
		{
			List<DvrPacketHolder> lholder = holder.getHolders();
			return getLastPacket(lholder.get(lholder.size()-1));		
		}
		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
			return getFirstPacket(holder.getHolders().get(0));		
		return holder.getPacket();
	}
	
	/**
	 * The null check recreates the holder if none exists before adding.
	 */
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();	
		encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();	
		this.encryptions.addEncryptions(encryptions);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String keyframe = String.format(FileChunk.getChars(63 - 61, ""), key?FileChunk.getChars(848 / 173, ""):"", codecConfig?FileChunk.getChars(-3 - 7, ""):"");
		String msgtype = this.type == 0x08 ? "" : this.type == 0x09 ? "" : "";
		String s = String.format(FileChunk.getChars(792 / 150, ""), 
				msgtype, realTimecode, packetTimecode, packetTimecode90, duration, keyframe, codec, packetCount, dataLen, encryptions.size(), packet);
		return s;
	}
}
