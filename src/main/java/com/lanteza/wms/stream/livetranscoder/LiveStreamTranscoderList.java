/*
 * Holds transcoder definitions keyed by name. getLiveStreamTranscoderDefs returns the live map
 * itself, so definitions are added by changing it.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The live stream transcoder definitions of the VHost by name, and the VHost's limit of concurrent transcodes
 * (0 for none).
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	/**
	 * Null when no definition has that name; containsLiveStreamTranscoderDef tells absence apart
	 * directly.
	 */
	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	/**
	 * Stored as given, with no range check.
	 */
	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
