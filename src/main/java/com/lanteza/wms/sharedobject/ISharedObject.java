/*
 * Declares a named shared object that keeps its connected clients, each as a SharedObjectClient
 * with the version it has seen, and named slots that clients set or delete.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void setProperty(String slotName, AMFData value);
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize context);
	public void deleteSlot(IClient client, String slotName);
	public void writeSetValueError(IClient client, String so, boolean persistent, String message, String slotName);
	/**
	 * Unlike writeSetValueError, slotName comes before message here; swapping them still compiles,
	 * since both are String.
	 */
	public void writeDeleteError(IClient client, String so, boolean persistent, String slotName, String message);
	public void sendInternal(IClient client, String handlerName, byte[] bDataBytes, AMFDataContextDeserialize context);
}
