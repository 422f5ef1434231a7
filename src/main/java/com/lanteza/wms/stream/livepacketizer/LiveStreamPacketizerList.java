/*
 * Registry of packetizer definitions keyed by name. Callers fill it through the live map returned
 * by getLiveStreamPacketizerDefs, and lookups return null for an unknown name.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	/**
	 * Returns a fresh list, so later map changes do not alter it; its order follows HashMap
	 * iteration and is unspecified.
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(122 - 42, ""), liveStreamPacketizerDefs);
	}

}
