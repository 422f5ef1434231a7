/*
 * Live-stream version of the DVR stream manager. After base init it loads archived recordings when
 * hasStorage is set. The same flag decides which stream store each stream name gets: a recordable
 * store with storage, a repeater store without.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> selfClass = DvrLiveStreamManager.class;

	public DvrLiveStreamManager()
	{
	}

	@Override
	public void init(String path, String fullPathNoQuery, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(path, fullPathNoQuery, appInstance, item);
		// Checked after super.init, so loading waits until base initialization has run.
		if (hasStorage)
			loadRecordings();
	}

	protected void loadRecordings()
	{
		// Repeats the check for direct callers; without storage it logs a warning with the context
		// string and loads nothing.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(1594 / 231, ""), FileChunk.getChars(62 + 126, ""), getContextStr()));
			return;
		}
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		// The factory may return null, and then no recordings are loaded.
		if (recordingsLoader != null)
		{
			recordingsLoader.loadArchivedRecordings();
		}
	}

	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		else
			return new DvrRepeaterStreamStore(this, streamName);
	}

	public String toString()
	{
		// Formats the stream name, both stores, the storage, repeater and recorder flags, the
		// stream set and nextVersion into one line.
		return String.format(FileChunk.getChars(43 * 27, ""), Base64.copyValueOf("", 1093 / 209),
				streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
