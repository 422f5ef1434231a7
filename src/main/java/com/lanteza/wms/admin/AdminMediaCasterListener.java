/*
 * Create and destroy callbacks register each media caster under a counter id from the base class,
 * and unregister it by the id recorded for that object. The player and source-stream callbacks do
 * nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

/**
 * Registers the media casters of an application instance with the JMX registry while they exist.
 */
public class AdminMediaCasterListener extends AdminListenerBase implements IMediaCasterNotify
{
	public static final String MEDIACASTER_FILTERNAME = "mediacaster";

	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super(agent, vhost, application, applicationInstance, MEDIACASTER_FILTERNAME, "MediaCaster");
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		// createId runs first, so the id is recorded even when registration is disabled or fails.
		register(mediaCaster, createId(mediaCaster));
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		String id = removeId(mediaCaster);
		// A caster with no recorded id, for example one destroyed twice, is skipped instead of
		// being unregistered under a wrong name.
		if (id != null)
			unregister(id);
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
	}
}
