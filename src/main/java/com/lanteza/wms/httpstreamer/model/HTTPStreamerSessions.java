/*
 * Tracks HTTP streaming sessions for one virtual host by session id, takes ids from the
 * server-wide client id generator and passes create and destroy events to registered listeners.
 * checkTimeout is the sweep: it shuts down each timed-out session under that session's lock, then
 * calls listeners and the application's module callbacks outside that lock, and finally removes
 * the session and releases its id. The session map and the listener list are each guarded by
 * synchronizing on themselves, and loops run over copies, so callbacks may change either while a
 * loop runs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessionMap = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public void checkTimeout(long timeOutMs)
	{
		// Works from a snapshot of ids so the map lock is not held while sessions shut down; an id
		// removed meanwhile gives null and is skipped.
		List<String> sessionIds = getSessionIds();
		for(String sessionId : sessionIds)
		{
			IHTTPStreamerSession httpSession = getSession(sessionId);
			if (httpSession != null)
			{
				boolean isDone = false;
				// The timeout test and shutdown happen under one hold of the session lock, so no
				// other holder of that lock can act on the session between them.
				synchronized(httpSession.getLock())
				{
					if (httpSession.isTimeout(timeOutMs))
					{
						httpSession.shutdown();
						isDone = true;
					}
				}

				if (isDone)
				{
					// Each callback has its own try/catch, so one that throws does not stop the
					// later callbacks or the removal.
					try
					{
						notifySessionDestroy(httpSession);
					}
					catch(Exception e) 
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(-62 - 56, "")+e.toString());
					}
					
					IApplicationInstance appInstance = httpSession.getAppInstance();
					if (appInstance != null)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
						}
						catch(Exception e) 
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 67 - 51)+e.toString());
						}

						// A session gets the generic destroy callback and may also get a
						// type-specific one; the last one is chosen by session protocol 2 rather
						// than by instanceof.
						if (httpSession instanceof HTTPStreamerSessionCupertino)
						{
							try
							{
								appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(7 * 9, "")+e.toString());
							}
						}

						if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
						{
							try
							{
								appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 50 - 29)+e.toString());
							}
						}

						if (httpSession.getSessionProtocol() == 2)
						{
							try
							{
								appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(86 + 40, "")+e.toString());
							}
						}
					}
					
					// Removal also releases the id back to the client id generator.
					removeSession(sessionId);
				}
			}
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		
		synchronized(sessionMap)
		{
			sessionIds.addAll(sessionMap.keySet());
		}
		
		return sessionIds;
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * For "42" it asks the generator to reserve 42; if the argument is null, non-numeric or not
	 * above 0, or the reservation returns 0 or less, it takes the generator's next id instead and
	 * returns it as a decimal string.
	 */
	public String getNextSessionId(String sessionId)
	{
		int reqSessionId = -1;
		if (sessionId != null)
		{
			try
			{
				reqSessionId = Integer.parseInt(sessionId);
			}
			catch(Exception e)
			{
				
			}
		}
		
		RandomIdGenerator clientIdGen = Server.getInstance().getClientIdGenerator();
		int nextSessionId = -1;
		if (reqSessionId > 0)
			nextSessionId = clientIdGen.tryToGetId(reqSessionId);
		
		if (nextSessionId <= 0)
			nextSessionId = clientIdGen.getNextId();
		
		return nextSessionId+"";
	}
	
	/**
	 * A non-numeric id leaves reqSessionId at -1, so nothing is released.
	 */
	public void releaseSessionId(String sessionId)
	{
		int reqSessionId = -1;
		try
		{
			reqSessionId = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
			
		}
		
		if (reqSessionId >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(reqSessionId);
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized(sessionMap)
		{
			httpSession = sessionMap.get(sessionId);
		}
		return httpSession;
	}	
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized(sessionMap)
		{
			httpSession = sessionMap.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return httpSession;
	}
	
	/**
	 * Uses the session's own id and releases it even when the map held no entry for it.
	 */
	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpMediaSession)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized(sessionMap)
		{
			httpSession = sessionMap.remove(httpMediaSession.getSessionId());
		}
		releaseSessionId(httpMediaSession.getSessionId());
		return httpSession;
	}
	
	/**
	 * The vhost is set before the session is stored, and a session already stored under the same
	 * id is replaced.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(sessionMap)
		{
			httpSession.setVHost(vHost);
			sessionMap.put(httpSession.getSessionId(), httpSession);
		}
		return httpSession;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(sessionNotify);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(sessionNotify);
		}
	}
	
	/**
	 * Iterates over a copy so listeners may register or unregister during the call; an exception
	 * from one listener skips the rest and reaches the caller, unlike the guarded call in
	 * checkTimeout.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		
		synchronized(sessionListeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify sessionNotify : listenersCopy)
		{
			sessionNotify.onHTTPStreamerSessionCreate(httpSession);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		
		synchronized(sessionListeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify sessionNotify : listenersCopy)
		{
			sessionNotify.onHTTPStreamerSessionDestroy(httpSession);
		}
	}
}
