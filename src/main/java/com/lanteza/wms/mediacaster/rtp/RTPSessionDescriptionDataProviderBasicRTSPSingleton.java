/*
 * Keeps a process-wide registry from URL string to the IoSession objects registered under it. Both
 * static methods lock the shared map, so additions and removals from different threads run one at
 * a time, and each logs the list size after its change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly; both static methods reach the map through this single instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String url, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(url);
			if(sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(url, sessionList);
			}
			
			// Duplicates are allowed: a session added twice appears twice and needs two removals.
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(-0x3C, "")+url+FileChunk.getChars(0x5, "")+sessionList.size());
		}
	}

	public static void removeSession(String url, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(url);
			// Removing under an unknown URL stores an empty list, so that key stays in the map.
			// remove returns false when the session is absent, and that result is logged.
			if(sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(url, sessionList);
			}
			
			boolean ret = sessionList.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(0x5, "")+url+Base64.copyValueOf("", 0x143)+sessionList.size()+""+ret);
		}
	}

}
