/*
 * Describes one slot of a shared object: its AMF value, set directly or from serialized bytes with
 * an optional context, its last operation and client, and version counters.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(AMFData data);
	public void setData(byte[] data);
	public void setData(byte[] data, AMFDataContextDeserialize context);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
}
