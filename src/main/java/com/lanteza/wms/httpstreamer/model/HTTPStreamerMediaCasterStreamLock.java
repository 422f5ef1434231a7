/*
 * Tracks the repeater streams held for one owner, keeping one acquired item per stream name. The
 * lock methods ask the application's media caster streams to acquire a stream and record the item
 * they get back. unlockRepeaterStreams empties the record and releases every item. All access to
 * the map is synchronized on this object.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the repeater (media caster) streams that a session or player keeps alive, and releases them at its end.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Keyed by stream name; a name is present only while its acquired item is held.
	 */
	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	public synchronized void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		for (String streamName : streamNames)
		{
			// Names already held are skipped, so locking the same names again doesn't acquire them
			// twice.
			if (lockedStreams.containsKey(streamName))
				continue;
			MediaCasterStreamItem mci = appInstance.getMediaCasterStreams().acquire(streamName, packetizer, repeater, streamType);
			// A null from acquire records nothing, so a later lock call tries that name again.
			if (mci != null)
				lockedStreams.put(streamName, mci);
		}
	}

	public synchronized void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizer, String repeater, String mediaCasterType)
	{
		if (lockedStreams.containsKey(streamName))
			return;
		// Resolves the media caster type name to its definition; an unknown type acquires nothing.
		MediaCasterItem mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			return;
		MediaCasterStreamItem mci = appInstance.getMediaCasterStreams().acquire(streamName, packetizer, repeater, mediaCasterDef);
		if (mci != null)
			lockedStreams.put(streamName, mci);
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		// The items are copied out and the map cleared under the lock, then released outside it,
		// so the releases don't run while this object's monitor is held, and a concurrent lock
		// call already sees the names as free. Pass the same application instance the streams were
		// acquired from.
		synchronized(this)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}
		for (MediaCasterStreamItem mci : items)
			appInstance.getMediaCasterStreams().release(mci);
	}
}
