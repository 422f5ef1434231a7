/*
 * Tracks one cast stream and the media caster behind it, which is created lazily on first demand
 * and shared by all its players. The caster's use is counted through the player list, a lock count
 * from acquire and release, and the time of the last activity. doWatchdog reads these to shut down
 * an idle caster after the definition's keep-alive time. All mutable state is guarded by the
 * single lock object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId="";
	private String streamExt = Base64.copyValueOf("<7*",122);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	
	private boolean shutdownOnRelease = false;
	private boolean valid=true;
	private List<IMediaStreamPlay> players=new ArrayList<IMediaStreamPlay>();
	private int lockCount=0;
	/**
	 * Zero means no activity has been recorded yet, and the watchdog never expires an item in that
	 * state.
	 */
	private long lastActivityTime=0L;
	
	private Object lock = new Object();
	private long uniqueId = -1L;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	/**
	 * Must run before any method that creates the caster, because creation and every notification
	 * go through streamMap and mediaCasterItem.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		IMediaCaster r = null;
		synchronized(lock)
		{
			r= mediaCaster;
		}
		return r;
	}
	
	private IMediaCaster obtainMediaCaster(boolean create)
	{
		IMediaCaster r=null;
		// Creation and the create notification both happen under the lock, so concurrent callers
		// get one caster, and that caster is announced once.
		synchronized(lock)
		{
			if (mediaCaster==null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			r=mediaCaster;
		}
		return r;
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		// Registering a player is the only player operation that creates the caster; if the
		// factory returns null, the player is not recorded.
		IMediaCaster mediaCaster=obtainMediaCaster(true);
		
		if (mediaCaster==null)
			return;
		
		synchronized(lock)
		{
			if (!players.contains(player))
				players.add(player);
		}
		
		// The caster is told about the player even when the local list already held it, so
		// duplicate calls reach the caster twice.
		mediaCaster.registerPlayer(player);
		
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster=obtainMediaCaster(false);
		
		if (mediaCaster==null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
		
			// Removing a player counts as activity, which restarts the idle countdown the watchdog
			// uses.
			lastActivityTime=System.currentTimeMillis();
		}
	
		mediaCaster.unregisterPlayer(player);
		
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);

	}

	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster=obtainMediaCaster(false);
		
		if (mediaCaster==null)
			return false;
		
		boolean r = false;
		long currentTime=System.currentTimeMillis();
		int ttl = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			// Example: ttl 30000 ms, last activity at 1000 and now 32000 gives 31000 > 30000, so
			// with no locks and no players the item is marked invalid and shut down; a ttl of 0 or
			// less disables this.
			if (getLockCount() == 0 && players.size() == 0 && ttl > 0 && (lastActivityTime > 0 && currentTime-lastActivityTime>ttl))
			{
				r=true;
				valid=false;
			}
		}
		if (r==true)
			shutdown(false);
		else
			r=mediaCaster.doWatchdog();
		
		return r;
	}
	
	public void reset()
	{
		IMediaCaster mediaCaster=obtainMediaCaster(false);
		
		if (mediaCaster==null)
			return;

		mediaCaster.forceReset();
	}

	public void shutdown(boolean isHardShutdown)
	{
		IMediaCaster mediaCaster=obtainMediaCaster(false);
		
		if (mediaCaster==null)
			return;

		synchronized(lock)
		{
			valid=false;
			players.clear();
		}
		
		// Exceptions from shutdown are swallowed so that the destroy notification is still sent.
		try{mediaCaster.shutdown(isHardShutdown);} catch(Exception e){}
		try{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		} 
		catch(Exception e){}
	}
	
	public int getPlayerCount()
	{
		int r=0;
		synchronized(lock)
		{
			r=players.size();
		}
		return r;
	}
	
	public int getLockCount()
	{
		int r=0;
		synchronized(lock)
		{
			r=lockCount;
		}
		return r;
	}
	
	/**
	 * Touches the activity time and makes sure the caster exists without holding a lock count, so
	 * the watchdog can still expire the item later.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivityTime=System.currentTimeMillis();
		}
		obtainMediaCaster(true);
	}

	public void acquire()
	{
		synchronized(lock)
		{
			// Each acquire must be paired with release, because only a lock count of zero lets the
			// watchdog shut the item down.
			lockCount++;
		}
		obtainMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			// The count is not checked against zero, so an unmatched release drives it negative,
			// and the watchdog's zero test then stays false.
			lockCount--;
			lastActivityTime=System.currentTimeMillis();
		}
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}
	
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
