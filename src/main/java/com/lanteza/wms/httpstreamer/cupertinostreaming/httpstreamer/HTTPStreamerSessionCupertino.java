/*
 * Tracks one HLS session's state: a cache of VOD indexes keyed by stream name, built lazily by
 * getIndex and closed on shutdown, and the stream position advanced as live or VOD chunks are
 * logged. The index map uses its own monitor and position updates use the base class's lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HLS-style streaming session: the VOD indexes it has opened, and the stream position its chunks reach.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * -1 until the first VOD chunk, so the first chunk never counts as a jump.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();

		// Session type, protocol and timeout are set here for every session of this kind.
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> closeIndexes = new ArrayList<IHTTPStreamerCupertinoIndex>();

		// Entries are copied out and the map cleared under the lock, then closed outside it, so a
		// slow close never blocks getIndex callers.
		synchronized(indexes)
		{
			closeIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : closeIndexes)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
	}

	/**
	 * Whether the playlist (media list) file of a VOD stream is in the application's content folder.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		File file = new File(appInstance.getStreamStoragePath(), resolvedName);
		// Tries resolvedName first, then resolvedName plus a dot and streamExt when an extension
		// is given: "show" with "xyz" checks show, then show.xyz; isFile then rejects folders.
		if (!file.exists() && streamExt != null && streamExt.length() > 0)
			file = new File(appInstance.getStreamStoragePath(), resolvedName + "." + streamExt);
		return file.isFile();
	}

	/**
	 * The session's index of a VOD stream: a playlist index for media list content, else a file index;
	 * opened and indexed on first use.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(streamName);
		}
		if (index != null)
			return index;

		try
		{
			// Content type 2 selects the playlist index; any other type selects the file index.
			if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			// The index is initialized, opened and indexed before it is cached, so the map holds
			// only fully indexed entries.
			index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			index.open();
			index.indexFile(httpSession);
			synchronized(indexes)
			{
				indexes.put(streamName, index);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + streamName + ": " + e.toString());
			// On failure a partly opened index is closed, nothing is cached and null is returned,
			// so a later call tries again.
			if (index != null)
				index.close();
			index = null;
		}
		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// Live position is the chunk's end: start 10000 plus duration 6000 gives 16000.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTC = chunk.getStartTimecode();
				// A chunk that does not follow the last index first moves the position to its own
				// start. For example, after chunk 4, chunk 9 sets its start and then its end,
				// while chunk 5 sets only its end.
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
					setStreamPosition(startTC);
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTC + chunk.getDuration());
			}
		}
	}
}
