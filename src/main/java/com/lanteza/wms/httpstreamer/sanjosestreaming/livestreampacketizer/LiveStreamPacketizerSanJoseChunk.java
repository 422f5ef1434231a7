/*
 * Collects the pieces of one output chunk as an ordered list of buffer slices, keeping a running
 * byte total as slices are appended or inserted, along with the chunk's timing, frame counts,
 * codec descriptions, metadata holder and encryption settings. addRTMPHeader and addRTMPFooter
 * build small framing arrays and append them through addBlock, so framing bytes count in getSize
 * just like payload. addMDATHeader inserts at the front and reads the total at call time, so it
 * must come after all content. dataSize is a separate counter that changes only through its setter
 * and incDataSize, never through block additions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	/**
	 * Set once by the constructor and never changed by this class afterwards.
	 */
	private int chunkIndex = 0;
	/**
	 * Each entry refers to a slice of a caller's buffer; the order of additions is the output
	 * order, except that addMDATHeader puts its header first.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Running byte total of all blocks, kept by addBlock and insertBlock; setSize overwrites it,
	 * and later additions count on from the new value.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * -1 marks a chunk whose start timecode has not been set yet.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;	

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex  = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int size)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, size));
		this.size += size;
	}

	public void insertBlock(int index, byte[] buffer, int offset, int size)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(buffer, offset, size));
		this.size += size;
	}


	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live list, so blocks added or removed through it bypass the size total.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}


	public boolean isCacheable()
	{
		return cacheable;
	}


	public void setCacheable(boolean cacheable)
	{
	
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}


	public String getEncUrl()
	{
		return encUrl;
	}


	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}


	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}


	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}


	public int getDataSize()
	{
		return dataSize;
	}


	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}


	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}


	public void incAudioCount(){
		this.audioCount++;
	}
	
	public void incVideoCount(){
		this.videoCount++;
	}
	
	public void incVideoKeyCount(){
		this.videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Appends an 11-byte tag header laid out as in FLV: a type byte, a 24-bit big-endian payload
	 * size, the timestamp as its low 24 bits followed by its top 8 bits, and a 3-byte zero stream
	 * id.
	 */
	public void addRTMPHeader(int type, int size, long timestamp) {
		byte[] result = new byte[11];
		int offset = 0;

		result[offset + 0] = (byte) type;
		offset += 1;

		result[offset + 0] = (byte) (0xff & (size >> 16));
		result[offset + 1] = (byte) (0xff & (size >> 8));
		result[offset + 2] = (byte) (0xff & (size));
		offset += 3;

		// For example, timestamp 0x12345678 becomes 34 56 78 12, so timestamps beyond 24 bits
		// survive in the fourth byte.
		result[offset + 0] = (byte) (0xff & (timestamp >> 16));
		result[offset + 1] = (byte) (0xff & (timestamp >> 8));
		result[offset + 2] = (byte) (0xff & (timestamp >> 0));
		result[offset + 3] = (byte) (0xff & (timestamp >> 24));
		offset += 4;

		result[offset + 0] = 0;
		result[offset + 1] = 0;
		result[offset + 2] = 0;
		offset += 3;
		
		addBlock(result, 0, result.length);
	}
	
	/**
	 * Appends a 4-byte big-endian trailer holding header plus payload length; pass the same
	 * payload size given to addRTMPHeader, e.g. 1000 gives 1011 (00 00 03 F3).
	 */
	public void addRTMPFooter(int totalSize) {
		
		byte[] result = new byte[4];
		int offset = 0;

		totalSize = totalSize + 11;

		result[offset + 0] = (byte) (0xff & (totalSize >> 24));
		result[offset + 1] = (byte) (0xff & (totalSize >> 16));
		result[offset + 2] = (byte) (0xff & (totalSize >> 8));
		result[offset + 3] = (byte) (0xff & totalSize);
		addBlock(result, 0, result.length);

	}
	
	/**
	 * Prepends an 8-byte box header whose length covers every block added so far plus itself, so
	 * call it once, after the last content block; e.g. 5000 bytes of blocks gives a length field
	 * of 5008, and size then becomes 5008.
	 */
	public void addMDATHeader() {

		int size = this.size;
		
		byte[] result = new byte[8];
		BufferUtils.intToByteArray(size + 8,result , 0, 4);
		
		// Four-byte tag from FileChunk.getChars, copied into bytes 4-7 of the header.
		byte[] mdat = FileChunk.getChars(94,"3;!5").getBytes();
		
		System.arraycopy(mdat, 0, result, 4, 4);		
		insertBlock(0, result, 0, result.length);
	} 	
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}
