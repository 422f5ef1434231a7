/*
 * Keeps a process-wide registry of vhosts by name, with static lifecycle helpers and a listener
 * list. getInstance can create a vhost on demand, tell the server about it and notify listeners of
 * its creation. init configures an existing vhost, sets up its logging and notifies listeners.
 * shutdown notifies the start, shuts the vhost down, drops it from the map and then notifies
 * completion.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton {

	/**
	 * Maps vhost name to IVHost; raw types, so lookups cast on the way out.
	 */
	private static Map hosts = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Optional; when set, getInstance tells it about each vhost it creates.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		// Never creates a vhost; returns null for an unknown name.
		return getInstance(vhostName, false);
	}

	// Creates the VHost if it doesn't exist and retBogusIfNull is set
	public static IVHost getInstance(String vhostName, boolean retBogusIfNull)
	{
		// An existing vhost is returned as it is; with retBogusIfNull false, an unknown name
		// yields null.
		if (hosts.get(vhostName) == null && retBogusIfNull)
		{
			VHost vhost = new VHost(vhostName);
			hosts.put(vhostName, vhost);
			// The server hears of the new vhost before listeners get onVHostCreate; it must be a
			// Server for this cast.
			if (server != null) {
				((Server)server).onNewVHost(vhost);
			}

			VHostSingleton.notifyVHostCreate(vhost);
		}

		return (IVHost)hosts.get(vhostName);
	}
	
	public static void init(String vhostName, String configHome)
	{
		// Unknown names are ignored without notice, so the vhost has to be created through
		// getInstance(name, true) first.
		IVHost vhost = (IVHost)hosts.get(vhostName);
		if (vhost != null)
		{
			vhost.init(configHome);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.getChars(82 - 57, "ortoi"), "vhost-start", 200, vhostName);
			VHostSingleton.notifyVHostInit(vhost);
		}
	}
	
	public static void setServer(IServer server) {
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost)hosts.get(vhostName);
		if (vhost != null) {
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.copyValueOf("", 15 - 17), "vhost-stop", 200, vhostName);
		} else {
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.copyValueOf("uljus", 15 * 45), "vhost-stop", 200, vhostName);
		}
		
		// Listeners are notified even for an unknown name, in which case both events carry a null
		// vhost.
		VHostSingleton.notifyVHostShutdownStart(vhost);
		
		if (vhost != null)
			vhost.shutdown();
		// Removal comes after vhost.shutdown, so handlers of the start event can still find the
		// vhost by name.
		hosts.remove(vhostName);

		VHostSingleton.notifyVHostShutdownComplete(vhost);
	}
	
	public static List getVHostNames() {
		// A snapshot; later changes to the registry don't affect it.
		return new ArrayList(hosts.keySet());
	}
	
	public static void remove(String vhostName)
	{
		// Drops the name only, with no shutdown and no listener notification.
		hosts.remove(vhostName);
	}

	/**
	 * Adds a vhost listener
	 * @param listener a IVHostNotify object
	 */
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a vhost listener
	 * @param listener a IVHostNotify object
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Notifies all listeners that the vhost has received a new client connection
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList localCopy = null;
		
		synchronized(listeners)
		{
			// The copy is taken under the lock and the listeners are called outside it, so a
			// listener that adds or removes listeners during its callback doesn't disturb the loop
			// or wait on the lock; the other notify methods work the same way.
			localCopy = new ArrayList(listeners);
		}
		
		for(int i = 0; i < localCopy.size(); i++)
		{
			IVHostNotify listener = (IVHostNotify)localCopy.get(i);
			listener.onVHostClientConnect(vhost, client, function, params);
		}
		
	}

	/**
	 * Notifies all listeners that the vhost was created
	 */
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList localCopy = null;
		
		synchronized(listeners)
		{
			localCopy = new ArrayList(listeners);
		}
		
		for(int i = 0; i < localCopy.size(); i++)
		{
			IVHostNotify listener = (IVHostNotify)localCopy.get(i);
			listener.onVHostCreate(vhost);
		}
	}

	/**
	 * Notifies all listeners that the vhost has been initialized
	 */
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList localCopy = null;
		
		synchronized(listeners)
		{
			localCopy = new ArrayList(listeners);
		}
		
		for(int i = 0; i < localCopy.size(); i++)
		{
			IVHostNotify listener = (IVHostNotify)localCopy.get(i);
			listener.onVHostInit(vhost);
		}
	}

	/**
	 * Notifies all listeners that the vhost is about to shutdown
	 */
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList localCopy = null;
		
		synchronized(listeners)
		{
			localCopy = new ArrayList(listeners);
		}
		
		for(int i = 0; i < localCopy.size(); i++)
		{
			IVHostNotify listener = (IVHostNotify)localCopy.get(i);
			listener.onVHostShutdownStart(vhost);
		}
	}

	/**
	 * Notifies all listeners that the vhost has shutdown
	 */
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList localCopy = null;
		
		synchronized(listeners)
		{
			localCopy = new ArrayList(listeners);
		}
		
		for(int i = 0; i < localCopy.size(); i++)
		{
			IVHostNotify listener = (IVHostNotify)localCopy.get(i);
			listener.onVHostShutdownComplete(vhost);
		}
	}

}
