/*
 * Carries the DVR details of one HTTP streaming session: the application instance, the DVR manager
 * id, an optional playlist request and a map from stream names to version names. The map is the
 * only state that changes after construction. Its three accessors are synchronized on the object,
 * so lookups and additions from different threads see one consistent map; the other fields are set
 * once in a constructor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	/**
	 * Starts empty and is never null; the full constructor copies the caller's entries in, so
	 * later changes to the caller's map don't show here.
	 */
	private Map<String, String> streamVersionMap = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMap, DvrPlaylistRequest playlistRequest)
	{
		this(appInstance, dvrManagerId);
		if (streamVersionMap != null)
			this.streamVersionMap.putAll(streamVersionMap);
		this.playlistRequest = playlistRequest;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersionMap.containsKey(streamName);
	}

	/**
	 * With nameIfUnmapped true an unmapped name falls back to itself: with the mapping cam1 to
	 * cam1_v2, cam1 gives cam1_v2 and cam2 gives cam2 instead of null.
	 */
	public synchronized String getStreamVersionName(String streamName, boolean nameIfUnmapped)
	{
		String versionName = streamVersionMap.get(streamName);
		if (versionName == null && nameIfUnmapped)
			versionName = streamName;
		return versionName;
	}

	public synchronized void putStreamVersionMapping(String streamName, String versionName)
	{
		streamVersionMap.put(streamName, versionName);
	}
}
