/*
 * Contract for a media caster. MediaCasterFactory builds one by class name and calls init first
 * with the stream item, definition, application instance and stream name. After that the caster
 * tracks the players of its stream, answers the watchdog, can be reset or shut down, and hears its
 * IO sessions open and close. MediaCaster implements the shared part.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public boolean doWatchdog();
	public void forceReset();
	public void shutdown(boolean isHardShutdown);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public IApplicationInstance getAppInstance();
	public IVHost getVHost();
	public MediaCasterItem getMediaCasterDef();
	public WMSProperties getProperties();
	public IMediaStream getStream();
	public long getIdleTimeout();
	public boolean isStreamIsRunning();
	public void setStreamIsRunning(boolean streamIsRunning);
}
