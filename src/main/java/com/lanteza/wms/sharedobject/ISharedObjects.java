/*
 * Holds an application instance's shared objects by name: get only looks up, getOrCreate also
 * creates, and load reads persistent ones from the storage folder.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String name);
	public ISharedObject getOrCreate(String name);
	public void setStorageDir(String storageDir);
	public void load();
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
