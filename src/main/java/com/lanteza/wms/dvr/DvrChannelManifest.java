package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class provides storage and structure for DVR content and timing.
 * It stores references to DVR fragment metadata in one sorted map by timecode so it can be quickly located, and one by index.
 * <p>
 * It also provides information to support playlist generation.
 *
 */
public class DvrChannelManifest {

	private static final Class<DvrChannelManifest> ownerClass = DvrChannelManifest.class;
	
	private int retainCount = 10;
	private int hiddenTailCount = 2;
	
	
	/**
	 * The stop timecode of the last DVR entry added
	 */
	protected long dvrTime = 0;
	
	protected int type;
	
	/**
	 * When set, the last hiddenTailCount entries are left out of the playlist views.
	 */
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * The playlist should start at or after this timecode.
	 */
	private long playlistStartTime = 0;
	private int playlistFirstIndex = 0;

	private String contextStr="";

	/** All metadata for all entries stored by timecode */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/** All metadata for all entries stored by index */
	private final TreeMap<Integer, DvrManifestEntry> entriesByIndex = new TreeMap<Integer, DvrManifestEntry>();
	
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int hiddenTailCount) {
		this.type = type;
		this.retainCount = retainCount;
		this.hiddenTailCount = hiddenTailCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}
	
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	/**
	 * Adds the DVR Fragment Metadata to this Manifest
	 * @param entry
	 */
	public void addToManifest(DvrManifestEntry entry) {
		long startTimecode = entry.getStartTimecode();
		int index = entry.getIndex();
		putEntry(index, startTimecode, entry);
	}

	/**
	 * Store DVR Fragment metadata in both sorted maps
	 * @param seqKey
	 * @param timeKey
	 * @param entry
	 */
	private final void putEntry(Integer seqKey, Long timeKey, DvrManifestEntry entry) {
		synchronized(this) {
			entriesByIndex.put(seqKey, entry);
			entriesByTime.put(timeKey, entry);
			dvrTime =entry.getStopTimecode();
		}
	}
	
	/**
	 * Moves the playlist start past the given index and removes the entries that lie more than
	 * retainCount entries before the new playlist start.
	 * @param index The last index before the new playlist start
	 * @return a List of deleted metadata
	 */
	public synchronized List<DvrManifestEntry> purge(int index) {

		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange manifestEntryRange = new DvrManifestEntryRange(type);
		try {
			int firstIndex = entriesByIndex.firstKey();
			playlistFirstIndex = index+1;
			DvrManifestEntry newFirst = entriesByIndex.get(playlistFirstIndex);
			if(newFirst != null) {
				playlistStartTime = newFirst.start;
				
				// test versus retainCount...
				int cutoffIndex = playlistFirstIndex - retainCount - 1;
				if(cutoffIndex < 0) 
					return result;

				// nothing to purge when the cutoff lies before the first stored index
				if(cutoffIndex < firstIndex)
					return result;

				// generate the range to purge
				manifestEntryRange = new DvrManifestEntryRange(type, firstIndex, cutoffIndex);
				
				// issue the purge
				result = remove(manifestEntryRange);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(14 - 5, ""),
					Base64.copyValueOf("", 1507 / 254),contextStr,type,index,e.getMessage()), e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Remove DVR Fragment metadata from the manifest
	 * @param manifestEntryRange The range to be removed
	 * @return a List of deleted DVR Fragment metadata
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange manifestEntryRange) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		boolean missing = false;
		int firstMissingIndex=-1;
		try {
			if(manifestEntryRange != null && !manifestEntryRange.isEmpty()) {
				synchronized(this) {
					int min = manifestEntryRange.getStartIndex();
					int max = manifestEntryRange.getEndIndex();
					for(int i=min; i<=max; i++) {
						DvrManifestEntry dvrFragmentEntry = entriesByIndex.get(i);
						if(dvrFragmentEntry != null) {
							result.add(dvrFragmentEntry);
							removeEntry(dvrFragmentEntry);
						}
						else {
							if(!missing) {
								missing = true;
								firstMissingIndex = i;
							}
						}
					}
					if(missing) {
						WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.getChars(21 * 7, ""),
								FileChunk.getChars(544 / 127, ""),contextStr,firstMissingIndex,min,max));
					}
				}
			}
		} 
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 59 * 9),
					FileChunk.getChars(93 + 123, ""),contextStr,e.getMessage()), e);
		}
		return result;
	}
	
	/**
	 * Remove DVR Fragment Metadata from sorted maps.
	 * @param dvrFragmentEntry
	 */
	private final void removeEntry(DvrManifestEntry dvrFragmentEntry) {
		
		try {
			if(dvrFragmentEntry == null)
				return;

			synchronized(this) {
				// delete the record from both maps
				int index = dvrFragmentEntry.getIndex();

				long timecode = dvrFragmentEntry.getStartTimecode();
				entriesByIndex.remove(index);
				entriesByTime.remove(timecode);

			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 1071 / 209),
					FileChunk.getChars(-17 - 51, ""),contextStr,dvrFragmentEntry, e.getMessage()), e);
		}
	}
	
	/**
	 * True if there are no DVR Fragment metadata stored in this manifest
	 * @return
	 */
	public boolean isEmpty(){
		return entriesByTime.isEmpty();
	}
	
	/**
	 * 
	 * @return the timecode corresponding to the end of the last fragment added.
	 */
	public long getDvrTime() {
		return dvrTime;
	}

	
	
	/**
	 * 
	 * @return the type of content
	 */
	public int getType() {
		return type;
	}

	
	
	/**
	 * set a new DVR timecode
	 * @param dvrTime
	 */
	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}
	
	/**
	 * 
	 * @return the highest stored Fragment Index, or 0 if there is none
	 */
	public int getLastIndex() {
		if(entriesByIndex.isEmpty())
			return 0;
		int lastIndex = -1;
		lastIndex = entriesByIndex.lastKey();
		return lastIndex;
	}

	/**
	 * @return all stored metadata entries, ordered by index
	 */
	public List<DvrManifestEntry> getAllEntries() {
		List<DvrManifestEntry> all = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				all.addAll(getAllIndexMap().values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(92 - 73, ""),
						FileChunk.getChars(433 / 71, ""),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return all;
	}
	
	/**
	 * Get all metadata entries in a given range of indices
	 * @param min 
	 * @param max
	 * @return 
	 */
	public List<DvrManifestEntry> getAllEntriesInRange(int min, int max) {
		List<DvrManifestEntry> all = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				all.addAll(getSubMapByIndexRange(min, max).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", -44 - 48),
						Base64.copyValueOf("", 19 * 55),contextStr,type,min,max,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return all;
	}

	/**
	 * @return an ordered map of all metadata entries, by index
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {
		return Collections.unmodifiableMap(entriesByIndex);
	}

	/**
	 * 
	 * Given a key timecode, get the DVR entry it maps to
	 * @param key
	 * @return
	 */
	public DvrManifestEntry getDvrEntryByTimeKey(long key){
		synchronized(this) {
			return entriesByTime.get(key);
		}
	}

	/**
	 * @return the entry with the latest start timecode before the given key, or null
	 */
	private final DvrManifestEntry findEntryAtOrBefore(long key) {
		DvrManifestEntry dvrFragmentEntry = null;
		synchronized(this) {
			try {
				SortedMap<Long, DvrManifestEntry> headMap = entriesByTime.headMap(key);
				long lastKey = headMap.lastKey();
				return entriesByTime.get(lastKey);
								
			} catch(Exception e) {}
		}
		return dvrFragmentEntry;
	}
	
	/**
	 * Get the metadata entry for the given index, or null
	 * @param index
	 * @return
	 */
	public DvrManifestEntry getDvrEntryByIndex(int index){
		DvrManifestEntry dvrFragmentEntry = null;
		synchronized(this) {
			try {
				dvrFragmentEntry = entriesByIndex.get(index);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", -57 - 3),
						Base64.copyValueOf("", 713 / 150),contextStr,type,index,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return dvrFragmentEntry;
	}

	/**
	 * Get the DVR Fragment metadata starting before (or, if inclusive, at) the given timecode
	 * @param time
	 * @param inclusive
	 * @return
	 */
	public DvrManifestEntry getDvrEntryStartingBeforeTime(long time, boolean inclusive){
		DvrManifestEntry entry = null;
		synchronized(this) {
			try {
				SortedMap<Long, DvrManifestEntry> sortedMap = getHeadMapByTime(time,inclusive);
				if(sortedMap.isEmpty())
					return null;
				long topKey = sortedMap.lastKey();
				
				entry = sortedMap.get(topKey);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(-39 - 32, ""),
						Base64.copyValueOf("", 19 - -13),contextStr,type,time, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}
	
	
	/**
	 * Get all the metadata starting at or after the given timecode
	 * @param time
	 * @return
	 */
	public List<DvrManifestEntry> getAllEntriesAtTime(long time){
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getTailMapByTime(time,true).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(835 / 245, ""),
						FileChunk.getChars(75 + 95, ""),contextStr,type,time,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get all the metadata entries for a time range
	 * @param start
	 * @param stop
	 * @return
	 */
	public List<DvrManifestEntry> getAllEntries(long start, long stop){
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries.addAll(getSubMapByTimeRange(start, true, stop, false).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(11 - -29, ""),
						Base64.copyValueOf("", -48 - 43),contextStr,type,start,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getSubMapByTimeRange(long rangeStartTime, boolean inclusiveStart, long rangeStopTime, boolean inclusiveStop) {
		SortedMap<Long, DvrManifestEntry> subTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				if(rangeStartTime <= rangeStopTime) {
					subTimeMap.putAll(entriesByTime.subMap(rangeStartTime,rangeStopTime));
					if(!inclusiveStart)
						if(subTimeMap.containsKey(rangeStartTime))
							subTimeMap.remove(rangeStartTime);
					if(inclusiveStop) {
						DvrManifestEntry dvrFragmentEntry = entriesByTime.get(rangeStopTime);
						if(dvrFragmentEntry != null)
							subTimeMap.put(rangeStopTime, dvrFragmentEntry);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(995 / 168, ""),
						FileChunk.getChars(-36 - 56, ""),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subTimeMap;
		
	}

	/**
	 * Get a list of all Metadata for DVR fragments at or after the given start timecode
	 * @param start
	 * @param numberOfEntries
	 * @return
	 */
	public List<DvrManifestEntry> getAllEntriesAtTime(long start, int numberOfEntries){
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries = getAllEntriesAtTime(start);
				entries = entries.subList(0,Math.min(entries.size(), numberOfEntries));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(1 + 105, ""),
						Base64.copyValueOf("", 8 - -45),contextStr,type,start,numberOfEntries, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	/**
	 * Find the stored start timecode closest to the given time.
	 * @param time
	 * @return the closest stored start timecode, or the given time if the manifest is empty
	 */
	public long getClosestStartTime(long time){
		long closestTime = time;
		synchronized(this) {
			try {
				long nextKey,prevKey;		
		
				if(entriesByTime.isEmpty()) {
					return time;
				}
				nextKey = entriesByTime.lastKey();
				try {
					nextKey = entriesByTime.tailMap(time).firstKey();
				} catch(Exception e) {}
				

				prevKey = entriesByTime.firstKey();
				try {
					prevKey = entriesByTime.headMap(time).lastKey();
				} catch(Exception e) {}
			
				// we want the closer one
				long dn = Math.abs(time-nextKey);
				long dp = Math.abs(time-prevKey);
				
				// an exact match gives dn=0 and we use that
				if(dn==0 || dn <= dp) {
					closestTime = nextKey;
				}
				else {
					closestTime = prevKey;
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 637 / 102),
						FileChunk.getChars(97 + 113, ""),contextStr,type,time,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return closestTime;
	}
	
	/**
	 * @return A list of DVR entries constrained by the playlist definitions - first index and hidden tail
	 */
	public List<DvrManifestEntry> getPlaylistEntries() {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				result.addAll(getPlaylistIndexMap().values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 1437 / 251),
						FileChunk.getChars(783 / 189, ""),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result ;
	}
	
	public List<DvrManifestEntry> getPlaylistTailEntries(int startIndex) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				result.addAll(getPlaylistIndexMapFrom(startIndex).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(5 - -60, ""),
						FileChunk.getChars(-60 - -13, ""),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result ;
	}

	public int getNumberPlaylistEntriesAtTime(long start) {
		synchronized(this) {
			return getPlaylistTailMapAtTime(start,true).size();
		}
	}
	
	public int getNumberPlaylistEntries(long start, long stop) {
		synchronized(this) {
			return getPlaylistMapByTimeRange(start, true, stop, false).size();
		}
	}
	
	public int getNumberAllEntriesAtTime(long start) {
		synchronized(this) {
			return	getTailMapByTime(start,true).size();
		}
	}
	
	public int getNumberAllEntries(long start, long stop) {
		synchronized(this) {
			return getSubMapByTimeRange(start, true, stop, false).size();
		}
	}
	
	
	/**
	 * @param start
	 * @return A list of DVR entries constrained by the playlist definitions, starting at or after the incoming time
	 */
	public List<DvrManifestEntry> getPlaylistEntriesAtTime(long start) {
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				result.addAll(getPlaylistTailMapAtTime(start,true).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", -3 - 26),
						FileChunk.getChars(226 / 39, ""),contextStr,type,start,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result ;
	}
	
	/**
	 * @param start
	 * @return A list of DVR entries constrained by the playlist definitions, starting in the given time range
	 */
	public List<DvrManifestEntry> getPlaylistEntries(long start, long stop){
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				result.addAll(getPlaylistMapByTimeRange(start, true, stop, false).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(33 * 33, ""),
						FileChunk.getChars(-63 - -25, ""),contextStr,type,start,stop,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * @param start
	 * @param numberOfEntries
	 * @return A list of DVR entries constrained by the playlist definitions,
	 * starting at or after the start time, and limited to the given numberOfEntries
	 */
	public List<DvrManifestEntry> getPlaylistEntriesAtTime(long start, int numberOfEntries){
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this) {
			try {
				entries = getPlaylistEntriesAtTime(start);
				entries = entries.subList(0,Math.min(entries.size(), numberOfEntries));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(778 / 184, ""),
						Base64.copyValueOf("", 589 / 151),contextStr,type,start,numberOfEntries , e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	public int getPlaylistFirstIndex() {
		return playlistFirstIndex;
	}
	
	public DvrManifestEntry getPlaylistFirstEntry() {
		synchronized (this) {
			if(!entriesByIndex.isEmpty())
				return entriesByIndex.get(entriesByIndex.firstKey());
			return null;
		}
	}
	
	public DvrManifestEntry getPlaylistLastEntry() {
		synchronized (this) {
			if(entriesByIndex.isEmpty())
				return null;
			int lastIndex = entriesByIndex.lastKey();
			if(supportsPlaylistShorter)
				lastIndex -= hiddenTailCount;
			return entriesByIndex.get(lastIndex);
		}
	}
	
	public DvrManifestEntry getAllEntriesLastEntry() {
		synchronized (this) {
			if(entriesByIndex.isEmpty())
				return null;
			return entriesByIndex.get(entriesByIndex.lastKey());
		}
	}
	
	public DvrManifestEntryRange getPlaylistRangeEndingBeforeTime(long end) {
		SortedMap<Long, DvrManifestEntry> playlistMapEndingBeforeTime = getPlaylistMapEndingBeforeTime(end);
		if(playlistMapEndingBeforeTime.isEmpty())
			return new DvrManifestEntryRange(type);
		int firstIndex = playlistMapEndingBeforeTime.get(playlistMapEndingBeforeTime.firstKey()).index;
		int lastIndex = playlistMapEndingBeforeTime.get(playlistMapEndingBeforeTime.lastKey()).index;
		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}
	
	/**
	 * Returns the index range of the playlist entries that end before the given time.
	 * @param end
	 * @param includeAPreceedingFragment if true, the first entry is dropped from the range,
	 * and an empty range is returned when fewer than two entries are found
	 * @return the index range
	 */
	public DvrManifestEntryRange getPlaylistRangeEndingBeforeTime(long end, boolean includeAPreceedingFragment) {
		DvrManifestEntryRange manifestEntryRange = new DvrManifestEntryRange(type);
		SortedMap<Long, DvrManifestEntry> playlistMapEndingBeforeTime = getPlaylistMapEndingBeforeTime(end);
		if(playlistMapEndingBeforeTime.isEmpty() || (includeAPreceedingFragment && playlistMapEndingBeforeTime.size() < 2))
			return manifestEntryRange;
		if(includeAPreceedingFragment)
			playlistMapEndingBeforeTime.remove(playlistMapEndingBeforeTime.firstKey());
		int firstIndex = playlistMapEndingBeforeTime.get(playlistMapEndingBeforeTime.firstKey()).index;
		int lastIndex = playlistMapEndingBeforeTime.get(playlistMapEndingBeforeTime.lastKey()).index;
		manifestEntryRange = new DvrManifestEntryRange(type, firstIndex, lastIndex);
		return manifestEntryRange;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getHeadMapByTime(long time, boolean includeEnd){
		SortedMap<Long, DvrManifestEntry> headMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				headMap.putAll(entriesByTime.headMap(time));
				if(includeEnd) {
					DvrManifestEntry dvrFragmentEntry = entriesByTime.get(time);
					if(dvrFragmentEntry != null)
						headMap.put(time, dvrFragmentEntry);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", -15 - -10),
						Base64.copyValueOf("", 774 / 184),contextStr,type,time,includeEnd,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return headMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getTailMapByTime(long start, boolean inclusive){
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				tailMap.putAll(entriesByTime.tailMap(start));
				if(!inclusive)
					if(tailMap.containsKey(start))
						tailMap.remove(start);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(-58 - 43, ""),
						FileChunk.getChars(38 - 11, ""),contextStr,type,start,inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getSubMapByIndexRange(int min, int max) {
		SortedMap<Integer, DvrManifestEntry> subIndexMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this) {
			try {
				if(min <= max) {
					subIndexMap.putAll(entriesByIndex.subMap(min, max));
					DvrManifestEntry dvrFragmentEntry = entriesByIndex.get(max);
					if(dvrFragmentEntry != null)
						subIndexMap.put(max, dvrFragmentEntry);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 1181 / 219),
						Base64.copyValueOf("", 10 + 44),contextStr,type,min,max,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subIndexMap;
		
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getAllIndexMap(){
		SortedMap<Integer, DvrManifestEntry> allMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this) {
			try {
				allMap.putAll(entriesByIndex.tailMap(0));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", -51 - -33),
						Base64.copyValueOf("", 45 * 27),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return allMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getPlaylistMapEndingBeforeTime(long end) {
		SortedMap<Long, DvrManifestEntry> playlistMapEndingBeforeTime;
		synchronized(this) {
			playlistMapEndingBeforeTime = getPlaylistHeadMapByTime(end, false);
			try {
				if(!playlistMapEndingBeforeTime.isEmpty()) {
					long lastKey = playlistMapEndingBeforeTime.lastKey();
					DvrManifestEntry dvrFragmentEntry = playlistMapEndingBeforeTime.get(lastKey);
					if(dvrFragmentEntry.getStopTimecode() >= end)
						playlistMapEndingBeforeTime.remove(lastKey);
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(23 * 41, ""),
						Base64.copyValueOf("", 9 * 57),contextStr,type,end,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return playlistMapEndingBeforeTime;
	}
	
	
	private final SortedMap<Long, DvrManifestEntry> getPlaylistTailMapAtTime(long start, boolean inclusive){
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				long fromTime = Math.max(playlistStartTime,start);
				tailMap.putAll(entriesByTime.tailMap(fromTime));
				if(!inclusive) {
					if(tailMap.containsKey(fromTime))
						tailMap.remove(fromTime);
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(tailMap);
				
				
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(19 + 64, ""),
						Base64.copyValueOf("", 47 - 19),contextStr,type,start,inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getPlaylistHeadMapByTime(long time, boolean includeEnd){
		SortedMap<Long, DvrManifestEntry> headMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				if(playlistStartTime <= time) {
					headMap.putAll(entriesByTime.subMap(playlistStartTime,time));
					if(includeEnd) {
						DvrManifestEntry dvrFragmentEntry = entriesByTime.get(time);
						if(dvrFragmentEntry != null)
							headMap.put(time, dvrFragmentEntry);
					}
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(headMap);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 111 + 52),
						Base64.copyValueOf("", 426 / 70),contextStr,type,time,includeEnd,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return headMap;
	}
	
	
	private final SortedMap<Long, DvrManifestEntry> getPlaylistMapByTimeRange(long rangeStartTime, boolean inclusiveStart, long rangeStopTime, boolean inclusiveStop) {
		SortedMap<Long, DvrManifestEntry> subTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this) {
			try {
				long fromTime = Math.max(playlistStartTime,rangeStartTime);
				if(fromTime <= rangeStopTime) {
					subTimeMap.putAll(entriesByTime.subMap(fromTime,rangeStopTime));
					if(!inclusiveStart) {
						if(subTimeMap.containsKey(rangeStartTime))
							subTimeMap.remove(rangeStartTime);
					}
					if(inclusiveStop) {
						DvrManifestEntry dvrFragmentEntry = entriesByTime.get(rangeStopTime);
						if(dvrFragmentEntry != null)
							subTimeMap.put(rangeStopTime, dvrFragmentEntry);
					}
				}
				if(supportsPlaylistShorter)
					trimPlaylistTail(subTimeMap);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", 5 * 45),
						Base64.copyValueOf("", 19 * 11),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subTimeMap;
		
	}
	
	/**
	 * Removes the hiddenTailCount newest stored entries from the given map.
	 */
	private final void trimPlaylistTail(SortedMap<Long,DvrManifestEntry> playlistUnclippedTail) {

		Long lastKey = entriesByTime.isEmpty() ? null : entriesByTime.lastKey();
		int i=0;
		while(i < hiddenTailCount && !playlistUnclippedTail.isEmpty()) {
			
			if(playlistUnclippedTail.containsKey(lastKey)) {
				DvrManifestEntry dvrFragmentEntry = playlistUnclippedTail.remove(lastKey);
			}
			lastKey = entriesByTime.lowerKey(lastKey);
			i++;
		}
	}
	
	
	
	private final SortedMap<Integer, DvrManifestEntry> getPlaylistIndexMap(){
		return getPlaylistIndexMapFrom(playlistFirstIndex);
	}
	
	
	private final SortedMap<Integer, DvrManifestEntry> getPlaylistIndexMapFrom(int fromIndex){
		SortedMap<Integer, DvrManifestEntry> tailMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this) {
			try {
				tailMap.putAll(entriesByIndex.tailMap(fromIndex));

				if(supportsPlaylistShorter) {
					int i=0;
					while(i < hiddenTailCount && !tailMap.isEmpty()) {
						tailMap.remove(tailMap.lastKey());
						i++;
					}
				}
				

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.copyValueOf("", -52 - 54),
						Base64.copyValueOf("", -33 - 14),contextStr,type,e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}

	
	public void serialize(DataOutputStream dataOutputStream, boolean partial) {
	
		try {
			int version = 1;
			dataOutputStream.writeByte(version);
			dataOutputStream.writeInt(type);
			dataOutputStream.writeInt(hiddenTailCount);
			dataOutputStream.writeInt(retainCount);
			dataOutputStream.writeByte(supportsPlaylistShorter?1:0);
			dataOutputStream.writeInt(playlistFirstIndex);
			dataOutputStream.writeLong(playlistStartTime);
			if(partial) {
				dataOutputStream.writeInt(0);
			}
			else {
				Collection<DvrManifestEntry> allEntries = getAllEntries();
				if(allEntries == null || allEntries.isEmpty()){
					dataOutputStream.writeInt(0);
				}
				else {
					int numberOfEntries = allEntries.size();
					dataOutputStream.writeInt(numberOfEntries);
					byte[] entryBytes;
					for(DvrManifestEntry dvrEntry:allEntries){			
						entryBytes = dvrEntry.serialize();
						dataOutputStream.writeInt(entryBytes.length);
						dataOutputStream.write(entryBytes);
					}
				}
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", 74 + 94)+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean partial) {
	
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			serialize(dataOutputStream, partial);
			return byteArrayOutputStream.toByteArray();

	}

	public void deserialize(byte[] deserializeBytes) {
		deserialize(ByteBuffer.wrap(deserializeBytes));
	}

	public void deserialize(ByteBuffer byteBuffer) {
		try {
			// version byte
			byteBuffer.get();

			int type = byteBuffer.getInt();
			int hiddenTailCount = byteBuffer.getInt();
			int retainCount = byteBuffer.getInt();
			byte playlistTimeShiftableVal = byteBuffer.get();
			int playlistFirstIndex = byteBuffer.getInt();
			long playlistStartTime = byteBuffer.getLong();
			int numberOfEntries = byteBuffer.getInt();
			byte[] entrySerialized = null;
			for(int i=0; i<numberOfEntries; i++) {
				int entryLen = byteBuffer.getInt();
				entrySerialized = null;
				if(entryLen > 0) {
					entrySerialized = new byte[entryLen];
					byteBuffer.get(entrySerialized, 0, entryLen);
					DvrManifestEntry dvrFragmentEntry = DvrManifestEntryFactory.deserialize(entrySerialized);
					addToManifest(dvrFragmentEntry);
				}
			}
			this.type = type;
			this.playlistFirstIndex = playlistFirstIndex;
			this.playlistStartTime = playlistStartTime;
			this.supportsPlaylistShorter = (playlistTimeShiftableVal==0?false:true);
			this.hiddenTailCount = hiddenTailCount;
			this.retainCount = retainCount;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", 17 + 57)+byteBuffer.capacity()+""+byteBuffer.position()+Base64.copyValueOf("", 74 + 35)+e.toString());
			e.printStackTrace();
		}
	
	}
	
	
	public long expandStartTime(long unclippedStartTime) {
		long expandedTime = unclippedStartTime;
		DvrManifestEntry entryAtOrBefore;
		synchronized(this) {
			entryAtOrBefore = findEntryAtOrBefore(unclippedStartTime);
			if(entryAtOrBefore != null)
				expandedTime = entryAtOrBefore.getStartTimecode();
		}
		System.out.printf (Base64.copyValueOf("", 3 * 57),unclippedStartTime,expandedTime,expandedTime-unclippedStartTime);

		return expandedTime;
	}
	public long expandEndTime(long unclippedEndTime) {
		long expandedTime = unclippedEndTime;
		DvrManifestEntry entryAtOrBefore;
		synchronized(this) {
			entryAtOrBefore = findEntryAtOrBefore(unclippedEndTime);
			if(entryAtOrBefore != null)
				expandedTime = entryAtOrBefore.getStopTimecode();
		}

		System.out.printf (FileChunk.getChars(31 * 45, ""),unclippedEndTime,expandedTime,expandedTime-unclippedEndTime);

		return expandedTime;
	}
	
}
