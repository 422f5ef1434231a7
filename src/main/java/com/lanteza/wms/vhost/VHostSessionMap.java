/*
 * Tracks a vhost's open sessions, keyed by the session object itself, each in a holder that also
 * carries the client, protocol and idle checker. addSession creates the holder. notifySessionOpen
 * later picks an idle checker by protocol number and registers it with the vhost's idle workers,
 * and removeSession unregisters it. The statistics methods copy the key set under the lock, then
 * query each session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {

	private IVHost vhost = null;
	/**
	 * Keys are the sessions themselves; the statistics methods cast them back to IoSession.
	 */
	private Map<Object, VHostSessionHolder> sessions = null;

	public VHostSessionMap(IVHost vhost) {
		this.sessions = new HashMap<Object, VHostSessionHolder>();
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object sessHash) {
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The key must be a BaseIoSession, or this cast throws before anything is stored.
		sessionHolder.session = (BaseIoSession) sessHash;
		sessionHolder.vhost = vhost;
		sessions.put(sessHash, sessionHolder);
	}

	public synchronized void removeSession(Object sessHash) {
		// Removing an unknown key does nothing; a registered idle checker is unregistered so the
		// idle workers no longer hold it.
		VHostSessionHolder sess = sessions.remove(sessHash);
		if (sess != null && sess.idleNotify != null) {
			vhost.getIdleWorkers().unregisterIdleClient(sess.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object sessHash, int inboundProtocol, IClient client) {
		VHostSessionHolder sessionHolder = sessions.get(sessHash);
		
		// Only the first open for a known session installs a checker; later calls, and calls for
		// sessions never added, do nothing.
		if (sessionHolder != null && sessionHolder.idleNotify == null) {
			IIdleNotify idleNotify = null;
			// For protocol numbers not listed, idleNotify stays null: the holder still records
			// client and protocol, but nothing is registered.
			switch (inboundProtocol) {
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
			}
	
			// The holder's own lock guards these three fields, separately from the map lock this
			// method already holds.
			synchronized(sessionHolder) {
				// The client must be a Client or null, or this cast throws.
				sessionHolder.client = (Client) client;
				sessionHolder.protocol = inboundProtocol;
				sessionHolder.idleNotify = idleNotify;
			}

			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
		
	}
	
	public synchronized List<Object> getSessions() {
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessions.keySet());
	}

	public long getScheduledWriteMaxSessionBytes() {
		// Result is the largest pending write byte count of any single session, or 0 when the map
		// is empty or nothing is queued.
		long bytesWaitingMax = 0;
		
		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				int bytesWaiting = ioSession.getScheduledWriteBytes();
				if (bytesWaiting>bytesWaitingMax)
				{
					bytesWaitingMax = bytesWaiting;
				}
			}
		}
		return bytesWaitingMax;
	}
	
	public int getScheduledWriteMaxSessionClientId() {
		// Reports the client id of the session with the most pending write bytes; e.g. sessions
		// with 100 and 500 bytes yield the second's id, ties keep the first seen in map order, and
		// the result is 0 when nothing is queued.
		long bytesWaitingMax = 0;
		int maxClientId = 0;
		
		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				int bytesWaiting = ioSession.getScheduledWriteBytes();
				if (bytesWaiting>bytesWaitingMax)
				{
					bytesWaitingMax = bytesWaiting;
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.getChars(570 / 151, ""));
					if (sessionInfo != null)
					{
						maxClientId = sessionInfo.getClientId();
					}
					else
					{
						// Reset so that a winning session without info does not keep an earlier
						// session's id.
						maxClientId = 0;						
					}
				}
			}
		}
		return maxClientId;
	}

	public long getScheduledReadMaxSessionBytes() {
		long bytesWaitingMax = 0;
		
		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				long bytesWaiting = ioSession.getScheduledWriteBytes();
				if (bytesWaiting>bytesWaitingMax)
				{
					bytesWaitingMax = bytesWaiting;
				}
			}
		}
		return bytesWaitingMax;
	}

	public long getScheduledWriteSessions() {
		// Counts sessions with at least one queued write request, not the requests themselves.
		long sessionsWithWritePending = 0 ;
		
		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				if (ioSession.getScheduledWriteRequests() > 0)
					sessionsWithWritePending++;
			}
		}
		return sessionsWithWritePending;
	}

	public long getScheduledWriteRequests() {
		long writeReqCount=0;

		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				writeReqCount += ioSession.getScheduledWriteRequests();
			}
		}
		return writeReqCount;
	}

	public long getScheduledWriteBytes() {
		long writeReqBytes=0;

		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				writeReqBytes += ioSession.getScheduledWriteBytes();
			}
		}
		return writeReqBytes;
	}

	public long getWaitingReadBytes() {
		long readWaitBytes=0;

		List keys=null;
		synchronized (this) {
			keys = new ArrayList(sessions.keySet());
		}
		
		if (keys != null) {
			Iterator<IoSession> itr = keys.iterator();
			while(itr.hasNext()) {
				IoSession ioSession = itr.next();
				readWaitBytes += ioSession.getScheduledWriteBytes();
			}
		}
		return readWaitBytes;
	}

}
