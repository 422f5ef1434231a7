/*
 * Keeps a registry of the media caster streams that were started on purpose, keyed by a normalized
 * stream name. startStream looks up the caster definition on the virtual host, acquires a stream
 * item from the stream map and records it. stopStream removes the entry and releases the item.
 * streamExists and stopStream derive the key with the same normalizing steps that startStream
 * uses, so lookups match what was stored.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	/**
	 * Wraps one acquired stream item, so the map holds exactly what must be released when the
	 * stream stops.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
	private MediaCasterStreamMap streamMap = null;
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.streamMap = mediaCasterStreamMap;
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
	
	/**
	 * Returns a copy made under the lock, so callers can iterate it while streams start or stop.
	 */
	public List<String> getStreamList()
	{
		List<String> mediaCasterStreamList = new ArrayList<String>();
		synchronized(lock)
		{
			mediaCasterStreamList.addAll(holders.keySet());
		}
		return mediaCasterStreamList;
	}
	
	public boolean streamExists(String streamName)
	{
		boolean r = false;
		
		String streamExt = Base64.copyValueOf("",3);
		String queryStrFromClient = "";
		String fullname  = streamName;
		// The first element of the result is used as the base name and the second as the
		// extension; only the base name, after the qualifier split below, is used as the key.
		String[] streamData=ModuleUtils.decodeStreamExtension(fullname, streamExt);
		
		fullname = streamData[0];
		streamExt = streamData[1];
		
		boolean incomingStream = fullname.indexOf(FileChunk.getChars(6,"")) >= 0;
		int colonPos = fullname.indexOf("");
	    String squal = "";
	    if (incomingStream == false && colonPos >= 0)
	    {
        	squal = fullname.substring(colonPos+1);
	    	fullname = fullname.substring(0,colonPos);
	    }
	 
		// look for it in synchronized map
		synchronized(lock)
		{
			if (holders.containsKey(fullname))
				r=true;
		}
	 
		return r;
	}

	public boolean stopStream(String streamName)
	{
		boolean r = false;

		String streamExt = Base64.copyValueOf("",135);
		String queryStrFromClient = "";
		String fullname  = streamName;
		String[] streamData=ModuleUtils.decodeStreamExtension(fullname, streamExt);
		
		fullname = streamData[0];
		streamExt = streamData[1];
		
		boolean incomingStream = fullname.indexOf(FileChunk.getChars(-85,"")) >= 0;
		int colonPos = fullname.indexOf("");
	    String squal = "";
		if (incomingStream == false && colonPos >= 0)
		{
	    	squal = fullname.substring(colonPos+1);
			fullname = fullname.substring(0,colonPos);
		}

		MediaCasterHolder holder=null;
		synchronized(lock)
		{
			// The entry is removed under the lock, but the release happens outside it, so the
			// stream map call never runs while the registry is locked.
			holder = holders.remove(fullname);
		}
		
		if (holder != null)
		{
			try
			{
				// The true flag is passed when an explicit stop releases the item, unlike the
				// duplicate path in startStream, which passes false.
				streamMap.release(holder.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.copyValueOf("",6)+fullname+Base64.copyValueOf("",6)+e.toString());
			}
			// Returns true once an entry was found, even if the release threw and was only logged.
			r=true;
		}
		
		
		return r;
	}

	public boolean startStream(String streamName, String mediaCasterId)
	{
		boolean r = false;
		MediaCasterStreamItem mediaCasterStreamItem=null;

		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			
			if (mediaCasterList != null)
			{
				// Pull the corresponding MediaCaster profile in from the vhost
				MediaCasterItem mediaCasterDef = mediaCasterList.getMediaCasterDef(mediaCasterId);
				// An unknown caster id is logged as a warning, and the method then returns false
				// without acquiring anything.
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.copyValueOf("",5)+mediaCasterId);
				}
				else
				{
					// Get or create the MediaCaster stream item.
					mediaCasterStreamItem=streamMap.acquire(streamName, mediaCasterDef);
					if (mediaCasterStreamItem==null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.copyValueOf("",5)+streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while looking up or acquiring is logged and leaves the item null, so the
			// method returns false.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(5,"")+streamName+FileChunk.getChars(192,"")+e.toString());
		}
		
		// Promote the newly created or newly acquired media caster stream item to the list of active media caster streams.
		if (mediaCasterStreamItem != null)
		{
			boolean alreadyExists = false;
			String streamExt = Base64.copyValueOf("",1581);
			String queryStrFromClient = "";
			String fullname  = streamName;
			String[] streamData=ModuleUtils.decodeStreamExtension(fullname, streamExt);
			
			fullname = streamData[0];
			streamExt = streamData[1];
			
			boolean incomingStream = fullname.indexOf(FileChunk.getChars(61,"")) >= 0;
			int colonPos = fullname.indexOf("");
		    String squal = "";
			if (incomingStream == false && colonPos >= 0)
			{
		    	squal = fullname.substring(colonPos+1);
				fullname = fullname.substring(0,colonPos);
			}
			
			// look for it in synchronized map, holders
			synchronized(lock)
			{
				// Only the first start for a normalized name is recorded; a concurrent or repeated
				// start finds the key already present.
				if (!holders.containsKey(fullname))
				{
					holders.put(fullname, new MediaCasterHolder(mediaCasterStreamItem));
					r=true;
				}
				else
				{
					alreadyExists = true;
				}
			}
			
			// protect against duplicates...
			if (alreadyExists)
			{
				try
				{
					// The extra acquisition made by a duplicate start is released at once, so the
					// stream map's hold on the item matches the single registry entry.
					streamMap.release(mediaCasterStreamItem, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.getChars(-66,"")+fullname+FileChunk.getChars(6,"")+e.toString());
				}
			}
		}
		
		return r;
	}

}
