/*
 * Keeps the map of shared objects under a read-write lock and the listener list under its own
 * monitor. getOrCreate builds each SharedObject with this container's persistent flag and storage
 * folder and makes itself the parent, and load creates one per file in that folder. Listener
 * callbacks always run on a copy of the list and outside the map lock.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared objects of an application instance, persistent or not, by name. Its lock guards the clients of all of them.
 */
public class SharedObjects implements ISharedObjects
{
	private boolean persistent = false;
	/**
	 * Read when each shared object is created, so it must be set before load or the first
	 * getOrCreate to apply.
	 */
	private String storageDir = null;
	private Map<String, ISharedObject> sharedObjects = new HashMap<String, ISharedObject>();
	private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>();
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public ISharedObject get(String name)
	{
		lock.readLock().lock();
		try
		{
			return sharedObjects.get(name);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public ISharedObject getOrCreate(String name)
	{
		SharedObject sharedObject = null;
		// The write lock makes lookup and insert one step, so two callers asking for the same new
		// name get the same object.
		lock.writeLock().lock();
		try
		{
			ISharedObject existing = sharedObjects.get(name);
			if (existing != null)
				return existing;
			sharedObject = new SharedObject(name, persistent, storageDir);
			sharedObject.setParent(this);
			sharedObjects.put(name, sharedObject);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// Listeners hear only of objects created by this call, and they run after the lock is
		// released.
		notifySharedObjectCreate(sharedObject);
		return sharedObject;
	}

	/**
	 * Reads the persistent shared objects that the storage folder holds.
	 */
	public void load()
	{
		if (!persistent || storageDir == null)
			return;
		File[] files = new File(storageDir).listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// Each regular file's name becomes a shared object name and subfolders are skipped; a
			// folder holding file "chat" and folder "old" yields only "chat".
			if (file.isFile())
				getOrCreate(file.getName());
		}
	}

	public void removeClient(IClient client)
	{
		List<ISharedObject> list;
		lock.readLock().lock();
		try
		{
			// The objects are copied under the read lock and visited without it, since a shared
			// object losing its last client takes the write lock to call removeInternal.
			list = new ArrayList<ISharedObject>(sharedObjects.values());
		}
		finally
		{
			lock.readLock().unlock();
		}
		for (ISharedObject sharedObject : list)
			sharedObject.removeClient(client);
	}

	// called by SharedObject under this lock's write lock when its last client is gone
	public void removeInternal(String name)
	{
		sharedObjects.remove(name);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<ISharedObjectNotify> copyListeners()
	{
		synchronized (listeners)
		{
			// Callbacks run on this copy, so a listener may add or remove listeners while being
			// notified, and the monitor is not held while it runs.
			return new ArrayList<ISharedObjectNotify>(listeners);
		}
	}

	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		for (ISharedObjectNotify listener : copyListeners())
			listener.onSharedObjectCreate(sharedObject);
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		for (ISharedObjectNotify listener : copyListeners())
			listener.onSharedObjectDestroy(sharedObject);
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		for (ISharedObjectNotify listener : copyListeners())
			listener.onSharedObjectConnect(sharedObject, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		for (ISharedObjectNotify listener : copyListeners())
			listener.onSharedObjectDisconnect(sharedObject, client);
	}
}
