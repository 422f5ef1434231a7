/*
 * Keeps the transcoder's name groups in a map keyed by group name, guarded by a lock that is also
 * handed to every added group. init initializes each group, sends the groups that are already
 * complete, and passes the incomplete ones to a daemon DelayStart thread. That thread polls them
 * until each is ready, the timeout passes, or shutdown clears its running flag. shutdown stops the
 * polling and then shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	
	/**
	 * Non-null only while a delayed start is pending; cleared both by the thread on exit and by
	 * shutdown.
	 */
	protected DelayStart delayStart = null;
	
	/**
	 * Every sleepInterval ms it re-checks the pending groups and sends those that are complete.
	 * Once timeoutMillis has passed, it also sends those that at least have a bitrate. After the
	 * timeout it logs whatever remains and stops.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int sleepInterval = 75;
		/**
		 * Default only; init replaces it with the transcoder's configured timeout before the
		 * thread starts.
		 */
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		/**
		 * Cleared by shutdown; checked after each group, before the sleep and after it.
		 */
		boolean running = true;
		
		public void run()
		{
			long startTime = System.currentTimeMillis();
			while(true)
			{
				long currentTime = System.currentTimeMillis();
				
				// Iterates over a copy so that removing sent groups from groups does not break the
				// loop.
				List<TranscoderStreamNameGroup> groupsToProcess = new ArrayList<TranscoderStreamNameGroup>();
				groupsToProcess.addAll(groups);
				for(TranscoderStreamNameGroup group : groupsToProcess)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					// currentTime is taken once per pass. With timeoutMillis 5000 and 5100 ms
					// elapsed, a group lacking only a codec id is sent, while one lacking a
					// bitrate is not.
					if (rediness.isComplete() || ((currentTime - startTime) > timeoutMillis && rediness.isBitrateAvailable()))
					{
						group.send(transcoder);
						groups.remove(group);
					}
					if (!running)
						break;
				}
				
				// After the timeout, the remaining groups are checked again only to log their
				// flags; they are not sent, and the loop ends.
				if ((currentTime - startTime) > timeoutMillis)
				{
					for(TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(1000 / 146, "")+transcoder.getContextStr()+FileChunk.getChars(51 * 45, "")+group.getName()+Base64.copyValueOf("", 1105 / 170)+rediness+"");
					}
					break;
				}

				if (groups.size() <= 0 || !running)
					break;
				
				try
				{
					// An interrupt is swallowed, and the loop goes on to the running check.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e)
				{}
				if (!running)
					break;
			}
			delayStart = null;
		}
	}
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
		// Snapshot under the lock; group init, checks and sends then run without holding it.
		synchronized(lock)
		{
			groups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayedGroups = new ArrayList<TranscoderStreamNameGroup>();

		for(TranscoderStreamNameGroup group : groups)
		{
			group.init(transcoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
			// Groups without members are neither sent nor delayed.
			if (group.getMemberCount() > 0)
			{
				if (rediness.isComplete())
				{
					group.send(transcoder);
				}
				else
				{
					delayedGroups.add(group);
				}
			}
		}
		
		// The thread exists only when something is pending; as a daemon, it does not keep the JVM
		// alive.
		if (delayedGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.copyValueOf("", 950 / 226)+transcoder.getContextStr()+"");
	        delayStart.setDaemon(true);
	        delayStart.groups = delayedGroups;
	        delayStart.timeoutMillis = transcoder.getStreamNameGroupDelayStartTimeout();  
	        delayStart.transcoder = transcoder;
	        delayStart.start();
		}
	}
	
	/**
	 * Only signals the thread and drops the reference; it does not wait, so a send already under
	 * way can still finish after the groups are shut down.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
    {
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
        List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
        synchronized(lock)
        {
        	groups.addAll(members.values());
        }
        
        for(TranscoderStreamNameGroup group : groups)
        {
        	group.shutdown(transcoder);
        }
    }

    public void addNameGroup(TranscoderStreamNameGroup nameGroup)
    {
    	synchronized(lock)
        {
            // Keyed by the group's name at the time of adding, so a second group with the same
            // name replaces the first; the group also adopts this map's lock.
            members.put(nameGroup.getName(), nameGroup);
            nameGroup.setLock(lock);
        }
    }
    
    /**
     * Removes by the group's current name, so a group renamed after adding may not match its own
     * entry.
     */
    public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
    {
    	TranscoderStreamNameGroup removedNameGroup = null;
    	synchronized(lock)
        {
    		removedNameGroup = members.remove(nameGroup.getName());
        }
    	return removedNameGroup;
    }
    
    public TranscoderStreamNameGroup removeNameGroup(String name)
    {
    	TranscoderStreamNameGroup nameGroup = null;
    	synchronized(lock)
        {
    		nameGroup = members.remove(name);
        }
    	return nameGroup;
    }
    
    public TranscoderStreamNameGroup getNameGroup(String name)
    {
    	TranscoderStreamNameGroup nameGroup = null;
    	synchronized(lock)
        {
    		nameGroup = members.get(name);
        }
    	return nameGroup;
    }
    
    /**
     * Returns a copy, so changing it does not touch the map.
     */
    public Set<String> getNameGroupNames()
    {
    	Set<String> groupSet = new HashSet<String>();
    	synchronized(lock)
        {
    		groupSet.addAll(members.keySet());
        }
    	return groupSet;
    }

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
    	List<TranscoderStreamNameGroup> groupList = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
        {
    		groupList.addAll(members.values());
        }
    	return groupList;
	}
	
}
