package com.lanteza.wms.admin;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers the streams of an application instance with the JMX registry while they exist.
 */
public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_FILTERNAME = "mediastream";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private Map<Object, String> ids = new HashMap<Object, String>();
	private int nextId = 0;

	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		if (!objList.contains(MEDIASTREAM_FILTERNAME))
			enabled = false;
	}

	private final String buildName(String id)
	{
		return AdminAgent.AGENT_DOMAINNAME + ":vHostName=" + vhost.getName() +
			",applicationName=" + URLUtils.encodeValue(application.getName()) +
			",applicationInstanceName=" + URLUtils.encodeValue(applicationInstance.getName()) +
			",type=MediaStream,name=" + URLUtils.encodeValue(id);
	}

	private final void register(Object obj, String id)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(obj, buildName(id), obj.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error("AdminMediaStreamListener.register: " + e.toString());
		}
	}

	private final void unregister(String id)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildName(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error("AdminMediaStreamListener.unregister: " + e.toString());
		}
	}

	private final synchronized String createId(Object obj)
	{
		String id = String.valueOf(nextId++);
		ids.put(obj, id);
		return id;
	}

	private final synchronized String removeId(Object obj)
	{
		return ids.remove(obj);
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		register(stream, createId(stream));
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		String id = removeId(stream);
		if (id != null)
			unregister(id);
	}
}
