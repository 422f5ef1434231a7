/*
 * Collects one chunk's output: a list of byte blocks whose lengths add up in size, the source data
 * bytes in dataSize, and counters of audio blocks, video frames and key frames. It also holds
 * timing, stream mode, cache flag, encUrl data and codec info. The chunker fills it through
 * addBlock, incDataSize and the inc methods; counters only rise except through setAudioCount.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Starts at -1. The chunker multiplies it by 90 when the chunk has no packets.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	/**
	 * Starts as an empty string, while encRepeaterBytes starts as null.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	/**
	 * The chunker counts one per added block, so one audio block stands for a whole group of
	 * packets.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * 1 is the TS stream mode; 2 (MP3) and 3 (AAC) are the packed audio modes.
	 */
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex  = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * size grows by the block length, and the buffer goes to LiveStreamingCupertinoBlock with its
	 * offset.
	 */
	public void addBlock(byte[] buffer, int offset, int size)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, size));
		this.size += size;
	}

	public int getSize()
	{
		return size;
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

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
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


	/**
	 * Adds to the total rather than setting it. The chunker passes the source data length of each
	 * video frame or audio group.
	 */
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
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

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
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

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
}
