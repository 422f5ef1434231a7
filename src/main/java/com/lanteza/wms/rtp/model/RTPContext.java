/*
 * Holds the RTP state of one VHost. The maps for socket addresses, announced streams and tunnels
 * are guarded by one lock object, which getLock also hands out, while the session table and
 * depacketizer list guard themselves. An announced stream is cached with a timestamp until
 * uncacheRTPStream claims it or doWatchdog drops it after ANNOUNCECACHETIMEOUT. UDP port pairs
 * come from the server-wide port manager, not from this context.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * The RTP state of a VHost: RTSP sessions, depacketizers, port pairs,
 * bound socket addresses, announced streams waiting for their SETUP and RTSP-over-HTTP tunnels.
 */
public class RTPContext
{
	/**
	 * Milliseconds an announced stream stays cached without being claimed.
	 */
	public static final long ANNOUNCECACHETIMEOUT = 60000;

	private IVHost vhost = null;
	private Object lock = new Object();
	private RTPSessions sessions = new RTPSessions();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	/**
	 * Keyed by stream id like announcedTimes; every add and remove touches both maps under lock,
	 * so they hold the same keys.
	 */
	private Map<String, RTPStream> announcedStreams = new HashMap<String, RTPStream>();
	private Map<String, Long> announcedTimes = new HashMap<String, Long>();
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		WMSLoggerFactory.getLogger(RTPContext.class).info("RTPContext.init: " + vhost.getName());
	}

	public void shutdown()
	{
		// getSessionList returns a copy, so shutdownRTPSession can remove sessions during this
		// loop.
		for (RTPSession rtpSession : sessions.getSessionList())
			shutdownRTPSession(rtpSession);
		List<RTSPTunnelingSession> tunnels;
		// The tunnels are copied and the maps cleared under the lock, but the POST sessions are
		// closed only after it is released.
		synchronized(lock)
		{
			tunnels = new ArrayList<RTSPTunnelingSession>(tunnelingSessions.values());
			tunnelingSessions.clear();
			announcedStreams.clear();
			announcedTimes.clear();
		}
		for (RTSPTunnelingSession tunnel : tunnels)
			tunnel.closeAllPOSTSessions();
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			// Keys are gathered first and removed afterwards, since removing from a HashMap while
			// iterating its entry set throws ConcurrentModificationException.
			List<String> expired = new ArrayList<String>();
			for (Map.Entry<String, Long> entry : announcedTimes.entrySet())
			{
				// An entry cached at 1000 expires once now passes 61000; one exactly 60000 ms old
				// is kept because the test is strict.
				if (now - entry.getValue().longValue() > ANNOUNCECACHETIMEOUT)
					expired.add(entry.getKey());
			}
			for (String urlId : expired)
			{
				announcedStreams.remove(urlId);
				announcedTimes.remove(urlId);
			}
		}
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Outside code holding this monitor blocks every address, announce and tunnel operation here.
	 */
	public Object getLock()
	{
		return lock;
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	public void shutdownRTPSession(RTPSession rtpSession)
	{
		// The application is told first, then the session leaves the table, and only then is
		// shutdown called on it, so the destroy callback sees the session before it is shut down.
		sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
		sessions.removeSession(rtpSession.getSessionId());
		rtpSession.shutdown();
	}

	/*
	 * The depacketizer named after the track's SDP encoding name, else the first one that can handle the track.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		// A name match anywhere in the list beats canHandle: the case-insensitive name loop runs
		// first, and only then are handlers asked in insertion order; null when neither finds one.
		List<RTPDePacketizerItem> items = dePacketizerList.getDePacketizerItems();
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null)
		{
			for (RTPDePacketizerItem item : items)
			{
				if (item.getName().equalsIgnoreCase(sampleType))
					return item.getName();
			}
		}
		for (RTPDePacketizerItem item : items)
		{
			IRTPDePacketizer dePacketizer = item.getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(rtpTrack))
				return item.getName();
		}
		return null;
	}

	/*
	 * Gives no default packetizer of an application; a session's own entries (RTPSession.put*PacketizerItem) are
	 * looked up before these.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		return null;
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		return null;
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int index)
	{
		return null;
	}

	private UDPPortManager getUDPPortManager()
	{
		return Server.getInstance().getUDPPortManager();
	}

	public int acquireUDPPortPair()
	{
		return getUDPPortManager().acquirePortPair();
	}

	public int acquireUDPPortPair(int port)
	{
		return getUDPPortManager().acquirePortPair(port);
	}

	public void releaseUDPPortPair(int port)
	{
		getUDPPortManager().releasePortPair(port);
	}

	/**
	 * False when the address is already held, so one address cannot be acquired twice through this
	 * context.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.add(socketAddress);
		}
	}

	/**
	 * False when the address was not held.
	 */
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	/**
	 * Caching the same stream id again replaces the stream and restarts its timeout.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(lock)
		{
			announcedStreams.put(rtpStream.getStreamId(), rtpStream);
			announcedTimes.put(rtpStream.getStreamId(), System.currentTimeMillis());
		}
	}

	/**
	 * Removes the stream, so only one caller gets it; null when it is unknown or has already
	 * expired.
	 */
	public RTPStream uncacheRTPStream(String urlId)
	{
		synchronized(lock)
		{
			announcedTimes.remove(urlId);
			return announcedStreams.remove(urlId);
		}
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelSessionId)
	{
		synchronized(lock)
		{
			return tunnelingSessions.get(tunnelSessionId);
		}
	}

	/**
	 * A second put with the same id replaces the earlier tunnel without closing it.
	 */
	public void putRTSPTunnelingSession(String tunnelSessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized(lock)
		{
			tunnelingSessions.put(tunnelSessionId, tunnelingSession);
		}
	}

	public void removeRTSPTunnelingSession(String tunnelSessionId)
	{
		synchronized(lock)
		{
			tunnelingSessions.remove(tunnelSessionId);
		}
	}
}
