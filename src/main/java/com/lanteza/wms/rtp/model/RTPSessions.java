/*
 * Table of RTP sessions by id, with synchronized methods for id generation, adding, lookup,
 * removal and snapshots, plus notifications to an application's module functions on create and
 * destroy. The notify methods are not synchronized; they catch and log any exception a module
 * throws, so the caller's setup or teardown goes on.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private Random random = new Random();

	public synchronized String getNextSessionId()
	{
		// session ids are positive ints (RTPSession logs them as an Integer)
		String sessionId = null;
		while (sessionId == null || sessions.containsKey(sessionId))
			sessionId = Integer.toString(random.nextInt(Integer.MAX_VALUE - 1) + 1);
		return sessionId;
	}

	public synchronized void addSession(RTPSession rtpSession)
	{
		// Replaces any session already stored under the same id.
		sessions.put(rtpSession.getSessionId(), rtpSession);
	}

	public synchronized RTPSession getSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public synchronized RTPSession removeSession(String sessionId)
	{
		return sessions.remove(sessionId);
	}

	public synchronized List<RTPSession> getSessionList()
	{
		// A copy, so callers may iterate while sessions are added or removed.
		return new ArrayList<RTPSession>(sessions.values());
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// With no application instance there is no module to notify.
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error("RTPSessions.notifySessionCreate: " + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error("RTPSessions.notifySessionDestroy: " + e.toString());
		}
	}
}
