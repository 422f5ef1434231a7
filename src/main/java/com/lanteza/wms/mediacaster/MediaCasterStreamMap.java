/*
 * Keeps the per-application registry of live media casters, keyed by an id string built from
 * stream name, packetizer and repeater. It also keeps a side table from a player's stream-source
 * key to the caster id that player is registered under. The acquire overloads split a stream name
 * from its extension, resolve a caster definition and call getOrCreateMediaCaster, which creates
 * or reuses the entry under the write lock before the acquire count is raised. Release, remove,
 * the watchdog and shutdown take entries back out. Per-item watchdog checks and shutdowns run on
 * snapshots with no lock held, while every map access goes through the read/write lock shared with
 * the application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap {
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Maps an id string from MediaCasterItem.getIdString to its caster; an entry whose isValid is
	 * false is replaced on the next getOrCreateMediaCaster for that id.
	 */
	private Map<String,MediaCasterStreamItem> mediaCasterMap = new HashMap<String,MediaCasterStreamItem>();
	/**
	 * Maps a stream-source key (see getStreamSrcKey) to the caster id a player is registered
	 * under; only positive keys are ever stored.
	 */
	private Map<Long,String> streamSrcMap = new HashMap<Long,String>();
	/**
	 * Taken from applicationInstance.getClientsLockObj() in the constructor, so holding it here
	 * also blocks every other user of that lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Raised only under the write lock, so each new caster gets a distinct id; doWatchdog uses it
	 * to tell a replaced entry from the one it checked.
	 */
	private long lastUniqueId = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		this.lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock() {
		return lock;
	}

	public MediaCasterStreamManager getStreamManager() {
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance() {
		return applicationInstance;
	}

	/**
	 * Takes only the read lock; if an exception is caught, the count stays 0 after logging.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasterMap.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 57 * 25) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Works in three phases: copy the values under the read lock, call each item's doWatchdog with
	 * no lock held (between the optional validator's start and stop callbacks), then remove the
	 * flagged items under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasters = null;
		
		lock.readLock().lock();
		try
		{
			mediaCasters = new ArrayList<MediaCasterStreamItem>(mediaCasterMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(559 / 181, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
	
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if(mediaCasters!=null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

			for(MediaCasterStreamItem mci : mediaCasters)
			{
				if (mci.doWatchdog())
					removeList.add(mci);
			}

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}
		
		if (removeList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem msi : removeList)
				{
					String mediaCasterId = msi.getMediaCasterId();

					// The entry may have been replaced for the same id while no lock was held, so
					// only an entry with a matching unique id is removed. Example: item 5 is
					// flagged, acquire swaps in item 6 meanwhile, and item 6 stays.
					MediaCasterStreamItem msiCheck = mediaCasterMap.get(mediaCasterId);
					if (msiCheck != null && msiCheck.getUniqueId() == msi.getUniqueId())
						mediaCasterMap.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1413 / 231, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps in one write-locked step so lookups no longer find the old casters, then
	 * shuts each one down outside the lock; a failure in one is logged and the rest still run.
	 */
	public void shutdown(boolean wait)
	{
		List<MediaCasterStreamItem> mediaCasters = null;
		lock.writeLock().lock();
		try
		{
			mediaCasters = new ArrayList<MediaCasterStreamItem>();
			mediaCasters.addAll(mediaCasterMap.values());
			mediaCasterMap.clear();
			streamSrcMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(5 - -57, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if(mediaCasters!=null)
		{
			for(MediaCasterStreamItem mci : mediaCasters)
			{
				try
				{
					mci.shutdown(wait);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 24 + 107) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds the id from the player's parent stream name, packetizer and repeater; mediaCasterDef
	 * plays no part in the id.
	 */
	private final String buildIdFromPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		IMediaStream mediaStream = streamPlay.getParent();
		String name = mediaStream.getName();
		String packetizer = mediaStream.getLiveStreamPacketizer();
		String repeater = mediaStream.getLiveStreamRepeater();
		return MediaCasterItem.getIdString(name, packetizer, repeater);
	}
	
	private final String buildIdString(String mediaCasterName, String packetizer, String repeater, MediaCasterItem mediaCasterDef){
		return MediaCasterItem.getIdString(mediaCasterName, packetizer, repeater);
	}
	
	/**
	 * Returns a copy of the map keys taken under the read lock, so the caller can iterate it
	 * without holding the lock.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> mediaCasterNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			mediaCasterNames.addAll(mediaCasterMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(31 - -45, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterNames;
	}
	
	/**
	 * Looks up streamId and, if it is missing or no longer valid, creates an item with the next
	 * unique id, initializes it and stores it. All of this happens under one write lock, so
	 * concurrent callers for the same id share one item. An exception is logged, not thrown.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String streamId, String streamExt, MediaCasterItem mediaCasterDef, String packetizer, String repeater)
	{
		MediaCasterStreamItem mci = null;
		
		lock.writeLock().lock();
		try
		{
			mci = mediaCasterMap.get(streamId);
			// An item marked invalid, as release with remove does, is never handed out again; a
			// new one takes its slot.
			if (mci != null && !mci.isValid())
				mci = null;
			
			if(mci==null)
			{
				lastUniqueId++;
				mci = new MediaCasterStreamItem(lastUniqueId);
				mci.init(streamId, streamExt, mediaCasterDef, this, packetizer, repeater);
				mediaCasterMap.put(streamId, mci);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(41 * 19, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mci;
	}
	
	/**
	 * Looks up with a null packetizer and repeater, so it only matches casters whose id was built
	 * the same way.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		return getMediaCaster(mediaCasterName, null, null);
	}
	
	/**
	 * A read-only lookup: unlike acquire, it never creates an entry or changes the acquire count,
	 * and it returns null when nothing is stored.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String packetizer, String repeater)
	{
		String streamId = MediaCasterItem.getIdString(mediaCasterName, packetizer, repeater);

		MediaCasterStreamItem mci = null;
		lock.readLock().lock();
		try
		{
			mci = mediaCasterMap.get(streamId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(0x5 - 0x2b, "") + streamId + FileChunk.getChars(39 * 51, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mci;
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterName, String packetizer, String repeater)
	{
		// The (String) cast picks the stream-type overload, since a bare null would match both the
		// String and the MediaCasterItem versions.
		return acquire(mediaCasterName, packetizer, repeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterNameWithExt)
	{
		// Takes the stream-type path with every optional part null, so the application's default
		// stream type decides the caster definition.
		return acquire(mediaCasterNameWithExt, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}

	/**
	 * Splits the name from its extension with ModuleUtils.decodeStreamExtension and builds the id
	 * from the name part, packetizer and repeater. It then gets or creates the item and raises its
	 * acquire count. mediaCasterDef only reaches item creation and does not affect the id.
	 */
	public MediaCasterStreamItem acquire(String streamNameWithExt, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mci = null;
		
		String mediaCasterNameWithExt	= streamNameWithExt;
		String mediaCasterExt			= FileChunk.getChars(-26 - -59, ""); 
		String[] nameAndExt;
		nameAndExt = ModuleUtils.decodeStreamExtension(mediaCasterNameWithExt, mediaCasterExt);
		String mediaCasterName = nameAndExt[0];
		String mediaCasterExt2 = nameAndExt[1];

		boolean mediaCasterNameHasExt = mediaCasterName.indexOf(FileChunk.getChars(31 * 35, "")) >= 0;
		int dotpos = mediaCasterName.indexOf("");
		if (!mediaCasterNameHasExt && dotpos >= 0)
		{
			String suffix = mediaCasterName.substring(dotpos + 1);
			mediaCasterName = mediaCasterName.substring(0, dotpos);
		}
		
		String streamId = buildIdString(mediaCasterName, packetizer, repeater, mediaCasterDef);
		
		// The extension only reaches init, so two names that differ only in extension share one
		// id.
		mci = getOrCreateMediaCaster(streamId, mediaCasterExt2, mediaCasterDef, packetizer, repeater);
		if (mci != null)
			mci.acquire();
		return mci;
	}
	
	/**
	 * Takes the same path as the definition-based acquire, but calls the item's acquireAndRelease
	 * instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamNameWithExt, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mci = null;
		
		String mediaCasterNameWithExt	= streamNameWithExt;
		String mediaCasterExt			= Base64.copyValueOf("", 740 / 149); 
		String[] nameAndExt;
		nameAndExt = ModuleUtils.decodeStreamExtension(mediaCasterNameWithExt, mediaCasterExt);
		String mediaCasterName = nameAndExt[0];
		String mediaCasterExt2 = nameAndExt[1];

		boolean mediaCasterNameHasExt = mediaCasterName.indexOf(Base64.copyValueOf("", 5 * 33) ) >= 0;
		int dotpos = mediaCasterName.indexOf("");
		if (!mediaCasterNameHasExt && dotpos >= 0)
		{
			String suffix = mediaCasterName.substring(dotpos + 1);
			mediaCasterName = mediaCasterName.substring(0, dotpos);
		}
		
		String streamId = buildIdString(mediaCasterName, packetizer, repeater, mediaCasterDef);
		
		mci = getOrCreateMediaCaster(streamId, mediaCasterExt2, mediaCasterDef, packetizer, repeater);
		if (mci != null)
			mci.acquireAndRelease();
		return mci;
	}
	
	public MediaCasterStreamItem acquire(String streamNameWithExt, String streamType)
	{
		return acquire(streamNameWithExt, null, null, streamType);
	}
	
	/**
	 * Resolves the caster definition in steps: the stream type (the application's default when
	 * null) gives the vhost's stream definition, one of its properties gives a caster name, and
	 * that name gives the vhost's caster definition. A miss at any step is logged with the missing
	 * key and returns null without touching the map.
	 */
	public MediaCasterStreamItem acquire(String streamNameWithExt, String packetizer, String repeater, String streamType)
	{
		MediaCasterStreamItem mci = null;
		
		String mediaCasterNameWithExt	= streamNameWithExt;
		String mediaCasterExt			= Base64.copyValueOf("", 123 + 39 ); 
		String[] nameAndExt;
		nameAndExt = ModuleUtils.decodeStreamExtension(mediaCasterNameWithExt, mediaCasterExt);
		String mediaCasterName = nameAndExt[0];
		String mediaCasterExt2 = nameAndExt[1];

		boolean mediaCasterNameHasExt = mediaCasterName.indexOf(FileChunk.getChars(509 / 144, "") ) >= 0;
		int dotpos = mediaCasterName.indexOf("");
		if (!mediaCasterNameHasExt && dotpos >= 0)
		{
			String suffix = mediaCasterName.substring(dotpos + 1);
			mediaCasterName = mediaCasterName.substring(0, dotpos);
		}

		IVHost vhost = applicationInstance.getVHost();

		if (streamType == null)
			streamType = applicationInstance.getStreamType();

		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 1006 / 149)+streamType);
			return mci;
		}
		
		String mediaCasterName2 = null;
		WMSProperties streamItemProps = streamItem.getProperties();
		// Without properties the caster name stays null, and the check below ends the call.
		if (streamItemProps !=null)
			mediaCasterName2 = streamItemProps.getPropertyStr(Base64.copyValueOf("", 47 * 7), mediaCasterName2);
			
		if (mediaCasterName2 == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1122 / 164, "")+streamType);
			return mci;
		}
		
		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName2);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 61 * 49)+mediaCasterName2);
			return mci;
		}
		
		String streamId = buildIdString(mediaCasterName, packetizer, repeater, mediaCasterDef);
		
		mci = getOrCreateMediaCaster(streamId, mediaCasterExt2, mediaCasterDef, packetizer, repeater);
		if (mci != null)
			mci.acquire();

		return mci;
	}
	
	/**
	 * Only lowers the item's count; the entry stays in the map even when the count reaches 0.
	 */
	public void release(MediaCasterStreamItem mci)
	{
		mci.release();
	}
	
	/**
	 * The release and the optional removal happen under one write lock, so no acquire can pick up
	 * the item between its count reaching 0 and its removal. Example: with remove true, a count
	 * going from 1 to 0 removes the item and shuts it down, while 2 to 1 leaves it. The shutdown
	 * runs after the lock is released.
	 */
	public void release(MediaCasterStreamItem mci, boolean remove)
	{
		boolean shutdown = false;
		
		lock.writeLock().lock();
		try
		{
			mci.release();
			
			if (remove && mci.getLockCount() == 0) 
			{
				mci.setValid(false);
				mediaCasterMap.remove(mci.getMediaCasterId());
				shutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(50 - -5, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (shutdown)
			mci.shutdown(false);
	}
	
	/**
	 * Drops the entry by its id without releasing or shutting it down.
	 */
	public void remove(MediaCasterStreamItem mci)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterMap.remove(mci.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 44 - -23) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * A key at or below 0, such as the -1 that getStreamSrcKey gives for a player without a parent
	 * stream, is never looked up and returns null.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0) 
			return null;
		
		String mediaCasterId = null;
		
		lock.readLock().lock();
		try
		{
			mediaCasterId = streamSrcMap.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(61 + 114, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		// Non-positive keys are ignored, which matches streamSrcToMediaCaster.
		if (streamSrc <= 0) 
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMap.put(new Long(streamSrc), mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 3 * 17) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		// Non-positive keys are ignored here too, so a key that was never stored is never removed.
		if (streamSrc <= 0) 
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMap.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", -35 - 44) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds the client id, shifted into the upper 32 bits, to the stream's src. Example: src 7 with
	 * client id 3 gives 3 × 2^32 + 7 = 12884901895. With no client the key is the src alone; with
	 * no play or no parent stream it is -1.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay streamPlay)
	{
		long key = -1;
		
		if(streamPlay!=null)
		{
			IMediaStream mediaStream = streamPlay.getParent();
			if(mediaStream!=null)
			{
				key = mediaStream.getSrc();
				IClient client = mediaStream.getClient();
				if(client!=null)
					key += ((long)client.getClientId() << 32);
			}
		}
		
		return key;
	}
	
	/**
	 * A null on either side counts as different, so a player without a recorded mapping is always
	 * treated as new.
	 */
	private final boolean isSameId(String lhs, String rhs)
	{
		if(lhs==null)
			return false;

		if(rhs==null)
			return false;
		
		return lhs.equals(rhs);
	}
	
	/**
	 * Acts only when the player's current id differs from the id recorded for its source key. It
	 * unregisters the player from the old caster, registers it with the new one and records the
	 * new id. A repeat call with an unchanged id does nothing.
	 */
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = getStreamSrcKey(streamPlay);

		String mediaCasterIdInMap = streamSrcToMediaCaster(streamSrc);
		
		String mediaCasterId = buildIdFromPlayer(streamPlay, mediaCasterDef);

		String streamExt = streamPlay.getParent().getExt();
		String packetizer = streamPlay.getParent().getLiveStreamPacketizer();
        String repeater = streamPlay.getParent().getLiveStreamRepeater();

		if (!isSameId(mediaCasterIdInMap, mediaCasterId)) 
		{
			MediaCasterStreamItem mci = null;

			if(mediaCasterIdInMap!=null)
			{
				// The old id also goes through getOrCreateMediaCaster, so a missing or invalid old
				// entry is created again before unregisterPlayer is called on it.
				mci = getOrCreateMediaCaster(mediaCasterIdInMap, streamExt, mediaCasterDef, packetizer, repeater);
				if (mci != null)
					mci.unregisterPlayer(streamPlay);
			}

			mci = getOrCreateMediaCaster(mediaCasterId, streamExt, mediaCasterDef, packetizer, repeater);
			if (mci != null)
				mci.registerPlayer(streamPlay);

			addStreamSrcToMediaCaster(streamSrc, mediaCasterId);
		} 
	}
	
	/**
	 * Unregisters the player from the caster for its current id, then drops its source-key
	 * mapping. The caster is fetched with getOrCreateMediaCaster, so one is created if none exists
	 * for that id.
	 */
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = getStreamSrcKey(streamPlay);
		
		String mediaCasterId = buildIdFromPlayer(streamPlay, mediaCasterDef);
		
		MediaCasterStreamItem mci = getOrCreateMediaCaster(mediaCasterId, streamPlay.getParent().getExt(), mediaCasterDef, streamPlay.getParent().getLiveStreamPacketizer(), streamPlay.getParent().getLiveStreamRepeater());
		if(mci!=null)
			mci.unregisterPlayer(streamPlay);
		
		clearStreamSrcToMediaCaster(streamSrc);
	}	
}
