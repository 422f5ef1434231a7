/*
 * Receives the life events of shared objects; SharedObjects calls every registered listener in
 * turn, and calls create only for a newly made object.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject obj);
	public void onSharedObjectDestroy(ISharedObject obj);
	public void onSharedObjectConnect(ISharedObject obj, IClient client);
	public void onSharedObjectDisconnect(ISharedObject obj, IClient client);
}
