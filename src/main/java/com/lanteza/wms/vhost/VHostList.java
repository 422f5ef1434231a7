/*
 * Keeps the current vhost items by name, in the order given, and turns each new full set into
 * create, update and destroy events for listeners. The map and the listener list have separate
 * locks, and update never holds both at once.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public synchronized Map<String, VHostItem> getVHostMap()
	{
		return new LinkedHashMap<String, VHostItem>(vhostMap);
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Replaces the list with the given items and tells the listeners which items were created, updated or removed.
	 */
	public void update(Map<String, VHostItem> items)
	{
		List<VHostItem> created = new ArrayList<VHostItem>();
		List<VHostItem> updated = new ArrayList<VHostItem>();
		List<VHostItem> destroyed = new ArrayList<VHostItem>();
		synchronized(this)
		{
			for (VHostItem item : items.values())
			{
				// Only the name decides, so an item already listed counts as updated even if
				// nothing in it changed. For example, old {a, b} and new {b, c} give create c,
				// update b and destroy a.
				if (vhostMap.containsKey(item.getName()))
					updated.add(item);
				else
					created.add(item);
			}
			for (VHostItem item : vhostMap.values())
			{
				if (!items.containsKey(item.getName()))
					destroyed.add(item);
			}
			vhostMap = new LinkedHashMap<String, VHostItem>(items);
		}
		List<IVHostItemNotify> localCopy = null;
		synchronized(listeners)
		{
			localCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		// Listeners run outside both locks on a snapshot, so a callback may add listeners or read
		// the map. Each listener gets all creates, then all updates, then all destroys.
		for (IVHostItemNotify listener : localCopy)
		{
			for (VHostItem item : created)
				listener.onVHostItemCreate(item);
			for (VHostItem item : updated)
				listener.onVHostItemUpdate(item);
			for (VHostItem item : destroyed)
				listener.onVHostItemDestroy(item);
		}
	}
}
