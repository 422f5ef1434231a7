/*
 * Represents one smooth-streaming HTTP session that builds and caches index objects for the media
 * it serves. getIndex looks up an index by cache ID. On a miss it picks a playlist or file index,
 * then initializes, opens and indexes it, and caches it only when all three steps succeed.
 * shutdown closes and forgets every cached index before the base shutdown, then logs a disconnect
 * for validated sessions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by the cache ID passed to getIndex; containsIndex queries it with whatever name it is
	 * given.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	/**
	 * Fixes connection type 3, protocol 0 and a 50000 session timeout for every new session.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	/**
	 * Copies and clears the map under its lock, then closes each index outside the lock, so close
	 * calls never run while the map is held.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : indexList)
		{
			index.close();
		}
	}
	
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();
		
		// Logging values are set just for the info call and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.getChars(13 * 21, ""), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}		
	}
	
	public boolean containsIndex(String fileName)
	{
		return indexes.containsKey(fileName);
	}
	
	/**
	 * Returns null when building fails. Any exception from the content-type check, init, open or
	 * indexFile is logged, and the partial index is closed with its own errors ignored. Nothing is
	 * cached in that case, so a later call with the same cache ID tries again.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String fileName, String cacheID, long startTime, long endTime)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();

		boolean isTSIndexed = false;

		IHTTPStreamerSmoothStreamerIndex index = null;

		index = indexes.get(cacheID);
	
		if (index == null)
		{
			try
			{
				String mediaPath = fileName;
				
				int contentType = appInstance.getMediaReaderContentType(mediaPath);
				
				// content type 2 is a multimedia playlist
				if (contentType == 2)
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					index = new HTTPStreamerSmoothStreamerIndexFile();
				
				index.init(httpSession, appContext, fileName, cacheID, startTime, endTime);
				index.open();
				index.indexFile();

				indexes.put(cacheID, index);
				
				isTSIndexed = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(
					FileChunk.getChars(465 / 93, "") + e.toString());
				e.printStackTrace();
			}

			if (!isTSIndexed)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{
				}
				
				index = null;
			}
		}

		return index;
	}
		
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds one global log value on top of those set by the base class.
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 55 - -22), "http (smooth)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragments) {
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragments) {
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
}
