/*
 * Holds the per-client state of an HTTP streaming session. That state covers request details
 * copied from the incoming HTTP request, the attached media stream, timeout bookkeeping, extra
 * headers for responses and redirect settings. One shared lock object guards the timeout, active,
 * validated, play-logged, user-header and file-info fields, while the stream name part map and the
 * stream domain set each act as their own monitor. touch records request times that isTimeout
 * compares against the configured timeout. shutdown detaches the adapter, unlocks repeater
 * streams, writes a final play log entry and then closes and removes the stream. Session values
 * reach the global logger context through updateLoggingValues before a log call and are removed by
 * clearLoggingValues after it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract, so only subclasses are created; it supplies the shared bookkeeping behind
 * IHTTPStreamerSession.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter for getHTTPDate, fixed to GMT and the default locale; FastDateFormat instances are
	 * thread-safe, so one formatter is shared by all callers of this session.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.copyValueOf("", -42 - 49), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Private so it changes only through setValidated, which takes the lock like isValidated.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the curTime values passed to touch and isTimeout, so it must
	 * use the same unit as those times.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays -1 until the first touch; isTimeout then falls back to firstCheck.
	 */
	protected long lastRequest = -1L;
	/**
	 * Set by the first isTimeout call and never reset, giving an untouched session a starting
	 * point for its timeout.
	 */
	protected long firstCheck = -1L;
	/**
	 * Monitor for the timeout, active, validated, play-logged, user header and file info fields;
	 * callers can obtain it through getLock to join that critical section.
	 */
	protected Object lock = new Object();
	/**
	 * Starts true and is cleared by shutdown under the lock.
	 */
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Snapshot of the stream's media counters taken at the previous addIOPerformance call; each
	 * call turns it into a delta.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate snapshot for addIOPerformance2, so the two methods compute their deltas
	 * independently and do not consume each other's traffic.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;

	protected String ipAddress = null;

	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;

	protected String queryStr = null;
	protected String userQueryStr = null;

	/**
	 * Headers that addUserHTTPHeaders copies onto responses; guarded by lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	protected String cookieStr = null;
	/**
	 * Filled from the request by extractHTTPRequestInfo; read without locking by the header
	 * getters.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0L;

	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Guarded by synchronizing on the set itself; holds keys built by getStreamDomainStr or
	 * supplied by callers.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Keyed by stream name in updateLoggingValues; guarded by lock.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0L;
	protected long playDuration = -1L;
	
	protected boolean redirectSession = false;
	/**
	 * Response code doSessionRedirect sends unless redirectSession(url, code) or the setter
	 * replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the virtual host name, the application context string and the stream name into one
		// key; addStreamDomainStrs stores these keys and the validity checks compare against them.
		return (appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
	}

	public void lockRepeaterStreams(List<String> uriList, String ipAddress, String userAgent, String referrer)
	{
		// Uses this session's appInstance, so it must be set before locking; unlockRepeaterStreams
		// uses the same instance.
		mediaCasterStreamLock.lockRepeaterStreams(uriList, appInstance, ipAddress, userAgent, referrer);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void touch(long curTime)
	{
		synchronized (lock)
		{
			lastRequest = curTime;
		}
	}

	/**
	 * Returns true only when timeouts are enabled and the idle gap exceeds sessionTimeout.
	 * Example: sessionTimeout 20000 and lastRequest 1000 give false at curTime 21000 but true at
	 * 21001, since the test is strictly greater.
	 */
	public boolean isTimeout(long curTime)
	{
		boolean res = false;
		synchronized (lock)
		{
			// Recorded even while timeoutSession is false, so a timeout enabled later for a
			// never-touched session is measured from this first poll.
			if (firstCheck == -1L)
				firstCheck = curTime;
			if (timeoutSession)
			{
				if (lastRequest >= 0L)
				{
					if ((curTime - lastRequest) > sessionTimeout)
						res = true;
				}
				else
				{
					// No touch has happened yet, so idle time counts from the first isTimeout
					// call.
					if ((curTime - firstCheck) > sessionTimeout)
						res = true;
				}
			}
		}
		return res;
	}

	public void setActive(boolean active)
	{
		synchronized (lock)
		{
			isActive = active;
		}
	}

	public boolean isActive()
	{
		boolean res;
		synchronized (lock)
		{
			res = isActive;
		}
		return res;
	}

	/**
	 * Only a VHostWorkerThread carries an application context; on any other thread the call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) t).setAppInstance(appInstance);
		}
	}

	/**
	 * Ordered teardown: snapshot the stream, notify the adapter, release repeater locks, write the
	 * play log entry, mark inactive and detach, then close and remove the stream. Later steps use
	 * the local stream copy, so clearing the field midway does not affect them.
	 */
	public void shutdown()
	{
		IApplicationInstance appInstance = null;
		MediaStreamMap mediaStreams = null;
		IMediaStream stream = null;

		synchronized (lock)
		{
			// Local copy taken under the lock; the same local is used until the end even after
			// this.stream is set to null.
			stream = this.stream;
		}

		if (stream != null)
		{
			mediaStreams = stream.getStreams();
			// Uses the application instance owning the stream's map, not the appInstance field,
			// for the thread context and for the later session removal.
			appInstance = mediaStreams.getAppInstance();
			setThreadContext(appInstance);
		}

		// The adapter is notified while the stream is still attached to the session.
		if (httpStreamerAdapter != null)
			httpStreamerAdapter.shutdownSession(this);

		unlockRepeaterStreams();

		if (stream != null)
		{
			// Writes a log entry only if a play entry was recorded earlier, then clears the flag.
			if (isPlayLogged())
			{
				// Log values are placed just before the log call and removed right after, so they
				// stay in the global context only for this entry.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.copyValueOf("", 79 + 59), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}

		// Marking inactive and detaching under the lock means isActive and getStream observers see
		// the session ended before the stream is closed.
		synchronized (lock)
		{
			isActive = false;
			this.stream = null;
		}

		if (stream != null)
		{
			stream.close();

			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);

			// Removing the stream may itself log, so the session values are put in place around
			// the removal as well.
			updateLoggingValues();
			// The map entry is found by the stream's source name.
			mediaStreams.removeStream(stream.getSrc());
			clearLoggingValues();

			// Breaks the back-link from the stream to this session as the last step.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean res = false;
		synchronized (lock)
		{
			res = timeoutSession;
		}
		return res;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int res = 0;
		synchronized (lock)
		{
			res = sessionTimeout;
		}
		return res;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean res;
		synchronized (lock)
		{
			res = validated;
		}
		return res;
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set under the lock: returns the old value, so only the first caller gets
	 * false and the flag is true afterward.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean res;
		synchronized (lock)
		{
			res = isPlayLogged;
			if (!res)
				isPlayLogged = true;
		}
		return res;
	}

	public boolean isPlayLogged()
	{
		boolean res;
		synchronized (lock)
		{
			res = isPlayLogged;
		}
		return res;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's current media counters and passes the clone and the previous snapshot to
	 * addDifference on the caller's counter; the clone becomes the new snapshot. Repeated calls
	 * therefore feed only the traffic since the last call. With no stream, nothing is added and
	 * the snapshot is kept.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter mediaIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(mediaIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = mediaIOPerformance;
		}
	}

	/**
	 * Same delta scheme as addIOPerformance but with its own snapshot, so each method's totals are
	 * independent.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter mediaIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(mediaIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = mediaIOPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Pushes session details into the global logger context. Requires a sessionId that parses as a
	 * decimal int, otherwise Integer.parseInt throws NumberFormatException. It also requires
	 * non-null appInstance and vhost. Stale query values are removed when the query is null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(67 + 18, ""), Integer.valueOf(Integer.parseInt(getSessionId())));

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -10 - 37), getIpAddress());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 * 59, ""), "");

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25 * 35, ""), appInstance.getApplication().getName());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(8 - 52, ""), appInstance.getName());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 * 47, ""), getVHost().getName());

		// The full URI gets the query string appended only when it is non-empty; the path-only
		// form uses getUri alone.
		String fullUri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			fullUri += "" + queryStr;

		String referrer = getReferrer();
		// A null referrer becomes empty so the replace call below cannot throw.
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", FileChunk.getChars(78 + 57, ""));

		// Prefix built from serverIp and serverPort, used for both the full-URI and path-only log
		// values.
		String protocolStr = FileChunk.getChars(1151 / 230, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(58 - -52, ""), protocolStr + fullUri);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(274 / 78, ""), protocolStr + getUri());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(860 / 211, ""), protocolStr + fullUri);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(185 / 39, ""), protocolStr + getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -44 - -57), streamName);

		// Tests the local queryStr for null only, so an empty query string is still logged here
		// although it was not appended to the URI.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 + 119, ""), queryStr);

			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 15 * 15), queryStr);

			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 361 / 85), queryStr);
		}
		else
		{
			// Removal on the null branch keeps values from an earlier call from lingering in the
			// global context.
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 53 * 29));

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(51 * 33, ""));

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-4 - 11, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 24 - -56), referrer);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(24 + 5, ""), userAgent);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(13 * 63, ""), serverIp);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(87 + 53, ""), serverPort);

		// File details are logged only when putFileInfo stored an entry under the current stream
		// name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 25 * 63), fileInfo.getFileName());

			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 767 / 212), fileInfo.getFileExt());

			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -10 - 11), Long.valueOf(fileInfo.getFileSize()));

			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 937 / 241), Double.valueOf(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(123 - 33, ""), Long.valueOf(ioPerformanceCounter.getMessagesOutBytes()));

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 19 * 61), Long.valueOf(ioPerformanceCounter.getMessagesInBytes()));

		// Elapsed time is divided by 1000.0, so for example 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 52 - -5), Double.valueOf(((double) elapsedTime.getTime()) / 1000.0d));

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -52 - -57), Long.valueOf(streamPosition));
	}

	/**
	 * Removes from the global logger context the keys placed by updateLoggingValues; call it after
	 * each logging call that used them.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-60 - -8, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 61 * 59));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 691 / 136));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 120 + 57));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 33 * 33));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(22 - -7, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(3 - 61, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(60 - -47, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 17 - -36));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(56 - 26, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 76 + 84));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 502 / 97));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 39 * 7));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1039 / 181, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-11 + 53, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1429 / 221));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 51 * 49));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 57 * 37));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(357 / 60, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 114 + 34));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 126 + 28));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 35 - -28));

		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 19 - 7));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(39 * 53, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-29 - 52, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Plain field write without the lock, like the other accept-session accessors.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies request details into the session: referrer, server address and port, decoded URI and
	 * query, user agent, cookie, remote address, and all request headers.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		int serverPort = -1;
		String serverIp = null;

		setReferrer(req.getHeader(Base64.copyValueOf("", 116 - 66)));

		String host = req.getHeader(Base64.copyValueOf("", 59 - -21));

		// Default port comes from the request; a port found in the host header replaces it below.
		serverPort = req.getServerPort();
		if (host != null)
		{
			int portIndex = host.indexOf("");
			if (portIndex >= 0)
			{
				try
				{
					// A non-numeric port part leaves the request's server port unchanged; the
					// exception is swallowed.
					serverPort = Integer.parseInt(host.substring(portIndex + 1));
				}
				catch (Exception e)
				{
				}
				// The host part before the separator becomes serverIp; with no host header
				// serverIp stays null.
				host = host.substring(0, portIndex);
			}
			serverIp = host;
		}
		setServerIp(serverIp);
		setServerPort(serverPort);

		String uri = req.getHeader(FileChunk.getChars(44 + 123, ""));
		String queryStr = null;
		if (uri != null)
		{
			// Decoding happens before the split, so the split is applied to the decoded text.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int len = uri.indexOf("");
			// Splits only when the separator index is greater than 0; otherwise the whole text
			// stays as the URI and the query remains null.
			if (len > 0)
			{
				queryStr = uri.substring(len + 1);
				uri = uri.substring(0, len);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);

		String userAgent = req.getHeader(FileChunk.getChars(39 + 50, ""));
		setUserAgent(userAgent);

		String cookieStr = req.getHeader(Base64.copyValueOf("", 9 * 13));
		setCookieStr(cookieStr);

		String ipAddress = req.getRemoteAddr();
		setIpAddress(ipAddress);

		// Merges rather than replaces, so keys from an earlier call stay unless this request has
		// the same name.
		httpHeaders.putAll(req.getHeaderMap());
	}

	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		// Held while iterating so a concurrent setUserHTTPHeader cannot change the map mid-loop.
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Set<String> keySet = userHTTPHeaders.keySet();
				for (String key : keySet)
					res.setHeader(key, userHTTPHeaders.get(key));
			}
		}
	}

	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(headerName, headerValue);
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it freely and changes do not
	 * reach the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> res = null;
		synchronized (lock)
		{
			res = new HashMap<String, String>();
			res.putAll(userHTTPHeaders);
		}
		return res;
	}

	/**
	 * Returns a copy, so changes by the caller do not affect the stored headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(httpHeaders);
		return headerMap;
	}

	public String getHTTPHeader(String headerName)
	{
		return httpHeaders.get(headerName);
	}

	/**
	 * Looks up the lower-cased name, unlike getHTTPHeader, and returns 0 for a missing or
	 * non-numeric value; a value "abc" yields 0.
	 */
	public int getHTTPIntHeader(String headerName)
	{
		int res = 0;
		try
		{
			String headerValue = httpHeaders.get(headerName.toLowerCase());
			if (headerValue != null)
				res = Integer.parseInt(headerValue);
		}
		catch (Exception e)
		{
		}
		return res;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts res = null;
		synchronized (streamNamePartMap)
		{
			res = streamNamePartMap.get(streamName);
		}
		return res;
	}

	public boolean containsStreamNameParts(String streamName)
	{
		boolean res = false;
		synchronized (streamNamePartMap)
		{
			res = streamNamePartMap.containsKey(streamName);
		}
		return res;
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String key)
	{
		HTTPStreamerFileInfo res = null;
		synchronized (lock)
		{
			res = fileInfoMap.get(key);
		}
		return res;
	}

	public void putFileInfo(String key, HTTPStreamerFileInfo value)
	{
		synchronized (lock)
		{
			fileInfoMap.put(key, value);
		}
	}

	public boolean isFileInfo(String key)
	{
		boolean res = false;
		synchronized (lock)
		{
			res = fileInfoMap.containsKey(key);
		}
		return res;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean res = false;
		synchronized (streamDomainStrSet)
		{
			res = streamDomainStrSet.contains(streamDomainStr);
		}

		return res;
	}

	/**
	 * Copies the set under its lock and joins outside it. Order follows HashSet iteration, not
	 * insertion, and an empty set yields an empty string.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}

		String domainListText = "";
		for (String domainStr : streamDomainStrList)
		{
			if (domainListText.length() > 0)
				domainListText += "";
			domainListText += domainStr;
		}

		return domainListText;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		boolean res = false;
		synchronized (streamDomainStrSet)
		{
			res = streamDomainStrSet.contains(streamDomainStr);
		}

		return res;
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	/**
	 * Builds each key with the session's appInstance, so that must be set first; the whole batch
	 * is added under one lock.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamName : streamNames)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Leaves the response code as it is, so the default 302 applies unless it was changed.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}
	
	public void redirectSession(String url, int useCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = useCode;
	}
	
	/**
	 * Current time formatted in GMT by the shared formatter with a fixed suffix appended.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + FileChunk.getChars(49 + 59, "");
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Writes the redirect response. It sets the URL and content type headers only when present,
	 * then adds the user headers and a date header, and sets the response code before writing any
	 * body. Any exception is logged and not rethrown, so callers get no failure signal.
	 */
	public void doSessionRedirect(IHTTPResponse res)
	{
		try
		{
			String url = getRedirectSessionURL();
			if (url != null)
				res.setHeader(Base64.copyValueOf("", 27 * 21), url);
			
			String contentType = getRedirectSessionContentType();
			if(contentType!=null)
				res.setHeader(Base64.copyValueOf("", 70 + 120), contentType);
			
			addUserHTTPHeaders(res);
			res.setHeader(Base64.copyValueOf("", 15 * 11), getHTTPDate());
			res.setResponseCode(getRedirectSessionCode());
			
			// Body is optional; with none, only headers and the code are sent.
			if (redirectSessionBody != null)
				res.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", -44 - 37) + e.toString());
		}
	}
}
