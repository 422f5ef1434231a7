/*
 * fillChunk sets the chunk's stream mode and writes the header blocks. For TS these are the
 * PAT/PMT and optional video ID3; for packed audio, an ID3 timestamp tag and optional audio ID3.
 * It then walks the packets: AVC sequence headers feed the packetizer, each video frame becomes
 * one block, audio is gathered into groups, and data packets go to the VOD listener for ID3
 * frames. The packetizer lives as long as this object, so its counters and codec config carry from
 * chunk to chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a VOD chunk from the packets a media reader read for it: a TS chunk (stream mode 1) when there is
 * video, else packed AAC (3) or MP3 (2) audio; audio packets go into the chunk in groups.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Values stored as the chunk's stream mode.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Audio packets per block: a group is flushed when it reaches this size, and any remainder
	 * after the last packet.
	 */
	private int audioGroupCount = 3;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean syncRequired, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetHolders, int videoCodec, int audioCodec, ID3Frames audioID3Frames, ID3Frames videoID3Frames)
	{
		// A video codec of -1 selects packed audio, where audio codec 2 means MP3 and anything
		// else AAC.
		boolean isAudioOnly = videoCodec == -1;
		int streamMode = isAudioOnly ? (audioCodec == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC) : STREAMMODE_TS;
		chunk.setStreamMode(streamMode);

		// Start time for the headers: the first packet's 90 kHz time or, with no packets, the
		// chunk start timecode times 90.
		long startTimecode90 = packetHolders.isEmpty() ? chunk.getStartTimecode() * 90L : packetHolders.get(0).getTimecode90();
		if (streamMode == STREAMMODE_TS)
		{
			// Header blocks use type 18 with data length 0, so they add to size but to no counter.
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec), 18, 0, false);
			if (videoID3Frames != null && !videoID3Frames.isEmpty())
				addBlock(chunk, tsPacketizer.dataPacketsToTS(videoID3Frames, startTimecode90), 18, 0, false);
		}
		else
		{
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(startTimecode90), 18, 0, false);
			if (audioID3Frames != null && !audioID3Frames.isEmpty())
				addBlock(chunk, audioID3Frames.serialize(), 18, 0, false);
		}

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packetHolders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			int type = packet.getType();
			// Types 8 (audio), 9 (video), and 18 or 15 (data) are handled. Video is ignored in
			// audio-only chunks, and other types are skipped.
			if (type == 8)
			{
				audioGroup.add(holder);
				// A video block can land before the audio group that started earlier. Example:
				// packets A V A A with groups of 3 give the video block first, then one audio
				// block.
				if (audioGroup.size() >= audioGroupCount)
				{
					addAudio(chunk, audioGroup, streamMode);
					audioGroup = new ArrayList<CupertinoPacketHolder>();
				}
			}
			else if (type == 9 && !isAudioOnly)
			{
				// Sequence headers only refresh SPS/PPS, so they must come before the key frames
				// that need them.
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}
				holder.setType(9);
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				// A null from the packetizer (not a coded frame) adds nothing and is not counted.
				addBlock(chunk, tsPacketizer.videoPacketToTS(holder), 9, holder.getDataLen(), holder.isKey());
			}
			else if (type == 18 || type == 15)
			{
				// If the listener adds no frames, the packet leaves no trace. Otherwise TS chunks
				// get a metadata PES at the packet's time and packed audio gets the raw tag.
				ID3Frames id3Frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, isAudioOnly, packet, id3Frames);
				if (id3Frames.isEmpty())
					continue;
				if (streamMode == STREAMMODE_TS)
					addBlock(chunk, tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90()), 18, 0, false);
				else
					addBlock(chunk, id3Frames.serialize(), 18, 0, false);
			}
		}
		// Flushes the last partial group, so trailing audio still reaches the chunk.
		if (!audioGroup.isEmpty())
			addAudio(chunk, audioGroup, streamMode);
	}

	/**
	 * Builds one block per group in the chunk's format. dataLen sums the group's source data
	 * lengths, and audioCount rises by one per group, not per packet.
	 */
	private void addAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, int streamMode)
	{
		byte[] block = null;
		if (streamMode == STREAMMODE_MP3)
			block = tsPacketizer.audioPacketsToMP3(audioGroup);
		else if (streamMode == STREAMMODE_AAC)
			block = tsPacketizer.audioPacketsToAAC(audioGroup);
		else
			block = tsPacketizer.audioPacketsToTS(audioGroup);
		int dataLen = 0;
		for (CupertinoPacketHolder holder : audioGroup)
			dataLen += holder.getDataLen();
		addBlock(chunk, block, 8, dataLen, false);
	}

	/**
	 * Null or empty blocks are dropped along with their counts. Type 8 counts audio, type 9 counts
	 * video and key frames, and any other type adds only to size and dataSize.
	 */
	private void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block, int type, int dataLen, boolean isKey)
	{
		if (block == null || block.length == 0)
			return;
		chunk.addBlock(block, 0, block.length);
		chunk.incDataSize(dataLen);
		if (type == 8)
			chunk.incAudioCount();
		else if (type == 9)
		{
			chunk.incVideoCount();
			if (isKey)
				chunk.incVideoKeyCount();
		}
	}
}
