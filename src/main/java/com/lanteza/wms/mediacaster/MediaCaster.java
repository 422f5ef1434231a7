/*
 * init must run before anything else. It stores the definition, stream item and application
 * instance, then copies the definition's properties followed by the application's media caster
 * properties. The stream reference and the running flag change under lock, and the session list
 * under its own monitor, where the newest session counts as current. Listener calls go through the
 * application instance, which must be an ApplicationInstance, and happen outside the lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/*
 * The base of the media casters: their definition and stream item, the source stream, the connection
 * sessions, reconnect pacing and the stream timeout bookkeeping of the watchdog.
 */
public abstract class MediaCaster implements IMediaCaster
{
	public static boolean debugLog = false;

	/**
	 * Default wait between connect attempts, in milliseconds.
	 */
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;

	/**
	 * Guards stream and the running-flag change in setStreamRunning. Listeners are called only
	 * after it is released.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected String mediaCasterId = null;
	protected int mediaCasterType = 0;
	protected WMSProperties properties = new WMSProperties();

	protected int streamTimeout = 12000;
	/**
	 * -1 means unset; resetStreamTimeout puts the missing time and last sequence back to -1.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected boolean streamIsRunning = false;
	protected long streamTimeoutLastReset = -1;
	protected long streamTimeoutLastTime = -1;
	protected int streamTimeoutReason = 0;

	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	/**
	 * Stays -1 until the first attempt, and getReconnectDelay returns 0 while it is negative.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	private IMediaStream stream = null;
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.appInstance = appInstance;
		this.mediaCasterId = streamName;
		properties.putAll(mediaCasterDef.getProperties());
		// The application's properties are put second, so on a shared key they replace the
		// definition's value.
		properties.putAll(appInstance.getMediaCasterProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
		// Notifies outside the lock and only for a non-null stream, so clearing the stream tells
		// no one.
		if (stream != null)
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	protected void addSession(IoSession session)
	{
		synchronized(sessions)
		{
			sessions.add(session);
		}
	}

	protected void removeSession(IoSession session)
	{
		synchronized(sessions)
		{
			sessions.remove(session);
		}
	}

	protected IoSession getLastSession()
	{
		synchronized(sessions)
		{
			// The last session added and not yet removed is the current one; an empty list gives
			// null.
			return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
		}
	}

	protected boolean isCurrentSession(IoSession session)
	{
		// Compares identity, so an older session still in the list is not the current one, and a
		// null session never is.
		return session != null && session == getLastSession();
	}

	/*
	 * Milliseconds to wait before the next connect attempt: none before the first, else what is left of the reconnect wait time.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		if (connectLastAttempt < 0)
			return 0;
		// For example, with a 3000 wait and the last attempt at 10000, time 11200 gives 1800; at
		// 13500 the negative result is clamped to 0.
		long delay = reconnectWaitTime - (currentTime - connectLastAttempt);
		return (int)Math.max(delay, 0);
	}

	protected void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	protected void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	/**
	 * Clears only the missing time and last sequence; the reset time, last time and reason keep
	 * their values.
	 */
	protected void resetStreamTimeout()
	{
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	protected void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	protected void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	protected void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		// Sets the flag without the lock and without telling listeners, unlike setStreamRunning.
		this.streamIsRunning = streamIsRunning;
	}

	/*
	 * Records whether the source stream runs and tells the application instance's listeners when that changes.
	 */
	protected void setStreamRunning(boolean running)
	{
		boolean changed;
		synchronized(lock)
		{
			// The change is detected under the lock, so two calls with the same value notify at
			// most once.
			changed = streamIsRunning != running;
			streamIsRunning = running;
		}
		if (!changed)
			return;
		if (running)
			((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
		else
			((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
	}

	/*
	 * Whether the application instance's validator lets the media caster keep running.
	 */
	protected boolean validateMediaCaster()
	{
		IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
		// With no validator, every caster passes.
		return validator == null || validator.onValidateMediaCaster(this);
	}

	/*
	 * Whether a timed out media caster may reset: only while its stream item is still in use.
	 */
	protected boolean resetMediaCaster()
	{
		// A null stream item also means no reset.
		return mediaCasterStreamItem != null && mediaCasterStreamItem.isValid();
	}
}
