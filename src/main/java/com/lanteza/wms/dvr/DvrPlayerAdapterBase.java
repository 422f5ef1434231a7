/*
 * Shared logic for DVR player adapters. It picks which stream store to play, snaps requested start
 * and end times to stored chunks within the storage window, and decides whether a playlist has
 * entries. It also selects manifest entries for live or ranged requests, estimates bitrate from
 * chunk sizes, and builds a DvrPlaylistRequest through a delegate that a DVR property can name.
 * Video (type 9) is preferred over audio (type 8) in every type choice.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * DvrPlayerAdapterBase provides the base functionality for all adapters
 *
 *
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	// static
	private final static Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Message text used in the warning when a stream has no DVR manager.
	 */
	private final static Object dvrManagerMissingMessage = FileChunk.getChars(33 - -27, "");

	protected boolean debug = false;

	/**
	 * Tries a store named by the stream only when the name parses to a version. It then falls back
	 * to the default streaming store, then to the highest versioned store. It returns null when
	 * there is no manager or no store.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrManager, Map<String, String> headers, String streamName)
	{
		String playStreamName = null;
		IDvrStreamStore playStore = null;
		if (dvrManager != null)
		{
			// may be a versioned stream name
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				playStore = dvrManager.getStreamStore(streamName);

			if (playStore == null)
				playStore = dvrManager.getDefaultStreamingStore();

			if (playStore == null)
			{
				// return highest version
				playStore = dvrManager.getHighestVersionedStore();
			}

			if (playStore != null)
				playStreamName = playStore.getStreamName();
		}

		return playStreamName;
	}

	protected long determineDvrStartTime(long start, IDvrStreamStore playStore)
	{
		if (playStore == null)
			return start;

		// Type 9 is used unless the store has audio and no video, in which case type 8 is used.
		int typeToUse = 9;
		if (!playStore.hasVideo() && playStore.hasAudio())
			typeToUse = 8;

		return determineDvrStartTime(typeToUse, start, playStore);
	}

	protected long determineDvrEndTime(long end, IDvrStreamStore playStore)
	{
		if (playStore == null)
			return end;

		int typeToUse = 9;
		if (!playStore.hasVideo() && playStore.hasAudio())
			typeToUse = 8;
		// The end time is also snapped with getClosestStartTime, so the end lines up with a chunk
		// start.
		return playStore.getClosestStartTime(typeToUse, end);
	}

	protected long determineDvrStartTime(int typeToUse, long bestStartTime, IDvrStreamStore playStore)
	{
		if (playStore == null)
			return bestStartTime;

		// A window of 0 or less turns off the lower bound, and only chunk snapping applies.
		int dvrStorageWindowSeconds = playStore.getDvrManager().getDvrStorageWindowSeconds();

		// limit to purge window
		if (dvrStorageWindowSeconds > 0)
		{
			// Example: getCurrentTime() of 5,000,000,000 gives 5,000,000. With a 60-second window
			// the result is 5,000,000 - 60,000 = 4,940,000.
			long minimumStartTime = playStore.getPurgeController().getCurrentTime() / 1000 - dvrStorageWindowSeconds * 1000;
			// Clamped so that a window longer than the elapsed time never produces a negative
			// start.
			if (minimumStartTime < 0)
				minimumStartTime = 0;

			if (bestStartTime < minimumStartTime)
				bestStartTime = minimumStartTime;
		}

		// can't start before first chunk is available
		bestStartTime = playStore.getClosestStartTime(typeToUse, bestStartTime);

		return bestStartTime;
	}

	public boolean isPlaylistReady(IDvrStreamStore stream, DvrPlaylistRequest playlistRequest)
	{
		if (stream == null)
			return false;

		if (stream.getDvrManager() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 63 + 18), dvrManagerMissingMessage, stream));
			return false;
		}

		IDvrManifest manifest = stream.getManifest();
		if (manifest == null)
			return false;

		// A store with neither video nor audio leaves count at 0 and reports not ready.
		int count = 0;

		long requestedPlaylistStart = playlistRequest.getPlaylistStart();
		long requestedPlaylistEnd = playlistRequest.getPlaylistEnd();

		if (stream.hasVideo())
		{
			// With no end (0 or less), entries are counted at the start time alone; otherwise they
			// are counted over the start-to-end range.
			if (requestedPlaylistEnd <= 0)
				count = manifest.getNumberPlaylistEntriesAtTime(9, requestedPlaylistStart);
			else
				count = manifest.getNumberPlaylistEntries(9, requestedPlaylistStart, requestedPlaylistEnd);
		}
		else if (stream.hasAudio())
		{
			if (requestedPlaylistEnd <= 0)
				count = manifest.getNumberPlaylistEntriesAtTime(8, requestedPlaylistStart);
			else
				count = manifest.getNumberPlaylistEntries(8, requestedPlaylistStart, requestedPlaylistEnd);
		}
		return count > 0;
	}

	protected long calculateDuration(List<DvrManifestEntry> entries)
	{
		long duration = 0;
		if (entries != null)
		{
			int entryCount = entries.size();
			// Fewer than two entries give 0, even when the single entry has a span of its own.
			if (entryCount > 1)
			{
				long stop = entries.get(entryCount - 1).getStopTimecode();
				long start = entries.get(0).getStartTimecode();
				duration = stop - start;
			}
		}
		return duration;
	}

	public int calcBitrate(IDvrStreamStore stream, int streamType, long startTime)
	{
		// stream and its manifest must be non-null. Entries are taken from the manifest at
		// startTime for the given type.
		return calcBitrate(stream.getManifest().getAllEntriesAtTime(streamType, startTime, 5));
	}

	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		if (entries != null && !entries.isEmpty())
		{
			long byteCount = 0;
			long totalDuration = 0;

			for (DvrManifestEntry entry : entries)
			{
				// Only chunk entries count; other entry types add no bytes and no duration.
				if (entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;

					byteCount += chunkEntry.getDvrArtifact().size;
					totalDuration += chunkEntry.getDuration();
				}
			}

			if (totalDuration > 0)
				bitrate = (int) (byteCount * 8 * 1000L / totalDuration);
		}
		return bitrate;
	}

	protected List<DvrManifestEntry> getPlaylistEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;

		if (store.hasVideo())
			return getPlaylistEntries(9, store, playlistRequest);
		else if (store.hasAudio())
			return getPlaylistEntries(8, store, playlistRequest);

		return null;
	}

	protected List<DvrManifestEntry> getPlaylistEntries(int streamType, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		// A null request returns the live-style playlist from time 0.
		if (playlistRequest == null)
			return manifest.getPlaylistEntriesAtTime(streamType, 0L);

		// A request counts as live only if it has no end and the store is still recording. An
		// open-ended request on a finished recording gets all entries from the start.
		boolean isLiveRequest = playlistRequest.isLiveRequest() && store.isRecording();

		long requestedPlaylistStart = playlistRequest.getPlaylistStart();
		long requestedPlaylistEnd = playlistRequest.getPlaylistEnd();

		// The start is expanded before the live check, so both paths use the expanded value.
		requestedPlaylistStart = manifest.expandStartTime(streamType, requestedPlaylistStart);
		if (isLiveRequest)
			return manifest.getPlaylistEntriesAtTime(streamType, requestedPlaylistStart);

		if (playlistRequest.hasSpecifiedEnd())
		{
			requestedPlaylistEnd = manifest.expandEndTime(streamType, requestedPlaylistEnd);
			return manifest.getAllEntriesAtTime(streamType, requestedPlaylistStart, requestedPlaylistEnd);
		}
		else
		{
			return manifest.getAllEntriesAtTime(streamType, requestedPlaylistStart);
		}
	}

	/**
	 * Never returns null: an empty WMSProperties is returned when the context, the application
	 * instance or its DVR properties is missing.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (appContext == null)
			return dvrProps;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProps;

		dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
			return new WMSProperties();

		return dvrProps;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrPlaylistRequest, Map<String, String> headers)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequestObj = new DvrPlaylistRequest();

		WMSProperties dvrProps = getDvrProperties(appContext);
		String playlistRequestDelegateClass = dvrProps.getPropertyStr(Base64.copyValueOf("", 612 / 126), "");

		// A delegate class named in the DVR properties replaces the default delegate. If the
		// factory returns null, the empty DvrPlaylistRequest (start 0, end 0, therefore live) is
		// returned.
		if (!StringUtils.isEmpty(playlistRequestDelegateClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistRequestDelegateClass);
		if (delegate != null)
			dvrPlaylistRequestObj = delegate.getDvrPlaylistRequest(appContext, dvrPlaylistRequest, headers);

		return dvrPlaylistRequestObj;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrPlaylistRequests, Map<String, String> headers)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequestObj = new DvrPlaylistRequest();

		WMSProperties dvrProps = getDvrProperties(appContext);
		String playlistRequestDelegateClass = dvrProps.getPropertyStr(FileChunk.getChars(-5 - 35, ""), "");

		// Same delegate selection as the single-store overload, applied to a list of stores.
		if (!StringUtils.isEmpty(playlistRequestDelegateClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistRequestDelegateClass);
		if (delegate != null)
			dvrPlaylistRequestObj = delegate.getDvrPlaylistRequest(appContext, dvrPlaylistRequests, headers);

		return dvrPlaylistRequestObj;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
}
