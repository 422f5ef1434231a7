/*
 * Keeps a live stream's bitrate entries in a LinkedHashMap keyed by bitrate string, so iteration
 * follows the order in which entries were first added. Each entry's index records that position.
 * Lookups go by bitrate or by index, and remapBitrates rekeys all entries at once. The audio
 * stream name and bitrate are held apart from the entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate Smooth playlist: its entries by bitrate, in the order they were added, and its audio stream.
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values into a list on each call, so one lookup costs time linear in the entry
		// count. An out-of-range index gives null.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		return streamNames;
	}

	/**
	 * Puts the entries under new bitrates (old bitrate to new in bitrateMap), keeping their order.
	 */
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> mapEntry : entries.entrySet())
		{
			// Bitrates missing from bitrateMap keep their key. If two old bitrates map to the same
			// new one, the later entry replaces the earlier one at the earlier one's position.
			String bitrate = bitrateMap.get(mapEntry.getKey());
			if (bitrate == null)
				bitrate = mapEntry.getKey();
			SmoothStreamingLivePlaylistEntry entry = mapEntry.getValue();
			// Each entry's own bitrate is updated as well, so it matches its new key; indexes stay
			// as they were.
			entry.setBitrate(bitrate);
			remapped.put(bitrate, entry);
		}
		// The map is built anew and swapped in whole, not edited during iteration.
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
