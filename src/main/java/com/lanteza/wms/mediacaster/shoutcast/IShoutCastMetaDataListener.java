/*
 * Manages metadata listeners for a SHOUTcast stream, along with a character encoding, whether
 * onMetaData events are sent, an AMF header metadata packet, and a connection reset.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.amf.AMFPacket;

public interface IShoutCastMetaDataListener
{
	public String getCharacterEncoding();
	public void setCharacterEncoding(String characterEncoding);
	public void addMetaDataListener(IShoutCastMetaDataNotify metaDataListener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify metaDataListener);
	public boolean isSendOnMetaDataEvents();
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents);
	public void setHeaderMetaDataPacket(AMFPacket packet);
	public void resetConnection();
}
