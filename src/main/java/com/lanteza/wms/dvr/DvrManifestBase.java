/*
 * Keeps a recording's in-memory index as six per-type channel manifests (audio, video, data,
 * onMetadata, codec and time map), chosen by an integer type code through getManifestChannel.
 * Query methods find the channel for a type and delegate to it, returning a fixed fallback for an
 * unknown type. importManifest copies another manifest's entries in, keeping only the media
 * indices that audio and video share, then resets the index counters and the DVR time.
 * getEntriesToPurge and purgeEntries use the same alignment when dropping old entries. serialize
 * and deserialize write and read the six channels as length-prefixed blocks in a fixed order that
 * both must share.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SetUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> ownerClass = DvrManifestBase.class;
	
	/**
	 * Media channels for type codes 8, 9 and 18. They are built with the configured window size
	 * and retain count, and their entries are aligned by index across the three.
	 */
	protected DvrChannelManifest audioManifest;
	protected DvrChannelManifest videoManifest;
	protected DvrChannelManifest dataManifest;
	/**
	 * Side channels for type codes 0, 999 and 998, built with retain count 0. Each has its own
	 * index counter instead of the shared chunk counter.
	 */
	protected DvrChannelManifest onMetadataManifest;
	protected DvrChannelManifest codecManifest;
	protected DvrChannelManifest timeMapManifest;
	
	/**
	 * Counters handed out by the getNext*Index methods. All start at 0, and importManifest moves
	 * them past the imported entries. The single chunk counter serves the media channels, since
	 * importManifest sets it from their common indices.
	 */
	private int nextMetadataIndex;
	private int nextChunkIndex;	
	private int nextCodecIndex;	
	private int nextTimeMapIndex;	
	
	/**
	 * May be null when the no-argument constructor is used. initialize and the missing-entry
	 * warning in getDvrEntryByIndex both read from it, so they need a store.
	 */
	protected IDvrStreamStore store;
	/**
	 * These are the defaults when no store is given; with a store the three values come from its
	 * properties. timeOffset is added to the DVR time set during import.
	 */
	private int timeOffset = 0;
	private int windowSize = 10;
	private int retainCount = 2;
	
	public DvrManifestBase()
	{
		this(null);
	}
	
	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		
		if (store != null)
		{
			WMSProperties properties = store.getProperties();
			
			this.timeOffset = properties.getPropertyInt(FileChunk.getChars(-7 - 6, ""), 0);
			this.windowSize = properties.getPropertyInt(FileChunk.getChars(57 - 32, ""), 10);
			// The configured value is reduced by one before use. With no property set, the default
			// 3 gives retainCount 2, which matches the field default used without a store.
			this.retainCount = properties.getPropertyInt(Base64.copyValueOf("", 39 + 4), 3) - 1;
		}

		// The channels are created after the properties are read, so they receive the configured
		// window size and retain count rather than the field defaults.
		this.audioManifest = new DvrChannelManifest(8, true,  this.windowSize, this.retainCount);
		this.videoManifest = new DvrChannelManifest(9, true,  this.windowSize, this.retainCount);
		this.dataManifest = new DvrChannelManifest(18, true,  this.windowSize, this.retainCount);
		
		this.onMetadataManifest = new DvrChannelManifest(0, false, this.windowSize, 0);
		this.codecManifest = new DvrChannelManifest(999, false, this.windowSize, 0);
		this.timeMapManifest = new DvrChannelManifest(998, false, this.windowSize, 0);
	}

	/**
	 * Pushes the store's context string into every channel, so it needs a store given at
	 * construction. Channels replaced later by deserialize are new objects that have not received
	 * the context.
	 */
	public void initialize()
	{
		String context = store.getContextStr();
		
		this.audioManifest.setContextStr(context);
		this.videoManifest.setContextStr(context);
		this.dataManifest.setContextStr(context);
		
		this.onMetadataManifest.setContextStr(context);
		this.codecManifest.setContextStr(context);
		this.timeMapManifest.setContextStr(context);
	}
	
	public void refreshManifest()
	{
		
	}
	
	/**
	 * Null or empty lists are ignored. Each entry is routed by its own type; null entries and
	 * entries of an unknown type are dropped without notice.
	 */
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;
		
		for (DvrManifestEntry entry : entries)
			internalAddToManifest(entry);
	}
	
	protected void internalAddToManifest(DvrManifestEntry entry)
	{
		if (entry == null)
			return;
		
		// getManifestChannel returns null for an unrecognised type code, so such entries are
		// skipped silently.
		DvrChannelManifest channelManifest = getManifestChannel(entry.getType());
		if (channelManifest != null)
			channelManifest.addToManifest(entry);
	}
	
	/**
	 * When the importer is this class, each media map is a fresh TreeMap copy from
	 * getAllEntriesMap, so the pruning below edits only the copy. Entries are added in ascending
	 * index order, with video before audio before data at each index.
	 */
	public void importManifest(IDvrManifest importer, boolean validateManifest)
    {
		Map<Integer, DvrManifestEntry> audioEntries = importer.getAllEntriesMap(8);
		Map<Integer, DvrManifestEntry> videoEntries = importer.getAllEntriesMap(9);
		Map<Integer, DvrManifestEntry> dataEntries = importer.getAllEntriesMap(18);
		
		// Example: video keys {1,2,3}, audio keys {2,3,4} and data keys {1,2,3}. With an
		// intersection of {2,3}, pruneMapToKeys drops 1 from video and data and drops 4 from
		// audio, so only indices 2 and 3 are re-added.
		SortedSet<Integer> indices = pruneMapsBasedOnCommonIndices(videoEntries, audioEntries, dataEntries);

		// next add back to the manifest all the entries for the given indices
		for (Integer key : indices)
		{
			// add the video, audio and data back to the manifest
			internalAddToManifest(videoEntries.get(key));
			// A map may lack a key from the valid set, data in particular. In that case get
			// returns null and internalAddToManifest ignores it.
			internalAddToManifest(audioEntries.get(key));
			internalAddToManifest(dataEntries.get(key));
		}
		
		List<DvrManifestEntry> metadataEntries = importer.getAllEntries(0);
		// Side channels keep all their entries. The next index becomes the index of the last
		// listed entry plus one: indices 0, 1, 4 give 5. With no entries the counter keeps its
		// current value.
		int lastIndex = 0;
		for (DvrManifestEntry entry: metadataEntries)
		{
			internalAddToManifest(entry);
			lastIndex = entry.getIndex();
		}
		if (!metadataEntries.isEmpty())
			this.nextMetadataIndex = lastIndex + 1;

		// Codec entries are handled the same way and advance nextCodecIndex.
		List<DvrManifestEntry> codecEntries = importer.getAllEntries(999);
		lastIndex = 0;
		for (DvrManifestEntry entry: codecEntries)
		{
			internalAddToManifest(entry);
			lastIndex = entry.getIndex();
		}
		if (!codecEntries.isEmpty())
			this.nextCodecIndex = lastIndex + 1;

		// Time map entries are handled the same way and advance nextTimeMapIndex.
		List<DvrManifestEntry> timemapEntries = importer.getAllEntries(998);
		lastIndex = 0;
		for (DvrManifestEntry entry: timemapEntries)
		{
			internalAddToManifest(entry);
			lastIndex = entry.getIndex();
		}
		if (!timemapEntries.isEmpty())
			this.nextTimeMapIndex = lastIndex + 1;
		
		// now set the next available chunk index
		if (!indices.isEmpty())
			this.nextChunkIndex = indices.last() + 1;
		// set the correct dvr time
		long dvrTime = computeDvrTime(videoEntries, audioEntries, dataEntries);
		// All three media channels get the same DVR time plus the configured offset, including a
		// channel that received no entries. Example: audio 5000, video 5200, data 5100 and offset
		// 0 give 5200 on each.
		this.audioManifest.setDvrTime(dvrTime + this.timeOffset);
		this.videoManifest.setDvrTime(dvrTime + this.timeOffset);
		this.dataManifest.setDvrTime(dvrTime + this.timeOffset);
    }
	
	/**
	 * Reads DVR times from this manifest's own channels after the entries were added; the maps
	 * only decide which channels count. Audio and video combine by maximum when both were
	 * imported, otherwise the one that was imported is used. Data can only raise the result, and
	 * the result is 0 when nothing was imported.
	 */
	private final long computeDvrTime(Map<Integer, DvrManifestEntry> videoEntries, Map<Integer, DvrManifestEntry> audioEntries, Map<Integer, DvrManifestEntry> dataEntries)
	{
		long dvrTime = 0;
		
		if (!videoEntries.isEmpty() && !audioEntries.isEmpty())
			dvrTime = Math.max(this.audioManifest.getDvrTime(), this.videoManifest.getDvrTime());
		else if (!videoEntries.isEmpty())
			dvrTime = this.videoManifest.getDvrTime();
		else if (!audioEntries.isEmpty())
			dvrTime = this.audioManifest.getDvrTime();
		
		if (!dataEntries.isEmpty())
			dvrTime = Math.max(dvrTime, this.dataManifest.getDvrTime());
		
		return dvrTime;
	}
	
	/**
	 * The one mapping from type code to channel that every per-type method uses: 8 audio, 9 video,
	 * 18 data, 999 codec, 0 onMetadata, 998 time map. Any other code gives null, which callers
	 * turn into their fallback value.
	 */
	public DvrChannelManifest getManifestChannel(int type)
	{
		switch (type)
		{
			case 8:
				return this.audioManifest;
			case 9:
				return this.videoManifest;
			case 18:
				return this.dataManifest;
			case 999:
				return this.codecManifest;
			case 0:
				return this.onMetadataManifest;
			case 998:
				return this.timeMapManifest;
			default:
				return null;
		}
	}
	
	/**
	 * For an unknown type the requested time is returned unchanged; the two expand methods below
	 * do the same.
	 */
	public long getClosestStartTime(int type, long timeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getClosestStartTime(timeMillisUTC);
		
		return timeMillisUTC;
	}
	
	public long expandEndTime(int type, long timeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.expandEndTime(timeMillisUTC);
		
		return timeMillisUTC;
	}
	
	public long expandStartTime(int type, long timeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.expandStartTime(timeMillisUTC);
		
		return timeMillisUTC;
	}
	
	public DvrManifestEntry getDvrEntryByTimeKey(int type, long timeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getDvrEntryByTimeKey(timeMillisUTC);
		
		return null;
	}

	public DvrManifestEntry  getDvrEntryByIndex(int type, int index)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
		{
			DvrManifestEntry entry = manifestChannel.getDvrEntryByIndex(index);
			// A missing entry for a known type is logged as a warning that includes the store's
			// context, the type and the index, and then null is returned. This path needs a
			// non-null store.
			if (entry == null)
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.getChars(474 / 146, ""), FileChunk.getChars(91 + 30, ""), this.store.getContextStr(), Integer.valueOf(type), Integer.valueOf(index)));
				
			return entry;
		}
		
		return null;
	}

	/**
	 * The count methods return 0 for an unknown type.
	 */
	public int getNumberPlaylistEntriesAtTime(int type, long timeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getNumberPlaylistEntriesAtTime(timeMillisUTC);
		
		return 0;
	}
	public int getNumberPlaylistEntries(int type, long fromTimeMillisUTC, long toTimeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getNumberPlaylistEntries(fromTimeMillisUTC, toTimeMillisUTC);
		
		return 0;
	}

	public int getNumberAllEntriesAtTime(int type, long timeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getNumberAllEntriesAtTime(timeMillisUTC);
		
		return 0;
	}
	public int getNumberAllEntries(int type, long fromTimeMillisUTC, long toTimeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getNumberAllEntries(fromTimeMillisUTC, toTimeMillisUTC);
		
		return 0;
	}
	
	public List<DvrManifestEntry> getPlaylistEntriesAtTime(int type, long requestedStartTime)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getPlaylistEntriesAtTime(requestedStartTime);
		
		// Unknown types give a new empty list rather than null, so callers can iterate without a
		// check.
		return new ArrayList<DvrManifestEntry>();
	}

	public List<DvrManifestEntry> getPlaylistEntries(int type, long fromTimeMillisUTC, long toTimeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getPlaylistEntries(fromTimeMillisUTC, toTimeMillisUTC);
		
		return new ArrayList<DvrManifestEntry>();
	}

	public List<DvrManifestEntry> getPlaylistEntriesAtTime(int type, long requestedStartTime, int count)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getPlaylistEntriesAtTime(requestedStartTime, count);
		
		return new ArrayList<DvrManifestEntry>();
	}

	public DvrManifestEntry getPlaylistFirstEntry(int type)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getPlaylistFirstEntry();
		
		return null;
	}
	
	public  DvrManifestEntry getPlaylistLastEntry(int type)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getPlaylistLastEntry();
		
		return null;
	}

	public DvrManifestEntry getAllEntriesLastEntry(int type)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getAllEntriesLastEntry();
		
		return null;
	}
	
	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long requestedStartTime)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getAllEntriesAtTime(requestedStartTime);
		
		return new ArrayList<DvrManifestEntry>();
	}

	/**
	 * Despite sharing its name with the point-in-time overloads, this one returns the channel's
	 * entries between the two times through getAllEntries(from, to).
	 */
	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long fromTimeMillisUTC, long toTimeMillisUTC)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getAllEntries(fromTimeMillisUTC, toTimeMillisUTC);
		
		return new ArrayList<DvrManifestEntry>();
	}

	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long requestedStartTime, int count)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getAllEntriesAtTime(requestedStartTime, count);
		
		return new ArrayList<DvrManifestEntry>();
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long timeMillis)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(0);
		if (manifestChannel != null)
		{
			// Picks the onMetadata entry that getDvrEntryStartingBeforeTime finds with its flag
			// set. The cast throws ClassCastException if any other entry class was stored under
			// type 0.
			DvrManifestEntry metadataEntry = manifestChannel.getDvrEntryStartingBeforeTime(timeMillis, true);
			if (metadataEntry != null)
				return (DvrManifestOnMetadataEntry)metadataEntry;
		}
		
		return null;
	}
	
	public DvrManifestCodecEntry getCodecEntryForTime(long timeMillis)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(999);
		if (manifestChannel != null)
		{
			// Same lookup on the codec channel. The cast requires that channel 999 holds only
			// DvrManifestCodecEntry objects.
			DvrManifestEntry metadataEntry = manifestChannel.getDvrEntryStartingBeforeTime(timeMillis, true);
			if (metadataEntry != null)
				return (DvrManifestCodecEntry)metadataEntry;
		}
		
		return null;
	}
			
	public long getDvrTime(int type)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getDvrTime();
		
		// An unknown type yields 0. getLastIndex below yields -1 instead, which lies below every
		// index the counters produce.
		return 0l;
	}
	
	public int getLastIndex(int type)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			return manifestChannel.getLastIndex();
		
		return -1;
	}

	/**
	 * Removes map keys that are absent from keysWanted; a null or empty key set leaves the map
	 * untouched rather than clearing it. Keys are copied to an array first because removing from
	 * the map while iterating its live keySet would throw ConcurrentModificationException.
	 */
	private final void pruneMapToKeys(Set<Integer> keysWanted, Map<Integer, DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty() || keysWanted == null || keysWanted.isEmpty())
			return;
		
		Integer[] keysAvailable = entries.keySet().toArray(new Integer[entries.size()]);
		for (Integer key : keysAvailable)
		{
			if (!keysWanted.contains(key))
				entries.remove(key);
		}
	}
	
	public List<DvrManifestEntry> getAllEntries(int type)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			entries = manifestChannel.getAllEntries();
		
		return entries;
	}
	
	public Map<Integer, DvrManifestEntry> getAllEntriesMap(int type)
	{
		// Copying into a new TreeMap gives callers a sorted map they may prune, as importManifest
		// does, without removing entries from the channel's own index map.
		Map<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		
		DvrChannelManifest manifestChannel = getManifestChannel(type);
		if (manifestChannel != null)
			entries.putAll(manifestChannel.getIndexMap());
		
		return entries;
	}
	
	/**
	 * The channel receives both the start index and the end index of the range.
	 */
	public List<DvrManifestEntry> getAllEntriesInRange(DvrManifestEntryRange entryRange)
	{
		DvrChannelManifest manifestChannel = getManifestChannel(entryRange.getType());
		if (manifestChannel != null)
			return manifestChannel.getAllEntriesInRange(entryRange.getStartIndex(), entryRange.getEndIndex());
		
		return new ArrayList<DvrManifestEntry>();
	}
	
	/**
	 * Only computes the ranges of entries older than timeUTC; nothing is removed until
	 * purgeEntries is called with the result. Only non-empty ranges are added to the group.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long timeUTC)
	{
		DvrManifestEntryRangeGroup entriesToPurge = new DvrManifestEntryRangeGroup();
		
		// get the entry ranges of the video, audio and data channels
		DvrManifestEntryRange videoEntryRange = this.videoManifest.getPlaylistRangeEndingBeforeTime(timeUTC);
		DvrManifestEntryRange audioEntryRange = this.audioManifest.getPlaylistRangeEndingBeforeTime(timeUTC);
		DvrManifestEntryRange dataEntryRange = this.dataManifest.getPlaylistRangeEndingBeforeTime(timeUTC);

		// this will prune the indices based on those that actually have both
		// audio and video
		pruneRangesBasedOnCommonIndices(videoEntryRange, audioEntryRange, dataEntryRange);
		
		// Side channels use the flagged variant of getPlaylistRangeEndingBeforeTime and are not
		// aligned with the media indices.
		DvrManifestEntryRange metaEntryRange = getOnMetadataRange(timeUTC);
		DvrManifestEntryRange codecEntryRange = getCodecRange(timeUTC);
		DvrManifestEntryRange mapEntryRange = getTimeMapRange(timeUTC);
		
		if (videoEntryRange != null && !videoEntryRange.isEmpty())
			entriesToPurge.addRange(videoEntryRange);
		if (audioEntryRange != null && !audioEntryRange.isEmpty())
			entriesToPurge.addRange(audioEntryRange);
		if (dataEntryRange != null && !dataEntryRange.isEmpty())
			entriesToPurge.addRange(dataEntryRange);
		if (metaEntryRange != null && !metaEntryRange.isEmpty())
			entriesToPurge.addRange(metaEntryRange);
		if (codecEntryRange != null && !codecEntryRange.isEmpty())
			entriesToPurge.addRange(codecEntryRange);
		if (mapEntryRange != null && !mapEntryRange.isEmpty())
			entriesToPurge.addRange(mapEntryRange);
		
		return entriesToPurge;
	}

	/**
	 * Judges which channels take part from this manifest's current contents through hasVideo,
	 * hasAudio and hasData, not from whether the given ranges are null. A null range is replaced
	 * by a default IndexRange. Audio and video are intersected when both channels hold entries;
	 * otherwise the range of the channel that has entries is used. Each channel that has entries,
	 * data included, is then narrowed to that valid range.
	 */
	protected void pruneRangesBasedOnCommonIndices(DvrManifestEntryRange videoEntryRange, DvrManifestEntryRange audioEntryRange, DvrManifestEntryRange dataEntryRange)
	{
		IndexRange videoRange = new IndexRange();
		IndexRange audioRange = new IndexRange();
		IndexRange dataRange = new IndexRange();
		
		if (videoEntryRange != null)
			videoRange = videoEntryRange.getRange();
		if (audioEntryRange != null)
			audioRange = audioEntryRange.getRange();
		if (dataEntryRange != null)
			dataRange = dataEntryRange.getRange();
		
		IndexRange validRange = null;
		
		if (hasVideo() && hasAudio())
			validRange = IndexRange.intersection(audioRange, videoRange);
		else if (hasAudio())
			validRange = audioRange;
		else if (hasVideo())
			validRange = videoRange;
		
		if (hasVideo())
			videoEntryRange.setRange(IndexRange.intersection(videoRange, validRange));
		if (hasAudio())
			audioEntryRange.setRange(IndexRange.intersection(audioRange, validRange));
		if (hasData())
			dataEntryRange.setRange(IndexRange.intersection(dataRange, validRange));
	}
	
	/**
	 * Edits the given maps in place. Here channel presence is judged by the maps themselves,
	 * unlike in pruneRangesBasedOnCommonIndices. The set is sorted ascending, so importManifest
	 * can add entries in index order and read the highest index with last(). When both the audio
	 * and the video map are empty the set is empty; the data map is then left as it is, but none
	 * of its entries are re-imported.
	 */
	protected SortedSet<Integer> pruneMapsBasedOnCommonIndices(Map<Integer, DvrManifestEntry> videoEntries, Map<Integer, DvrManifestEntry> audioEntries, Map<Integer, DvrManifestEntry> dataEntries)
	{
		boolean hasAudio = !audioEntries.isEmpty();
		boolean hasVideo = !videoEntries.isEmpty();
		boolean hasData = !dataEntries.isEmpty();
		
		SortedSet<Integer> validKeys = new TreeSet<Integer>();
		Set<Integer> videoKeys = videoEntries.keySet();
		Set<Integer> audioKeys = audioEntries.keySet();
		
		// The valid indices are those common to video and audio. When only one of
		// the two channels has entries, all of its indices are valid.
		if (hasVideo && hasAudio)
			validKeys.addAll(SetUtils.intersection(videoKeys, audioKeys));
		else if (hasAudio) // this takes care of the special case where no video was recorded
			validKeys.addAll(audioKeys);
		else if (hasVideo) // this takes care of the special case where no audio was recorded
			validKeys.addAll(videoKeys);

		// drop the entries whose index is not valid
		if (hasVideo)
			pruneMapToKeys(validKeys, videoEntries);
		if (hasAudio)
			pruneMapToKeys(validKeys, audioEntries);
		if (hasData)
			pruneMapToKeys(validKeys, dataEntries);
		
		return validKeys;
	}
	
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entriesToPurge)
	{
		return purgeInMemoryManifest(entriesToPurge);
	}
	
	/**
	 * Only each range's end index is passed to the channel's purge. Null ranges, empty ranges and
	 * ranges of unknown types are skipped. The removed entries from all channels are gathered into
	 * one list for the caller.
	 */
	protected List<DvrManifestEntry> purgeInMemoryManifest(DvrManifestEntryRangeGroup ranges)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		for (DvrManifestEntryRange range : ranges.ranges)
		{
			if (range != null && !range.isEmpty())
			{
				DvrChannelManifest manifestChannel = getManifestChannel(range.getType());
				if (manifestChannel != null)
				{
					List<DvrManifestEntry> purgeEntries = manifestChannel.purge(range.getEndIndex());
					if (purgeEntries != null && !purgeEntries.isEmpty())
						entries.addAll(purgeEntries);
				}
			}
		}
		
		return entries;
	}
	
	/**
	 * These helpers return null when the channel is unset, and getEntriesToPurge skips a null
	 * range.
	 */
	private final DvrManifestEntryRange getTimeMapRange(long beforeUTC)
	{
		if (this.timeMapManifest != null)
			return this.timeMapManifest.getPlaylistRangeEndingBeforeTime(beforeUTC, true);
		
		return null;
	}
	
	private final DvrManifestEntryRange getCodecRange(long beforeUTC)
	{
		if (this.codecManifest != null)
			return this.codecManifest.getPlaylistRangeEndingBeforeTime(beforeUTC, true);
		
		return null;
	}
	
	private final DvrManifestEntryRange getOnMetadataRange(long beforeUTC)
	{
		if (this.onMetadataManifest != null)
			return this.onMetadataManifest.getPlaylistRangeEndingBeforeTime(beforeUTC, true);
		
		return null;
	}
	
	/**
	 * Returns the current value and then advances it, so a fresh manifest yields 0, 1, 2 and so
	 * on. The other three counters below work the same way.
	 */
	public int getNextMetadataIndex()
	{
		int metadataIndex = nextMetadataIndex;
		nextMetadataIndex++;
		return metadataIndex;
	}
	
	public int getNextCodecIndex()
	{
		int codecIndex = nextCodecIndex;
		nextCodecIndex++;
		return codecIndex;
	}
	
	public int getNextTimeMapIndex()
	{
		int timemapIndex = nextTimeMapIndex;
		nextTimeMapIndex++;
		return timemapIndex;
	}
	
	public int getNextChunkIndex()
	{
		int index = this.nextChunkIndex;
		this.nextChunkIndex++;
		return index;
	}
	
	/**
	 * A channel counts as present when it exists and holds at least one entry. These checks drive
	 * both the range alignment and which blocks serialize writes.
	 */
	public boolean hasVideo()
	{
		if (this.videoManifest != null && !this.videoManifest.isEmpty())
			return true;
		
		return false;
	}
	
	public boolean hasAudio()
	{
		if (this.audioManifest != null && !this.audioManifest.isEmpty())
			return true;
		
		return false;
	}
	
	public boolean hasData()
	{
		if (this.dataManifest != null && !this.dataManifest.isEmpty())
			return true;
		
		return false;
	}
	public boolean hasOnMetadata()
	{
		if (this.onMetadataManifest != null && !this.onMetadataManifest.isEmpty())
			return true;
		
		return false;
	}
	
	public boolean hasCodecData()
	{
		if (this.codecManifest != null && !this.codecManifest.isEmpty())
			return true;
		
		return false;
	}
	
	public boolean hasTimeMapData()
	{
		if (this.timeMapManifest != null && !this.timeMapManifest.isEmpty())
			return true;
		
		return false;
	}
	
	public final static boolean debugSerialization = false;
	
	/**
	 * Writes a format byte of 1, then six blocks in this order: onMetadata, codec, time map,
	 * audio, video, data. Each block is a 4-byte big-endian length followed by the channel's own
	 * serialized bytes, or a length of 0 for an empty channel. deserialize reads the same order,
	 * so the two must change together. Any exception is logged and swallowed, which can leave a
	 * partial record in the stream.
	 */
	public void serialize(DataOutputStream dos, boolean isPacked)
	{
		byte[] ba = null;
		try {
			int cid = 0x01;
			dos.write(cid);
			
			if (hasOnMetadata() && onMetadataManifest != null)
			{
				ba = onMetadataManifest.serialize(isPacked);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			else
			{
				dos.writeInt(0);
			}
			if (hasCodecData() && codecManifest != null)
			{
				ba = codecManifest.serialize(isPacked);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			else
			{
				dos.writeInt(0);
			}
			if (hasTimeMapData() && timeMapManifest != null)
			{
				ba = timeMapManifest.serialize(isPacked);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			else
			{
				dos.writeInt(0);
			}
			if (hasAudio() && audioManifest != null)
			{
				ba = audioManifest.serialize(isPacked);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			else
			{
				dos.writeInt(0);
			}
			if (hasVideo() && videoManifest != null)
			{
				ba = videoManifest.serialize(isPacked);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			else
			{
				dos.writeInt(0);
			}
			if (hasData() && dataManifest != null)
			{
				ba = dataManifest.serialize(isPacked);
				dos.writeInt(ba.length);
				dos.write(ba);
			}
			else
			{
				dos.writeInt(0);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", 11 * 17)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Serialises into an in-memory buffer. If the stream version swallows an exception, the
	 * returned array holds whatever was written before it.
	 */
	public byte[] serialize(boolean isPacked) 
	{
		byte[] ba = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, isPacked);
		ba = baos.toByteArray();
		return ba;
	}
	
	public void deserialize(byte[] ba) 
	{
		// Wraps the whole array. ByteBuffer defaults to big-endian byte order, which matches the
		// DataOutputStream writes.
		ByteBuffer buf = ByteBuffer.wrap(ba, 0, ba.length);
		deserialize(buf);
	}
	
	public void deserialize(ByteBuffer buf) 
	{
		try {
			byte[] ba = null;
			// format version byte, not checked
			buf.get();

			// A length of 0 means the channel was empty when written. The existing channel object
			// is then kept as it is rather than replaced.
			int length = buf.getInt();
			if (length > 0)
			{
				ba = new byte[length];
				buf.get(ba, 0, ba.length);
				// Each block is decoded into a fresh channel built with the same type, flag,
				// window size and retain count that the constructor uses for that type.
				onMetadataManifest = new DvrChannelManifest(0, false, this.windowSize, 0);
				onMetadataManifest.deserialize(ba);
			}
			length = buf.getInt();
			if (length > 0)
			{
				ba = new byte[length];
				buf.get(ba, 0, ba.length);
				codecManifest = new DvrChannelManifest(999, false, this.windowSize, 0);
				codecManifest.deserialize(ba);
			}
			length = buf.getInt();
			if (length > 0)
			{
				ba = new byte[length];
				buf.get(ba, 0, ba.length);
				timeMapManifest = new DvrChannelManifest(998, false, this.windowSize, 0);
				timeMapManifest.deserialize(ba);
			}
			length = buf.getInt();
			if (length > 0)
			{
				ba = new byte[length];
				buf.get(ba, 0, ba.length);
				audioManifest = new DvrChannelManifest(8, true, this.windowSize, this.retainCount);
				audioManifest.deserialize(ba);
			}
			length = buf.getInt();
			if (length > 0)
			{
				ba = new byte[length];
				buf.get(ba, 0, ba.length);
				videoManifest = new DvrChannelManifest(9, true, this.windowSize, this.retainCount);
				videoManifest.deserialize(ba);
			}
			length = buf.getInt();
			if (length > 0)
			{
				ba = new byte[length];
				buf.get(ba, 0, ba.length);
				dataManifest = new DvrChannelManifest(18, true, this.windowSize, this.retainCount);
				dataManifest.deserialize(ba);
			}
		} catch (Exception e) {
			// A short or malformed buffer stops reading at the failing block; channels read before
			// it have already been replaced. The log line includes the buffer's capacity and
			// position.
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(-22 - -56, "")+buf.capacity()+""+buf.position()+FileChunk.getChars(61 * 63, "")+e.toString());
			e.printStackTrace();
		}
	}
}
