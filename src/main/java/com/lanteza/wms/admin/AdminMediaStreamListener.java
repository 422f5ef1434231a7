/*
 * Create and destroy callbacks register each stream under a counter id from the base class, and on
 * teardown unregister it by the id recorded for that stream object.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

/**
 * Registers the streams of an application instance with the JMX registry while they exist.
 */
public class AdminMediaStreamListener extends AdminListenerBase implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_FILTERNAME = "mediastream";

	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super(agent, vhost, application, applicationInstance, MEDIASTREAM_FILTERNAME, "MediaStream");
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		register(stream, createId(stream));
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		// A stream with no recorded id is skipped, so a second destroy does nothing.
		String id = removeId(stream);
		if (id != null)
			unregister(id);
	}
}
