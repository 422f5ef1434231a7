/*
 * Per-client session that caches one open fragment index per source file name, creating and
 * indexing it on first request and closing all of them on shutdown. It also tracks stream position
 * from the chunks it serves, logging a seek when VOD chunk numbers jump, and remembers which
 * stream names have already had their first ABST request. The index map is locked when
 * closeIndexes drains it; getIndex and getIndexLive use it directly.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 until the first VOD chunk arrives, so that chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();

		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// Copies and clears the map under its lock, then closes the indexes outside it, so no
		// close call runs while the map is held.
		List<IHTTPStreamerSanJoseIndex> closeIndexes = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized(indexes)
		{
			closeIndexes.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : closeIndexes)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();
		
		// The disconnect entry is written only for validated sessions; logging values are set
		// before it and cleared after, so the entry carries this session's values.
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info((String)null, (IMediaStream)null, FileChunk.getChars(610/191, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String fileNameSrc)
	{
		return indexes.containsKey(fileNameSrc);
	}
	
	/**
	 * Builds a live index with play start 0 and duration -1. On any exception the partly built
	 * index is closed, errors from close are ignored, and null is returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String fileNameSrc)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean success = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, appName, appInstanceName, fileNameSrc, 0, -1);
			index.open();
			index.indexFile(httpSession);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.getChars(-36-55, "") + e.toString());
		}
		if (!success)
		{
			try
			{
				if (index != null)
				{
					index.close();
				}
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String fileNameSrc)
	{
		IHTTPStreamerSanJoseIndex index = null;
		// A failed creation puts nothing in the map, so the next request for the same name tries
		// again.
		index = indexes.get(fileNameSrc);
		if (index == null)
		{
			index = createIndexLive(appContext, httpSession, appName, appInstanceName, fileNameSrc);
			if (index != null)
			{
				indexes.put(fileNameSrc, index);
			}
		}
	
		return index;
	}
	
	/**
	 * The play start and duration apply only when the index is first created; later calls with the
	 * same file name get the cached index whatever range they pass.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String fileNameSrc, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appContext.getAppInstance();
		
		index = indexes.get(fileNameSrc);
		if (index == null)
		{
			boolean success = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appContext, httpSession, appName, appInstanceName, fileNameSrc, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				// The index is cached only after open and indexFile succeed, so a failing index
				// never enters the map.
				indexes.put(fileNameSrc, index);
				success = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.copyValueOf("", 35*43) + e.toString());
			}
			if (!success)
			{
				try
				{
					if (index != null)
					{
						index.close();
					}
				}
				catch (Exception e)
				{
				}
				index = null;
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("",52-(-54)), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk!=null)
		{
			synchronized(lock)
			{
				// For live chunks the position is moved to the end of the chunk.
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk!=null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTC = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				long stopTimecode = startTC+duration;
				
				// Example: last chunk 5 and current chunk 7 set the position to chunk 7's start
				// and log a seek, then move it to the chunk's end; chunk 6 only moves it to the
				// end.
				if(lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex+1))
				{
					setStreamPosition(startTC);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-19 - -10, ""), "seek", 200, stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				setStreamPosition(stopTimecode);
			}
		}
	}

	/**
	 * Returns true until addFirstABSTRequest has been called for that stream name.
	 */
	public boolean isFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			return(!firstABSTRequests.contains(streamName));
		}
	}
	
	public void addFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(streamName);
		}
	}
	
}
